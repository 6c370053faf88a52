/*
 * Passes JSON cleanup on to DataWrapper, measures and shortens text in the units described below,
 * and reads publication timestamps.
 */
package com.qualaza.dongwu.utils;

import com.qualaza.dongwu.wrapper.DataWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 文字工具。Share text is measured in units: a character outside ASCII (a Chinese one) counts 2,
 * any other 1, so the 280-unit budget is 140 Chinese characters.
 */
public class TextUtils {

	/** 过滤掉多余的字符，转换成JSON格式 */
	public static String string2Json(String jsonStr) {
		return DataWrapper.string2Json(jsonStr);
	}

	/** The units of s; 0 for null. */
	public static int getStringCount(String s) {
		int count = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				// Each UTF-16 char is counted, so a character outside the Basic Multilingual
				// Plane, stored as two chars, counts 4.
				count += s.charAt(i) < 128 ? 1 : 2;
			}
		}
		return count;
	}

	/** The longest start of s that, with suffix appended, fits in count units, plus suffix. */
	public static String substring(String s, int count, String suffix) {
		// The suffix's own units come off the budget first: count 10 with "..." leaves 7, so
		// "abcdefghij" becomes "abcdefg...".
		int allowed = count - getStringCount(suffix);
		int units = 0;
		int end = 0;
		while (end < s.length()) {
			units += s.charAt(end) < 128 ? 1 : 2;
			// The loop stops before a character that would overflow, so a 2-unit character with 1
			// unit left is dropped whole, and a budget smaller than the suffix yields just the
			// suffix.
			if (units > allowed) {
				break;
			}
			end++;
		}
		return s.substring(0, end) + suffix;
	}

	/** pubDate ("yyyy-MM-dd HH:mm:ss") in epoch ms, 0 when it cannot be read. */
	public static long getPubDateMS(String pubDate) {
		if (pubDate != null) {
			try {
				// The string is read in the device's default time zone (the locale sets no zone),
				// and parse ignores any text after a valid date.
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(pubDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
}
