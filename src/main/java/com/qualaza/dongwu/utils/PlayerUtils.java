/*
 * Static helpers for the player: formatting millisecond positions as clock text, mapping an issue
 * number to a playlist page through App's period map, and converting between Program and
 * DownloadEntity. They also build share text for App's current program and show the OnekeyShare
 * dialog. The share text is trimmed to a 280-unit budget, and each platform's text is adjusted in
 * a callback just before sending.
 */
package com.qualaza.dongwu.utils;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.share.onekeyshare.OnekeyShare;
import com.qualaza.dongwu.share.onekeyshare.ShareContentCustomizeCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Description: Player工具类
 * 
 */
public class PlayerUtils {
	
	/**
	 * 进度条时间格式
	 * @param time
	 * @return
	 */
	public static String convertToStr(long time) {
		
		// time is in milliseconds. For example, 3,725,000 gives hour 1, minute 2, second 5 and
		// "01:02:05", while 65,000 gives "01:05".
		int ss = 1000;
		
		int mi = ss * 60;
		
		int hh = mi * 60;
		
		long hour = (time) / hh;
		
		long minute = (time - hour * hh) / mi;
		
		long second = (time - hour * hh - minute * mi) / ss;
		
		String strHour = hour < 10 ? "0" + hour : "" + hour; 

		String strMinute = minute < 10 ? "0" + minute : "" + minute;
		
		String strSecond = second < 10 ? "0" + second : "" + second;
		
		// The hour field appears only when at least one full hour has passed.
		return hour > 0 ? strHour + ":" + strMinute + ":" + strSecond : 
							strMinute + ":" + strSecond;
		
	}
	
	/**
	 * 根据issue获取相对应的page
	 * 
	 * @param issue
	 * @return
	 */
	public static int getPageNumWithIssue(String issue) {
		
		// The period list size is the default page, returned when no range in the period map
		// contains the issue.
		int currPageNumForPlayList = App.getInstance().getPeriodList().size();
		
		// A non-numeric issue throws NumberFormatException here, and so does a non-numeric range
		// bound in a map key.
		int issueInt = Integer.valueOf(issue);
		
		HashMap<String, Integer> periodMap = App.getInstance().getPeriodMap();
		
		for (Map.Entry<String, Integer> entry : periodMap.entrySet()) {
			// Keys have the form "end-start": the part after the dash is the lower bound. For
			// example, "120-101" matches issues 101 through 120 inclusive. HashMap order is
			// unspecified, so with overlapping ranges any matching entry may win.
			String[] currEntryKeyArr = entry.getKey().split("-");
			int startPeriodInt = Integer.valueOf(currEntryKeyArr[1]);
			int endPeriodInt = Integer.valueOf(currEntryKeyArr[0]);
			if (issueInt >= startPeriodInt && issueInt <= endPeriodInt) {
				currPageNumForPlayList = entry.getValue();
				break;
			}
		}
		
		return currPageNumForPlayList;
		
	}
	
	/**
	 * 电台列表跳转到下载管理加入
	 *
	 * @param currentProgram
	 * @return
	 */
	public static DownloadEntity regroupEntity(Program currentProgram) {
		
		DownloadEntity currEntity = null;
		
		// An entity is built only when FileUtils gives a non-empty path for the audio URL;
		// otherwise null is returned and callers must check for it.
		String downPath = FileUtils.getDownloadPath(currentProgram.getAudioUrl());
		
		if (downPath != null && downPath.length() > 0) {
			// createTime is set to the current epoch milliseconds as a string, and pubDateMS is
			// derived from pubDate through TextUtils.
			currEntity = new DownloadEntity();
			// id
			currEntity.setId(currentProgram.getAudioId());
			// catid
			currEntity.setCatid(currentProgram.getCatId());
			// 标题
			currEntity.setTitle(currentProgram.getTitle());
			// 地址
			currEntity.setUrl(currentProgram.getAudioUrl());
			// Web地址
			currEntity.setWebUrl(currentProgram.getWebUrl());
			// 描述
			currEntity.setDesc(currentProgram.getDescription());
			// 时间
			currEntity.setPubDate(currentProgram.getPubDate());
			// MS时间
			currEntity.setPubDateMS(TextUtils.getPubDateMS(currentProgram.getPubDate()));
			// 期数
			currEntity.setIssue(currentProgram.getIssue());
			// 建立时间
			currEntity.setCreateTime(String.valueOf(System.currentTimeMillis()));
			// 路径
			currEntity.setPath(downPath);
			// 缩略图
			currEntity.setPhoto(currentProgram.getPhoto());
			// 大图
			currEntity.setBigPhoto(currentProgram.getBigThumb());
			
			currEntity.setCategory(currentProgram.getCategory());
		}
		
		return currEntity;
	}

