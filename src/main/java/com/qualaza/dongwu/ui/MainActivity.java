/*
 * Home screen of the audio player. It registers receivers for the auto-close and exit broadcasts
 * and for network changes, plays an optional start-up audio ad behind a transparent dialog, and
 * wires the category, search, download and setting buttons. When the network is up, it fetches the
 * current issue's program list and hands it to PlayerManager to start playback. A Timer drives the
 * timed auto-close, and a static flag reset by a two-second Handler drives the double-back-press
 * exit. Both paths end in shutDown, which either stops the running services or pops every
 * activity.
 */
package com.qualaza.dongwu.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.db.controller.HisProgramController;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.download.DownloadService;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.program.HisProgram;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.net.ConnectionChangeReceiver;
import com.android.volley.Request;
import com.android.volley.Response;
import com.qualaza.dongwu.player.PlayListener;
import com.qualaza.dongwu.player.PlayerFactory;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.player.PlayerService;
import com.qualaza.dongwu.ui.base.PlayBaseActivity;
import com.qualaza.dongwu.utils.CommonUtils;
import com.qualaza.dongwu.utils.PlayerUtils;
import com.qualaza.dongwu.widget.TrapezoidImageButton;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends PlayBaseActivity, whose player view, play buttons and play-state helpers are used here;
 * playHandle is the hook it calls with each program that starts playing.
 */
public class MainActivity extends PlayBaseActivity implements View.OnClickListener {

	/**
	 * 分类节目单按钮
	 */
	private TrapezoidImageButton emotionIB, companyIB, cultureIB, manageIB,
			educationIB, allIB, innovateIB, startupIB, investmentIB;
	// 搜索按钮
	private ImageView searchIV;
	private ImageView downManagerIV;
	// 标示应用程序是否退出
	private static boolean isExit = false;
	/**
	 * 设置按钮的图片
	 */
	private ImageView settingIV;
	/**
	 * 等待进度条
	 */
	private RelativeLayout progressRL;
	/**
	 * 网络正常情况下的播放RL
	 */
	private RelativeLayout playRL;
	/**
	 * 设置倒计时定时关闭
	 */
	private Timer autoCloseTimer = null;
	/**
	 * 广播接收
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Registered in initBroadcast and unregistered in onDestroy, so it only receives while
		// this activity exists.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// AUTO_CLOSE_ACTION re-reads the timing preference, so a changed setting restarts the
			// countdown with the new value or cancels it when the value is zero.
			if ("AUTO_CLOSE_ACTION".equals(action)) {
				// 播放与未播放，并倒计时完毕时定时关闭
				checkAutoClose();
			} else if ("EXIT_APP_ACTION".equals(action)) {
				// 通过点击播放中心发送，点击退出应用，结束应用程序结束Activity
				App.getActivityManager().popAllActivity();
			}
		}
	};
	/**
	 * Created in initBroadcast and dereferenced without a null check in onDestroy, so
	 * initBroadcast must have run first.
	 */
	private ConnectionChangeReceiver connChangeReceiver;
	/**
	 * Read from the launching intent's ser_start_audio_ad extra; it is null when the extra is
	 * absent, and then no ad plays.
	 */
	private InsideAd startAudioAd;

	/**
	 * Assigned only when the start ad plays; both the ad's completion callback and onDestroy check
	 * it for null and isShowing before dismissing.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Order matters: the receivers are registered before anything that can fail, so onDestroy
		// has something to unregister. init must run before initPlayList, whose response handler
		// uses progressRL and whose playback needs the player view.
		initBroadcast();
		initIntentData(getIntent());
		playStartAudioAd();
		init();
		initPlayList();
		// 倒计时定时关闭
		checkAutoClose();
	}

	/**
	 * 初始化广播事件
	 */
	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("AUTO_CLOSE_ACTION");
		filter.addAction("EXIT_APP_ACTION");
		registerReceiver(broadcastReceiver, filter);

