/*
 * Runs a full-screen splash screen that loads a config JSON, then uses its URLs to fetch or reuse
 * ads, check for a new version and load the audio list before opening Main. Each network step is a
 * DoGetThread given a request id, and handler dispatches the reply by that id to the next step, so
 * the work runs as a chain of callbacks. The chain is initConfig, getStartAd (optionally after the
 * version dialog), initStartAdverties, getAudioList, initAudioList, startMainUIActivity. Fetches
 * are skipped in favour of files saved under the same string keys when the stored date equals
 * today.
 */
package com.qualaza.dongwu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.db.DBMemoryAudioService;
import com.qualaza.dongwu.object.Advertisement;
import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.object.AudioList;
import com.qualaza.dongwu.object.ConfigBean;
import com.qualaza.dongwu.object.StartAdverties;
import com.qualaza.dongwu.thread.DoGetThread;
import com.qualaza.dongwu.utils.AdvertisePhotoView;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.PhoneInfo;
import com.qualaza.dongwu.utils.PreferenceUtils;
import com.qualaza.dongwu.utils.WebUtil;
import com.qualaza.dongwu.wrapper.DataWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Start extends Activity {
	private ImageView startView;
	private AdvertisePhotoView startAdView;
	private Handler handler;
	private PreferenceUtils preUtil;
	/**
	 * Epoch millis of the last config download; the code treats 0 as never loaded.
	 */
	private long lastLoadConfig;
	/**
	 * Today as yyyy-MM-dd, compared with stored dates so that each ad is fetched at most once a
	 * day.
	 */
	private String nowDate;
	private ConfigBean configBean;
	private FileIOUtils fileIO;
	private SimpleDateFormat format;
	/**
	 * Public static, and also sent to Main as an extra; the photo and audio ad fetches run
	 * alongside the rest of the chain, so either may still be unset when Main starts.
	 */
	public static Advertisement photoAdBean;
	public static Advertisement startAudioAdBean;
	private List<Audio> audioList;
	private DBMemoryAudioService dbService;
	private StartAdverties startAdBean;
	/**
	 * True only when today's opening ad came from the saved file, so it can be shown before the
	 * main screen opens.
	 */
	private boolean loadOpenAd = false;
	private String displayTime;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFullscreen();
		setContentView(R.layout.start);
		ShareSDK.initSDK(this);

		startView = (ImageView) findViewById(R.id.start_view);
		startAdView = (AdvertisePhotoView) findViewById(R.id.start_ad_view);
		preUtil = new PreferenceUtils(this);
		fileIO = new FileIOUtils(this);
		dbService = new DBMemoryAudioService(this);

		// Created on the UI thread without a looper argument, so replies from the DoGetThread
		// workers are handled on the main thread and may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the request id passed to DoGetThread
				switch (msg.what) {
				case 1:
					String returnJson = (String) msg.obj;
					Map<String, String> versionInfo = DataWrapper
							.getVersionInfo(returnJson);
					showVersionInfo(versionInfo);
					break;
				// Today's date is stored only when a body arrived, so a failed fetch is tried
				// again on the next launch; case 5 works the same way.
				case 2:
					String jsonStr = (String) msg.obj;
					if (jsonStr != null) {
						photoAdBean = DataWrapper.getAdverse(jsonStr);
						preUtil.savePreferenceStr(
								getString(R.string.save_photo_time), nowDate);

					}
					break;
				case 3:
					String audioListJson = (String) msg.obj;
					initAudioList(audioListJson);
					break;
				case 4:
					String configJson = (String) msg.obj;
					// The download time is saved before parsing, and a later launch compares it
					// with the server file's last-modified time.
					if (configJson != null) {
						preUtil.savePreferenceLong(
								getString(R.string.last_load_config),
								System.currentTimeMillis());
						initConfig(configJson);

					}
					break;
				case 5:
					String startAdJson = (String) msg.obj;
					if (startAdJson != null) {
						startAudioAdBean = DataWrapper
								.getAudioAdverse(startAdJson);
						preUtil.savePreferenceStr(
								getString(R.string.save_start_time), nowDate);
					}
					break;
				case 6:
					String startPhotoJson = (String) msg.obj;
					initStartAdverties(startPhotoJson);
					break;
				default:
					break;
				}
			};
		};

		format = new SimpleDateFormat("yyyy-MM-dd");
		nowDate = format.format(new Date());
		lastLoadConfig = preUtil.getPreferenceLong(getString(R.string.last_load_config));
		// No saved time means the config has never been downloaded, so it is fetched without
		// checking the server's timestamp.
		if (lastLoadConfig == 0) {
			DoGetThread doGet = new DoGetThread(this, handler,
					"http://app.example/dongwu/config_for_android.json",
					getString(R.string.save_config), 4);
			doGet.start();
		} else {
			long serverLastUpdateTime = new WebUtil(this)
					.getUrlFileLastModifiedTime("http://app.example/dongwu/config_for_android.json");
			// The config is downloaded again only when the server copy changed after the last
			// download; otherwise the saved file is parsed directly.
			if (lastLoadConfig < serverLastUpdateTime) {
				DoGetThread doGet = new DoGetThread(this, handler,
						"http://app.example/dongwu/config_for_android.json",
						getString(R.string.save_config), 4);
				doGet.start();
			} else {
				String configJsonStr = fileIO.loadLocalFile(getString(R.string.save_config));

				initConfig(configJsonStr);
			}
		}

	}

	/**
	 * Maps a density value to an asset bucket: 120 gives ldpi, 200 gives mdpi, and anything from
	 * 240 up gives hdpi.
	 */
	private String getDpiStr(int dpi) {
		String dpiStr = "hdpi";
		if (dpi < 160) {
			dpiStr = "ldpi";
		} else if (dpi >= 160 && dpi < 240) {
			dpiStr = "mdpi";
		}
		return dpiStr;
	}

	/**
	 * 启动广告获取
	 */
	private void getAdvertise(String photoADUrl) {
		PhoneInfo pi = new PhoneInfo(this);
		String IMEI = pi.getIMEI();
		// The device IMEI and app version are appended as extra query parameters, so the
		// configured URL must already contain a query string.
		String advertiseUrl = photoADUrl + "&n=" + IMEI + "&version="
				+ getString(R.string.appversion);
		DoGetThread doGet = new DoGetThread(this, handler, advertiseUrl,
				getString(R.string.save_photo_ad), 2);
		doGet.start();
	}

	private void getStartAudioAD(String startAudioUrl) {
		DoGetThread doGet = new DoGetThread(this, handler, startAudioUrl,
				getString(R.string.save_start_ad), 5);
		doGet.start();
	}

	private void checkVersion(String checkVersionurl) {
		DoGetThread doGet = new DoGetThread(this, handler, checkVersionurl,
				null, 1);
		doGet.start();
	}

	/**
	 * Does nothing when the config JSON is null, and in that case the chain to Main never starts.
	 */
	private void initConfig(String configJsonStr) {
		if (configJsonStr != null) {
			configBean = DataWrapper.getConfigData(configJsonStr);

			// 启动广告的处理
			String lastShowAdTime = preUtil.getPreferenceStr(getString(R.string.save_photo_time));
			// An empty stored date or a date other than today triggers a fresh fetch; otherwise
			// the saved ad file is parsed.
			if (lastShowAdTime.equals("") || !(nowDate.equals(lastShowAdTime))) {
				getAdvertise(configBean.getPhotoADUrl());
			} else {
				String adJsonStr = fileIO.loadLocalFile(getString(R.string.save_photo_ad));
				photoAdBean = DataWrapper.getAdverse(adJsonStr);
			}
			String lastStartAdTime = preUtil.getPreferenceStr(getString(R.string.save_start_time));
			// The start audio ad is neither fetched nor loaded from file when offline, so
			// startAudioAdBean may stay null.
			if (WebUtil.isNetworkAvailable(Start.this)) {
				if (lastStartAdTime.equals("")
						|| !(nowDate.equals(lastStartAdTime))) {
					getStartAudioAD(configBean.getStartAudioADUrl());
				} else {
					String startJsonStr = fileIO.loadLocalFile(getString(R.string.save_start_ad));
					startAudioAdBean = DataWrapper.getAudioAdverse(startJsonStr);
				}
			}

			// 上次显示更新对话框的时间
			long lastShowUpdateDialogTime = new PreferenceUtils(this).getPreferenceLong("CHECK_UPDATE_KEY");
			long nowTime = System.currentTimeMillis();

			// On the very first run the version check is skipped and only the current time is
			// recorded.
			if (lastShowUpdateDialogTime == 0) {
				getStartAd(configBean.getStartAdUrl());
				preUtil.savePreferenceLong("CHECK_UPDATE_KEY",nowTime);
			} else {
				// A version check runs only when more than one day in milliseconds (86400000) has
				// passed since the last one and the network is up; for example, 90000000 ms since
				// the last check leads to a request with id 1.
				if (nowTime - lastShowUpdateDialogTime > 86400000) {
					if (WebUtil.isNetworkAvailable(Start.this)) {
						checkVersion(configBean.getVersionInfoUrl());
					} else {
						getStartAd(configBean.getStartAdUrl());
					}
				} else {
					getStartAd(configBean.getStartAdUrl());
				}
			}
		}

	}

	// 是否已有新版本更新
	private void showVersionInfo(Map<String, String> versionInfo) {

		long nowTime = System.currentTimeMillis();
		// The check time is written whether or not an update exists, which restarts the one-day
		// wait.
		new PreferenceUtils(this).savePreferenceLong("CHECK_UPDATE_KEY", nowTime);

		if (versionInfo != null) {
			try {
				int oldVersionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;

				int newVersionCode = Integer.parseInt(versionInfo
						.get("versionCode"));

				if (newVersionCode > oldVersionCode) {
					// Pipe characters in the description become line breaks, so "a|b" is shown on
					// two lines.
					String description = versionInfo.get("description")
							.replace("|", "\n");
					String downloadUrl = versionInfo.get("downloadUrl");
					showNewVersionInfo(description, downloadUrl);
				} else{
					getStartAd(configBean.getStartAdUrl());
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			getStartAd(configBean.getStartAdUrl());
		}

	}

	// 有新版本显示消息
	private void showNewVersionInfo(String versionDescription,
			final String downloadUrl) {
		// Both buttons decide how startup goes on: Download leaves through downloadAPK, and Cancel
		// resumes the normal chain.
		new AlertDialog.Builder(Start.this)
				.setTitle("发现新版本").setMessage(versionDescription)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadAPK(downloadUrl);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getStartAd(configBean.getStartAdUrl());
					}
				}).show();
	}

	// 下载最新安装包
	private void downloadAPK(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		// Finishing here means Main is never started on this path.
		finish();
	}

	private void setupFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Packs the audio list and the current ad and config objects as extras, then closes the splash
	 * so Back does not return to it.
	 */
	private void startMainUIActivity() {
		AudioList list = new AudioList(audioList);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(Start.this, Main.class);
		intent.putExtra("AUDIOLIST", list);
		intent.putExtra("photoAdBean", photoAdBean);
		intent.putExtra("configBean", configBean);
		intent.putExtra("startAudioAdBean", startAudioAdBean);
		startActivity(intent);
		finish();
	}

	private void getStartAd(String startAdUrl) {
		// With a null or empty URL nothing further runs, so initStartAdverties and the audio list
		// load are not reached.
		if (!"".equals(startAdUrl) && startAdUrl != null) {
			String loadStartPhotoTime = preUtil.getPreferenceStr(getString(R.string.save_adverties_date));

			// When the ad was already fetched today, the saved file is reused, and a non-empty
			// file lets the ad be shown on this launch.
			if (nowDate.equals(loadStartPhotoTime)) {
				String savedAdvertiesJson = fileIO.loadLocalFile(getString(R.string.save_adverties));
				if (!"".equals(savedAdvertiesJson) && savedAdvertiesJson != null) {
					loadOpenAd = true;
				}
				initStartAdverties(savedAdvertiesJson);

			} else {
				// A freshly fetched ad is not shown on this launch; the reply with id 6 still
				// reaches initStartAdverties.
				loadOpenAd = false;
				PhoneInfo pi = new PhoneInfo(this);
				String IMEI = pi.getIMEI();
				String advertiseUrl = startAdUrl + "&n=" + IMEI + "&version="
						+ getString(R.string.appversion);
				DoGetThread getAdPhotoThread = new DoGetThread(this, handler,
						advertiseUrl, getString(R.string.save_adverties), 6);
				getAdPhotoThread.start();
			}
		}

	}

	private void initStartAdverties(String advertiesJson) {
		// Today's date is recorded before parsing, so the saved ad file is reused for the rest of
		// the day even when the body was empty.
		preUtil.savePreferenceStr(getString(R.string.save_adverties_date),
				nowDate);
		if (advertiesJson != null && advertiesJson.length() > 0) {
			int phoneDpi = new PhoneInfo(this).getPhoneDpi();
			startAdBean = DataWrapper.getOpeningAd(advertiesJson,
					getDpiStr(phoneDpi));
			String photoUrl = startAdBean.getAdUrl();
			if (startAdBean != null && !"".equals(startAdBean)
					&& !"".equals(photoUrl)) {
				// Only the display time of an ad that will be shown is kept; otherwise the image
				// is loaded into a hidden view and this launch goes straight to Main.
				if (loadOpenAd) {
					displayTime = startAdBean.getDisplayTime();
					startAdView.setImageUrl(photoUrl);
				} else {
					startAdView.setImageUrl(photoUrl);
					startAdView.setVisibility(View.GONE);
				}
			} else {
				loadOpenAd = false;
			}
		}
		// Always called, so the audio list loads whether or not an ad was found.
		getAudioList();
	}

	private void getAudioList() {
		String savedAudioListJson = fileIO.loadLocalFile(getString(R.string.Save_Audio_List));
		// The audio list is downloaded only when no saved file exists, and then it is reused on
		// every later launch.
		if (savedAudioListJson == null) {
			DoGetThread audioListThread = new DoGetThread(this, handler,
					configBean.getAudioListsUrl(),
					getString(R.string.Save_Audio_List), 3);
			audioListThread.start();
		} else {
			initAudioList(savedAudioListJson);
		}
	}

	private void initAudioList(String audioListJson) {

		if (audioListJson != null && audioListJson.length() > 0) {
			audioList = DataWrapper.getAudioList(audioListJson);
			if (loadOpenAd) {
				startView.setVisibility(View.GONE);
				startAdView.setVisibility(View.VISIBLE);
				// Records the shown ad's id with today's date in the database before the delay
				// starts.
				dbService.saveAdShow(startAdBean.getId(), nowDate);
				// displayTime is in seconds; for example "3" gives a 3000 ms delay before Main
				// opens.
				long delayMillis = Integer.parseInt(displayTime) * 1000;
				timer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						startMainUIActivity();
						// The timer is cancelled once its single task has run so its thread ends.
						timer.cancel();
					}
				};
				timer.schedule(task, delayMillis);
			} else {
				startMainUIActivity();
			}

		} else {
			// An empty or missing list means startup cannot go on, so the user is told to retry
			// and the splash closes.
			showMsg("连接网络失败，请稍后重试");
			finish();
		}

	}

	private void showMsg(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a pending timer task from opening Main after the splash is
		// destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

}
