/*
 * Runs the launch screen: it gets the remote config JSON (fetching it again or reusing the cached
 * copy), sends the ad requests the config lists, may check for an app update, then may show an
 * opening ad before moving to MainActivity. Control passes through a chain of network callbacks:
 * initConfig → (checkVersion →) getOpeningAd → initOpeningAd → getProgramList → initProgramList →
 * startMainActivity. Later callbacks read fields that earlier ones set (configUrl, openingAd,
 * displayTime, loadOpeningAd, startAudioAd), so the order of the steps matters. Any step that
 * finds no network goes straight to MainActivity.
 */
package com.qualaza.dongwu.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.VersionInfo;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.ad.OpeningAd;
import com.qualaza.dongwu.entity.program.ProgramList;
import com.android.volley.Request;
import com.android.volley.Response;
import com.qualaza.dongwu.ui.base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用启动界面，进行配置相关更新和初始化，开屏广告展示
 * 
 * 
 */
public class StartActivity extends BaseActivity {

	private ImageView startIV;
	private ImageView openingAdIV;

	/**
	 * The last parsed opening ad. It stays null when the ad response is empty, and initOpeningAd
	 * then shows no ad.
	 */
	private OpeningAd openingAd;

	/**
	 * Display length in seconds, kept as text. It is set only together with loadOpeningAd and is
	 * parsed in initProgramList to time the move to MainActivity.
	 */
	private String displayTime;

	/**
	 * Filled in by an asynchronous callback and sent to MainActivity as it stands when
	 * startMainActivity runs, so it can still be null at that point.
	 */
	private InsideAd startAudioAd;

	// 配置信息
	private ConfigUrl configUrl;

	// 是否加载开屏广告
	private boolean loadOpeningAd = false;

	// 开屏广告展示计时
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		ShareSDK.initSDK(this);

		startIV = (ImageView) findViewById(R.id.startIV);
		openingAdIV = (ImageView) findViewById(R.id.openingAdIV);

