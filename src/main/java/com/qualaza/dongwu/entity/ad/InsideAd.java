/*
 * Wraps the two DataWrapper ad parsers. Each answer is parsed into an Advertisement, and from
 * copies its four fields into a new InsideAd, so callers get this type whatever the parser
 * returns.
 */
package com.qualaza.dongwu.entity.ad;

import com.qualaza.dongwu.object.Advertisement;
import com.qualaza.dongwu.wrapper.DataWrapper;

/**
 * 应用内广告：an audio ad (audioUrl) or an image ad (id, imageUrl, linkUrl), parsed by the
 * DataWrapper ad parsers. Null only for an empty answer.
 */
public class InsideAd extends Advertisement {
	private static final long serialVersionUID = 1L;

	/** 音频广告 {"audioUrl":".."} */
	public static InsideAd getStartAudioAd(String json) {
		return from(DataWrapper.getAudioAdverse(json));
	}

	/** 图片广告 {"id":"..","imageUrl":"..","linkUrl":".."} */
	public static InsideAd getColumnAd(String json) {
		return from(DataWrapper.getAdverse(json));
	}

	/**
	 * Fields are copied one by one, so a field added to Advertisement must be added here too.
	 */
	private static InsideAd from(Advertisement ad) {
		if (ad == null) {
			return null;
		}
		InsideAd insideAd = new InsideAd();
		insideAd.setId(ad.getId());
		insideAd.setImageUrl(ad.getImageUrl());
		insideAd.setLinkUrl(ad.getLinkUrl());
		insideAd.setAudioUrl(ad.getAudioUrl());
		return insideAd;
	}
}
