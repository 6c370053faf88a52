// Stands in for the ShareSDK social-sharing kit (cn.sharesdk), which no registry serves: only the
// members the app calls. Nothing is sent anywhere; see Platform.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** The stand-in needs no set-up. */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** The platform named by one of the NAME constants ("SinaWeibo", "Wechat", ...). */
	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
