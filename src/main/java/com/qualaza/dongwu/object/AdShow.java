/*
 * Plain holder for one photoADShow row, filled through setters; showTime is the day as text, so
 * counts for one ad on different days are separate rows.
 */
package com.qualaza.dongwu.object;

/**
 * One row of table photoADShow: how often ad adId was shown on day showTime (yyyy-MM-dd).
 */
public class AdShow {
	private String adId;
	private String showTime;
	private int showNum;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public int getShowNum() {
		return showNum;
	}

	public void setShowNum(int showNum) {
		this.showNum = showNum;
	}
}
