// Stands in for ShareSDK's Platform (cn.sharesdk), a sign-in and posting service that is not rebuilt:
// authorize() succeeds at once and is remembered per platform name in the app's SharedPreferences
// (the share settings screens show it again on their next visit) until removeAccount(); share()
// posts nothing and reports completion. Results go to the listener on the calling thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final SharedPreferences prefs;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.prefs = context.getApplicationContext().getSharedPreferences("sharesdk_stub", Context.MODE_PRIVATE);
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return prefs.getBoolean(name, false);
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		prefs.edit().putBoolean(name, true).commit();
		if (listener != null) {
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
	}

	public void removeAccount() {
		prefs.edit().remove(name).commit();
	}

	public void share(ShareParams params) {
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/** What one share sends; the fields the app and the share panel fill. */
	public static class ShareParams {
		public String title;
		public String text;
		public String imageUrl;
		public String musicUrl;
		public String url;
		public int shareType;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
