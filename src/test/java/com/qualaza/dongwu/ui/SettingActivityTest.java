/*
 * Tests the settings screen: the storage size, the auto-play switch, the timed-close choice and
 * its broadcast, feedback mail, rating, the more-apps and about screens, the update check, and
 * authorising and cancelling share accounts. It also provides get and config, which fetch raw
 * server text and build the app's ConfigUrl from it; the search test uses both.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.ProgramRun.next;
import static com.qualaza.dongwu.ProgramRun.text;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;


/** Settings and the share accounts it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * One server serves every test in this class; it starts before the first and stops after the
	 * last.
	 */
	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/**
	 * Reads the whole response body into a string in the given charset. The stream is closed by
	 * try-with-resources, and I/O errors propagate and fail the caller.
	 */
	public static String get(String url, Charset charset) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), charset);
		}
	}

	/** As StartActivity: the server's config, read as Volley hands it on, through ConfigUrl's parse. */
	public static ConfigUrl config() throws Exception {
		// ISO-8859-1 maps every byte to exactly one char, so no byte is lost before
		// ConfigUrl.getConfigUrl sees the text.
		ConfigUrl configUrl = ConfigUrl.getConfigUrl(get("http://app.example/config_for_android_2.0.json",
				StandardCharsets.ISO_8859_1));
		// Storing the config in App lets screens built after this call read the server's
		// addresses.
		App.getInstance().setConfigUrl(configUrl);
		return configUrl;
	}

	@Test
	public void settingsRows() throws Exception {
		// The download folder is created first because FileOutputStream cannot create missing
		// parent folders. 2048 zero bytes give 2048 / 1024 = 2.00KB on the space row.
		new File(FileUtils.DOWNPATH).mkdirs();
		try (FileOutputStream out = new FileOutputStream(FileUtils.DOWNPATH + "9120.mp3")) {
			out.write(new byte[2048]);
		}
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("2.00KB", text(activity, R.id.spaceTV));
		assertEquals("从不", text(activity, R.id.timingCloseTV));

		activity.findViewById(R.id.autoPlayNextCB).performClick();
		assertTrue(App.getPreferenceUtils().getPreferenceBoolean("is_auto_play"));

		activity.findViewById(R.id.timingCloseRL).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2, the third choice, stores 30 minutes, closes the dialog, updates the label and
		// broadcasts AUTO_CLOSE_ACTION. In ProgramJobsTest, Home resets its countdown timer on
		// that broadcast.
		shadowOf(dialog).clickOnItem(2);
		assertFalse(dialog.isShowing());
		assertEquals(30, (int) App.getPreferenceUtils().getPreferenceInt("timing_close_val"));
		assertEquals("30分钟后", text(activity, R.id.timingCloseTV));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("AUTO_CLOSE_ACTION", sent.get(sent.size() - 1).getAction());

		activity.findViewById(R.id.feedbackRL).performClick();
		// Feedback starts a chooser; the mail intent itself sits inside it as EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] {"feedback@radio-publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Android版冬吴相对论问题反馈(V2.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findViewById(R.id.commentRL).performClick();
		assertEquals("market://details?id=com.qualaza.dongwu", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.recommendRL).performClick();
		Activity more = next(activity, MoreActivity.class);
		assertEquals(Constant.MORE_APP, shadowOf((WebView) more.findViewById(R.id.moreWV)).getLastLoadedUrl());
		activity.findViewById(R.id.aboutRL).performClick();
		Activity about = next(activity, AboutActivity.class);
		assertEquals("V2.0", text(about, R.id.aboutVersionTV));
	}

	@Test
	public void updateCheckSaysUpToDateOrOffersTheNewVersion() throws Exception {
		config();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.updateRL).performClick();
		assertEquals("正在检查更新，请稍候...", ShadowToast.getTextOfLatestToast());
		// The first click reports up to date because the installed version matches the server's
		// 20. The result arrives asynchronously, hence the polling.
		await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));// the server's 20 is installed

		// With the installed versionCode lowered to 19, the same check offers the new version.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 19;
		activity.findViewById(R.id.updateRL).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本说明\n修复若干问题", shadowOf(dialog).getMessage().toString());
		// Accepting opens the APK download address and finishes the settings screen; the looper is
		// idled first so the started activity is recorded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://media.example/download/dongwu_android.apk",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareAccountsAuthorizeAndCancel() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.shareRL).performClick();
		ShareActivity activity = (ShareActivity) next(settings, ShareActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.shareLV);
		// The first two accounts each go through authorising and then cancelling. Cancelling needs
		// the confirm dialog's positive button.
		for (int i = 0; i < 2; i++) {
			assertEquals("授权", status(list, i));
			list.performItemClick(list.getChildAt(i), i, i);
			assertEquals("取消授权", status(list, i));
			assertEquals("授权成功", ShadowToast.getTextOfLatestToast());

			list.performItemClick(list.getChildAt(i), i, i);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("授权", status(list, i));
			assertEquals("授权已取消", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Idles the main looper first so that the list rows have been redrawn with the new state
	 * before their status text is read.
	 */
	private static String status(ListView list, int row) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
	}
}
