/*
 * Posts one visit record to the statistics server as a GET, only when the network is available.
 * The visitor number, start and end times, count of articles viewed, and the news and category id
 * strings go into the query as given. The reply is opened and closed without being read, and
 * failures are only printed, so nothing reports back to the caller.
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

public class SaveVisitorStatThread extends Thread implements Runnable {
	private Context context;
	private String uNum;
	private long startVisitTime;
	private long endVisitTime;
	private int viewArticleCount;
	private String newsIds;
	private String catIds;

	public SaveVisitorStatThread(Context context, String uNum, long StartVisitTime,
			long EndVisitTime, int viewArticleCount, String newsIds, String catIds) {
		this.context = context;

		this.uNum = uNum;
		this.startVisitTime = StartVisitTime;
		this.endVisitTime = EndVisitTime;
		this.viewArticleCount = viewArticleCount;
		this.newsIds = newsIds;
		this.catIds = catIds;
	}

	public void run() {

		boolean webConn = WebUtil.isNetworkAvailable(context);
		if (webConn) {
			try {
				// The times are appended as raw long values in whatever unit the caller passed.
				String serverUrl = "http://app.example/stat/saveAndroidDongwuVisitor?n="
						+ uNum + "&StartTime=" + startVisitTime + "&EndTime="
						+ endVisitTime + "&viewArticleCount=" + viewArticleCount + "&newsIds="
						+ newsIds + "&catIds=" + catIds;
				URL url = new URL(serverUrl);
				URLConnection conn = url.openConnection();

				conn.connect();
				new BufferedReader(new InputStreamReader(conn.getInputStream())).close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
