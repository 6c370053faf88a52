/*
 * Runs one download on its own thread and reports each state through report, which both saves the
 * entity and messages the handler. The final state is posted instead, so it runs on the handler's
 * thread after the progress messages already queued. pause and cancelAll only set stopStatus; the
 * read loop sees it between chunks and ends. run then reports stopStatus in place of whatever
 * download returned.
 */
package com.qualaza.dongwu.download;

import android.os.Handler;
import android.os.Message;

import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.entity.download.DownloadEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 单个音频文件下载线程。
 * <p>
 * 把getUrl()下载到getPath()，已暂停过的（progress大于0）从已保存的字节续传。每次状态变化都保存并以
 * what KEY_HANDLER_DATA_CHANGED发给DownloadService的handler：下载中（DOWNLOADING，约每0.5秒一次），然后COMPLETED，
 * pause()后PAUSE，cancelAll()后CANCELALL。网络或文件出错时报告PAUSE，以便之后继续。
 * </p>
 */
public class DownloadTask extends Thread {
	/**
	 * Throttle in ms for DOWNLOADING reports, so the database write and the message happen at most
	 * about twice a second.
	 */
	private static final long REPORT_INTERVAL = 500L;
	private DownloadEntity entity;
	private Handler handler;
	/** PAUSE or CANCELALL once asked to stop. */
	private volatile DownloadStatus stopStatus;

	public DownloadTask(DownloadEntity entity, Handler handler) {
		this.entity = entity;
		this.handler = handler;
	}

	/** 暂停下载 */
	public void pause() {
		stopStatus = DownloadStatus.PAUSE;
	}

	/** 取消下载（DownloadService随后删除文件和记录） */
	public void cancelAll() {
		stopStatus = DownloadStatus.CANCELALL;
	}

	@Override
	public void run() {
		DownloadStatus endStatus;
		try {
			endStatus = download();
		} catch (IOException e) {
			endStatus = DownloadStatus.PAUSE;
		}
		// A stop request wins over the outcome: a pause that ends the loop makes download return
		// COMPLETED, and an IOException during a stop still reports PAUSE or CANCELALL.
		final DownloadStatus status = stopStatus != null ? stopStatus : endStatus;
		// The last status is set on the handler's thread: it must not change while DownloadService
		// handles an earlier report of this entity (its observers and checkStatus read it in turn).
		handler.post(new Runnable() {
			@Override
			public void run() {
				report(status);
			}
		});
	}

	private DownloadStatus download() throws IOException {
		File file = new File(entity.getPath());
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Resumes only when progress was saved and the file exists, and from the file's actual
		// length: saved progress 300 with a 1000-byte file resumes at byte 1000.
		long done = entity.getProgress() > 0 && file.exists() ? file.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		if (done > 0) {
			// With done = 1000 this asks for "bytes=1000-", the rest of the file.
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			int code = conn.getResponseCode();
			// A 416 here is taken as a finished file; fileSize and progress are left as they were
			// saved.
			if (done > 0 && code == 416) {// 已全部下载
				return DownloadStatus.COMPLETED;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			if (code == HttpURLConnection.HTTP_OK) {// 服务器不支持续传，从头下载
				done = 0;
			}
			int length = conn.getContentLength();
			// A 206 length is the remainder, so 1000 bytes on disk plus 4000 sent gives 5000; an
			// unknown length (-1) stores 0.
			entity.setFileSize(length > 0 ? done + length : 0);
			entity.setProgress(done);
			// The first report comes before any bytes are read, so the list shows the size and
			// DOWNLOADING at once.
			report(DownloadStatus.DOWNLOADING);
			long lastReport = System.currentTimeMillis();

			is = conn.getInputStream();
			// Appends only when resuming; a fresh or restarted download truncates the file.
			fos = new FileOutputStream(file, done > 0);
			byte buf[] = new byte[8192];
			int numread;
			// stopStatus is checked before each read, so a stop takes effect after at most one
			// chunk, or one 15-second read timeout.
			while (stopStatus == null && (numread = is.read(buf)) != -1) {
				fos.write(buf, 0, numread);
				done += numread;
				entity.setProgress(done);
				if (System.currentTimeMillis() - lastReport >= REPORT_INTERVAL) {
					report(DownloadStatus.DOWNLOADING);
					lastReport = System.currentTimeMillis();
				}
			}
			// Reached both at the end of the stream and after a stop; run replaces it with
			// stopStatus in the stop case.
			return DownloadStatus.COMPLETED;
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
	}

	/** 设置状态、保存并通知DownloadService */
	private void report(DownloadStatus status) {
		entity.setStatus(status);
		// Runs on the download thread for progress and on the handler thread for the final state;
		// addOrUpdate is synchronized for both.
		DownloadEntityController.addOrUpdate(entity);
		Message msg = new Message();
		msg.what = Constant.KEY_HANDLER_DATA_CHANGED;
		// The same entity object is sent every time, so a receiver sees later changes to it, not a
		// snapshot.
		msg.obj = entity;
		handler.sendMessage(msg);
	}
}
