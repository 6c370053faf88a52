/*
 * Android application object that sets up the app's shared services and holds state that screens
 * share. onCreate runs the parent setup first and then init(), which stores this instance and the
 * application context in static fields. It then builds the helper objects, reads the display
 * metrics, hands a new HTTP stack to RequestManager, configures the image loader singleton and
 * installs the crash handler. Every static getter returns null until init() has run. The instance
 * fields hold the config, three ads, the current play list and program, and the period map and
 * list. Other code reads and replaces these through plain, unsynchronized getters and setters.
 */
package com.qualaza.dongwu;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.qualaza.dongwu.crash.CustomCrashHandler;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.net.DongwuHttpStack;
import com.qualaza.dongwu.net.RequestManager;
import com.android.volley.VolleyLog;
import com.qualaza.dongwu.utils.ActivityMgrUtils;
import com.qualaza.dongwu.utils.FileUtils;
import com.qualaza.dongwu.utils.NetUtils;
import com.qualaza.dongwu.utils.PreferenceUtils;
import com.qualaza.dongwu.utils.RadioApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class App extends RadioApplication {
	/**
	 * Assigned in init() from getApplicationContext(), so it outlives any single activity.
	 */
	private static Context mContext;
	private static App singleton;
	private static NetUtils netUtils;

	private static FileUtils fileUtils;
	private static PreferenceUtils preferenceUtils;
	private static DisplayMetrics DM;
	private static DongwuHttpStack dongwuHttpStack;
	private static ActivityMgrUtils activityManager;

	/**
	 * Created empty and never filled here; the getters return these same live objects, so callers
	 * fill and change them in place.
	 */
	private HashMap<String, Integer> periodMap = new HashMap<String, Integer>();
	private ArrayList<String> periodList = new ArrayList<String>();

	private ConfigUrl configUrl;
	private InsideAd midAudioAd;
	private InsideAd columnAd;
	private InsideAd showAd;
	private ArrayList<Program> currPlayList;
	private Program currentProgram;

	public static Context getContext() {
		return mContext;
	}

	public static App getInstance() {
		return singleton;
	}

	public static NetUtils getNetUtils() {
		return netUtils;
	}

	public static FileUtils getFileUtils() {
		return fileUtils;
	}

	public static PreferenceUtils getPreferenceUtils() {
		return preferenceUtils;
	}

	public static DisplayMetrics getDM() {
		return DM;
	}

	public static DongwuHttpStack getHttpStack() {
		return dongwuHttpStack;
	}

	public static ActivityMgrUtils getActivityManager() {
		return activityManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	/**
	 * Order matters: mContext must be assigned before the helpers that take it are built, and
	 * dongwuHttpStack must exist before it is passed to RequestManager.init.
	 */
	private void init() {
		singleton = this;
		mContext = getApplicationContext();
		activityManager = new ActivityMgrUtils();
		netUtils = new NetUtils(mContext);
		fileUtils = new FileUtils(mContext);
		preferenceUtils = new PreferenceUtils(mContext);

		DM = getResources().getDisplayMetrics();

		dongwuHttpStack = new DongwuHttpStack();
		RequestManager.init(this, dongwuHttpStack);
		// Turns off Volley's debug logging for the whole process.
		VolleyLog.DEBUG = false;

		initImageLoader(getApplicationContext());

		CustomCrashHandler.getInstance().setCustomCrashHanler(
				getApplicationContext());
	}

	/**
	 * Thread priority is NORM_PRIORITY - 2, which is 5 - 2 = 3, below normal threads. Only one
	 * decoded size per image URI is kept in memory. Disk cache file names are MD5 hashes of the
	 * URI. LIFO order loads the most recently requested image first.
	 */
	public static void initImageLoader(Context context) {

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		// Disables the library's log output after setup, so the debug logging asked for in the
		// builder produces nothing.
		L.writeLogs(false);
	}

	/**
	 * Builds a new options object on each call. The one drawable id is shown while loading, for an
	 * empty URI and on failure. Images are cached in memory and on disk, and EXIF orientation is
	 * applied.
	 */
	public DisplayImageOptions getOptionsForProgramPhoto(int defImg) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defImg).showImageForEmptyUri(defImg)
				.showImageOnFail(defImg).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		return options;
	}

	/**
	 * Same as getOptionsForProgramPhoto, plus corners rounded with a radius of 30 pixels.
	 */
	public DisplayImageOptions getOptionsForProgramBigPhoto(int defImg) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defImg).showImageForEmptyUri(defImg)
				.showImageOnFail(defImg).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(30)).build();
		return options;
	}

	public HashMap<String, Integer> getPeriodMap() {
		return periodMap;
	}

	public ArrayList<String> getPeriodList() {
		return periodList;
	}

	/**
	 * Null until setConfigUrl is called; the ad and program getters below behave the same way.
	 */
	public ConfigUrl getConfigUrl() {
		return configUrl;
	}

	public void setConfigUrl(ConfigUrl configUrl) {
		this.configUrl = configUrl;
	}

	public InsideAd getMidAudioAd() {
		return midAudioAd;
	}

	public void setMidAudioAd(InsideAd midAudioAd) {
		this.midAudioAd = midAudioAd;
	}

	public InsideAd getColumnAd() {
		return columnAd;
	}

	public void setColumnAd(InsideAd columnAd) {
		this.columnAd = columnAd;
	}

	public InsideAd getShowAd() {
		return showAd;
	}

	public void setShowAd(InsideAd showAd) {
		this.showAd = showAd;
	}

	public ArrayList<Program> getCurrPlayList() {
		return currPlayList;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show here
	 * too.
	 */
	public void setCurrPlayList(ArrayList<Program> currPlayList) {
		this.currPlayList = currPlayList;
	}

	public Program getCurrentProgram() {
		return currentProgram;
	}

	public void setCurrentProgram(Program currentProgram) {
		this.currentProgram = currentProgram;
	}

}
