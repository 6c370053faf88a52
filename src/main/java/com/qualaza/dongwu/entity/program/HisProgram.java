/*
 * Record of one play-history row with no setters, built by HisProgramController.query and passed
 * to its addOrUpdate. audioId identifies the row, and pageNum is the list page to return to.
 */
package com.qualaza.dongwu.entity.program;

/**
 * 播放历史：a played program and the list page it was played from.
 */
public class HisProgram {
	private String audioId;
	private String title;
	private String audioUrl;
	private String pubDate;
	private int pageNum;

	public HisProgram(String audioId, String title, String audioUrl, String pubDate, int pageNum) {
		this.audioId = audioId;
		this.title = title;
		this.audioUrl = audioUrl;
		this.pubDate = pubDate;
		this.pageNum = pageNum;
	}

	public String getAudioId() {
		return audioId;
	}

	public String getTitle() {
		return title;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getPubDate() {
		return pubDate;
	}

	public int getPageNum() {
		return pageNum;
	}
}
