/*
 * Drives the older Settings screen, the screens it opens and the favourites reordering screen
 * MoveList under Robolectric, with DongwuServer answering the app's requests. Most steps start
 * from OldStartMainTest.main(), which runs Start through to Main. Each step then taps views and
 * checks preferences, started intents, dialogs, toasts and the favourites file the app writes. The
 * update check edits the running server's version array in place and puts it back in finally, so
 * later requests again see the current version.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.ui.CategoryActivityTest.row;
import static com.qualaza.dongwu.ui.CategoryActivityTest.tap;
import static com.qualaza.dongwu.ui.DownManagerActivityTest.drag;
import static com.qualaza.dongwu.ui.OldStartMainTest.confirm;
import static com.qualaza.dongwu.ui.OldStartMainTest.launch;
import static com.qualaza.dongwu.ui.OldStartMainTest.main;
import static com.qualaza.dongwu.ui.OldStartMainTest.started;
import static com.qualaza.dongwu.ui.OldStartMainTest.text;
import static com.qualaza.dongwu.ui.SettingActivityTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.object.AudioList;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.DongwuServer;

/** The older generation's Settings and the screens it and Main open, reached by their explicit intents. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	/**
	 * Compared verbatim with the URL the Help WebView last loaded.
	 */
	static final String HELP = "http://app.example/download/html/help_dongwu_android_1.1.0.html";

	/**
	 * A class rule, so whatever ProgramRun.server() sets up spans every test in the class rather
	 * than each one.
	 */
	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** The intent a tap on the row starts, after checking it names type. */
	static Intent opened(Settings settings, int row, Class<?> type) throws Exception {
		// The click only records an intent; started then waits for it and takes it off the started
		// list, so each call consumes one intent.
		settings.findViewById(row).performClick();
		Intent intent = started(settings);
		// Only the target class is checked, so an intent to the right screen with different extras
		// still passes.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void settingsSetsPlayAndShutdownMailsChecksUpdatesAndOpensItsScreens() throws Exception {
		Main main = main();
		main.findViewById(R.id.settings).performClick();
		Settings settings = launch(Settings.class, started(main));
		PreferenceUtils prefs = new PreferenceUtils(settings);
		CheckBox autoPlay = (CheckBox) settings.findViewById(R.id.automatic_play_checkbox);
		// The box starts checked, so this click unchecks it; the stored preference is then 1.
		assertTrue(autoPlay.isChecked());
		autoPlay.performClick();
		assertEquals(1, (int) prefs.getPreferenceInt("isAutoPlayNext"));

		// Auto shutdown: saved and broadcast; Main sets its timer.
		assertNull(ReflectionHelpers.getField(main, "shutdownTimer"));
		// Item 1 of the shutdown dialog gives the 15-minute label and the value 15; idling the
		// main looper runs what the choice posted before Main's timer field is read.
		settings.findViewById(R.id.autoShutdownContainer).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15分钟后", text(settings, R.id.autoShutdownTextView));
		assertEquals(15, (int) prefs.getPreferenceInt(settings.getString(R.string.AUTO_SHUTDOWN_KEY)));
		assertNotNull(ReflectionHelpers.getField(main, "shutdownTimer"));
		settings.findViewById(R.id.autoShutdownContainer).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);// off again: Main cancels its timer
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("关闭", text(settings, R.id.autoShutdownTextView));
		assertEquals(0, (int) prefs.getPreferenceInt(settings.getString(R.string.AUTO_SHUTDOWN_KEY)));

		settings.findViewById(R.id.feedbackContainer).performClick();
		// Feedback sends a chooser, and the mail intent itself is carried in the chooser's
		// EXTRA_INTENT extra.
		Intent chooser = shadowOf(settings).getNextStartedActivity(), mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("feedback@radio-publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Android版冬吴相对论问题反馈(V2.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// About and More are only checked by their target class; Help and ShareManage are also
		// launched from their intents to run their own checks.
		opened(settings, R.id.aboutUsContainer, AboutActivity.class);
		opened(settings, R.id.moreAppContainer, MoreActivity.class);
		helpLoadsItsPage(launch(Help.class, opened(settings, R.id.helpContainer, Help.class)));
		shareManageAuthorizesAndCancelsEachPlatform(launch(ShareManage.class, opened(settings, R.id.shareSetContainer, ShareManage.class)));

		// Update check: the server's version is this one; then a newer one is offered for download.
		settings.findViewById(R.id.checkUpdateContainer).performClick();
		// The check answers asynchronously, so the test waits for the toast rather than reading it
		// at once.
		await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// DongwuServer.start(80) yields the running server here, and its version array is changed
		// directly; raising the second element from 20 to 21 makes the next check offer an update.
		String[] version = ReflectionHelpers.getField(DongwuServer.start(80), "version");
		version[1] = "21";
		try {
			settings.findViewById(R.id.checkUpdateContainer).performClick();
			// Waits until an AlertDialog is both latest and showing, since the answer arrives off
			// the click.
			await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			assertEquals("新版本说明\n修复若干问题", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			// Confirming starts a view of the download URL and finishes Settings.
			confirm();
			assertEquals("http://media.example/download/dongwu_android.apk", shadowOf(settings).getNextStartedActivity().getDataString());
			assertTrue(settings.isFinishing());
		} finally {
			// Puts the version back even if an assertion above fails.
			version[1] = "20";
		}
	}

	/**
	 * Returns the audio ids in myAudioList.xml in file order, so the list mirrors the saved order;
	 * for example, three audioID elements 9120, 9119 and 9118 give [9120, 9119, 9118].
	 */
	static List<String> saved(Main main) {
		List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile("<audioID>(\\d+)</audioID>").matcher(new FileIOUtils(main).loadLocalFile("myAudioList.xml"));
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	@Test
	public void moveListDragsAndSortsTheFavouritesSavingEach() throws Exception {
		Main main = main();
		ListView lv = (ListView) main.findViewById(R.id.audioList);
		for (int i = 0; i < 3; i++) {
			// Adds the first three programs of the list as favourites, in the file as 9120, 9119
			// and 9118.
			row(lv, i).findViewById(R.id.addBt).performClick();
		}
		main.findViewById(R.id.favorites_list).performClick();
		// Edit in the favourites tab starts MoveList with those favourites.
		main.findViewById(R.id.edit_botton).performClick();
		MoveList move = launch(MoveList.class, started(main));
		ListView list = move.getListView();
		assertEquals(3, list.getCount());
		// order1 sorts newest first and saves at once; order2 sorts oldest first and also saves.
		move.findViewById(R.id.order1).performClick();
		assertEquals("[9120, 9119, 9118]", saved(main).toString());
		move.findViewById(R.id.order2).performClick();
		assertEquals("[9118, 9119, 9120]", saved(main).toString());
		// Moving the top row 9118 to position 2 turns [9118, 9119, 9120] into [9119, 9120, 9118],
		// written at once.
		drag(list, 0, 2);
		assertEquals("[9119, 9120, 9118]", saved(main).toString());
		move.findViewById(R.id.complete_image).performClick();
		assertTrue(move.isFinishing());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);// back in Main: the favourites reread
		// After the reread, Main's third favourites row is the moved 9118.
		assertEquals("失败的价值", ((TextView) row(lv, 2).findViewById(R.id.title)).getText().toString());
		assertFalse(Main.isMoveOver);
	}

	@Test
	public void moveListSortsTimesItCannotReadAsOldestAndResetsARecycledRowsPhoto() throws Exception {
		List<Audio> audios = new ArrayList<Audio>();
		// The middle entry has a date with no time; the expected orders show it sorted as the
		// oldest both ways, last under order1 and first under order2.
		for (String[] a : new String[][] {{"9120", "2014-04-18 08:00:00", "http://media.example/img/9120_s.png"}, {"9119", "2014-04-11", ""}, {"9118", "2014-04-04 08:00:00", ""}}) {
			audios.add(new Audio(Integer.parseInt(a[0]), 1, a[0], "", "http://media.example/audio/" + a[0] + ".mp3", a[2], a[1], "", "情感", "", "", "", 0, 0));
		}
		// MoveList is started directly with its list in the Move_List extra, without going through
		// Main.
		MoveList move = launch(MoveList.class, new Intent().setClassName("com.qualaza.dongwu", MoveList.class.getName()).putExtra("Move_List", new AudioList(audios)));
		ListView list = move.getListView();
		move.findViewById(R.id.order1).performClick();
		assertEquals("9120,9118,9119", ids(list));
		move.findViewById(R.id.order2).performClick();
		assertEquals("9119,9118,9120", ids(list));

		// The row that showed 9120's photo, reused for 9118 that has none.
		View row = list.getAdapter().getView(2, null, list);
		// In order2, position 2 is 9120, the only entry with a photo URL; the test waits for its
		// bitmap to load.
		ImageView photo = (ImageView) row.findViewById(R.id.photo);
		await(() -> photo.getDrawable() instanceof BitmapDrawable);
		// Rebinding that same row to position 1 (9118, empty photo URL) must reset the image to
		// the default icon rather than keep 9120's bitmap.
		list.getAdapter().getView(1, row, list);
		assertEquals(R.drawable.ic_program, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The adapter's audio ids joined by commas in list order, e.g. "9120,9118,9119".
	 */
	static String ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((Audio) list.getItemAtPosition(i)).getAudioId() + "");
		}
		return String.join(",", ids);
	}

	static void helpLoadsItsPage(Help help) throws Exception {
		assertEquals(HELP, shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		// The help WebView must also have file access turned off.
		assertFalse(((WebView) help.findViewById(R.id.webview)).getSettings().getAllowFileAccess());
	}

	/**
	 * For each of the first two platforms: tapping authorizes it and flips its status label, and
	 * tapping again asks for confirmation before cancelling and flipping the label back.
	 */
	static void shareManageAuthorizesAndCancelsEachPlatform(ShareManage share) {
		ListView lv = (ListView) share.findViewById(R.id.listview);
		for (int i = 0; i < 2; i++) {
			assertEquals("授权", ((TextView) row(lv, i).findViewById(R.id.status)).getText().toString());
			tap(lv, i);
			// The authorization result is posted to the main looper, so it is idled before the
			// toast and label are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
			assertEquals("取消授权", ((TextView) row(lv, i).findViewById(R.id.status)).getText().toString());
			tap(lv, i);
			confirm();
			assertEquals("授权已取消", ShadowToast.getTextOfLatestToast());
			assertEquals("授权", ((TextView) row(lv, i).findViewById(R.id.status)).getText().toString());
		}
	}
}
