/*
 * Reports an ad view to the statistics server with one GET whose query string carries the product
 * code, version, n, ad id, view date and view count exactly as the caller gave them. The reply
 * reaches the handler as obj only when it parses as a positive integer; a null reply or any other
 * value posts nothing.
 */
package com.qualaza.dongwu.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualaza.dongwu.utils.WebUtil;

public class SaveAdvertiesThread extends Thread implements Runnable{
	private Context context;
	private String productCode;
	private String version;
	private String n;
	private String adsid;
	private String viewDate;
	private String viewCount;
	private Handler adHandler;

	public SaveAdvertiesThread(Context context, Handler adHandler, String productCode,
			String version, String n, String adsid, String viewDate, String viewCount) {
		this.context = context;
		this.productCode = productCode;
		this.version = version;
		this.n = n;
		this.adsid = adsid;
		this.viewDate = viewDate;
		this.viewCount = viewCount;
		this.adHandler = adHandler;
	}

	public void run() {
		String urlStr = "http://app.example/ad/adViewStat?productCode=" + productCode
		+ "&version=" + version + "&n=" + n + "&adsid=" + adsid + "&viewDate=" + viewDate + "&viewCount=" + viewCount;
		
		WebUtil webUtil = new WebUtil(context);
		String returnStr = webUtil.doGet(urlStr);
		if (returnStr != null) {
			// A reply that is not an integer counts as 0, so nothing is posted.
			int result = 0;
			try {
				result = Integer.parseInt(returnStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (result > 0) {
				// what stays at its default of 0, so the handler can tell this message apart only
				// by the reply string in obj.
				Message msg = new Message();
				msg.obj = returnStr;
				adHandler.sendMessage(msg);
			}
		}
		
	}
}
