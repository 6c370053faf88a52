/*
 * Drives the app's single screen: one ListView shows the full audio list, the favorites or search
 * results, and play, pause and skip commands go to PlayerService as intents. onCreate must call
 * init before processIntent, because init finds the views and creates the preference helper that
 * processIntent uses. processIntent in turn sets configBean, which getAudioLists and getMidAudioAD
 * read. Background threads and timers report back through Handlers. The main handler dispatches on
 * message codes 1 to 5, and separate handlers serve downloads, search results and ad uploads.
 * Playback state lives in the playStatus string, the shared currentAudio and the static widgets,
 * which other screens can also reach.
 */
package com.qualaza.dongwu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.AudioListAdapter;
import com.qualaza.dongwu.db.DBMemoryAudioService;
import com.qualaza.dongwu.object.AdShow;
import com.qualaza.dongwu.object.Advertisement;
import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.object.AudioList;
import com.qualaza.dongwu.object.ConfigBean;
import com.qualaza.dongwu.service.PlayerService;
import com.qualaza.dongwu.share.onekeyshare.OnekeyShare;
import com.qualaza.dongwu.share.onekeyshare.ShareContentCustomizeCallback;
import com.qualaza.dongwu.thread.DoGetThread;
import com.qualaza.dongwu.thread.LoadAudioListThread;
import com.qualaza.dongwu.thread.SaveAdvertiesThread;
import com.qualaza.dongwu.thread.SaveUserInfoThread;
import com.qualaza.dongwu.thread.SaveVisitorStatThread;
import com.qualaza.dongwu.utils.AdvertisePhotoView;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.ListViewUtil;
import com.qualaza.dongwu.utils.PhoneInfo;
import com.qualaza.dongwu.utils.PreferenceUtils;
import com.qualaza.dongwu.utils.RadioApplication;
import com.qualaza.dongwu.utils.WebUtil;
import com.qualaza.dongwu.utils.XMLHandler;
import com.qualaza.dongwu.wrapper.DataWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
	/**
	 * Selects which list is shown. 1 is the full list, 0 is favorites and 2 is search results. It
	 * decides whether the load-more footer appears, whether the delete context menu opens, and
	 * whether a finished download refreshes the favorites.
	 */
	public static int currentCategoryNum = 1;
	public static Button comeback_btn;

	/**
	 * The audio that the play button, next, previous, share and the periodic progress save all act
	 * on. processIntent sets it on first load, and list clicks and skips replace it.
	 */
	public static Audio currentAudio;
	/**
	 * Restored from the remembered-audio record on first load. initPlayAudio resets it to 0
	 * whenever a different audio is about to start.
	 */
	public static int playProgress;
	public static int memoryAudioId;

	/**
	 * The one list behind the adapter. setContainerList copies the chosen list into it, and
	 * load-more appends pages to it. Position lookups and next/previous all index into it, so
	 * positions are only valid for the list currently shown.
	 */
	public static List<Audio> currentAudioList;
	private ListView audioListView;
	private AudioListAdapter audioListAdapter = null;
	// 0,播放控制按钮(播放暂停/上一首/下一首)
	public static ImageButton playAudioBt;
	private static ImageButton nextAudioBt;
	private static ImageButton prevAudioBt;

	public static SeekBar skbProgress;
	private TextView audioTitle;
	public static TextView audioStatu;
	public static TextView audioTimeInfo;
	public static EditText searchContent;

	/**
	 * Holds one of four literal states: waiting, playing, paused or stopped. playAudio branches on
	 * the exact text. Waiting or stopped starts the URL, playing pauses it, and any other value
	 * resumes.
	 */
	private String playStatus = "等待播放";
	/**
	 * Set only when a ringing or off-hook call pauses playback. An idle call state then resumes
	 * only audio that the call itself paused, not audio the user paused.
	 */
	private boolean afterPhoneCallKeepOnPlay = false;
	private PhoneListener phoneListener = new PhoneListener();

	// 1,系统通知栏
	private NotificationManager notificationManager;

	// 2. 配置及广告
	private ConfigBean configBean;
	public static Advertisement advertisement = null;

	public static RelativeLayout adLayout = null;
	public static boolean isMoveOver = false;
	/**
	 * Row layout for the adapter: list for the full list, mylist for favorites. A change only
	 * shows after the next setContainerList, which builds a new adapter.
	 */
	private int itemResource = R.layout.list;
	public static boolean isAllShowSearch = false;

	// 3.菜单项
	protected static final int MENU_REFRESH = 1;
	protected static final int MENU_EXIT = 2;
	protected static final int MENU_DELETE = 3;
	private Context mContext = this;
	private int autoPlayNextSetting;
	private PreferenceUtils preference = null;
	private PhoneInfo phoneInfo;

	/**
	 * Next page number to request, kept as a string. The first page is requested without a page
	 * parameter, so each fresh first page resets this to "2". It advances only when a page comes
	 * back full.
	 */
	private String pageIndex = "2";
	private ProgressDialog progressDialog = null;
	private int pageSize = 20;
	private List<Audio> moreAudioList = new ArrayList<Audio>();
	private View footerView;
	private Button loadMore_bt;
	/**
	 * Set by processIntent and cleared when favorites are shown. The refresh menu uses it to
	 * decide which list to reload.
	 */
	private boolean fullListShown = false;

	/**
	 * Guards the restore of the remembered audio in processIntent, so that later calls from the
	 * list tab or the back button keep the current selection.
	 */
	private boolean isFirstLoad = true;
	private Advertisement startAudioAd = null;
	private Advertisement midAudioAd = null;
	private DBMemoryAudioService memoryService;

	public static FrameLayout search_layout;
	private ImageView del_Image = null;
	private AdvertisePhotoView ad_Image = null;
	private ListViewUtil util = null;
	/**
	 * Stays true until a start-ad URL is actually attached. A first play without a network or
	 * without an ad URL leaves the ad for a later play.
	 */
	private boolean isFirstPlay = true;
	private Animation mHiddenAction = null;

	/**
	 * Fires the auto-shutdown. delayShutdown replaces it on every new schedule, so at most one
	 * shutdown is pending.
	 */
	private Timer shutdownTimer = null;
	/**
	 * Created once in init. Every call to delayHandleDB adds another repeating progress-save task
	 * to it, and shutdown cancels it and sets it to null.
	 */
	private Timer handleDBTimer = null;
	private boolean listTabChosen = true;
	private TextView null_list = null;
	/**
	 * Once the user closes the image ad, it stays hidden when the list tab returns, and
	 * showMyListHover stops recording impressions for it.
	 */
	private boolean isDelImage = false;
	/**
	 * Set when an audio finishes and the player moves on automatically. sendIntentToPlayer clears
	 * it only after it has attached a non-empty mid-ad URL, so the request waits until an ad is
	 * available.
	 */
	private boolean isPlayIntervalAudio = false;

	public static ImageView guide_image;

	/**
	 * Today's date as yyyy-MM-dd. getMidAudioAD computes it, handler case 5 saves it as the day of
	 * the last ad fetch, and showMyListHover uses it as the impression date.
	 */
	private String nowDate = "";
	private SimpleDateFormat dateFormat;

	private List<Audio> downloadAudioList;
	private List<Audio> newAudioList;
	private List<Audio> downloadingAudioList;
	private List<Audio> myAudioList;
	private List<Audio> containerAudioList;
	private List<Audio> searchAudioList;
	private RadioApplication radioApplication;

	public static ProgressDialog dialogNormal;
	private ImageView audio_list;
	private ImageView favorites_list;
	private ImageView settings;
	private ImageButton edit_botton;
	/**
	 * These three strings are built by sendAdToServer as parallel comma-separated lists, one entry
	 * per stored ad record, and saveAdvertiesNumber sends them.
	 */
	private String adShowTime = "";
	private String adsid = "";
	private String adCount = "";
	private List<AdShow> adList;
	private ImageView shareBtn;

	/*
	 * 广播接收器,接收是否需要播放下一首及自动关闭时间的广播
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Handles the next-audio broadcast and the auto-close setting change. The other actions
		// registered in init reach no branch here.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("PLAY_NEXT_AUDIO_RECEIVER")) {

				// autoPlayNextSetting is the "isAutoPlayNext" preference, reloaded in onResume. A
				// value of 0 moves on to the next item and requests a mid ad before it. Any other
				// value only switches the UI to paused.
				if (autoPlayNextSetting == 0) {
					isPlayIntervalAudio = true;
					playNextAudio();
				} else if (playStatus.equals("正在播放")) {
					playStatus = "暂停播放";
					playAudioBt.setImageResource(R.drawable.button_play);
					audioStatu.setText(playStatus);
				}

			} else if (action.equals("AUTO_CLOSE_TIME")) {
				// Re-reads the shutdown minutes. A positive value restarts the timer from now, and
				// zero or less cancels it.
				checkAutoShutdown();
			}
		}
	};

	private Handler advertiesHandler = new Handler() {

		// Receives the result of the ad-count upload. Any result other than "0", including null,
		// deletes the records that were just sent from the local database, so they are not counted
		// again on the next upload.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!"0".equals(msg.obj) && adList != null) {
				for (int i = 0; i < adList.size(); i++) {
					memoryService.deleteAdShow(adList.get(i).getAdId());
				}
			}
		}
	};
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {

		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			// A system-dialog close whose reason is the home key means Home was pressed. Pending
			// ad counts are sent then, because the activity may not get to shutdown.
			if (intent.getAction().equals(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent
						.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null
						&& reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {

					sendAdToServer();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		setupFullscreen();
		setContentView(R.layout.main);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		phoneInfo = new PhoneInfo(Main.this);
		memoryService = new DBMemoryAudioService(Main.this);
		util = new ListViewUtil();
		// init must run first, because processIntent reads views and the preference helper that it
		// creates. configBean comes from processIntent and is needed by the two requests after it.
		init();
		getUserInfo();
		processIntent();
		getAudioLists();
		getMidAudioAD(configBean.getMidAudioADUrl());
		checkAutoShutdown();
		showNotification("冬吴相对论 - 等待播放", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Writes the start time only while the stored value is 0. Repeated resumes therefore keep
		// the first start until saveVisitorStat resets it.
		setStartVisitTime();
		autoPlayNextSetting = preference.getPreferenceInt("isAutoPlayNext");
		if (listTabChosen) {
			showMyListHover();
		} else {
			showFavHover();
		}
		// A flag that another screen sets. It reloads the favorites once after a reorder, then
		// clears so that later resumes don't reload again.
		if (isMoveOver) {
			showMyAudioList();
			isMoveOver = false;
		}
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (homePressReceiver != null) {
			try {
				this.unregisterReceiver(homePressReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// shutdown may have unregistered it already, which the guard covers as above.
		try {
			this.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		if (null != shutdownTimer) {
			shutdownTimer.cancel();
		}
		if (null != handleDBTimer) {
			handleDBTimer.cancel();
		}
		
		ShareSDK.stopSDK(this);
	}

	/**
	 * 设置用户开始访问的时间（用于在应用程序退出时提交用户的访问统计数据到服务器）
	 */
	protected void setStartVisitTime() {

		// Stored in seconds, not milliseconds. For example, 1500000000123 ms is saved as
		// 1500000000.
		String key = "StartVisitTime";
		PreferenceUtils preference = new PreferenceUtils(this);
		if (preference.getPreferenceLong(key) == 0) {
			long nowTime = System.currentTimeMillis() / 1000;
			preference.savePreferenceLong(key, nowTime);
		}
	}

	/**
	 * 提交用户在应用程序从开始到结束的全部访问数据到服务器，该方法在应用程序退出时（shutdown方法中调用）
	 */
	protected void saveVisitorStat() {
		// Sends the totals collected since the start time, then resets every counter at once
		// without waiting for the thread. The thread receives the values as arguments, so the
		// reset does not change what it sends.
		String IMEI = phoneInfo.getIMEI();

		PreferenceUtils preference = new PreferenceUtils(this);

		long startVisitTime = preference.getPreferenceLong("StartVisitTime");
		long endVisitTime = System.currentTimeMillis() / 1000;
		int viewArticleCount = preference.getPreferenceInt("viewArticleCount");
		String newsIds = preference.getPreferenceStr("newsIds");
		String catIds = preference.getPreferenceStr("catIds");

		SaveVisitorStatThread t = new SaveVisitorStatThread(this, IMEI,
				startVisitTime, endVisitTime, viewArticleCount, newsIds, catIds);

		t.start();

		preference.savePreferenceLong("StartVisitTime", 0);
		preference.savePreferenceInt("viewArticleCount", 0);
		preference.savePreferenceStr("newsIds", "");
		preference.savePreferenceStr("catIds", "");
	}

	/**
	 * 获得用户的相关信息，并提交到服务器
	 */
	private void getUserInfo() {
		String IMEI = phoneInfo.getIMEI();
		String reader_type = "android_dongwu_cn";
		String company = "googleplay";
		// The one-argument URLEncoder.encode uses the platform default charset, unlike the
		// explicit UTF-8 in getSearchList.
		String phoneModel = URLEncoder.encode(phoneInfo.getMODEL());
		String platForm = phoneInfo.getPlatform();
		String display = phoneInfo.getPhoneDisplay();
		String SDKVersion = phoneInfo.getSDKVersion();

		// Kept if the package lookup throws, so the report always carries a version string.
		String appVersionName = "1.3.0";
		try {
			appVersionName = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String operatorName = phoneInfo.getOperatorName();
		operatorName = URLEncoder.encode(operatorName);
		String networkType = phoneInfo.getNetworkType();

		WebUtil web = new WebUtil(mContext);
		// Wi-Fi overrides whatever type the phone reports.
		if (web.isWifiConnected()) {
			networkType = "WIFI";
		}

		SaveUserInfoThread saveUserInfoThread = new SaveUserInfoThread(this,
				IMEI, reader_type, company, appVersionName, phoneModel,
				platForm, SDKVersion, display, operatorName, networkType);
		saveUserInfoThread.start();
	}

	/**
	 * 统计用户收听音频的数量及所听音频和分类的ID
	 */
	public void setPlayAudioCount() {
		// Counts a play only when a network is available. Ids are appended comma-separated, with
		// duplicates kept. Playing ids 12 and then 15 gives "12,15", and the matching category ids
		// are added to catIds in the same order.
		if (WebUtil.isNetworkAvailable(this)) {
			PreferenceUtils preference = new PreferenceUtils(this);
			preference.savePreferenceInt("viewArticleCount",
					preference.getPreferenceInt("viewArticleCount") + 1);

			String newsIds = preference.getPreferenceStr("newsIds");
			if (newsIds.equals("")) {
				newsIds = currentAudio.getAudioId() + "";
			} else {
				newsIds = newsIds + "," + currentAudio.getAudioId();
			}
			preference.savePreferenceStr("newsIds", newsIds);

			String catIds = preference.getPreferenceStr("catIds");
			if (catIds.equals("")) {
				catIds = currentAudio.getCatId() + "";
			} else {
				catIds = catIds + "," + currentAudio.getCatId();
			}
			preference.savePreferenceStr("catIds", catIds);
		}
	}

	private void init() {
		// setup broadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("PLAY_NEXT_AUDIO_RECEIVER");
		filter.addAction("AUDIO_LOADING");
		filter.addAction("AUDIO_PREPARED");
		filter.addAction("AUTO_CLOSE_TIME");
		registerReceiver(broadcastReceiver, filter);

		IntentFilter homeFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homePressReceiver, homeFilter);

		radioApplication = (RadioApplication) getApplication();
		DataWrapper dw = new DataWrapper(Main.this);
		downloadAudioList = dw.getDownloadAudioList();
		downloadingAudioList = radioApplication.getDownloadingAudioList();
		preference = new PreferenceUtils(this);

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// set up notification
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		audio_list = (ImageView) this.findViewById(R.id.audio_list);
		favorites_list = (ImageView) this.findViewById(R.id.favorites_list);
		settings = (ImageView) this.findViewById(R.id.settings);
		audio_list.setOnClickListener(new ClickEvent());
		favorites_list.setOnClickListener(new ClickEvent());
		settings.setOnClickListener(new ClickEvent());
		edit_botton = (ImageButton) this.findViewById(R.id.edit_botton);
		edit_botton.setOnClickListener(new ClickEvent());

		audioListView = (ListView) findViewById(R.id.audioList);
		registerForContextMenu(audioListView);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused. setContainerList and the load-more handlers add it to or
		// remove it from the ListView, and the load-more button inside it is bound again on every
		// setContainerList.
		footerView = inflater.inflate(R.layout.listfooter, null, false);
		footerView.setClickable(false);
		currentAudioList = new ArrayList<Audio>();
		playAudioBt = (ImageButton) findViewById(R.id.playBt);
		playAudioBt.setOnClickListener(new ClickEvent());

		nextAudioBt = (ImageButton) findViewById(R.id.nextBt);
		nextAudioBt.setOnClickListener(new ClickEvent());
		prevAudioBt = (ImageButton) findViewById(R.id.prevBt);
		prevAudioBt.setOnClickListener(new ClickEvent());

		shareBtn = (ImageView) findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(new ClickEvent());

		audioTitle = (TextView) findViewById(R.id.audioTitle);
		audioTimeInfo = (TextView) findViewById(R.id.audioTimeInfo);
		audioStatu = (TextView) findViewById(R.id.audioStatu);
		skbProgress = (SeekBar) findViewById(R.id.skbProgress);

		null_list = (TextView) findViewById(R.id.null_list);
		adLayout = (RelativeLayout) this.findViewById(R.id.ad_layout);
		ad_Image = (AdvertisePhotoView) this.findViewById(R.id.ad_image);
		del_Image = (ImageView) this.findViewById(R.id.del_Image);
		del_Image.setOnClickListener(new ClickEvent());
		ad_Image.setOnClickListener(new ClickEvent());
		adLayout.setFocusable(true);
		adLayout.setFocusableInTouchMode(true);
		adLayout.requestFocus();

		search_layout = (FrameLayout) findViewById(R.id.search_layout);
		searchContent = (EditText) this.findViewById(R.id.search_content);

		comeback_btn = (Button) this.findViewById(R.id.comeback_btn);
		comeback_btn.setOnClickListener(new ClickEvent());

		searchContent
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					// Any editor action starts a search. The action id is not checked, so an Enter
					// key event does too. Returning true consumes it after the keyboard is hidden
					// and the back button is shown.
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchContent.getWindowToken(), 0);
						isAllShowSearch = true;
						comeback_btn.setVisibility(View.VISIBLE);
						getSearchList();
						return true;
					}
				});

		comeback_btn = (Button) this.findViewById(R.id.comeback_btn);

		guide_image = (ImageView) this.findViewById(R.id.guide_image);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Shared by every delayHandleDB call.
		handleDBTimer = new Timer();

	}

	/**
	 * Posts an ongoing notification that cannot be cleared. The fixed NOTIFICATION_ID makes each
	 * call replace the previous one. Tapping it reopens this activity.
	 */
	public void showNotification(String title, String content) {
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.icon,
				"冬吴相对论", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledOnMS = 5000;

		// Set the info for the views that show in the notification panel.
		Intent notificationIntent = new Intent(mContext, Main.class);
		PendingIntent contentItent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(mContext, title, content,
				contentItent);

		notificationManager.notify(Constant.NOTIFICATION_ID, notification);
	}

	private void clearNotification() {
		notificationManager.cancel(Constant.NOTIFICATION_ID);

	}

	private void setupFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	private void showMsg(String s) {
		Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
	}

	private void processIntent() {
		// Rebuilds the full list from the launch intent each time. It also runs from the list tab
		// and the search back button, so it resets paging and the category to the full list.
		fullListShown = true;
		pageIndex = "2";
		currentCategoryNum = 1;
		Intent intentRcv = getIntent();
		AudioList intentAudioList = (AudioList) intentRcv.getSerializableExtra("AUDIOLIST");
		configBean = (ConfigBean) intentRcv.getSerializableExtra("configBean");
		advertisement = (Advertisement) intentRcv
				.getSerializableExtra("photoAdBean");

		startAudioAd = (Advertisement) intentRcv
				.getSerializableExtra("startAudioAdBean");

		if (intentAudioList != null) {
			containerAudioList = intentAudioList.getAudioList();
		}

		// A list loaded by refresh (handler case 3) takes precedence over the one the launch
		// intent carried.
		if (newAudioList != null) {
			containerAudioList = newAudioList;
		}

		// Falls back to ads that Start kept in static fields when the intent carried none.
		if (advertisement == null) {
			advertisement = Start.photoAdBean;
		}

		if (startAudioAd == null) {
			startAudioAd = Start.startAudioAdBean;
		}

		// The ad shows only with a non-empty image URL. The guide image appears while the
		// "show_guide_image" preference is still 0, and with no ad the layout stays only to hold
		// the guide image.
		if (advertisement != null && !isDelImage) {
			if (!"".equals(advertisement.getImageUrl())) {
				ad_Image.setImageUrl(advertisement.getImageUrl());
				del_Image.setVisibility(View.VISIBLE);
				if (preference.getPreferenceInt("show_guide_image") == 0) {
					guide_image.setVisibility(View.VISIBLE);
				}
			} else {
				adLayout.setVisibility(View.GONE);
			}
		} else {
			if (preference.getPreferenceInt("show_guide_image") == 0) {
				guide_image.setVisibility(View.VISIBLE);
			} else {
				adLayout.setVisibility(View.GONE);
			}
		}

		setContainerList(containerAudioList);

		// isFirstLoad is true only on the first call. It restores the last remembered audio and its
		// progress.
		if (isFirstLoad) {
			// If the remembered audio is not in the current list, position is -1. The remembered
			// object is then kept and no row is selected.
			currentAudio = memoryService.fuzzyQuery();
			if (currentAudio != null) {
				int position = getPosition(currentAudio);
				audioTimeInfo.setText(currentAudio.getPlayTime() + " /"
						+ currentAudio.getAllTime());
				skbProgress.setProgress(currentAudio.getSeekbarProgress());
				playProgress = currentAudio.getPlayProgress();
				memoryAudioId = currentAudio.getAudioId();
				audioTitle.setText(currentAudio.getTitle());
				audioStatu.setText(playStatus);
				setListViewItemSelected(getPosition(currentAudio));
				if (position >= 0) {
					// Replaces the database copy with the list's own instance, so that later
					// indexOf calls in next and previous find it.
					currentAudio = containerAudioList.get(position);
				}
			} else {
				// With nothing remembered, this branch needs a non-empty container list and
				// selects its first item without playing it.
				currentAudio = containerAudioList.get(0);
				setAudioInfo(currentAudio);
			}
			isFirstLoad = false;
		}

	}

	/**
	 * Fetches the mid ad at most once per calendar day when online. If today's date differs from
	 * the saved day, or none is saved, a request is sent and its result arrives as handler case 5.
	 * Otherwise the ad is read from the cached file.
	 */
	private void getMidAudioAD(String midAudioUrl) {
		if (WebUtil.isNetworkAvailable(this)) {
			nowDate = dateFormat.format(new Date());
			String lastShowAdTime = preference.getPreferenceStr(getString(R.string.save_mid_time));
			if (lastShowAdTime.equals("")) {
				DoGetThread midAdThread = new DoGetThread(this, handler,
						midAudioUrl, getString(R.string.save_mid_ad), 5);
				midAdThread.start();
			} else if (!nowDate.equals(lastShowAdTime)) {
				DoGetThread midAdThread = new DoGetThread(this, handler,
						midAudioUrl, getString(R.string.save_mid_ad), 5);
				midAdThread.start();
			} else {
				FileIOUtils fileIO = new FileIOUtils(this);
				String adJsonStr = fileIO.loadLocalFile(getString(R.string.save_mid_ad));
				midAudioAd = DataWrapper.getAudioAdverse(adJsonStr);
			}
		}
	}

	/**
	 * Copies the given list into currentAudioList and builds a new adapter every time. It also
	 * re-measures the ListView, rebinds the click and load-more listeners, and reselects the
	 * playing row. A null list only shows a toast and leaves the old rows in place.
	 */
	private void setContainerList(List<Audio> audioList) {
		if (audioList != null) {
			audioListView.setVisibility(View.VISIBLE);
			if (null_list.isShown()) {
				audioListView.setVisibility(View.VISIBLE);
				null_list.setVisibility(View.GONE);
			}
			currentAudioList.clear();

			for (int i = 0; i < audioList.size(); i++) {
				currentAudioList.add(audioList.get(i));
			}

			audioListAdapter = new AudioListAdapter(this, currentAudioList,
					itemResource, downloadHandler, downloadingAudioList);
			// The "load more" footer appears only on the full list (category 1) and only when it
			// has at least pageSize (20) items. Favorites (0) and search results (2) never page.
			if (currentAudioList.size() >= pageSize && currentCategoryNum == 1) {
				// Guards against adding the same footer twice when the list is rebuilt.
				if (audioListView.getFooterViewsCount() == 0) {
					audioListView.addFooterView(footerView);
				}
			} else {
				audioListView.removeFooterView(footerView);
			}
			if (currentCategoryNum == 0) {
				audioListAdapter.setDownloadingAudioList(downloadingAudioList);
			}
			audioListView.setAdapter(audioListAdapter);

			// The height is recomputed after every change in item count, and load-more repeats
			// this after appending.
			ListViewUtil.setListViewHeightBasedOnChildren(audioListView);

			audioListView.setOnItemClickListener(new ItemClickListener());

			loadMoreAudioListData();

			if (playStatus.equals("正在播放") || playStatus.equals("暂停播放")) {
				setListViewItemSelected(getPosition(currentAudio));
			}

		} else {
			showMsg("加载内容列表失败，请刷新重试");

		}

	}

	/**
	 * Each tap asks for page pageIndex and caches it under the list file name with the page number
	 * added, for example "&page=2". The reply comes back as handler case 4, which closes the
	 * dialog and advances the page.
	 */
	private void loadMoreAudioListData() {
		loadMore_bt = (Button) footerView.findViewById(R.id.loadmore_bt);
		if (loadMore_bt != null) {
			loadMore_bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					progressDialog = ProgressDialog.show(Main.this, "提示",
							"数据加载中...", false, true);
					DoGetThread audioListThread = new DoGetThread(
							Main.this,
							handler,
							configBean.getAudioListsUrl() + "&page=" + pageIndex,
							getString(R.string.Save_Audio_List) + pageIndex, 4);
					audioListThread.start();
				}

			});
		}
	}

	/**
	 * On first use, favorites are seeded from files already in the download folder. An item
	 * matches when its URL tail after the last slash equals a file name, so ".../b.mp3" matches
	 * "b.mp3". The favorites are then read back and shown as category 0.
	 */
	private void showMyAudioList() {
		DataWrapper dw = new DataWrapper(this);

		// 首次使用本应用程序时，根据本地已下载的音频文件生成收藏列表
		int useNum = preference.getPreferenceInt("FirstUseApp");
		if (useNum == 0) {
			preference.savePreferenceInt("FirstUseApp", 1);

			String[] fileNames = getFavFromLocal();
			if (fileNames != null) {
				List<Audio> audioList = new ArrayList<Audio>();
				// 根据网络音频地址中的文件名，找出已经存在本地的音频
				for (int j = 0; j < currentAudioList.size(); j++) {
					String fileName = currentAudioList.get(j).getAudioURL()
							.substring(
									currentAudioList.get(j).getAudioURL()
											.lastIndexOf("/") + 1);
					for (int i = 0; i < fileNames.length; i++) {
						if (fileName.equals(fileNames[i])) {
							audioList.add(currentAudioList.get(j));
						}
					}
				}
				// 然后将收藏的音频信息保存到本地
				if (audioList.size() != 0) {
					XMLHandler xmlHandler = new XMLHandler();
					String xmlStr = xmlHandler.getMyAudioListXMLStr(audioList);
					if (xmlStr != null) {
						FileIOUtils fileIO = new FileIOUtils(this);
						fileIO.saveFile("myAudioList.xml", xmlStr);
					}
				}
			}
		}

		// 获取收藏列表并显示
		myAudioList = dw.getMyAudioList();
		// Copied into a new list so that containerAudioList and myAudioList share one instance,
		// which deleteAudio and the context menu index by position.
		if (myAudioList != null) {
			fullListShown = false;
			itemResource = R.layout.mylist;
			List<Audio> tempAudioList = new ArrayList<Audio>();
			for (int i = 0; i < myAudioList.size(); i++) {
				tempAudioList.add(myAudioList.get(i));
			}
			myAudioList.clear();
			myAudioList = tempAudioList;
			containerAudioList = tempAudioList;
			currentCategoryNum = 0;
			setContainerList(containerAudioList);
		} else {
			// With no saved favorites, the ListView and edit button are hidden and the empty-list
			// text is shown. The category still becomes 0.
			currentAudioList.clear();
			audioListView.setVisibility(View.GONE);
			edit_botton.setVisibility(View.GONE);
			null_list.setVisibility(View.VISIBLE);
			currentCategoryNum = 0;
		}

	}

	/**
	 * Saves the id as "save_now_play", which load-more uses to reselect the playing row. A URL
	 * that is not a network URL sets paused without sending anything to the player. The play
	 * counter and notification still update in that case.
	 */
	private void playAudio(Audio audio) {
		preference.savePreferenceInt("save_now_play", audio.getAudioId());
		if (playStatus.equals("等待播放") || playStatus.equals("停止播放")) {
			String audioUrl = audio.getAudioURL();
			if (URLUtil.isNetworkUrl(audioUrl)) {
				sendIntentToPlayer("播放", audioUrl);
				playStatus = "正在播放";
				setAudioInfo(audio);
				playAudioBt.setImageResource(R.drawable.button_pause);
				setListViewItemSelected(getPosition(audio));
			} else {
				showMsg("网络不给力，暂不能播放该音频");
				playStatus = "暂停播放";
				playAudioBt.setImageResource(R.drawable.button_play);

			}
			setPlayAudioCount();
			showNotification("冬吴相对论- " + audio.getCatName() + " 正在播放", audio.getTitle());
		} else if (playStatus.equals("正在播放")) {
			playStatus = "暂停播放";
			playAudioBt.setImageResource(R.drawable.button_play);
			audioStatu.setText(playStatus);
			sendIntentToPlayer(playStatus, null);
			showNotification("冬吴相对论 - " + audio.getCatName() + " " + playStatus, audio.getTitle());
		} else {
			playStatus = "正在播放";
			playAudioBt.setImageResource(R.drawable.button_pause);
			audioStatu.setText(playStatus);
			sendIntentToPlayer(playStatus, null);
			showNotification("冬吴相对论 - " + audio.getCatName() + " " + playStatus, audio.getTitle());
		}
	}

	/**
	 * Re-enables the control buttons before every command. A mid ad disables them again while it
	 * plays.
	 */
	private void sendIntentToPlayer(String action, String audioUrl) {
		openHeadButton();	
		Intent intent = new Intent(mContext, PlayerService.class);
		intent.putExtra("action", action);
		intent.putExtra("audioUrl", audioUrl);
		// The start ad is attached once, and only on a play made with a network and a non-empty ad
		// URL.
		if (isFirstPlay) {
			if (WebUtil.isNetworkAvailable(this)) {
				if (startAudioAd != null) {
					if (!"".equals(startAudioAd.getAudioUrl())) {
						intent.putExtra("startAdAudioUrl",
								startAudioAd.getAudioUrl());
						isFirstPlay = false;
					}
				}
			}
		}
		if (isPlayIntervalAudio) {
			if (null != midAudioAd) {
				if (!"".equals(midAudioAd.getAudioUrl())) {
					intent.putExtra("playMidAdAudio", midAudioAd.getAudioUrl());
					isPlayIntervalAudio = false;
					stopHeadButton();
				}
			}
		}
		startService(intent);
		// Every command schedules one more repeating progress save on the shared timer.
		delayHandleDB();
	}
	
	public static void stopHeadButton() {
		playAudioBt.setClickable(false);
		nextAudioBt.setClickable(false);
		prevAudioBt.setClickable(false);
	}

	public static void openHeadButton() {
		playAudioBt.setClickable(true);
		nextAudioBt.setClickable(true);
		prevAudioBt.setClickable(true);
	}

	/**
	 * Matches by audioId, not by object, and returns the first match. The result is -1 when the
	 * list is null or has no match.
	 */
	private int getPosition(Audio audio) {
		int position = -1;
		if (currentAudioList != null) {
			for (int i = 0; i < currentAudioList.size(); i++) {
				if (audio.getAudioId() == currentAudioList.get(i).getAudioId()) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	private void setAudioInfo(Audio audio) {
		audioTitle.setText(audio.getTitle());
		audioStatu.setText(playStatus);
	}

	private void setListViewItemSelected(int position) {
		// notifyDataSetInvalidated forces every row to redraw, so the old highlight goes away.
		audioListAdapter.setSelectItem(position);
		audioListAdapter.notifyDataSetInvalidated();
	}

	private void startSettingsActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, Settings.class);
		intent.putExtra("configBean", configBean);
		startActivity(intent);
	}

	public void goToBrowser(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
	}

	private void initPlayAudio() {
		audioTimeInfo.setText("00:00 / 00:00");
		skbProgress.setProgress(0);
		playProgress = 0;
	}

	/**
	 * indexOf returns -1 when currentAudio is not in the shown list. That falls into the
	 * first-item message here, while playNextAudio would start at item 0.
	 */
	private void playPrevAudio() {
		initPlayAudio();
		int crrentAudioIndex = currentAudioList.indexOf(currentAudio);
		if (crrentAudioIndex > 0) {
			currentAudio = currentAudioList.get(crrentAudioIndex - 1);
			playStatus = "等待播放";
			playAudio(currentAudio);
			setListViewItemSelected(crrentAudioIndex - 1);
		} else {
			showMsg("正在播放的是第一个音频");
		}
	}

	public void playNextAudio() {
		initPlayAudio();
		int crrentAudioIndex = currentAudioList.indexOf(currentAudio);
		// For a list of 5, index 4 reaches the last-item branch, and -1 plays item 0.
		if (crrentAudioIndex < currentAudioList.size() - 1) {
			currentAudio = currentAudioList.get(crrentAudioIndex + 1);
			if (URLUtil.isNetworkUrl(currentAudio.getAudioURL())) {
				playStatus = "等待播放";
				playAudio(currentAudio);
				setListViewItemSelected(crrentAudioIndex + 1);

			} else {
				showMsg("网络出错，暂无法播放该音频");
			}
		} else {
			showMsg("正在播放的是最后一个音频");
			showNotification("冬吴相对论 - 音频列表已播放完毕", "");
		}
	}

	private void showProgressDialog(String message) {
		closeProgressDialog();
		// Closes any earlier dialog first, so only one is tracked in the static field. The dialog
		// cannot be cancelled by the user.
		dialogNormal = ProgressDialog.show(mContext, "", message, true, false);
	}

	public static void closeProgressDialog() {
		if (null != dialogNormal) {
			if (dialogNormal.isShowing()) {
				dialogNormal.dismiss();
			}
		}
	}

	/*
	 * 从AudioListAdapter获取正在下载列表的数据，并保存到RadioApplication中
	 */
	private void setDownloadingAudioList(int audioId) {
		// Copies the adapter's downloading list into the application object, so it outlives this
		// activity.
		downloadingAudioList = audioListAdapter.getDownloadingAudioList();
		radioApplication.setDownloadingAudioList(downloadingAudioList);
	}

	/*
	 * 将下载完毕的音频信息保存到文件"downloadAudioList.xml"中
	 */
	private void saveDowloadResult(int audioId) {
		// Moves the finished item from the downloading list to the downloaded list, then rewrites
		// downloadAudioList.xml with the whole list. If the id is not found, the existing list is
		// still written again.
		int location = -1;
		for (int i = 0; i < downloadingAudioList.size(); i++) {
			if (audioId == downloadingAudioList.get(i).getAudioId()) {
				if (downloadAudioList == null) {
					downloadAudioList = new ArrayList<Audio>();
				}
				Audio audio = downloadingAudioList.get(i);
				location = i;
				downloadAudioList.add(audio);
				break;
			}
		}

		if (location != -1) {
			downloadingAudioList.remove(location);
			audioListAdapter.setDownloadingAudioList(downloadingAudioList);
			audioListAdapter.notifyDataSetInvalidated();
			radioApplication.setDownloadingAudioList(downloadingAudioList);
		}

		XMLHandler xmlHandler = new XMLHandler();
		String xmlStr = xmlHandler
				.getMyAudioListXMLStr(downloadAudioList);
		if (xmlStr != null) {
			FileIOUtils fileIO = new FileIOUtils(this);
			fileIO.saveFile("downloadAudioList.xml", xmlStr);
		}
	}

	/*
	 * 点击添加到收藏列表的按钮后的操作
	 */
	public void addAudioToMyList(int audioID) {
		// The id must be in the shown list, because the lookup result is used without a null
		// check. A favorite counts as a duplicate only when both audioId and catId match.
		Audio audio = null;
		for (int i = 0; i < currentAudioList.size(); i++) {
			if (currentAudioList.get(i).getAudioId() == audioID) {
				audio = currentAudioList.get(i);
				break;
			}
		}

		DataWrapper dw = new DataWrapper(this);
		List<Audio> audioList = dw.getMyAudioList();
		boolean containFlag = false;
		if (audioList != null) {
			for (int i = 0; i < audioList.size(); i++) {
				int audioId = audioList.get(i).getAudioId();
				int catId = audioList.get(i).getCatId();
				if (audioId == audio.getAudioId()
						&& catId == audio.getCatId()) {
					containFlag = true;
					break;
				}
			}

			if (!containFlag) {
				audioList.add(audio);
			}
		} else {
			audioList = new ArrayList<Audio>();
			audioList.add(audio);
		}

		String msg;
		if (!containFlag) {
			XMLHandler xmlHandler = new XMLHandler();
			String xmlStr = xmlHandler.getMyAudioListXMLStr(audioList);
			if (xmlStr != null) {
				FileIOUtils fileIO = new FileIOUtils(this);
				boolean saveResult = fileIO.saveFile("myAudioList.xml", xmlStr);
				if (saveResult) {
					msg = "添加成功";
				} else {
					msg = "添加失败";
				}
			} else {
				msg = "操作发生异常，请稍后重试";
			}
		} else {
			msg = "此音频已存在于收藏列表";
		}
		showMsg(msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int groupID = 0;
		int menuItemOrder = Menu.NONE;
		// Refresh is added as a submenu item and exit as a plain item, both in group 0.
		menu.addSubMenu(groupID, MENU_REFRESH, menuItemOrder, "刷新").setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(groupID, MENU_EXIT, menuItemOrder, "退出").setIcon(
				R.drawable.ic_menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// fullListShown is set by processIntent and cleared on favorites. Refresh
			// reloads whichever list is showing.
			if (fullListShown) {
				showProgressDialog("正在刷新数据，请稍后...");
				audioListView.removeFooterView(footerView);
				getAudioLists();
			} else {
				audioListView.removeFooterView(footerView);
				showMyAudioList();
			}
			return true;
		case MENU_EXIT:
			exit();
			return true;
		}
		return false;
	}

	private void getAudioLists() {
		// The first page is fetched without a page parameter and returns as handler case 3.
		DoGetThread audioListThread = new DoGetThread(this, handler,
				configBean.getAudioListsUrl(),
				getString(R.string.Save_Audio_List), 3);
		audioListThread.start();
	}

	private void getSearchList() {
		// Empty text sends nothing. The key is encoded as UTF-8, and the result list returns to
		// searchHandler.
		if (!searchContent.getText().toString().equals("")) {
			String encodedKey = "";
			try {
				encodedKey = URLEncoder
						.encode(searchContent.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			LoadAudioListThread loadSearchList = new LoadAudioListThread(this,
					searchHandler, configBean.getSearchUrl() + "?key=" + encodedKey);

			loadSearchList.start();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only favorites get the delete menu. There containerAudioList is the same list as
		// myAudioList, so the position names the right title.
		if (currentCategoryNum == 0) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "删除");
			menu.setHeaderTitle(containerAudioList.get(position).getTitle());
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		switch (item.getItemId()) {
		case MENU_DELETE:
			deleteConfirm(position);
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void deleteConfirm(final int position) {
		new AlertDialog.Builder(this)
				.setTitle("删除收藏")
				.setMessage("确定删除此音频吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteAudio(position);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void deleteAudio(int position) {
		// Removes by list position, rewrites myAudioList.xml from a copy of the rest, and reloads
		// the favorites. The downloaded file named by the URL tail is deleted only after the save
		// succeeds.
		String audioUrl = myAudioList.get(position).getAudioURL();
		String fileName = audioUrl.substring(audioUrl.lastIndexOf("/") + 1);
		myAudioList.remove(position);
		if (myAudioList != null) {
			List<Audio> tempAudioList = new ArrayList<Audio>();
			for (int i = 0; i < myAudioList.size(); i++) {
				tempAudioList.add(myAudioList.get(i));
			}

			XMLHandler xmlHandler = new XMLHandler();
			String xmlStr = xmlHandler.getMyAudioListXMLStr(tempAudioList);
			String msg;
			if (xmlStr != null) {
				FileIOUtils fileIO = new FileIOUtils(this);
				boolean saveResult = fileIO.saveFile("myAudioList.xml", xmlStr);
				if (saveResult) {
					msg = "删除成功";
					showMyAudioList();
					fileIO.deleteAudioFile(fileName);
				} else {
					msg = "删除失败";
				}
			} else {
				msg = "操作发生异常，请稍后重试";
			}
			showMsg(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving. super is not called, and false is
		// returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
		}
		return false;
	}

	private void exit() {
		new AlertDialog.Builder(this).setTitle("退出提示")
				.setMessage("您确定要退出本程序吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						shutdown();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void checkAutoShutdown() {
		// The setting is in minutes. A positive value schedules a shutdown, and anything else
		// cancels a pending one.
		int autoShutdownTime = preference
				.getPreferenceInt(getString(R.string.AUTO_SHUTDOWN_KEY));
		if (autoShutdownTime > 0) {
			delayShutdown(autoShutdownTime);
		} else {
			if (null != shutdownTimer) {
				shutdownTimer.cancel();
			}
		}
	}

	private void delayShutdown(int delayMinute) {
		// The delay is in milliseconds. For example, 30 minutes gives 30 × 60 × 1000 = 1,800,000
		// ms.
		long delay = delayMinute * 60 * 1000;
		if (null != shutdownTimer) {
			shutdownTimer.cancel();
		}
		shutdownTimer = new Timer();
		shutdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				// The timer thread cannot touch views, so it posts code 1 to the main-thread
				// handler, which calls shutdown.
				handler.sendMessage(message);
				cancel();
			}
		}, delay);
	}

	private void delayHandleDB() {
		// The first save comes after 14 s, then one every 10 s, each posting code 2 to save
		// progress on the main thread.
		long deleyTime = 10 * 1000;
		handleDBTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}, deleyTime + 4000, deleyTime);
	}

	private void shutdown() {
		// The progress timer is cancelled before handleMemoryAudio writes the final record, so no
		// periodic save follows it.
		playStatus = "停止播放";
		clearNotification();
		Intent intent = new Intent(mContext, PlayerService.class);
		stopService(intent);
		saveVisitorStat();
		if (null != handleDBTimer) {
			handleDBTimer.cancel();
			handleDBTimer = null;
		}
		handleMemoryAudio();
		unregisterReceiver(broadcastReceiver);
		// When ad records were found, the database stays open, because advertiesHandler deletes
		// them later through memoryService.
		if (!sendAdToServer()) {
			memoryService.closeDB();
		}
		finish();
	}

	private void handleMemoryAudio() {
		Audio memoryAudio = new Audio();
		String timeText = audioTimeInfo.getText().toString();
		// Splits the "played / total" text. For "03:10 / 45:00", the index of "/" minus 1 drops
		// the space and gives "03:10", and the part after "/" is " 45:00" with its leading space.
		memoryAudio.setPlayTime(timeText.substring(0, timeText.indexOf("/") - 1));
		memoryAudio.setAllTime(timeText.substring(timeText.indexOf("/") + 1));
		memoryAudio.setPlayProgress(PlayerService.position);
		memoryAudio.setAudioId(currentAudio.getAudioId());
		memoryAudio.setTitle(currentAudio.getTitle());
		memoryAudio.setAudioURL(currentAudio.getAudioURL());
		memoryAudio.setSeekbarProgress(skbProgress.getProgress());
		memoryService.insertMemoryAudio(memoryAudio);
		memoryService.deleteMemoryAudio(currentAudio.getAudioId());
	}

	/**
	 * Highlights the list tab. While the image ad is shown, it records an impression for today
	 * each time this runs, including every onResume.
	 */
	public void showMyListHover() {
		edit_botton.setVisibility(View.GONE);
		audio_list.setBackgroundResource(R.drawable.nav_list_hover);
		favorites_list.setBackgroundResource(R.drawable.nav_fav);
		settings.setBackgroundResource(R.drawable.nav_set);
		if (advertisement != null && !isDelImage) {
			if (!"".equals(advertisement.getImageUrl())) {
				nowDate = dateFormat.format(new Date());
				memoryService.saveAdShow(advertisement.getId(), nowDate);
			}
		}
	}

	private void showFavHover() {
		if (search_layout.isShown()) {
			search_layout.setVisibility(View.GONE);
			isAllShowSearch = false;
		}
		if (comeback_btn.isShown()) {
			comeback_btn.setVisibility(View.GONE);
		}
		audio_list.setBackgroundResource(R.drawable.nav_list);
		favorites_list.setBackgroundResource(R.drawable.nav_fav_hover);
		settings.setBackgroundResource(R.drawable.nav_set);
	}

	private String[] getFavFromLocal() {
		// Returns null when the folder doesn't exist, which skips seeding the favorites.
		String path = "//sdcard//dongwu//download//";
		File file = new File(path);
		String[] fileNames = null;
		if (file.exists()) {
			fileNames = file.list();
		}
		return fileNames;
	}

	private void showSetHover() {
		audio_list.setBackgroundResource(R.drawable.nav_list);
		favorites_list.setBackgroundResource(R.drawable.nav_fav);
		settings.setBackgroundResource(R.drawable.nav_set_hover);
	}

	/**
	 * One listener class serves every button and tab, and the branch is chosen by which view was
	 * clicked.
	 */
	class ClickEvent implements View.OnClickListener {
		public void onClick(View view) {
			if (view == favorites_list) {
				edit_botton.setVisibility(View.VISIBLE);
				listTabChosen = false;
				showFavHover();
				showMyAudioList();
				adLayout.setVisibility(View.GONE);
			} else if (view == audio_list) {
				listTabChosen = true;
				showMyListHover();
				itemResource = R.layout.list;
				if (!isDelImage) {
					adLayout.setVisibility(View.VISIBLE);
				}
				// Going back to the list tab rebuilds the full list and resets the category to 1.
				processIntent();
			} else if (view == playAudioBt) {
				if (containerAudioList != null) {
					playAudio(currentAudio);
				} else {
					showMsg("当音频列表为空，请刷新播放列表再点击播放");
				}
			} else if (view == nextAudioBt) {
				playNextAudio();
			} else if (view == prevAudioBt) {
				playPrevAudio();
			} else if (view == del_Image) {
				// Slides the ad up by its own height over 500 ms. Visibility is set to GONE at
				// once, and isDelImage keeps it hidden later.
				mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				adLayout.startAnimation(mHiddenAction);
				adLayout.setVisibility(View.GONE);
				isDelImage = true;
			} else if (view == ad_Image) {
				goToBrowser(advertisement.getLinkUrl());
			} else if (view == settings) {
				showSetHover();
				startSettingsActivity();
			} else if (view == edit_botton) {
				if (myAudioList != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(Main.this, MoveList.class);
					AudioList moveList = new AudioList(myAudioList);
					intent.putExtra("Move_List", moveList);
					startActivity(intent);
				}
			} else if (view == comeback_btn) {
				isAllShowSearch = false;
				search_layout.setVisibility(View.GONE);
				processIntent();
			} else if (view == shareBtn) {
				if (currentAudio != null) {
					showShare(currentAudio);
				}
			}
		}
	}

	class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (playStatus.equals("暂停播放") && afterPhoneCallKeepOnPlay) {
					afterPhoneCallKeepOnPlay = false;
					playStatus = "正在播放";
					playAudioBt.setImageResource(R.drawable.button_pause);
					audioStatu.setText(playStatus);
					sendIntentToPlayer(playStatus, null);
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (playStatus.equals("正在播放")) {
					afterPhoneCallKeepOnPlay = true;
					playStatus = "暂停播放";
					playAudioBt.setImageResource(R.drawable.button_play);
					audioStatu.setText(playStatus);
					sendIntentToPlayer(playStatus, null);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (playStatus.equals("正在播放")) {
					afterPhoneCallKeepOnPlay = true;
					playStatus = "暂停播放";
					playAudioBt.setImageResource(R.drawable.button_play);
					audioStatu.setText(playStatus);
					sendIntentToPlayer(playStatus, null);
				}
				break;
			default:
				break;
			}
		}

	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// A tapped row always starts from zero. Setting the status to waiting makes playAudio
			// send a new URL instead of toggling pause.
			currentAudio = currentAudioList.get(position);
			initPlayAudio();
			playStatus = "等待播放";
			playAudio(currentAudio);
			setListViewItemSelected(position);
		}
	}

	private Handler handler = new Handler() {
		// Message codes: 1 is the shutdown timer, 2 the progress save, 3 the first page of the
		// list, 4 a further page, and 5 the mid ad.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				shutdown();
				break;
			case 2:
				String timeText = audioTimeInfo.getText().toString();
				memoryService.updateMemoryAudio(
						timeText.substring(0, timeText.indexOf("/") - 1),
						timeText.substring(timeText.indexOf("/") + 1),
						PlayerService.position, skbProgress.getProgress(),
						currentAudio.getAudioId() + "", currentAudio.getTitle(),
						currentAudio.getAudioURL());
				break;
			case 3:
				Main.closeProgressDialog();
				String audioListJson = (String) msg.obj;
				if (audioListJson != null) {
					newAudioList = DataWrapper.getAudioList(audioListJson);
					// A new first page means the next load-more request must ask for page 2 again.
					pageIndex = "2";
					setContainerList(newAudioList);
				}
				break;
			case 4:
				String jsonData = (String) msg.obj;
				if (jsonData != null) {
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					moreAudioList = DataWrapper.getAudioList(jsonData);
					// A full page of 20 advances the page, for example from "2" to "3". A shorter
					// page, say 7, means the end, and the footer is removed.
					if (moreAudioList != null && moreAudioList.size() >= pageSize) {
						int nextPage = Integer.parseInt(pageIndex) + 1;
						pageIndex = nextPage + "";
					} else {
						audioListView.removeFooterView(footerView);
					}
					if (moreAudioList != null) {
						currentAudioList.addAll(moreAudioList);
						ListViewUtil.setListViewHeightBasedOnChildren(audioListView);
						audioListAdapter.notifyDataSetChanged();
						// Reselects the playing row if it arrived in this page, using the id that
						// playAudio saved.
						int nowPlayId = preference.getPreferenceInt("save_now_play");
						for (int i = 0; i < moreAudioList.size(); i++) {
							int id = moreAudioList.get(i).getAudioId();
							if (id == nowPlayId) {
								setListViewItemSelected(getPosition(moreAudioList
										.get(i)));
							}
						}
					}
				} else {
					showMsg("加载更多失败，请重试...");
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
				break;
			case 5:
				String midAdJson = (String) msg.obj;
				if (midAdJson != null) {
					midAudioAd = DataWrapper.getAudioAdverse(midAdJson);
					// The day is saved only when an ad body arrived, so a failed fetch is retried
					// on the next launch that day.
					preference.savePreferenceStr(getString(R.string.save_mid_time), nowDate);
				}
				break;
			default:
				break;
			}
		}
	};
	public Handler audioListHandler = new Handler() {
		// Applies the same paging rules as code 4, but receives an already parsed list in msg.obj
		// and treats any code other than 1 as a failure.
		public void handleMessage(final Message msg) {
			if (msg.what == 1) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				moreAudioList = (List<Audio>) msg.obj;
				if (moreAudioList != null && moreAudioList.size() >= pageSize) {
					int nextPage = Integer.parseInt(pageIndex) + 1;
					pageIndex = nextPage + "";
				} else {
					audioListView.removeFooterView(footerView);
				}
				if (moreAudioList != null) {
					currentAudioList.addAll(moreAudioList);
					ListViewUtil.setListViewHeightBasedOnChildren(audioListView);
					audioListAdapter.notifyDataSetChanged();
					int nowPlayId = preference.getPreferenceInt("save_now_play");
					for (int i = 0; i < moreAudioList.size(); i++) {
						int id = moreAudioList.get(i).getAudioId();
						if (id == nowPlayId) {
							setListViewItemSelected(getPosition(moreAudioList.get(i)));
						}
					}
				}
			} else {
				showMsg("加载更多失败，请重试...");
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
		}
	};

	private Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Updates are skipped when the main thread has been interrupted, but the message is
			// still passed on to super.
			if (!Thread.currentThread().isInterrupted()) {
				String resultInfo = "";
				switch (msg.what) {
				// what=0 syncs the downloading list. what=1 shows progress, with arg1 as the
				// percent and obj as the target TextView. what=2 marks completion, with arg2 as
				// the audio id. what=-2 is a failed download, taken off the downloading list.
				case 0:
					setDownloadingAudioList(msg.arg2);
					break;
				case 1:
					resultInfo = " | 下载中 " + msg.arg1 + "%";
					((TextView) msg.obj).setText(resultInfo);
					break;
				case 2:
					resultInfo = " | 下载完毕 " + msg.arg1 + "%";
					((TextView) msg.obj).setText(resultInfo);
					saveDowloadResult(msg.arg2);
					// A finished download refreshes the favorites only while they are shown.
					if (currentCategoryNum == 0) {
						showMyAudioList();
					}
					showMsg("下载完毕");
					break;
				case -2:
					for (int i = 0; i < downloadingAudioList.size(); i++) {
						if (msg.arg2 == downloadingAudioList.get(i).getAudioId()) {
							downloadingAudioList.remove(i);
							break;
						}
					}
					((TextView) msg.obj).setText(" | 下载失败");
					showMsg("下载失败");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Search results replace the shown list as category 2, so paging is off. A failure
			// empties and hides the list, and the message tells a missing network apart from a
			// search with no results.
			if (msg.what == 1) {
				searchAudioList = (List<Audio>) msg.obj;
				if (searchAudioList != null) {
					containerAudioList = searchAudioList;
					currentCategoryNum = 2;
					setContainerList(containerAudioList);
				}
			} else {
				currentAudioList.clear();
				audioListView.setVisibility(View.GONE);
				if (!WebUtil.isNetworkAvailable(Main.this)) {
					showMsg("请检查网络连接...");
				} else {
					showMsg("该关键字无查询结果...");
				}
			}
		}
	};

	private void showShare(Audio nowPlayingAudio) {
		String shareText;
		String shareAudioUrl = nowPlayingAudio.getWebURL();
		int titleLength = WebUtil.getStringCount(nowPlayingAudio.getTitle()) + 4;
		int webUrlLength = WebUtil.getStringCount(shareAudioUrl) + 2;
		int endStrLength = WebUtil.getStringCount("(分享冬吴相对论Android版)");
		int descLength = WebUtil.getStringCount(nowPlayingAudio.getDescription());
		// 分享文字总长度限制为280
		int descAllowLength = 280 - titleLength - webUrlLength - endStrLength;
		// A description that fits is added whole, including the 2 extra units. Otherwise
		// WebUtil.substring cuts it with "...", and if that throws, the description is left out.
		if (descLength + 2 <= descAllowLength) {
			shareText = "【"
					+ nowPlayingAudio.getTitle()
					+ "】"
					+ nowPlayingAudio.getDescription()
					+ "... "
					+ shareAudioUrl
					+" (分享冬吴相对论Android版)";
		} else {
			try {
				shareText = "【"
						+ nowPlayingAudio.getTitle()
						+ "】"
						+ WebUtil.substring(nowPlayingAudio.getDescription(),
								descAllowLength, "...") + " " + shareAudioUrl
						+" (分享冬吴相对论Android版)";
			} catch (Exception e) {
				e.printStackTrace();
				shareText = "【" + nowPlayingAudio.getTitle() + "】 "
						+ shareAudioUrl + " (分享冬吴相对论Android版)";
			}
		}

		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.icon, getString(R.string.app_name));
		oks.setTitle(nowPlayingAudio.getTitle());
		oks.setText(shareText);
		oks.setImageUrl("http://media.example/download/app-ico200.jpg");
		oks.setMusicUrl(nowPlayingAudio.getAudioURL());
		oks.setUrl(shareAudioUrl);
		oks.setSilent(false);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// Email and Wechat get their own text in place of the length-limited one.
				if (platform.getName().equals("Email")) {
					paramsToShare.text = shareAudioUrl
							+ " （分享冬吴相对论Android版） <br>" + nowPlayingAudio.getDescription();
				} else if (platform.getName().equals("Wechat")) {
					paramsToShare.text = nowPlayingAudio.getDescription()
							+ "...";
				}
			}
		});
		oks.show(this);
	}

	private boolean sendAdToServer() {
		adShowTime = "";
		adsid = "";
		adCount = "";
		// Joins the stored records into three parallel lists. Two records with ids 3 and 8 give
		// "3,8", with their times and counts in the same order. It returns true whenever records
		// exist, which tells shutdown to keep the database open.
		adList = memoryService.findAll();
		if (adList != null && adList.size() > 0) {
			for (int j = 0; j < adList.size(); j++) {
				if (adsid.equals("")) {
					adsid = adList.get(j).getAdId();
				} else {
					adsid = adsid + "," + adList.get(j).getAdId();
				}
				if (adShowTime.equals("")) {
					adShowTime = adList.get(j).getShowTime();
				} else {
					adShowTime = adShowTime + "," + adList.get(j).getShowTime();
				}
				if (adCount.equals("")) {
					adCount = adList.get(j).getShowNum() + "";
				} else {
					adCount = adCount + "," + adList.get(j).getShowNum();
				}
			}
			if (!adsid.equals("") && !adShowTime.equals("")
					&& !adCount.equals("")) {
				saveAdvertiesNumber();
			}
			return true;
		} else {
			return false;
		}
	}

	private void saveAdvertiesNumber() {
		String productCode = "android_dongwu_cn";
		// Sends the strings that sendAdToServer has just built, so it must only be called right
		// after that.
		String appVersionName = getString(R.string.appversion);
		String IMEI = phoneInfo.getIMEI();
		SaveAdvertiesThread saveAdInfo = new SaveAdvertiesThread(this,
				advertiesHandler, productCode, appVersionName, IMEI, adsid,
				adShowTime, adCount);
		saveAdInfo.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
