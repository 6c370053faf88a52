/*
 * Callback that lets each platform adjust the share parameters before sharing.
 */
package com.qualaza.dongwu.share.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 自定义不同平台内容 */
public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
