/*
 * Holds the playback position of one audio item (id, title, URL, elapsed and total time strings,
 * and two progress ints) as plain get/set properties. It carries the same playback fields as
 * Audio, but it is not Serializable and defines no equals or hashCode, so two instances compare
 * only by identity.
 */
package com.qualaza.dongwu.object;

public class MemoryAudio {
	private int audioId;
	private String audioTitle;
	private String audioUrl;
	private String playTime; // 播放时间
	private String allTime; // 总时间
	private int playProgress; // 播放进度
	private int seekbarProgress; // seekbar当前位置

	public int getAudioId() {
		return audioId;
	}

	public void setAudioId(int audioId) {
		this.audioId = audioId;
	}
	
	public String getAudioTitle() {
		return audioTitle;
	}
	
	public void setAudioTitle(String audioTitle) {
		this.audioTitle = audioTitle;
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

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

}
