/*
 * Downloads one audio URL in 1024-byte chunks to a file named after the last path segment,
 * creating the app and download directories first. run wraps downloadAudio so that any IOException
 * deletes the file being written and reports failure. downloadAudio keeps fileSize and
 * downLoadFileSize up to date, and sendMsg reads them to compute the percentage for each message.
 */
package com.qualaza.dongwu.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.qualaza.dongwu.utils.WebUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Streams one audio file into the download directory and reports progress to the handler: what 0
 * at start, 1 per chunk, 2 when done, -2 with no network or when the download fails (its partial
 * file removed). arg1 is the percentage, arg2 the audioId and obj the TextView.
 */
public class DownloadAudioThread extends Thread implements Runnable {
	private Context context;
	private Handler handler;
	private String sourceUrl;
	private int fileSize;
	private int downLoadFileSize;
	private TextView downloadInfoTextView;
	private int audioId;

	public DownloadAudioThread(Context context, Handler handler, int audioId, String sourceUrl,
			TextView textView) {
		this.context = context;
		this.handler = handler;
		this.sourceUrl = sourceUrl;
		this.downloadInfoTextView = textView;
		this.audioId = audioId;
	}

	public void run() {
		try {
			downloadAudio();
		} catch (IOException e) {
			e.printStackTrace();
			// The path is built from the URL the same way downloadAudio names its output, so the
			// delete targets the file that was being written.
			new File("//sdcard//dongwu//download//" + sourceUrl.substring(sourceUrl.lastIndexOf("/") + 1)).delete();
			sendMsg(-2);
		}
	}

	public void downloadAudio() throws IOException {

		boolean webConn = WebUtil.isNetworkAvailable(context);
		if (webConn) {
			// 去掉路径末尾的"//"
			String appDir = "//sdcard//dongwu//";
			appDir = appDir.substring(0, appDir.length() - 2);
			// 创建存放应用的主目录
			File dirToBeCreated = new File(appDir);
			if (!dirToBeCreated.exists()) {
				dirToBeCreated.mkdirs();
			}

			// 去掉路径末尾的"//"
			String downloadDir = "//sdcard//dongwu//download//";
			downloadDir = downloadDir.substring(0, downloadDir.length() - 2);
			// 创建存放数据的目录
			File downloadDirToBeCreated = new File(downloadDir);
			if (!downloadDirToBeCreated.exists()) {
				downloadDirToBeCreated.mkdirs();
			}

			// 从URL中提取文件名
			int lastIndex = sourceUrl.lastIndexOf("/");
			String filename = sourceUrl.substring(lastIndex + 1);

			URL myURL = new URL(sourceUrl);
			URLConnection conn = myURL.openConnection();
			conn.connect();

			InputStream is = conn.getInputStream();
			this.fileSize = conn.getContentLength();// 根据响应获取文件大小

			// A missing Content-Length (reported as -1) or a zero length aborts before the output
			// file is opened, since the percentage divides by this total.
			if (this.fileSize <= 0) {
				throw new IOException("无法获知文件大小 ");
			}

			if (is == null) {
				throw new IOException("stream is null");
			}

			FileOutputStream fos = new FileOutputStream(
					"//sdcard//dongwu//download//" + filename);
			byte buf[] = new byte[1024];
			this.downLoadFileSize = 0;
			// 开始循环下载
			sendMsg(0);
			try {
				while (true) {
					int numread = is.read(buf);
					if (numread == -1) {
						break;
					}
					fos.write(buf, 0, numread);
					// Running total of bytes read. For a 4096-byte file, each full chunk adds
					// 1024, so the progress messages carry 25, 50, 75 and 100 percent.
					this.downLoadFileSize += numread;
					sendMsg(1);// 更新进度条
				}// end while
			} finally {
				// Closing in finally releases the file even when a read or write throws; the
				// exception still reaches run, which deletes the file and posts -2.
				fos.close();
			}
			// Reached only after the loop sees end of stream, so what 2 means the whole body was
			// written.
			sendMsg(2);// 下载完了

			try {
				is.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}

		} else {
			sendMsg(-2);
		}

	}

	private void sendMsg(int flag) {
		// 没有网络时文件大小未知，进度为0
		int result = this.fileSize > 0 ? (int) ((long) this.downLoadFileSize * 100 / this.fileSize) : 0;
		Message msg = new Message();

		msg.what = flag;
		msg.arg1 = result;
		msg.arg2 = audioId;
		msg.obj = downloadInfoTextView;
		handler.sendMessage(msg);
	}
}
