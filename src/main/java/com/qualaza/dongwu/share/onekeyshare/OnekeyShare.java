/*
 * Shares one piece of content through ShareSDK. The setters fill a single Platform.ShareParams,
 * and show opens a dialog listing five platforms. The chosen platform is fetched, offered to the
 * customize callback and sent the params. The same object listens for the outcome and posts it as
 * a notification, so setNotification must be called before a result arrives for the notification
 * to carry its icon and title.
 */
package com.qualaza.dongwu.share.onekeyshare;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

/**
 * 一键分享: lists the platforms, fills Platform.ShareParams from the setters, lets the
 * ShareContentCustomizeCallback change them for the chosen platform, shares through it and reports
 * the result as a notification with the icon and title given to setNotification.
 */
public class OnekeyShare implements PlatformActionListener {

	/**
	 * LABELS and NAMES are parallel arrays. The dialog shows LABELS, and the index tapped picks
	 * the platform name at the same index, so both must keep the same order and length.
	 */
	private static final String[] LABELS = { "新浪微博", "腾讯微博", "微信好友", "微信朋友圈", "邮件" };
	private static final String[] NAMES = { SinaWeibo.NAME, TencentWeibo.NAME, Wechat.NAME, WechatMoments.NAME, Email.NAME };

	private int notifyIcon;
	private String notifyTitle;
	/**
	 * One params object serves every share from this instance, so a change the callback makes for
	 * one platform is still there on the next share.
	 */
	private Platform.ShareParams params = new Platform.ShareParams();
	private ShareContentCustomizeCallback customizeCallback;
	private Context context;

	public void setNotification(int icon, String title) {
		notifyIcon = icon;
		notifyTitle = title;
	}

	public void setTitle(String title) {
		params.title = title;
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setImageUrl(String imageUrl) {
		params.imageUrl = imageUrl;
	}

	public void setMusicUrl(String musicUrl) {
		params.musicUrl = musicUrl;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	/** This panel has no edit page, so a share always goes out as set; the flag changes nothing. */
	public void setSilent(boolean silent) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(Context context) {
		// Kept for share and report, which run later from the dialog click and the share
		// callbacks.
		this.context = context;
		new AlertDialog.Builder(context).setTitle("分享到").setItems(LABELS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				share(NAMES[which]);
			}
		}).show();
	}

	private void share(String name) {
		Platform platform = ShareSDK.getPlatform(context, name);
		if (customizeCallback != null) {
			// The callback gets the very params object about to be sent, so its changes take
			// effect in place.
			customizeCallback.onShare(platform, params);
		}
		// Set before share so the outcome reaches onComplete, onError or onCancel here.
		platform.setPlatformActionListener(this);
		platform.share(params);
	}

	private void report(String message) {
		Notification notification = new Notification.Builder(context).setSmallIcon(notifyIcon)
				.setContentTitle(notifyTitle).setContentText(message).setAutoCancel(true).build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// notifyIcon also serves as the notification id, so each new result replaces the last one
		// from this panel instead of stacking.
		nm.notify(notifyIcon, notification);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		report("分享成功");
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		report("分享失败");
	}

	@Override
	public void onCancel(Platform platform, int action) {
		report("分享已取消");
	}
}
