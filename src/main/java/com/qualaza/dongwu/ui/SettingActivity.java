/*
 * Drives the settings screen: init binds each row view and makes this activity their click
 * handler, then initData fills the auto-play checkbox, the timer label and the cache size from
 * stored preferences and the download folder. onClick routes each row to another screen, a dialog,
 * an intent or an update check. The auto-close choice is stored as minutes under
 * "timing_close_val" and matched by index with the two static arrays; choosing one also sends the
 * "AUTO_CLOSE_ACTION" broadcast. The update check fetches JSON, compares its version code with the
 * installed one, and then either offers a browser download or reports that the app is current.
 */
package com.qualaza.dongwu.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.VersionInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.qualaza.dongwu.ui.base.BaseActivity;
import com.qualaza.dongwu.utils.FileUtils;
import com.qualaza.dongwu.utils.NetUtils;

import java.io.UnsupportedEncodingException;

/**
 * As the shared OnClickListener, it receives clicks from every row registered in init and tells
 * them apart by view id. timingCloseItems and timingCloseVals are parallel: index i is both the
 * label and the minutes of one choice, so they must keep equal length and order.
 */
public class SettingActivity extends BaseActivity implements
		View.OnClickListener {
    //定时关闭选项
	public static final String[] timingCloseItems = new String[] { "从不",
			"15分钟后", "30分钟后", "45分钟后", "60分钟后" };
    //定时关闭分钟数
	public static final int[] timingCloseVals = new int[] { 0, 15, 30, 45, 60 };

    //返回按钮
	private ImageView backIV;
    //自动播放下一曲
	private CheckBox autoPlayNextCB;
    //定时关闭
	private RelativeLayout timingCloseRL;
    //定时关闭显示
	private TextView timingCloseTV;
    //缓存信息显示
	private TextView spaceTV;
    //分享版块
	private RelativeLayout shareRL;
    //反馈版块
	private RelativeLayout feedbackRL;
    //推荐版块
	private RelativeLayout recommendRL;
    //评论版块
	private RelativeLayout commentRL;
    //检查更新
	private RelativeLayout updateRL;
    //关于版块
	private RelativeLayout aboutRL;

	// 定时关闭选择项
	private int timingCloseCheckItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before init, since init looks up each view by id and uses it at
		// once.
		setContentView(R.layout.activity_setting);

		init();

		// initData reads autoPlayNextCB, timingCloseTV and spaceTV, so it must run after init has
		// assigned them.
		initData();
	}

	private void init() {
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);

		autoPlayNextCB = (CheckBox) findViewById(R.id.autoPlayNextCB);
		// The listener is attached before initData calls setChecked, so restoring a stored true
		// also fires this callback and writes the same value back.
		autoPlayNextCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				App.getPreferenceUtils().savePreferenceBoolean(
						"is_auto_play", isChecked);

			}
		});

		timingCloseRL = (RelativeLayout) findViewById(R.id.timingCloseRL);
		timingCloseRL.setOnClickListener(this);
		timingCloseTV = (TextView) findViewById(R.id.timingCloseTV);

		spaceTV = (TextView) findViewById(R.id.spaceTV);

		shareRL = (RelativeLayout) findViewById(R.id.shareRL);
		shareRL.setOnClickListener(this);

		feedbackRL = (RelativeLayout) findViewById(R.id.feedbackRL);
		feedbackRL.setOnClickListener(this);

		recommendRL = (RelativeLayout) findViewById(R.id.recommendRL);
		recommendRL.setOnClickListener(this);

		commentRL = (RelativeLayout) findViewById(R.id.commentRL);
		commentRL.setOnClickListener(this);

		updateRL = (RelativeLayout) findViewById(R.id.updateRL);
		updateRL.setOnClickListener(this);

		aboutRL = (RelativeLayout) findViewById(R.id.aboutRL);
		aboutRL.setOnClickListener(this);
	}

	private void initData() {
		boolean checkState = App.getPreferenceUtils().getPreferenceBoolean(
				"is_auto_play");
		autoPlayNextCB.setChecked(checkState);

		// Updates the field timingCloseCheckItem instead of returning a value; e.g. a stored 45
		// gives index 3, so the label below reads "45分钟后".
		getTimingCloseCheckItemIndex();
        //设置显示选择项
		timingCloseTV.setText(timingCloseItems[timingCloseCheckItem]);

        //初始化显示缓存数据
		spaceTV.setText(FileUtils.getAutoFileOrFilesSize(FileUtils.DOWNPATH));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIV:
			back();
			break;
		case R.id.timingCloseRL:
			showTimingCloseDialog();
			break;
		case R.id.shareRL:
			forwardActivity(ShareActivity.class);
			break;
		case R.id.commentRL:
            //进入安卓市场评论该软件
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			// The URI is built from getPackageName, so the store page always matches the installed
			// package id.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.updateRL:
            //更新
			ConfigUrl configUrl = App.getInstance().getConfigUrl();
			// App may hold no config yet; in that case the tap does nothing, not even the checking
			// toast.
			if (configUrl != null) {
				checkUpdate(configUrl.getVersionInfoUrl());
			}
			break;
		case R.id.feedbackRL:
			sendEmail();
			break;
		case R.id.recommendRL:
			forwardActivity(MoreActivity.class);
			break;
		case R.id.aboutRL:
			forwardActivity(AboutActivity.class);
			break;
		}
	}

	/**
	 * 显示定时关闭对话框
	 */
	private void showTimingCloseDialog() {
        //读取配置文件中定时关闭选项
		getTimingCloseCheckItemIndex();

		// The preference is read again just above, so the dialog preselects the stored choice even
		// if it changed after initData ran.
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle(getResources().getString(
				R.string.timing_close_dialog_title));
		builder.setSingleChoiceItems(timingCloseItems, timingCloseCheckItem,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        //将选定的定时关闭数，写入配置文件
						App.getPreferenceUtils().savePreferenceInt("timing_close_val", timingCloseVals[which]);
						//写入成功后，设置显示时间
                        timingCloseTV.setText(timingCloseItems[which]);

                        //发送定时关闭广播
                        Intent intent = new Intent();
                        // The broadcast carries no extras; receivers must read the new minutes
                        // from "timing_close_val", which is saved before this send.
                        intent.setAction("AUTO_CLOSE_ACTION");
                        sendBroadcast(intent);

						// Picking an item saves and closes at once, so there is no confirm button;
						// cancel only dismisses.
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();

	}

	/**
	 * 读取配置文件中定时关闭选项
	 */
	private void getTimingCloseCheckItemIndex() {
		// The stored minutes are matched against timingCloseVals; a value with no match, such as
		// 20, leaves timingCloseCheckItem unchanged (0, "从不", on first use).
		int timing_close_val = App.getPreferenceUtils().getPreferenceInt(
				"timing_close_val");
		for (int i = 0; i < timingCloseVals.length; i++) {
			if (timingCloseVals[i] == timing_close_val) {
				timingCloseCheckItem = i;
				break;
			}
		}
	}

	/**
	 * 发送邮件
	 */
	private void sendEmail() {
		// 收集设备信息
		NetUtils phoneInfo = App.getNetUtils();
		String phoneModel = phoneInfo.getMODEL();
		String phonePlat = phoneInfo.getPlatform();
		String network = phoneInfo.getNetworkType();

		// Wi-Fi overrides the reported network type, so the mail body shows "WIFI" instead of the
		// value from getNetworkType.
		if (App.getNetUtils().isWifiConnected()) {
			network = "WIFI";
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array of addresses; here it holds the single feedback address from
		// resources.
		String[] tos = { getString(R.string.feedback_email) };
		intent.putExtra(Intent.EXTRA_EMAIL, tos);
		intent.putExtra(
				Intent.EXTRA_TEXT,
				"蓝海传媒产品部：\n\n\n" + "-----------\n设备信息(请保留，用以帮助我们更好地诊断错误):"
						+ "\n设备型号:" + phoneModel + "\n系统版本:" + phonePlat
						+ "\n使用网络:" + network);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Android版冬吴相对论问题反馈("
				+ getVersionName() + ")");
		intent.setType("text/plain");
		// ACTION_SEND with text/plain can match any app that accepts plain text, so the chooser
		// lets the user pick one.
		startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}

	/**
	 * 检查更新
	 */
	private void checkUpdate(final String versionInfoUrl) {
		// The toast appears before the URL is checked, so a null or empty URL shows it and then
		// nothing more happens.
		Toast.makeText(SettingActivity.this, "正在检查更新，请稍候...",
				Toast.LENGTH_SHORT).show();

		if (versionInfoUrl != null && versionInfoUrl.length() > 0) {

			sendRequestNoDialog(Request.Method.GET, versionInfoUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (response != null) {
								int length = response.length();
								try {
									if (length > 0) {
										// Turns each char of the response back into one ISO-8859-1
										// byte and decodes those bytes as UTF-8, so the JSON is
										// re-read as UTF-8 text before parsing.
										String responseStr = new String(response
												.getBytes("iso8859-1"), "UTF-8");
										Gson gson = new Gson();

										VersionInfo versionInfo = gson
												.fromJson(responseStr,
														VersionInfo.class);

										if (versionInfo != null) {

											try {
												// 获取当前程序版本号
												int oldVersionCode = getPackageManager()
														.getPackageInfo(
																getPackageName(),
																0).versionCode;
												// getVersionCode returns a string, which is parsed
												// here as a decimal int.
												int newVersionCode = Integer
														.parseInt(versionInfo
																.getVersionCode());

												// Only a strictly greater code counts as new:
												// installed 11 with server 12 opens the dialog,
												// while server 11 reports the current version.
												if (newVersionCode > oldVersionCode) {
													// The server separates description lines with "|";
													// e.g. "Fix A|Fix B" is shown as two lines.
													String description = versionInfo
															.getDescription()
															.replace("|", "\n");
													String downloadUrl = versionInfo
															.getDownloadUrl();
													showNewVersionInfo(
															description,
															downloadUrl);
												} else {
													Toast.makeText(
															SettingActivity.this,
															"已是最新版本",
															Toast.LENGTH_SHORT)
															.show();
												}

											} catch (PackageManager.NameNotFoundException e) {
												// If the installed package cannot be found, the
												// check ends with no toast.
												e.printStackTrace();
											}
										} else {
											// A body that parses to null, such as the JSON literal
											// null, is reported the same way as an up-to-date app.
											Toast.makeText(
													SettingActivity.this,
													"已是最新版本",
													Toast.LENGTH_SHORT).show();
										}
									}

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

	/**
	 * 显示新版本信息
	 * 
	 * @param versionDescription
	 *            新版本的描述
	 */
	private void showNewVersionInfo(String versionDescription,
			final String downloadUrl) {
		new AlertDialog.Builder(SettingActivity.this)
				.setTitle(getString(R.string.app_new_version))
				.setMessage(versionDescription)
				.setPositiveButton(getString(R.string.down),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Only the positive button acts; cancel closes the dialog with no
								// other effect.
								downloadAPK(downloadUrl);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * 下载apk文件
	 */
	private void downloadAPK(String url) {
		// 跳转到浏览器下载
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The URL goes to whatever app handles ACTION_VIEW for it, so the download happens outside
		// this app.
		startActivity(intent);
		// 关闭当前界面
		finish();
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with StatService.onPause below, so the statistics library sees both ends of each
        // visit to this screen.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatService.onPause(this);
    }
}
