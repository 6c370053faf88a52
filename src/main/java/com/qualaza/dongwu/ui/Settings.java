/*
 * Builds a settings screen that routes every option row and the auto-play checkbox through one
 * onClick dispatcher, which then saves a preference, opens a dialog, starts an email chooser,
 * checks for updates or opens another screen. init reads two stored values and shows them: the
 * auto-play flag, where 0 means enabled, and the auto-shutdown minutes. The shutdown picker writes
 * the chosen minutes back and sends an "AUTO_CLOSE_TIME" broadcast. The update check starts a
 * DoGetThread with handler, parses the JSON that handler receives, and offers a browser download
 * when the remote version code is higher than the installed one.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.object.ConfigBean;
import com.qualaza.dongwu.thread.DoGetThread;
import com.qualaza.dongwu.utils.PhoneInfo;
import com.qualaza.dongwu.utils.PreferenceUtils;
import com.qualaza.dongwu.utils.WebUtil;
import com.qualaza.dongwu.wrapper.DataWrapper;

import java.util.Map;

/**
 * 
 * <p>Title: Settings</p>
 * <p>Description: 设置</p>
 *
 */
public class Settings extends Activity implements View.OnClickListener {
	
	private ConfigBean configBean;
	private PreferenceUtils preference;
	private LinearLayout checkUpdateContainer;
	private LinearLayout aboutUsContainer;
	private LinearLayout shareSetContainer;
	private LinearLayout feedbackContainer;
	private LinearLayout autoShutdownContainer;
	private LinearLayout helpContainer;
	private LinearLayout moreAppContainer;
	private CheckBox auto_playNext;
	private TextView autoShutdownTextView;
	private AlertDialog dialog;
	private int auto_close_time;
	
	/**
	 * Parallel to values: the label at index i describes values[i] minutes, and index 0 ("关闭")
	 * stands for 0, meaning the timer is off.
	 */
	private final String[] items = new String[] { "关闭", "15分钟后", "30分钟后", "45分钟后", "60分钟后" };
	private final int[] values = new int[] { 0, 15, 30, 45, 60 };
	