		// 最近一次读取配置信息的毫秒数
		long lastLoadConfigMSTime = App.getPreferenceUtils().getPreferenceLong(
				"last_load_config_ms_time");
		// A stored value of zero is treated as "config never fetched", so the server is not asked
		// for a modification time.
		if (lastLoadConfigMSTime == 0) {
			// 没有加载过配置信息
			getConfigInfo();
		} else {
			// 检查服务器上的配置是否有更新
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 最近一次修改配置信息的毫秒数
					long serverLastUpdateTime = App.getNetUtils()
							.getUrlFileLastModifiedTime("http://app.example/config_for_android_2.0.json");
					// The last-modified lookup is a blocking network call, which is why it runs on
					// this thread. A server time newer than the stored fetch time causes a
					// refetch; for example, stored 1000 and server 2000 leads to getConfigInfo.
					if (lastLoadConfigMSTime < serverLastUpdateTime) {
						// 有更新的配置，需要重新加载
						getConfigInfo();
					} else {
						// 读取本地配置
						String configUrlJsonStr = App.getFileUtils().loadFile(
								"config_url");
						// Reuses the JSON text that getConfigInfo saved under "config_url".
						initConfig(configUrlJsonStr);
					}
				}
			}).start();
		}
	}

	/**
	 * Fetches the config, stores its text and the fetch time, then continues with initConfig. A
	 * null response ends the chain here, and with no network the method opens MainActivity
	 * directly.
	 */
	private void getConfigInfo() {
		if (App.getNetUtils().isNetworkAvailable()) {
			sendRequestNoDialog(Request.Method.GET, "http://app.example/config_for_android_2.0.json",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (response != null) {
								// 保存配置文件中的url
								App.getFileUtils().saveFile(
										"config_url",
										response);
								// 保存最近一次读取配置信息的毫秒数
								App.getPreferenceUtils().savePreferenceLong(
										"last_load_config_ms_time",
										System.currentTimeMillis());
								initConfig(response);
							}
						}
					});
		} else {
			startMainActivity();
		}
	}

	/**
	 * 初始化配置信息
	 * 
	 * @param configUrlJsonStr
	 */
	private void initConfig(String configUrlJsonStr) {
		if (App.getNetUtils().isNetworkAvailable()) {
			// Publishes the parsed config on App so that other screens can read the ad and list
			// URLs from it.
			configUrl = ConfigUrl.getConfigUrl(configUrlJsonStr);
			App.getInstance().setConfigUrl(configUrl);

			// 请求开始播放页音频广告
			getStartAudioAd(configUrl.getStartAudioADUrl());

			// 请求播放列表页音频广告
			getMidAudioAd(configUrl.getMidAudioADUrl());

			// 请求栏目介绍广告
			getColumnAd(configUrl.getColumnAdUrl());

			// 请求排行版广告
			getShowAd(configUrl.getShowAdUrl());

			// 最近一次检测更新毫秒数
			long lastCheckUpdateMSTime = App.getPreferenceUtils()
					.getPreferenceLong("check_update_ms_time");

			long nowTime = System.currentTimeMillis();

			// The opening ad is requested directly on the first run and whenever the last update
			// check is less than a day old. Only an older check made while online goes through
			// checkVersion, which then resumes the ad chain itself.
			if (lastCheckUpdateMSTime == 0) {
				// 没有检测过更新
				// 直接开始加载开屏广告
				getOpeningAd(configUrl.getOpeningAdUrl());
				// 保存本次检测更新毫秒数
				App.getPreferenceUtils().savePreferenceLong(
						"check_update_ms_time", nowTime);
			} else {
				// 两次检测更新相隔时间
				long diffTime = nowTime - lastCheckUpdateMSTime;
				// 24*60*60*1000 = 86,400,000 ms, one day. For example, a check made 25 h ago gives
				// 90,000,000 and leads to checkVersion.
				if (diffTime > 24 * 60 * 60 * 1000) {
					if (App.getNetUtils().isNetworkAvailable()) {
						// 距离上次检测更新超过24h, 并且有网络
						// 检测版本更新
						checkVersion(configUrl.getVersionInfoUrl());
					} else {
						// 没有网络
						getOpeningAd(configUrl.getOpeningAdUrl());
					}
				} else {
					// 距离上次检测更新没有超过24h
					getOpeningAd(configUrl.getOpeningAdUrl());
				}
			}
		} else {
			// No requests have been sent at this point, so MainActivity receives startAudioAd as
			// null.
			startMainActivity();
		}
	}

	/**
	 * 获取开始页音频广告
	 * 
	 * @param startAudioADUrl
	 */
	private void getStartAudioAd(String startAudioADUrl) {
		// Nothing waits for this result; it only fills startAudioAd if the response arrives before
		// the screen moves on.
		sendRequestNoDialog(Request.Method.GET, startAudioADUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null && response.length() > 0) {
							startAudioAd = InsideAd.getStartAudioAd(response);
						}
					}
				});
	}

	/**
	 * 获取播放列表页音频广告
	 * 
	 * @param midAudioADUrl
	 */
	private void getMidAudioAd(String midAudioADUrl) {
		sendRequestNoDialog(Request.Method.GET, midAudioADUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null && response.length() > 0) {
							// Parsed with the same parser as the start-page ad and stored on App.
							InsideAd midAudioAd = InsideAd
									.getStartAudioAd(response);
							App.getInstance().setMidAudioAd(midAudioAd);
						}
					}
				});
	}

	/**
	 * 获取栏目介绍页广告
	 * 
	 * @param columnAdUrl
	 */
	private void getColumnAd(String columnAdUrl) {
		String imei = App.getNetUtils().getIMEI();
		// The IMEI and app version are added as extra parameters joined with "&", so the config
		// URL is expected to contain a query string already.
		String url = columnAdUrl + "&n=" + imei + "&version="
				+ getVersionName();

		sendRequestNoDialog(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null && response.length() > 0) {
					InsideAd columnAd = InsideAd.getColumnAd(response);
					App.getInstance().setColumnAd(columnAd);
				}
			}
		});
	}

	/**
	 * 获取排行榜页广告
	 * 
	 * @param showAdUrl
	 */
	private void getShowAd(String showAdUrl) {
		String imei = App.getNetUtils().getIMEI();
		String url = showAdUrl + "&n=" + imei + "&version="
				+ getVersionName();

		sendRequestNoDialog(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null && response.length() > 0) {
					// Reuses the column-ad parser and stores the result on App for the ranking
					// page.
					InsideAd showAd = InsideAd.getColumnAd(response);
					App.getInstance().setShowAd(showAd);
				}
			}
		});
	}

	/**
	 * 获取开屏广告
	 * 
	 * @param openingAdUrl
	 */
	private void getOpeningAd(String openingAdUrl) {
		// A null or empty ad URL skips the ad request and loads the program list directly.
		if (openingAdUrl != null && openingAdUrl.length() > 0) {
			// 获取开屏广告
			String imei = App.getNetUtils().getIMEI();
			String url = openingAdUrl + "&n=" + imei + "&version="
					+ getVersionName();
			sendRequestNoDialog(Request.Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (response != null && response.length() > 0) {
						openingAd = OpeningAd.getOpeningAd(response);
					}
					// Runs even when the response is empty, so the chain always moves on to the
					// program list.
					initOpeningAd(openingAd);
				}
			});
		} else {
			// 没有开屏广告接口，直接加载节目列表
			getProgramList();
		}
	}

	/**
	 * 展示开屏广告
	 * 
	 * @param openingAd
	 */
	private void initOpeningAd(OpeningAd openingAd) {
		// Only a non-empty image URL sets loadOpeningAd. The image loads asynchronously into
		// openingAdIV, which stays hidden until initProgramList shows it.
		if (openingAd != null && openingAd.getImgUrl() != null
				&& openingAd.getImgUrl().length() > 0) {
			// 需要加载开屏广告
			loadOpeningAd = true;

			String imgUrl = openingAd.getImgUrl();
			if (imgUrl != null && imgUrl.length() > 0) {
				displayTime = openingAd.getDisplayTime();// 展示时间
				ImageLoader.getInstance().displayImage(imgUrl, openingAdIV,
						App.getInstance().getOptionsForProgramPhoto(0));
			}
		}

		getProgramList();
	}

	/**
	 * 获得首页的节目列表
	 */
	private void getProgramList() {
		sendRequestNoDialog(Request.Method.GET, configUrl.getAudioNewListsUrl(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null && response.length() > 0) {
							// Both charsets are always present in Java, so this catch is not
							// expected to run. If it did, MainActivity would never be started.
							try {
								// 将ISO-8859-1字符集返回的信息转换为UTF-8的形式
								String responseStr = new String(response
										.getBytes("iso8859-1"), "UTF-8");
								initProgramList(responseStr);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 初始化节目列表
	 */
	private void initProgramList(String response) {
		ProgramList programList = ProgramList.getProgramList(response);

		// 节目总数
		int totalCount = Integer.valueOf(programList.getProgramCount());
		App.getPreferenceUtils().savePreferenceStr(
				"save_program_total_count",
				String.valueOf(totalCount));

		// 节目页数
		int pageDivisorCount = totalCount / Constant.PER_PAGE_NUM;
		int pageRemainderCount = totalCount % Constant.PER_PAGE_NUM;
		// 用列表页签显示节目范围，按照倒序排列
		App.getInstance().getPeriodList().clear();
		if (pageRemainderCount > 0) {
			String periodVal = (pageDivisorCount * Constant.PER_PAGE_NUM
					+ pageRemainderCount)
					+ "-"
					+ (pageDivisorCount * Constant.PER_PAGE_NUM + 1);
			App.getInstance().getPeriodMap()
					.put(periodVal, pageDivisorCount + 1);
			App.getInstance().getPeriodList().add(periodVal);
		}
		for (int i = pageDivisorCount; i >= 1; i--) {
			String periodVal = (i * Constant.PER_PAGE_NUM) + "-"
					+ ((i - 1) * Constant.PER_PAGE_NUM + 1);
			App.getInstance().getPeriodMap().put(periodVal, i);
			App.getInstance().getPeriodList().add(periodVal);
		}

		// When an ad is shown, the splash image is replaced by the ad and the move to MainActivity
		// waits displayTime seconds; for example, "3" gives 3000 ms.
		if (loadOpeningAd) {
			startIV.setVisibility(View.GONE);
			openingAdIV.setVisibility(View.VISIBLE);

			long displayMSTime = Integer.parseInt(displayTime) * 1000;
			timer = new Timer();
			// The task runs on the Timer's own thread and cancels that timer after starting
			// MainActivity, so it fires only once.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					startMainActivity();
					timer.cancel();
				}
			}, displayMSTime);
		} else {
			startMainActivity();
		}
	}

	/**
	 * Stores the check time on any non-empty response. A higher server versionCode shows the
	 * update dialog; otherwise the opening-ad chain resumes. An empty response or a package lookup
	 * failure calls nothing further.
	 */
	private void checkVersion(String versionInfoUrl) {
		if (versionInfoUrl != null && versionInfoUrl.length() > 0) {
			sendRequestNoDialog(Request.Method.GET, versionInfoUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (response != null && response.length() > 0) {
								Gson gson = new Gson();
								VersionInfo versionInfo = gson.fromJson(response, VersionInfo.class);
								
								App.getPreferenceUtils().savePreferenceLong(
										"check_update_ms_time",
										System.currentTimeMillis());// 保存本次检测更新毫秒数
								
								if (versionInfo != null) {
									try {
										int oldVersionCode = getPackageManager()
												.getPackageInfo(getPackageName(), 0).versionCode;
										
										// The server sends versionCode as text and it is compared
										// as a number; for example, "12" against an installed 11
										// prompts an update.
										int newVersionCode = Integer.parseInt(versionInfo.getVersionCode());
										//新版本与当前版本比较
										if (newVersionCode > oldVersionCode) {
											// 版本在升级
											String description = versionInfo
													.getDescription().replace(
															"|", "\n");
											// In the description text, "|" marks a line break in
											// the dialog.
											String downloadUrl = versionInfo
													.getDownloadUrl();
											showNewVersionInfo(description,
													downloadUrl);
										} else {
											// 获取开屏广告
											getOpeningAd(configUrl
													.getOpeningAdUrl());
										}
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
								} else {
									//versionInfo为空时获取开屏广告
									getOpeningAd(configUrl.getOpeningAdUrl());
								}
							}
						}
					});
		} else {
			// 没有版本信息接口，获取开屏广告
			getOpeningAd(configUrl.getOpeningAdUrl());
		}
	}

	/**
	 * The positive button leaves for the download link. The negative button resumes the opening-ad
	 * chain, so declining the update still leads to MainActivity.
	 */
	private void showNewVersionInfo(String versionDescription,
			final String downloadUrl) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_new_version))
				.setMessage(versionDescription)
				.setPositiveButton(getString(R.string.down),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downloadAPK(downloadUrl);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getOpeningAd(configUrl.getOpeningAdUrl());
							}
						}).show();
	}

	private void downloadAPK(String url) {
		// Hands the URL to whichever app handles ACTION_VIEW and closes this screen without
		// opening MainActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		this.finish();
	}

	/**
	 * 启动主界面activity
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("ser_start_audio_ad", startAudioAd);
		intent.putExtras(mBundle);
		startActivity(intent);
		// Removes this screen through App's activity manager after MainActivity has been launched.
		App.getActivityManager().popActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics are reported as the screen resumes and pauses.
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
		// Stops a pending ad timer so that it cannot open MainActivity after this screen has been
		// destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

}