	/**
	 * Copies the fields back from a DownloadEntity. pubDate, pubDateMS, createTime and path are
	 * not carried over to the Program.
	 */
	public static Program regroupProgram(DownloadEntity entity) {

		Program program = new Program();

		program.setAudioId(entity.getId());

		program.setCatId(entity.getCatid());

		program.setTitle(entity.getTitle());

		program.setAudioUrl(entity.getUrl());

		program.setWebUrl(entity.getWebUrl());

		program.setDescription(entity.getDesc());

		program.setIssue(entity.getIssue());

		program.setPhoto(entity.getPhoto());

		program.setBigThumb(entity.getBigPhoto());
		
		program.setCategory(entity.getCategory());

		return program;
	}

	public static void showShare(Activity activity) {

		// Nothing is shown when the network is down or there is no current program.
		if (App.getNetUtils().isNetworkAvailable()) {

			Program currProgram = App.getInstance().getCurrentProgram();

			if (currProgram != null) {

				String title = currProgram.getTitle();

				String audioUrl = currProgram.getAudioUrl();

				String webUrl = currProgram.getWebUrl();

				String desc = currProgram.getDescription();
				
				String shareTitle = activity.getResources().getString(R.string.share_dongwu);
				
				// 标题字数
				int titleLength = TextUtils.getStringCount(title) + 4;
				// web地址字数
				int webUrlLength = TextUtils.getStringCount(webUrl) + 2;
				//shareTitle的字数
				int endStrLength = TextUtils.getStringCount(shareTitle);
				//描述字数
				int descLength = TextUtils.getStringCount(desc);
				//描述可以显示的字数
				int descAllowLength = 280 - titleLength - webUrlLength - endStrLength;

				// The description budget is 280 minus the title count plus 4, the URL count plus
				// 2, and the share title count. For example, a title of 10, a URL of 30 and a
				// share title of 8 leave 280-14-32-8=226.
				String shareText;

				// If the description plus 2 fits, it is used whole. Otherwise TextUtils.substring
				// cuts it to the budget with "...". If that throws, the description is left out
				// entirely.
				if (descLength + 2 <= descAllowLength) {
					shareText = "【" + title + "】" + desc + "... " + webUrl + " " + shareTitle;
				} else {
					try {
						shareText = "【" + title + "】" + TextUtils.substring(desc, descAllowLength, "...") + " " + webUrl + " " + shareTitle;
					} catch (Exception e) {

						e.printStackTrace();
						shareText = "【" + title + "】" + " " + webUrl + " " + shareTitle;

					}
				}

				// The SDK is initialised with this activity before OnekeyShare is built and shown.
				ShareSDK.initSDK(activity);
				
				OnekeyShare oks = new OnekeyShare();
				
				// 设置通知图标与文字
				oks.setNotification(R.drawable.icon_notification, activity.getString(R.string.app_name));
				
				// title标题，微信、QQ和QQ空间等平台使用
				oks.setTitle(title);
				
				// text是分享文本，所有平台都需要这个字段
				oks.setText(shareText);
				
				// An image is set only when the config and its share URL are both present.
				ConfigUrl configUrl = App.getInstance().getConfigUrl();
				
				if (configUrl != null && configUrl.getShareUrl() != null) {
					oks.setImageUrl(configUrl.getShareUrl());
				}
				
				// musicUrl仅在微信（包括好友和朋友圈）中使用
				oks.setMusicUrl(audioUrl);
				
				// url：仅在微信（包括好友和朋友圈）、易信（包括好友和朋友圈）、人人网和QQ空间中使用，否则可以不提供
				oks.setUrl(webUrl);
				
				// 设置是否直接分享
				oks.setSilent(false);
				
				// Email gets the URL, the share title, a <br> and the full description; Wechat
				// friends and moments get the description plus "..."; all other platforms keep
				// shareText.
				oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

					@Override
					public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						// 邮件
						if (platform.getName().equals(Email.NAME)) {
							// text是分享文本，所有平台都需要这个字段
							paramsToShare.text = webUrl+" "+shareTitle+" <br>"+desc;
						} else if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {
							//为微信/朋友圈的音乐类信息专门设置的类型
							paramsToShare.setShareType(5);
							// 微信、微信朋友圈使用的字段
							paramsToShare.text = desc +"...";
						}
						
					}
				});
				// 启动分享GUI
				oks.show(activity);
			}
		}
	}
	
	
}
