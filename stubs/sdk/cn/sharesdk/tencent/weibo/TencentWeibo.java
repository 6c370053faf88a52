// Stands in for ShareSDK's TencentWeibo platform class (cn.sharesdk): only its NAME, the key ShareSDK.getPlatform takes.
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {
	public static final String NAME = "TencentWeibo";
}
