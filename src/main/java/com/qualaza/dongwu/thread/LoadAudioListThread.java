/*
 * Loads the audio list on a background thread through DataWrapper, passing the URL, a cache name
 * derived from it and the current connectivity. It then posts a Message with what 1 when the list
 * is non-empty and 0 otherwise, carrying the list itself as obj.
 */
package com.qualaza.dongwu.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.utils.WebUtil;
import com.qualaza.dongwu.wrapper.DataWrapper;

import java.util.List;

public class LoadAudioListThread extends Thread implements Runnable{
	private Context context;
	private Handler handler;
	private String sourceUrl;
	
	public LoadAudioListThread(Context context, Handler handler, String sourceUrl) {
		this.context = context;
		this.handler = handler;
		this.sourceUrl = sourceUrl;
	}

	public void run() {
		loadAudioList();
	}
	
	private void loadAudioList() {
		int result = 0;
		DataWrapper dw = new DataWrapper(context);
		
		boolean webConn = WebUtil.isNetworkAvailable(context);
		// The cache name is the last URL path segment cut at its first dot, so a URL ending in
		// list/audio.xml gives audio; a segment without a dot is used whole.
		String[] arrSourceUrl = sourceUrl.split("\\/");
		String saveFileName = arrSourceUrl[arrSourceUrl.length - 1];
		if (saveFileName.indexOf(".") != -1) {
			saveFileName = saveFileName.split("\\.")[0];
		}
		List<Audio> audioList = dw.loadAudioList(sourceUrl, saveFileName, webConn);
		if (audioList != null && audioList.size() > 0) {
			result = 1;
		}
		
		Message msg = new Message();
		msg.what = result;
		msg.obj = audioList;
		handler.sendMessage(msg);
	}
}
