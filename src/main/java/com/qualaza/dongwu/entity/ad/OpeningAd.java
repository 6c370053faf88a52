/*
 * Parses the opening-screen ad answer with Gson; displayTime stays text and must be turned into a
 * number by the caller.
 */
package com.qualaza.dongwu.entity.ad;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 开屏广告 {"imgUrl":"..","displayTime":".."} (an "id" key is ignored); displayTime is in seconds.
 */
public class OpeningAd {
	private String imgUrl;
	private String displayTime;

	/** Null when the answer is not such an object. */
	public static OpeningAd getOpeningAd(String json) {
		try {
			// fromJson returns null for empty input; malformed text throws JsonSyntaxException, a
			// JsonParseException, which is caught below.
			return new Gson().fromJson(json, OpeningAd.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getDisplayTime() {
		return displayTime;
	}
}
