/*
 * Fetches a URL on a background thread and hands the text to a Handler: run calls doGet, then
 * posts a Message whose what is the code chosen by the caller and whose obj is the result string.
 * doGet checks connectivity first. With a save file name, FileIOUtils downloads and stores the
 * content; without one, it only downloads.
 */
package com.qualaza.dongwu.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.WebUtil;

public class DoGetThread extends Thread implements Runnable {
	private Handler handler;
	private Context context;
	private String url;
	private String saveFileName;
	private int what;

	public DoGetThread(Context context, Handler handler, String url, String saveFileName, int what) {
		this.handler = handler;
		this.context = context;
		this.url = url;
		this.saveFileName = saveFileName;
		this.what = what;
	}

	public void run() {
		String getResult = doGet();
		Message msg = new Message();
		msg.what = what;
		msg.obj = getResult;
		handler.sendMessage(msg);
	}

	public String doGet() {
		// Stays null when the network is unavailable, so in that case the handler receives a null
		// obj.
		String returnStr = null;

		FileIOUtils fileIO = new FileIOUtils(context);
		boolean webConn = WebUtil.isNetworkAvailable(context);

		if (webConn) {
			if (saveFileName != null) {
				returnStr = fileIO.downloadAndSaveFile(url,saveFileName);
			} else {
				returnStr = fileIO.downloadFile(url);
			}
		}
		
		return returnStr;
	}
}