		/**
		 * 注册网络变化监听广播
		 */
		connChangeReceiver = new ConnectionChangeReceiver();
		connChangeReceiver.registerConnChangeReceiver(this);
	}

	/**
	 * 初始化Intent数据
	 * 
	 * @param intent
	 */
	private void initIntentData(Intent intent) {
		startAudioAd = (InsideAd) intent.getSerializableExtra("ser_start_audio_ad");
	}

	private void playStartAudioAd() {
		// Null and empty audio URLs both skip the ad, so no dialog is created and dialog stays
		// null.
		if(startAudioAd != null && startAudioAd.getAudioUrl() != null && startAudioAd.getAudioUrl().length()>0) {
			dialog = new Dialog(this, R.style.transparent_style);
			dialog.setContentView(R.layout.transparent_layout);
			dialog.show();
			// The transparent dialog covers the screen while the ad plays. The completion callback
			// dismisses it, or onDestroy if the screen goes first.
			PlayerFactory.getInstance().playUrl(startAudioAd.getAudioUrl(), new PlayListener() {
				@Override
				public void onPlayCompleted() {
					// The check guards against the case where onDestroy has already dismissed the
					// dialog before playback completes.
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		searchIV = (ImageView) findViewById(R.id.searchIV);
		searchIV.setOnClickListener(this);
		downManagerIV = (ImageView) findViewById(R.id.downManagerIV);
		downManagerIV.setOnClickListener(this);
		settingIV = (ImageView) findViewById(R.id.settingIV);
		settingIV.setOnClickListener(this);

		emotionIB = (TrapezoidImageButton) findViewById(R.id.emotionIB);
		emotionIB.setOnClickListener(this);

		companyIB = (TrapezoidImageButton) findViewById(R.id.companyIB);
		companyIB.setOnClickListener(this);
		cultureIB = (TrapezoidImageButton) findViewById(R.id.cultureIB);
		cultureIB.setOnClickListener(this);
		manageIB = (TrapezoidImageButton) findViewById(R.id.manageIB);
		manageIB.setOnClickListener(this);
		educationIB = (TrapezoidImageButton) findViewById(R.id.educationIB);
		educationIB.setOnClickListener(this);
		allIB = (TrapezoidImageButton) findViewById(R.id.allIB);
		allIB.setOnClickListener(this);
		innovateIB = (TrapezoidImageButton) findViewById(R.id.innovateIB);
		innovateIB.setOnClickListener(this);
		startupIB = (TrapezoidImageButton) findViewById(R.id.startupIB);
		startupIB.setOnClickListener(this);
		investmentIB = (TrapezoidImageButton) findViewById(R.id.investmentIB);
		investmentIB.setOnClickListener(this);

		// mainAvatarIV and mainAnimationDrawable are inherited; getBackground is cast to
		// AnimationDrawable, so the resource set below must inflate to one or the cast throws.
		mainAvatarIV = (ImageView) findViewById(R.id.avatarIV);
		// 背景设为空
		mainAvatarIV.setBackgroundDrawable(null);
		// 设置AvatarIV图片
		mainAvatarIV.setBackgroundResource(R.anim.main_avatar_change);
		// 获取AnimationDrawable对象
		mainAnimationDrawable = (AnimationDrawable) mainAvatarIV
				.getBackground();
		progressRL = (RelativeLayout) findViewById(R.id.progressBarLayout);
		playRL = (RelativeLayout) findViewById(R.id.playRL);
		// Offline, no player view is added and the play buttons get no listeners; initPlayList
		// makes the same network check and returns early.
		if (App.getNetUtils().isNetworkAvailable()) {
			playRL.addView(generatePlayerView());
			playIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					programPlayOperate();
				}
			});
			programIntroPlayIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					programPlayOperate();
				}
			});
		}
		// Both stored flags are reset on each creation; onResume reads isTermination, so a stale
		// true would run initPlayerItemValueWhenTermination on first resume.
		App.getPreferenceUtils().savePreferenceBoolean("is_play", false);
		App.getPreferenceUtils().savePreferenceBoolean("isTermination", false);
	}

	/**
	 * 初始化播放列表（网络版）
	 */
	private void initPlayList() {
		if (!App.getNetUtils().isNetworkAvailable()) {
			progressRL.setVisibility(View.GONE);
			return;
		}

		// The page comes from the saved curr_issue when one exists, otherwise from the size of the
		// period list; for example, 12 periods request page=12.
		String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
		int currPageNumForPlayList;
		if(issue != null && issue.length()>0) {
			currPageNumForPlayList = PlayerUtils.getPageNumWithIssue(issue);
		} else {
			currPageNumForPlayList = App.getInstance().getPeriodList().size();
		}

		// 获取当期节目列表播放
		ConfigUrl configUrl = App.getInstance().getConfigUrl();
		// With no config URL the request is skipped and only the spinner is hidden, leaving no
		// play list set.
		if(configUrl != null) {
			sendRequest(
					Request.Method.GET,
					configUrl.getAudioNewListsUrl() + "&page="
							+ currPageNumForPlayList, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								progressRL.setVisibility(View.GONE);
								// An empty body hides the spinner but leaves the play list and
								// player service untouched.
								if (response != null && response.length() > 0) {
									// The response text is turned back into its original bytes one
									// char per byte via ISO-8859-1, then decoded as UTF-8, which
									// restores multi-byte Chinese text.
									String responseStr = new String(response
											.getBytes("iso8859-1"), "UTF-8");
									Gson gson = new Gson();
									Programs programs = gson.fromJson(
											responseStr, Programs.class);
									ArrayList<Program> playList = programs
											.getPrograms();
									setModuleAndStartServiceAndInitPlayList(playList);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			progressRL.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置模块范围、开启播放服务、初始化播放列表
	 * 
	 * @param playList
	 */
	private void setModuleAndStartServiceAndInitPlayList(
			ArrayList<Program> playList) {
		// 设置播放哪一个模块的节目
		App.getPreferenceUtils().savePreferenceStr("which_module", "Main");
		// 设置当前播放列表
		App.getInstance().setCurrPlayList(playList);
		// 开启播放服务，首次进入主界面时初始化播放器，默认播放第一个节目，进入播放状态
		PlayerManager.getInstance(this).startService(playList);
	}

	/**
	 * 监听处理方法
	 */
	@Override
	public void onClick(View v) {
		// All nine category buttons open CategoryActivity under the same ser_category key; only
		// the localized category name passed differs.
		switch (v.getId()) {
		// 设置
		case R.id.settingIV:
			forwardActivity(SettingActivity.class);
			break;
		// 下载管理
		case R.id.downManagerIV:
			forwardActivity(DownManagerActivity.class);
			break;
		// 搜索
		case R.id.searchIV:
			forwardActivity(SearchActivity.class);
			break;
		// 情感
		case R.id.emotionIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.emotion));
			break;
		// 公司
		case R.id.companyIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.company));
			break;
		// 文化
		case R.id.cultureIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.culture));
			break;
		// 经营
		case R.id.manageIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.manage));
			break;
		// 全部
		case R.id.allIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.all));
			break;
		// 创新
		case R.id.innovateIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.innovate));
			break;
		// 创业
		case R.id.startupIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.startup));
			break;
		// 教育
		case R.id.educationIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.education));
			break;
		// 投资
		case R.id.investmentIB:
			forwardActivity(CategoryActivity.class, "ser_category",
					getString(R.string.investment));
			break;
		}
	}

	/**
	 * 恢复页面时刷新播放信息
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		int programState = App.getPreferenceUtils().getPreferenceInt(
				"program_state");
		// Play info is refreshed only for stored program_state 2 or 3; any other value leaves the
		// player bar as it was.
		if (programState == 2 || programState == 3) {
			initPlayInfo();
		}
		// 当执行结束定时时，初始化播放信息
		if (App.getPreferenceUtils().getPreferenceBoolean("isTermination")) {
			initPlayerItemValueWhenTermination();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 销毁所有资源
	 */
	@Override
	protected void onDestroy() {
		// Teardown order: both receivers are unregistered, the countdown is cancelled, the ad
		// dialog is dismissed, then shutDown stops services or pops activities, and ShareSDK is
		// stopped last.
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		connChangeReceiver.unRegisterConnChangeReceiver(this);
		if (autoCloseTimer != null) {
			autoCloseTimer.cancel();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		shutDown();
		ShareSDK.stopSDK(this);
	}

	/**
	 * 定时关闭，并倒计时结束时，关闭其它服务与Activity
	 */
	private void checkAutoClose() {
		// timing_close_val is in minutes; zero or a negative value cancels any countdown in
		// progress.
		int autoCloseMinute = App.getPreferenceUtils().getPreferenceInt(
				"timing_close_val");
		if (autoCloseMinute > 0) {
			// 开启线程处理倒计时
			delayClose(autoCloseMinute);
		} else {
			if (autoCloseTimer != null) {
				autoCloseTimer.cancel();
			}
		}
	}

	/**
	 * 设置定时器
	 * 
	 * @param delayMinute
	 */
	private void delayClose(int delayMinute) {
		// 转化为毫秒
		long delayMS = delayMinute * 60 * 1000;
		// A prior timer is cancelled before the field is replaced, so repeated broadcasts don't
		// leave two countdowns running; for example, 30 minutes gives 30*60*1000 = 1,800,000 ms.
		if (autoCloseTimer != null) {
			autoCloseTimer.cancel();
		}
		// 定时器初始化
		autoCloseTimer = new Timer();
		// 设置定时器
		autoCloseTimer.schedule(new TimerTask() {
			/**
			 * 定时器执行时调用的方法
			 */
			@Override
			public void run() {
				// 退出应用程序
				shutDown();
				// This runs on the Timer's background thread, not the UI thread. Cancelling the
				// Timer ends that thread.
				autoCloseTimer.cancel();
			}
		}, delayMS);// 延迟的时间
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches the superclass, so the default back handling does not run; exit
		// decides between the warning toast and shutting down.
		boolean isGoBack = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			isGoBack = false;
		} else {
			isGoBack = super.onKeyDown(keyCode, event);
		}
		return isGoBack;
	}

	private void exit() {
		// First press: show the toast and arm the flag; a second press within 2000 ms calls
		// shutDown.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
			// 两秒后重置退出标志
			new ExitFlagHandler(this).sendEmptyMessageDelayed(0, 2000);
		} else {
			// 退出应用程序
			shutDown();
		}
	}

	/**
	 * Static and holding the activity only weakly, so the pending delayed message does not keep a
	 * finished MainActivity in memory; handleMessage only clears the static flag.
	 */
	static class ExitFlagHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		ExitFlagHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	}

	/**
	 * 退出程序，停止结束运行中的Service结束应用程序
	 */
	private void shutDown() {
		// When PlayerService is running, downloads are paused and both the download and player
		// services are stopped, but activities are not popped in this branch; otherwise every
		// activity is popped.
		if (CommonUtils.isServiceRunning(this, PlayerService.class.getName())) {
			// 停止全部下载文件
			DownloadManager.getInstance(this).pauseAll();
			// 结束下载Service
			Intent intent = new Intent(this, DownloadService.class);
			stopService(intent);
			// 结束正在执行的播放Service
			Intent playIntent = new Intent(this, PlayerService.class);
			stopService(playIntent);
		} else {
			// 结束所有Activity
			App.getActivityManager().popAllActivity();
		}
	}

	/**
	 * 设置当前播放状态
	 */
	@Override
	public void playHandle(Program currProgram) {
		// 设置当前播放状态
		String moduleName = App.getPreferenceUtils().getPreferenceStr(
				"which_module");
		// Only the Main module records history and derives the prev/next state from the issue;
		// Search, DownManager and Category just refresh prev/next in list mode, and any other
		// module does nothing.
		if ("Main".equals(moduleName)) {
			String currProgramId = currProgram.getAudioId();
			// Stays 0 when no curr_issue is saved, so the history record for that program is
			// stored with page 0 and prev/next is not updated.
			int currPageNumForPlayList = 0;
			String issue = App.getPreferenceUtils().getPreferenceStr(
					"curr_issue");
			if (issue != null && issue.length() > 0) {
				currPageNumForPlayList = PlayerUtils.getPageNumWithIssue(issue);
				String totalCount = App.getPreferenceUtils().getPreferenceStr(
						"save_program_total_count");
				// 设置上节目、下节目按钮的状态
				setNextPrevStateForMain(issue, totalCount);
			}
			// 保存到历史记录表
			HisProgramController.addOrUpdate(new HisProgram(currProgramId,
					currProgram.getTitle(), currProgram.getAudioUrl(),
					currProgram.getPubDate(), currPageNumForPlayList));
		} else if ("Search".equals(moduleName)
				|| "DownManager".equals(moduleName)
				|| "Category".equals(moduleName)) {
			setNextPrevStateForSearch();
		}
	}
}
