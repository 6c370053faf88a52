/*
 * Answers connectivity questions from the system ConnectivityManager and reads a URL's
 * Last-Modified header with a HEAD request. Device-description calls are passed on to a PhoneInfo
 * made on first use.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络状态与设备信息。The device descriptors are PhoneInfo's.
 */
public class NetUtils {
	private Context context;
	private PhoneInfo phoneInfo;

	public NetUtils(Context context) {
		this.context = context;
	}

	/** A connected active network exists. */
	public boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		// A null info means there is no active network, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/** The active network is a connected Wi-Fi. */
	public boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only the active network's type is checked, so an idle Wi-Fi beside active mobile data
		// gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * The server's Last-Modified of url in epoch ms (a HEAD request), 0 when unknown or on failure.
	 * Blocks: call it off the UI thread.
	 */
	public static long getUrlFileLastModifiedTime(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// HEAD asks for headers only, so the file body is not downloaded.
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// getLastModified gives 0 when the header is missing, the same value a failure
			// returns.
			return conn.getLastModified();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public String getIMEI() {
		return getPhoneInfo().getIMEI();
	}

	public String getMODEL() {
		return getPhoneInfo().getMODEL();
	}

	public String getPlatform() {
		return getPhoneInfo().getPlatform();
	}

	public String getNetworkType() {
		return getPhoneInfo().getNetworkType();
	}

	private PhoneInfo getPhoneInfo() {
		// PhoneInfo is built only when a device descriptor is first asked for.
		if (phoneInfo == null) {
			phoneInfo = new PhoneInfo(context);
		}
		return phoneInfo;
	}
}
