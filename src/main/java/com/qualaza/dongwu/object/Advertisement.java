/*
 * Serializable so an ad can travel in an Intent or Bundle; InsideAd extends it and copies all four
 * fields.
 */
package com.qualaza.dongwu.object;

import java.io.Serializable;

/**
 * One ad from the server: an image ad (id, imageUrl, linkUrl) or an audio ad (audioUrl). Callers
 * test for "no value" with "".equals, so absent fields stay "".
 */
public class Advertisement implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as "" rather than null, so a getter returns null only after a setter was given null.
	 */
	private String id = "";
	private String imageUrl = "";
	private String linkUrl = "";
	private String audioUrl = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
}
