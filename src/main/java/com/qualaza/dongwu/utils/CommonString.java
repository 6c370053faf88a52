/*
 * Holds the app's shared string constants: local storage paths and the XML list file names, HTTP
 * endpoints for configuration, statistics, device registration, settings, help and sharing, a
 * preference name, a feedback mail address, and the two playback action keywords.
 */
package com.qualaza.dongwu.utils;

/**
 * 通用的常量搜集类
 *
 */
public class CommonString {
	public static final String APP_NAME = "android_dongwu_cn";
	public static final String COMPANY = "googleplay";
	/**
	 * These paths contain doubled slashes and end with a separator, because FileIOUtils appends a
	 * bare file name straight onto AUDIO_DOWNLOAD_PATH. For example, "a.mp3" becomes the download
	 * folder followed by a.mp3.
	 */
	public static final String APP_PATH = "//sdcard//dongwu//";
	public static final String AUDIO_DOWNLOAD_PATH = "//sdcard//dongwu//download//";
	/**
	 * These are plain names with no separator, as Context.openFileOutput and openFileInput require
	 * for files in app-private storage.
	 */
	public static final String MY_AUDIO_LIST_FILE = "myAudioList.xml";
	public static final String DOWNLOAD_AUDIO_LIST_FILE = "downloadAudioList.xml";
	public static final String DONGWU_CONFIG = "http://app.audio-service.example/dongwu/config_for_android.json";
	public static final String SENDPHOTOSHOW = "http://app.audio-service.example/ad/adViewStat";
	public static final String CHECK_VERSION_URL = "http://www.radio-publisher.example/android/RadioVersion.txt";
	/**
	 * These two URLs already end with '?', so callers append query parameters directly instead of
	 * adding one.
	 */
	public static final String SENDCLIENTID = "http://app.audio-service.example/dongwu/device/updateAndroid?";
	public static final String SENDAUTOPUSH = "http://app.audio-service.example/dongwu/device/updateSettings?";
	public static final String HELP = "http://app.audio-service.example/download/html/help_dongwu_android_1.1.0.html";
	public static final String SHARE_LOG = "http://app.audio-service.example/download/dongwu/dongwu-ico200.jpg";
	public static final String CBH_PREF = "21RadioPreference";
	public static final String SAVEAPP_BASEINFO = "http://app.audio-service.example/stat/saveAppBaseInfo";
	public static final String SAVE_VISITOR = "http://app.audio-service.example/stat/saveAndroidDongwuVisitor";
	public static final String SAVE_USERlOCATION = "http://app.audio-service.example/stat/saveUserLocation";
	public static final String CBH_FEEDBACK_MAIL = "feedback@radio-publisher.example";
	public static final String MORE_APPLICATION = "http://app.audio-service.example/download/html/moreapp_dongwu_android.html";
	/**
	 * PLAY and PAUSE are compared and sent as plain string keywords for the playback state.
	 */
	public static final String PLAY = "play";
	public static final String PAUSE = "pause";
}
