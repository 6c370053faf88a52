/*
 * Lists two weibo platforms and lets the user authorize or revoke each one through ShareSDK.
 * platformArr, PLATFORM and RESOURCEID are parallel by list position, so a tapped row, its label,
 * its icon and its platform object share one index. A tap on an authorized platform asks whether
 * to remove the account; otherwise it attaches a listener and calls authorize. Success reaches the
 * UI through mHandler, which refreshes the list so each row's status text, taken from isValid,
 * switches between 授权 and 取消授权.
 */
package com.qualaza.dongwu.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.ui.base.BaseActivity;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String[] PLATFORM = { "新浪微博", "腾讯微博", };
	private static final int[] RESOURCEID = { R.drawable.logo_sinaweibo,
			R.drawable.logo_tencentweibo };
	
	private ImageView backIV;
	private ListView shareLV;
	private ShareAdapter adapter;
	/**
	 * Sized to match PLATFORM and filled by initSDK; getView and onItemClick index it by list
	 * position.
	 */
	private Platform[] platformArr = new Platform[2];
	private Context mContext = this;
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and can touch the adapter even when onComplete arrives on another thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			showMsg("授权成功");
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_share);
		
		init();
		// init sets the adapter before the platforms are loaded, but rows are drawn only after
		// onCreate returns, by which time platformArr is filled.
		initSDK();
	}
	
	private void init(){
		backIV = (ImageView)findViewById(R.id.backIV);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		shareLV = (ListView) findViewById(R.id.shareLV);
		shareLV.setOnItemClickListener(this);
		adapter = new ShareAdapter();
		shareLV.setAdapter(adapter);
	}
	
	private void initSDK() {
		ShareSDK.initSDK(this);

		// 获取各分享平台
		platformArr[0] = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		platformArr[1] = ShareSDK.getPlatform(this, TencentWeibo.NAME);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// isValid decides the action: an authorized platform offers revocation, and any other one
		// starts authorization.
		if (platformArr[position].isValid()) {
			showCancelDialog(position);
		} else {
			// Each callback checks for ACTION_AUTHORIZING, so only authorization results produce
			// messages.
			platformArr[position]
					.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform weibo, int action,
								Throwable throwable) {
							throwable.printStackTrace();
							if (action == Platform.ACTION_AUTHORIZING) {
								showMsg("授权时发生异常");
							}
						}

						@Override
						public void onComplete(Platform weibo, int action,
								HashMap<String, Object> res) {
							if (action == Platform.ACTION_AUTHORIZING) {
								// A zero delay still goes through the handler queue, which moves
								// the list refresh onto the main thread.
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
			platformArr[position].authorize();
		}
	}
	
	private void showMsg(final String message) {
		// SDK callbacks may arrive on a worker thread, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showCancelDialog(final int position) {
		new AlertDialog.Builder(this).setTitle("取消授权").setMessage("您确定要取消授权吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After removeAccount, the refresh redraws each row from isValid, so the
						// revoked platform's label changes.
						platformArr[position].removeAccount();
						adapter.notifyDataSetChanged();
						showMsg("授权已取消");
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	class ShareAdapter extends BaseAdapter {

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

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, as the annotation
			// above acknowledges.
			View row = LayoutInflater.from(mContext).inflate(
					R.layout.share_item, null);
			ImageView iconImageView = (ImageView) row
					.findViewById(R.id.iconImageView);
			iconImageView.setImageResource(RESOURCEID[position]);
			TextView textView = (TextView) row.findViewById(R.id.platformName);
			textView.setText(PLATFORM[position]);
			TextView statusTextView = (TextView) row.findViewById(R.id.status);
			// The label names the action a tap will take: 取消授权 for an authorized platform, 授权
			// otherwise.
			statusTextView.setText(platformArr[position].isValid() ? "取消授权" : "授权");
			return row;
		}

	}
}
