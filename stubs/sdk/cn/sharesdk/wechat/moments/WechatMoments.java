// Stands in for ShareSDK's WechatMoments platform class (cn.sharesdk): only its NAME, the key ShareSDK.getPlatform takes.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
