/*
 * Holds one audio item's catalogue data (ids, title, description, URLs, category name) together
 * with its playback state (elapsed and total time strings, two progress ints). Values go in
 * through the setters or the all-field constructor and come back unchanged through the getters.
 * The class is Serializable with a fixed version id. equals and hashCode both cover all fourteen
 * fields, so they stay consistent with each other.
 */
package com.qualaza.dongwu.object;

import java.io.Serializable;

/**
 * 音频
 */
public class Audio implements Serializable {
	/**
	 * A fixed id stops Java serialization from computing one from the class shape; keep it in step
	 * with the serialized field set.
	 */
	private static final long serialVersionUID = 2554259068025680822L;
	private int audioId; // 音频ID
	private int catId; // 音频所属栏目ID
	private String title; // 音频标题
	private String description; // 音频简介
	private String audioURL; // 音频地址
	private String photo; // 栏目图标URL
	private String pubTime;
	private String webURL; // 音频详情Web Url
	private String catName; // 所属栏目名称
	private String audioTime; // 音频时长
	private String playTime; // 播放时间
	private String allTime; // 总时间
	private int playProgress; // 播放进度
	private int seekbarProgress; // seekbar当前位置

	public Audio() {

	}

	/**
	 * Assigns through the setters, which store each value unchanged, so nulls and any int values
	 * are kept as passed. Several neighbouring parameters are all String, so swapping two of them
	 * still compiles.
	 */
	public Audio(int audioId, int catId, String title, String description,
			String audioURL, String photo, String pubTime, String webURL,
			String catName, String audioTime, String playTime, String allTime,
			int playProgress, int seekbarProgress) {
		setAudioId(audioId);
		setCatId(catId);
		setTitle(title);
		setDescription(description);
		setAudioURL(audioURL);
		setPhoto(photo);
		setPubTime(pubTime);
		setWebURL(webURL);
		setCatName(catName);
		setAudioTime(audioTime);
		setPlayTime(playTime);
		setAllTime(allTime);
		setPlayProgress(playProgress);
		setSeekbarProgress(seekbarProgress);
	}

	public String getPlayTime() {
		return playTime;
	}

	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}

	public String getAllTime() {
		return allTime;
	}

	public void setAllTime(String allTime) {
		this.allTime = allTime;
	}

	public int getPlayProgress() {
		return playProgress;
	}

	public void setPlayProgress(int playProgress) {
		this.playProgress = playProgress;
	}

	public int getSeekbarProgress() {
		return seekbarProgress;
	}

	public void setSeekbarProgress(int seekbarProgress) {
		this.seekbarProgress = seekbarProgress;
	}

	public void setAudioId(int audioId) {
		this.audioId = audioId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAudioURL(String audioURL) {
		this.audioURL = audioURL;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public void setAudioTime(String audioTime) {
		this.audioTime = audioTime;
	}

	public String getCatName() {
		return catName;
	}

	public int getAudioId() {
		return audioId;
	}

	public int getCatId() {
		return catId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAudioURL() {
		return audioURL;
	}

	public String getPhoto() {
		return photo;
	}

	public String getPubTime() {
		return pubTime;
	}

	public String getWebURL() {
		return webURL;
	}

	public String getAudioTime() {
		return audioTime;
	}

	@Override
	public String toString() {
		// Prints every field, with null strings shown as "null".
		return "Audio [audioId=" + audioId + ", catId=" + catId + ", title="
				+ title + ", description=" + description + ", audioURL="
				+ audioURL + ", photo=" + photo + ", pubTime=" + pubTime
				+ ", webURL=" + webURL + ", catName=" + catName
				+ ", audioTime=" + audioTime + ", playTime=" + playTime
				+ ", allTime=" + allTime + ", playProgress=" + playProgress
				+ ", seekbarProgress=" + seekbarProgress + "]";
	}

	/**
	 * Folds the fields one by one into a hash with multiplier 31, and a null string counts as 0.
	 * The field set must match equals. The progress fields take part, so changing playProgress or
	 * seekbarProgress after an Audio is placed in a hash-based set or map changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((allTime == null) ? 0 : allTime.hashCode());
		result = prime * result + audioId;
		result = prime * result
				+ ((audioTime == null) ? 0 : audioTime.hashCode());
		result = prime * result
				+ ((audioURL == null) ? 0 : audioURL.hashCode());
		result = prime * result + catId;
		result = prime * result
				+ ((catName == null) ? 0 : catName.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((photo == null) ? 0 : photo.hashCode());
		result = prime * result + playProgress;
		result = prime * result
				+ ((playTime == null) ? 0 : playTime.hashCode());
		result = prime * result + ((pubTime == null) ? 0 : pubTime.hashCode());
		result = prime * result + seekbarProgress;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((webURL == null) ? 0 : webURL.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass comparison means a subclass instance never equals an Audio, even with
		// identical field values.
		if (getClass() != obj.getClass())
			return false;
		Audio other = (Audio) obj;
		// Each string field is compared null-safely: two nulls match, while null against non-null
		// does not.
		if (allTime == null) {
			if (other.allTime != null)
				return false;
		} else if (!allTime.equals(other.allTime))
			return false;
		if (audioId != other.audioId)
			return false;
		if (audioTime == null) {
			if (other.audioTime != null)
				return false;
		} else if (!audioTime.equals(other.audioTime))
			return false;
		if (audioURL == null) {
			if (other.audioURL != null)
				return false;
		} else if (!audioURL.equals(other.audioURL))
			return false;
		if (catId != other.catId)
			return false;
		if (catName == null) {
			if (other.catName != null)
				return false;
		} else if (!catName.equals(other.catName))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (photo == null) {
			if (other.photo != null)
				return false;
		} else if (!photo.equals(other.photo))
			return false;
		if (playProgress != other.playProgress)
			return false;
		if (playTime == null) {
			if (other.playTime != null)
				return false;
		} else if (!playTime.equals(other.playTime))
			return false;
		if (pubTime == null) {
			if (other.pubTime != null)
				return false;
		} else if (!pubTime.equals(other.pubTime))
			return false;
		// Example: two items with audioId 5 that differ only in seekbarProgress, 10 against 20,
		// pass every earlier check and are unequal here.
		if (seekbarProgress != other.seekbarProgress)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (webURL == null) {
			if (other.webURL != null)
				return false;
		} else if (!webURL.equals(other.webURL))
			return false;
		return true;
	}

}
