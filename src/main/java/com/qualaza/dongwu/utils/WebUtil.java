/*
 * Wraps NetUtils and TextUtils and does plain HTTP GETs itself. downloadFile reads the whole body
 * into memory and decodes it by the Content-Type charset. doGet trims the result and turns any
 * failure into null. getUrlFileLastModifiedTime blocks its caller until a worker thread has made
 * the HEAD request.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The older generation's network and share-text helper. Network checks and the Last-Modified read
 * are NetUtils', text counting is TextUtils'; only the plain GETs are done here.
 */
public class WebUtil {
	private NetUtils netUtils;

	public WebUtil(Context context) {
		netUtils = new NetUtils(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		return new NetUtils(context).isNetworkAvailable();
	}

	public boolean isWifiConnected() {
		return netUtils.isWifiConnected();
	}

	/**
	 * Last-Modified of url in epoch ms, 0 when unknown. Start asks on the UI thread, so the request
	 * runs on a worker thread that is waited for.
	 */
	public long getUrlFileLastModifiedTime(final String url) {
		// A one-element array lets the worker hand back its result, since the anonymous class can
		// only capture final locals.
		final long[] time = new long[1];
		Thread t = new Thread() {
			public void run() {
				time[0] = NetUtils.getUrlFileLastModifiedTime(url);
			}
		};
		t.start();
		try {
			// The caller waits for the worker, so it still blocks for as long as the request
			// takes, up to NetUtils' connect and read timeouts.
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// After an interrupted wait this returns 0, unless the worker had already stored its
		// result.
		return time[0];
	}

	/** The trimmed body of a GET, or null on failure. */
	public String doGet(String url) {
		try {
			String body = downloadFile(url);
			return body == null ? null : body.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * GETs url and returns the whole body, decoded by the Content-Type charset (UTF-8 when none is
	 * named). An HTTP error status throws.
	 */
	public static String downloadFile(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			// getInputStream throws an IOException for a 4xx or 5xx status, which is how an HTTP
			// error status ends up throwing.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads in 8 KB blocks until read returns -1 at the end of the body.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			String charset = "UTF-8";
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				// "text/html; charset=GBK; x=y" yields "GBK": the text after "charset=" up to the
				// next ';', trimmed.
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
			}
			// An unknown charset name makes toString throw UnsupportedEncodingException, which
			// doGet turns into null.
			return out.toString(charset);
		} finally {
			conn.disconnect();
		}
	}

	public static int getStringCount(String s) {
		return TextUtils.getStringCount(s);
	}

	public static String substring(String s, int maxCount, String suffix) {
		return TextUtils.substring(s, maxCount, suffix);
	}
}
