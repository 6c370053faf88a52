/*
 * Tests OnekeyShare's share panel on a bare Activity. It sets the notification, title, text, URL
 * and a customize callback, shows the panel, and clicks one list item. It then checks that the
 * callback received the share params, with the text changed only for the chosen platform, and that
 * a success notification was posted after the callback ran. The callback writes into the got
 * array, because an anonymous class cannot assign the test's local variables.
 */
package com.qualaza.dongwu.share.onekeyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.qualaza.dongwu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.sharesdk.framework.Platform;

/**
 * The plain Application means the panel runs without the app's own startup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the share panel needs nothing of App
public class OnekeyShareTest {

	@Test
	public void choosingPlatformSharesCustomizedParamsAndNotifies() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 holds the platform name, index 1 holds the params, both filled by the callback.
		final Object[] got = new Object[2];
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.icon_notification, "冬吴");
		oks.setTitle("Title");
		oks.setText("long text");
		oks.setUrl("http://web.example/p");
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			public void onShare(Platform platform, Platform.ShareParams params) {
				// Checked inside the callback: the success notification must not exist yet, so
				// customizing has to happen before the share completes.
				assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
				if (platform.getName().equals("Wechat")) {
					params.text = "short";
				}
				got[0] = platform.getName();
				got[1] = params;
			}
		});
		oks.show(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks the third list entry, which the asserts expect to be the platform whose text the
		// callback shortens.
		shadowOf(dialog).clickOnItem(2);
		Platform.ShareParams params = (Platform.ShareParams) got[1];
		assertEquals("Wechat", got[0]);
		assertEquals("short", params.text);
		assertEquals("Title", params.title);
		assertEquals("http://web.example/p", params.url);
		// The notification takes its title and small icon from setNotification, and its text is
		// the success message.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("冬吴", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("分享成功", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon_notification, n.getSmallIcon().getResId());
	}
}
