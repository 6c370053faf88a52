/*
 * Holds one start advertisement's id, ad URL and display time as strings through plain getters and
 * setters, with no conversion or validation.
 */
package com.qualaza.dongwu.object;

public class StartAdverties {
	private String id;
	
	private String adUrl;
	
	private String displayTime;

	public String getAdUrl() {
		return adUrl;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public String getId() {
		return id;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}

	public void setId(String id) {
		this.id = id;
	}
}
