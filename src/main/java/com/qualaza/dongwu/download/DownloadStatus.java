/*
 * Lists both entity states and the commands sent to DownloadService; PAUSE and CANCELALL serve as
 * both.
 */
package com.qualaza.dongwu.download;

/**
 * 下载状态列表。
 *
 */
public enum DownloadStatus {
	NOTHING, ADD, WAITING, DOWNLOADING, PAUSE, RESUME, COMPLETED, CANCEL, ADDALL, PAUSEALL, RESUMEALL, CANCELALL, ADDORPAUSE;
}