	private PhoneInfo phoneInfo;
	/**
	 * Used as the feedback subject's version when getVersionName cannot find the package; after a
	 * successful lookup it holds "V" plus the installed version name.
	 */
	private String versionName = "1.5.0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only works before setContentView, so this call must stay above it.
		setupFullscreen();
		setContentView(R.layout.setting);
		init();
	}
	
	private void init(){
		// Supplies the version-info URL that checkUpdate requests.
		configBean = (ConfigBean) getIntent().getSerializableExtra("configBean");
		preference = new PreferenceUtils(this);
		checkUpdateContainer = (LinearLayout) findViewById(R.id.checkUpdateContainer);
		aboutUsContainer = (LinearLayout) findViewById(R.id.aboutUsContainer);
		shareSetContainer = (LinearLayout) findViewById(R.id.shareSetContainer);
		feedbackContainer = (LinearLayout) findViewById(R.id.feedbackContainer);
		autoShutdownContainer=(LinearLayout)findViewById(R.id.autoShutdownContainer);
		helpContainer=(LinearLayout)findViewById(R.id.helpContainer);
		moreAppContainer=(LinearLayout)findViewById(R.id.moreAppContainer);
		auto_playNext=(CheckBox)findViewById(R.id.automatic_play_checkbox);
		autoShutdownTextView=(TextView)findViewById(R.id.autoShutdownTextView);
		autoShutdownContainer.setOnClickListener(this);
		auto_playNext.setOnClickListener(this);
		helpContainer.setOnClickListener(this);
		feedbackContainer.setOnClickListener(this);
		checkUpdateContainer.setOnClickListener(this);
		aboutUsContainer.setOnClickListener(this);
		shareSetContainer.setOnClickListener(this);
		moreAppContainer.setOnClickListener(this);
		
		//复选框状态
		int num = preference.getPreferenceInt("isAutoPlayNext");
		// The stored flag is inverted: 0 means auto-play next is on and any other value means off,
		// matching what saveAutoPlayNext writes.
		if(num == 0) {
			auto_playNext.setChecked(true);
		} else {
			auto_playNext.setChecked(false);
		}
		
		phoneInfo=new PhoneInfo(this);
		auto_close_time = preference.getPreferenceInt(getString(R.string.AUTO_SHUTDOWN_KEY));
		// Finds the picker index for the stored minutes, e.g. 30 gives index 2 and "30分钟后"; a
		// value not in values leaves index 0, so the label reads "关闭".
		int checkedItem = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == auto_close_time) {
				checkedItem = i;
				break;
			}
		}
		autoShutdownTextView.setText(items[checkedItem]);
	}
	
	/**
	 * 自动关闭对话框
	 */
	private void showAutoShutdownPickerDialog() {
		// Re-read on each opening so the dialog marks the choice saved earlier in this session,
		// not the value read in init.
		auto_close_time = preference.getPreferenceInt(getString(R.string.AUTO_SHUTDOWN_KEY));
		int checkedItem = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == auto_close_time) {
				checkedItem = i;
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setTitle("冬吴相对论自动关闭");
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				autoShutdownTextView.setText(items[which]);
				// which indexes both arrays, so tapping the fourth row shows "45分钟后" and saves 45.
				preference.savePreferenceInt(getString(R.string.AUTO_SHUTDOWN_KEY), values[which]);
				Intent intent = new Intent();
				intent.setAction("AUTO_CLOSE_TIME");
				// The broadcast carries no extras; the new minutes exist only in the saved
				// preference.
				sendBroadcast(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 是否开启自动连播模式
	 */
	private void saveAutoPlayNext() {
		// The click listener runs after the CheckBox has already toggled, so isChecked is the new
		// state; checked saves 0 and unchecked saves 1.
		if (auto_playNext.isChecked()) {
			auto_playNext.setChecked(true);
			preference.savePreferenceInt("isAutoPlayNext", 0);
		} else {
			auto_playNext.setChecked(false);
			preference.savePreferenceInt("isAutoPlayNext", 1);
		}
	}
	
	/**
	 * 
	 * <p>Title: sendEmail</p>
	 * <p>Description: 发送邮件</p>
	 * @return void
	 */
	private void sendEmail(){
		phoneInfo = new PhoneInfo(this);
		String phoneModel = phoneInfo.getMODEL();
		String phonePlat = phoneInfo.getPlatform();
		String network = phoneInfo.getNetworkType();
		// A WiFi connection overrides the reported network type in the feedback text.
		if (new WebUtil(this).isWifiConnected()) {
			network = "WIFI";
		}
		// Refreshes versionName so the subject line below carries the installed version.
		getVersionName();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		String[] tos = { getString(R.string.feedback_email) };
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "21世纪产品部：\n\n\n-----------\n"
				+ "设备信息(请保留，用以帮助我们更好地诊断错误):\n"+"设备型号:" + phoneModel + "\n" +
				"系统版本:" + phonePlat + "\n" +
				"使用网络:" + network);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android版冬吴相对论问题反馈(" + versionName +")");
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}
	
	/**
	 * 
	 * <p>Title: getVersionName</p>
	 * <p>Description: 获得版本名称</p>
	 * @return void
	 */
	private void getVersionName(){
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// An empty version name is left as is rather than becoming a bare "V".
			if (!versionName.equals("")) {
				versionName = "V" + versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * <p>Title: checkUpdate</p>
	 * <p>Description: 检查更新</p>
	 * @return void
	 */
	private void checkUpdate(){
		Toast.makeText(this, "正在检查更新，请稍候", Toast.LENGTH_SHORT).show();
		// The handler below only acts on messages whose what is 1 and treats their obj as the JSON
		// string.
		DoGetThread doGet = new DoGetThread(this, handler, configBean.getVersionInfoUrl(), null, 1);
		doGet.start();
	}
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and may show toasts and dialogs.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnJson = (String) msg.obj;
				// A null map is handled by showVersionInfo as already up to date.
				Map<String, String> versionInfo = DataWrapper.getVersionInfo(returnJson);
				showVersionInfo(versionInfo);
				break;
			}
		}	
	};

	/**
	 * 
	 * <p>Title: showVersionInfo</p>
	 * <p>Description: 显示版本信息</p>
	 * @param versionInfo
	 * @return void
	 */
	private void showVersionInfo(final Map<String, String> versionInfo){
		if(versionInfo != null){
			try {
				int oldVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// The JSON must provide "versionCode", "description" and "downloadUrl"; the
				// comparison is strict, so installed 15 against remote 15 says up to date, while
				// remote 16 opens the dialog.
				int newVersionCode = Integer.parseInt(versionInfo.get("versionCode"));
				if(newVersionCode > oldVersionCode){
					// Each "|" in the description becomes a line break, so "修复|优化" shows as two
					// lines.
					String description = versionInfo.get("description").replace("|", "\n");
					final String downloadUrl = versionInfo.get("downloadUrl");
					showNewVersionInfo(description, downloadUrl);
				}else{
					Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 
	 * <p>Title: showNewVersionInfo</p>
	 * <p>Description: 显示新版本更新信息</p>
	 * @param versionDescription
	 * @param downloadUrl
	 * @return void
	 */
	private void showNewVersionInfo(final String versionDescription,final String downloadUrl){
		new AlertDialog.Builder(this)
		.setTitle("发现新版本")
		.setMessage(versionDescription)
		.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button acts; cancelling just closes the dialog.
				downloadAPK(downloadUrl);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * 
	 * <p>Title: downloadAPK</p>
	 * <p>Description: 下载新APK</p>
	 * @param url
	 * @return void
	 */
	private void downloadAPK(String url){
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		// Closes settings once the download URL has been handed to a viewer.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed here and returns the launching intent with RESULT_OK
			// instead of the default cancel result.
			setResult(Activity.RESULT_OK, getIntent());
			this.finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	//全屏显示
	private void setupFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; each clickable view registered in init has a case, and other ids
		// do nothing.
		switch(v.getId()){
		case R.id.automatic_play_checkbox:
			saveAutoPlayNext();
			break;
		case R.id.autoShutdownContainer:
			showAutoShutdownPickerDialog();
			break;
		case R.id.shareSetContainer:
			startShareManageActivity();
			break;
		case R.id.helpContainer:
			Intent helpIntent = new Intent(this,Help.class);
			startActivity(helpIntent);
			break;
		case R.id.checkUpdateContainer:
			checkUpdate();
			break;
		case R.id.aboutUsContainer:
			Intent intent = new Intent(this,AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.moreAppContainer:
			Intent moreAppIntent = new Intent(this, MoreActivity.class);
			startActivity(moreAppIntent);
			break;
		case R.id.feedbackContainer:
			sendEmail();
			break;
		}
	}
	
	/**
	 * 打开分享管理界面
	 */
	private void startShareManageActivity() {
		// The explicit class set next decides the target; the ACTION_VIEW action does not.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, ShareManage.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
	}
}
