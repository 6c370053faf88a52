/*
 * Lists two share platforms, each with an icon and a label saying whether a tap will authorize or
 * revoke, and carries out that action. platformArr, PLATFORM and RESOURCEID are parallel arrays
 * indexed by list position, and getView asks each platform's isValid for the label. Tapping a
 * valid row asks for confirmation and then removes the account; tapping an invalid one attaches a
 * listener and starts authorization. UI work from the SDK callbacks goes through mHandler or
 * runOnUiThread, so list refreshes and toasts run on the main thread.
 */
package com.qualaza.dongwu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.qualaza.dongwu.R;

import java.util.HashMap;

/**
 * 
 * <p>Title: ShareManage</p>
 * <p>Description: 分享管理界面</p>
 *
 */
public class ShareManage extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Filled in onCreate: index 0 is SinaWeibo and index 1 TencentWeibo, the same order as
	 * PLATFORM and RESOURCEID.
	 */
	private Platform[] platformArr = new Platform[2];
	private static final String[] PLATFORM = new String[] { "新浪微博", "腾讯微博" };
	// 各个平台对应的响应图片资源
	private static final int[] RESOURCEID = new int[] { R.drawable.logo_sinaweibo, R.drawable.logo_tencentweibo };
	private Context mContext;
	private Platform sinaWeibo;
	private Platform tencentWeibo;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFullscreen();
		setContentView(R.layout.share_manage);
		mContext = ShareManage.this;
		mListView = (ListView) findViewById(R.id.listview);
		// 初始化share_sdk
		ShareSDK.initSDK(this);
		sinaWeibo = ShareSDK.getPlatform(this, "SinaWeibo");
		tencentWeibo = ShareSDK.getPlatform(this, "TencentWeibo");
		platformArr[0] = sinaWeibo;
		platformArr[1] = tencentWeibo;
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		mListView.setOnItemClickListener(this);
	}

	private MyAdapter myAdapter;

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return PLATFORM.length;
		}

		@Override
		public Object getItem(int position) {
			return PLATFORM[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each refresh reads the current isValid
			// state.
			View mView = LayoutInflater.from(mContext).inflate(R.layout.share_manage_list_item, null);
			ImageView iconImageView = (ImageView) mView.findViewById(R.id.iconImageView);
			TextView textView = (TextView) mView.findViewById(R.id.platformName);
			TextView statusTextView = (TextView) mView.findViewById(R.id.status);
			iconImageView.setImageResource(RESOURCEID[position]);
			// The label names the action a tap will perform: "取消授权" when already authorized, "授权"
			// otherwise.
			statusTextView.setText(platformArr[position].isValid() ? "取消授权" : "授权");
			textView.setText(PLATFORM[position]);
			return mView;
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is ignored; every message redraws the list and shows the success toast.
			myAdapter.notifyDataSetChanged();//收到消息后刷新UI界面
			showMsg("授权成功");
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// isValid chooses the branch: an authorized row offers revocation, any other row starts
		// authorization.
		if (platformArr[position].isValid()) {
			showCancelDialog(position);
		} else {
			// 赋值监听器
			platformArr[position].setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform weibo, int action, Throwable t) {
					t.printStackTrace();
					// Only authorizing is reported; errors and cancels for other actions are silent
					// apart from the stack trace.
					if (action == Platform.ACTION_AUTHORIZING) {
						showMsg("授权时发生异常");
					}
				}

				@Override
				public void onComplete(Platform weibo, int action, HashMap<String, Object> res) {
					if (action == Platform.ACTION_AUTHORIZING) {
						// 授权成功后，发消息给handler，说刷新界面
						mHandler.sendEmptyMessageDelayed(0, 0);
					}
				}

				@Override
				public void onCancel(Platform weibo, int action) {
					if (action == Platform.ACTION_AUTHORIZING) {
						showMsg("取消了授权");
					}
				}
			});
			// The outcome comes back only through the listener set above.
			platformArr[position].authorize();
		}
	}
	
	/**
	 * 
	 * <p>Title: showCancelDialog</p>
	 * <p>Description: 显示取消授权对话框</p>
	 * @param position
	 * @return void
	 */
	private void showCancelDialog(final int position) {
		new AlertDialog.Builder(this).setTitle("取消授权").setMessage("您确定要取消授权吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The account is removed before notifyDataSetChanged so the redrawn row reads
				// "授权".
				platformArr[position].removeAccount();
				myAdapter.notifyDataSetChanged();
				showMsg("授权已取消");
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * 
	 * <p>Title: showMsg</p>
	 * <p>Description: Toast提示信息</p>
	 * @param message
	 * @return void
	 */
	private void showMsg(final String message) {
		// Posting through runOnUiThread lets SDK callbacks call this from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareManage.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	//全屏显示
	private void setupFullscreen() {
		// Must run before setContentView in onCreate, as requestWindowFeature is rejected once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
}
