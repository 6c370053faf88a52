/*
 * Sends device and app details to the statistics server in a single GET, only when the network is
 * available. Each constructor argument goes unchanged into the query string. getInputStream waits
 * for the server's response, and the reader wrapped around it is closed at once, so the body is
 * never read. Malformed URL and I/O failures are only printed, so the caller gets no result either
 * way.
 */
package com.qualaza.dongwu.thread;

import android.content.Context;

import com.qualaza.dongwu.utils.WebUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SaveUserInfoThread extends Thread implements Runnable {
	private Context context;
	private String n;
	private String reader_type;
	private String company;
	private String version;
	private String phoneModel;
	private String platForm;
	private String SDKVersion;
	private String display;
	private String operatorName;
	private String networkType;

	public SaveUserInfoThread(Context context, String n, String reader_type, String company,
			String version, String phoneModel, String platForm, String SDKVersion, String display,
			String operatorName, String networkType) {
		this.context = context;

		this.n = n;
		this.reader_type = reader_type;
		this.company = company;
		this.version = version;
		this.phoneModel = phoneModel;
		this.platForm = platForm;
		this.SDKVersion = SDKVersion;
		this.display = display;
		this.operatorName = operatorName;
		this.networkType = networkType;
	}

	public void run() {

		// With no network nothing is sent and the thread ends without any report.
		boolean webConn = WebUtil.isNetworkAvailable(context);
		if (webConn) {
			try {
				URL url = new URL("http://app.example/stat/saveAppBaseInfo?n=" + n
						+ "&reader_type=" + reader_type + "&company=" + company + "&version="
						+ version + "&phoneModel=" + phoneModel + "&platForm=" + platForm
						+ "&SDKVersion=" + SDKVersion + "&display=" + display + "&operatorName="
						+ operatorName + "&networkType=" + networkType);
				URLConnection conn = url.openConnection();

				conn.connect();
				// Opening the input stream completes the request; closing the reader right away
				// discards the response body.
				new BufferedReader(new InputStreamReader(conn.getInputStream())).close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
