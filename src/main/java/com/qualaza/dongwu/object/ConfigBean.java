/*
 * Groups seven URL strings that make up configuration: the audio-list, photo-ad, start-audio-ad,
 * mid-audio-ad, version-info, start-ad and search addresses. Each is a plain property with a
 * getter and setter, and any property never set stays null.
 */
package com.qualaza.dongwu.object;

import java.io.Serializable;

/**
 * 配置文件内容
 */
public class ConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No setter validates its input, so each property holds whatever string was last set,
	 * including null or empty.
	 */
	private String audioListsUrl;
	
	private String photoADUrl;
	
	private String startAudioADUrl;

	private String midAudioADUrl;
	
	private String versionInfoUrl;
	
	private String startAdUrl;
	
	private String searchUrl;

	public String getAudioListsUrl() {
		return audioListsUrl;
	}

	public void setAudioListsUrl(String audioListsUrl) {
		this.audioListsUrl = audioListsUrl;
	}
	
	public String getPhotoADUrl() {
		return photoADUrl;
	}

	public void setPhotoADUrl(String photoADUrl) {
		this.photoADUrl = photoADUrl;
	}

	
	public String getStartAudioADUrl() {
		return startAudioADUrl;
	}

	public void setStartAudioADUrl(String startAudioADUrl) {
		this.startAudioADUrl = startAudioADUrl;
	}

	public String getMidAudioADUrl() {
		return midAudioADUrl;
	}

	public void setMidAudioADUrl(String midAudioADUrl) {
		this.midAudioADUrl = midAudioADUrl;
	}

	public String getVersionInfoUrl() {
		return versionInfoUrl;
	}

	public void setVersionInfoUrl(String versionInfoUrl) {
		this.versionInfoUrl = versionInfoUrl;
	}

	public String getStartAdUrl() {
		return startAdUrl;
	}

	public void setStartAdUrl(String startAdUrl) {
		this.startAdUrl = startAdUrl;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

}
