/*
 * Reads and saves named text files through FileIOUtils, and works out paths and sizes in a
 * download folder on external storage. DOWNPATH is a static filled in by the constructor, so a
 * FileUtils must have been made before the static path helpers are used.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件工具: the app's private files (through FileIOUtils) and the download folder.
 */
public class FileUtils {
	/** 下载目录 (ends with a separator); set by the constructor. */
	public static String DOWNPATH;
	private FileIOUtils fileIOUtils;

	public FileUtils(Context context) {
		fileIOUtils = new FileIOUtils(context);
		DOWNPATH = Environment.getExternalStorageDirectory().getPath() + "/dongwu/download/";
	}

	public String loadFile(String name) {
		return fileIOUtils.loadLocalFile(name);
	}

	public boolean saveFile(String name, String content) {
		return fileIOUtils.saveFile(name, content);
	}

	public static boolean isExsit(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The file in the download folder named after the part of audioUrl after the last '/' (the
	 * folder is created); null when the URL names no file.
	 */
	public static String getDownloadPath(String audioUrl) {
		if (audioUrl == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no '/', so the whole string becomes the name; a URL
		// ending in '/' gives an empty name.
		String fileName = audioUrl.substring(audioUrl.lastIndexOf("/") + 1);
		if (fileName.length() == 0) {
			return null;
		}
		// mkdirs does nothing when the folder already exists; its result is not checked.
		new File(DOWNPATH).mkdirs();
		return DOWNPATH + fileName;
	}

	/** The size of a file or of all files under a folder, e.g. "1.50MB"; "0B" when absent. */
	public static String getAutoFileOrFilesSize(String path) {
		long size = getSize(new File(path));
		DecimalFormat df = new DecimalFormat("0.00");
		// Each step moves to the next unit with two decimals, e.g. 1572864 bytes gives 1.50MB and
		// 1024 bytes gives 1.00KB.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}

	private static long getSize(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, whose length is then the size
		// (0 when it does not exist).
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}
}
