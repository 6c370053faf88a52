/*
 * Exercises the older Start and Main screens under Robolectric against DongwuServer, with the
 * device faked by device(): a set IMEI, a mounted card and media players that report one minute
 * for every source. main() is the shared entry path: it runs device(), builds Start, waits for the
 * intent Start issues and launches Main from it, then waits for the list's first page. The tests
 * cover Start's config and ad fetching and caching, Main's paging, playback with ads, pausing for
 * a call and the statistics sent on exit. They also cover favourites with download, delete, search
 * and share. Some of Main's state is static (currentAudio, currentCategoryNum, isMoveOver) and is
 * read straight from the class.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.player.PlayerManagerTest.isPlaying;
import static com.qualaza.dongwu.ui.CategoryActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.utils.RadioApplication;
import com.qualaza.dongwu.db.DBMemoryAudioService;
import com.qualaza.dongwu.object.Advertisement;
import com.qualaza.dongwu.object.AudioList;
import com.qualaza.dongwu.service.PlayerService;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.DongwuServer;

/** The older generation's Start and Main (reached by an explicit intent) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OldStartMainTest {
	/**
	 * MEDIA prefixes every expected media URL; IMEI is set as the device id in device() and
	 * expected back in the statistics the server records.
	 */
	static final String MEDIA = "http://media.example", IMEI = "860000000000001";

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** The device's part: its IMEI, a mounted card (read by FileIOUtils as a new process loads it), players knowing every URL (a minute). */
	static void device() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileIOUtils.hasSDCard = true;
		// Every data source reports a 60000 ms duration, so idling the looper for 60 s plays an ad
		// or program to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * As a device launches an activity: in one go, its window laid out before any message the app's
	 * threads posted meanwhile (Robolectric's stepwise setup would hand Main's list reload over first).
	 */
	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// A sync barrier keeps the looper from handing out ordinary queued messages while setup
		// creates, resumes and lays out the activity; removing it lets them run afterwards in
		// their queued order.
		int barrier = queue.postSyncBarrier();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		queue.removeSyncBarrier(barrier);
		return activity;
	}

	static Intent started(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda, which can only capture
		// effectively final locals; the wait ends on the first recorded intent, which is removed
		// from the started list.
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Start as the user opens it, on through to Main with its list. */
	static Main main() throws Exception {
		device();
		Main main = launch(Main.class, started(Robolectric.buildActivity(Start.class).setup().get()));
		ListView lv = (ListView) main.findViewById(R.id.audioList);
		// The count includes the footer, so more than 20 means the first page of 20 programs plus
		// the load-more footer is in.
		await(() -> lv.getCount() > 20);
		return main;
	}

	static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs every task that falls due, e.g. the
		// end of a 60 s track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The user's OK on the dialog showing. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the OK click posted before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startFetchesConfigAdsAndListThenRereadsOrRefetchesAndShowsTheOpeningAd() throws Exception {
		device();
		Start first = Robolectric.buildActivity(Start.class).setup().get();
		// The first Start fetches config, ads and the first page, then passes them to Main as
		// extras and finishes.
		Intent intent = started(first);
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertTrue(first.isFinishing());
		assertEquals(20, ((AudioList) intent.getSerializableExtra("AUDIOLIST")).getAudioList().size());
		assertEquals(MEDIA + "/ad/photo.png", ((Advertisement) intent.getSerializableExtra("photoAdBean")).getImageUrl());
		assertEquals(MEDIA + "/ad/start.mp3", ((Advertisement) intent.getSerializableExtra("startAudioAdBean")).getAudioUrl());
		assertEquals(View.GONE, first.findViewById(R.id.start_ad_view).getVisibility());// fetched today: only preloaded
		PreferenceUtils prefs = new PreferenceUtils(first);
		// The time of the last config load, used below to tell a reread from a refetch.
		long loaded = prefs.getPreferenceLong("last_load_config");

		// Unchanged on the server since (Last-Modified): reread; the opening ad of today shown for its 3 s.
		Start second = Robolectric.buildActivity(Start.class).setup().get();
		// On the second launch the cached opening ad is shown in place of the start view.
		assertEquals(View.VISIBLE, second.findViewById(R.id.start_ad_view).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.start_view).getVisibility());
		long shown = System.currentTimeMillis();
		started(second);
		// started waits for Main's intent; more than 2500 ms passing shows the 3 s ad display was
		// kept.
		assertTrue(System.currentTimeMillis() - shown > 2500);
		// An unchanged stamp means the config was reread from cache rather than fetched.
		assertEquals(loaded, prefs.getPreferenceLong("last_load_config"));
		// The shown ad is recorded with id 1 in the memory audio table.
		assertEquals("1", new DBMemoryAudioService(second).findAll().get(0).getAdId());

		// Changed on the server since the last load: fetched again.
		prefs.savePreferenceLong("last_load_config", 1000);
		started(Robolectric.buildActivity(Start.class).setup().get());
		assertTrue(prefs.getPreferenceLong("last_load_config") > loaded);

		// Today's opening ad has no image for any screen: no ad to show, straight on to Main.
		new FileIOUtils(first).saveFile("save_adverties", "{\"id\":\"1\",\"imgUrl\":{\"ldpi\":\"\",\"mdpi\":\"\",\"hdpi\":\"\"},\"displayTime\":\"3\"}");
		assertEquals(Main.class.getName(), started(Robolectric.buildActivity(Start.class).setup().get()).getComponent().getClassName());
	}

	@Test
	public void mainPagesPlaysAdsAndProgramsPausesForACallAndReportsOnExit() throws Exception {
		Main main = main();
		// The service built here is the one whose mediaPlayer is checked after each
		// deliver(service) call.
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		ListView lv = (ListView) main.findViewById(R.id.audioList);
		// The single footer is the load-more row; two taps on the list tab must not add a second
		// one.
		assertEquals(1, lv.getFooterViewsCount());
		main.findViewById(R.id.audio_list).performClick();// the list tab twice, before the list is laid out again
		main.findViewById(R.id.audio_list).performClick();
		assertEquals(1, lv.getFooterViewsCount());
		main.findViewById(R.id.loadmore_bt).performClick();
		// 41 rows are two pages of 20 plus the footer.
		await(() -> lv.getCount() == 41);
		assertEquals(1, lv.getFooterViewsCount());

		// The start ad first, then the program; pause, resume, next, previous.
		String first = MEDIA + "/audio/9120.mp3", second = MEDIA + "/audio/9119.mp3";
		main.findViewById(R.id.playBt).performClick();
		deliver(service);
		MediaPlayer player = service.mediaPlayer;
		// The first play starts with the opening audio ad; a 60 s idle ends it and the first
		// program begins.
		assertTrue(isPlaying(player, MEDIA + "/ad/start.mp3"));
		idle(60000);
		assertTrue(isPlaying(player, first));
		main.findViewById(R.id.playBt).performClick();
		deliver(service);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		assertEquals("暂停播放", text(main, R.id.audioStatu));
		main.findViewById(R.id.playBt).performClick();
		deliver(service);
		assertTrue(isPlaying(player, first));
		main.findViewById(R.id.nextBt).performClick();
		deliver(service);
		assertTrue(isPlaying(player, second));
		main.findViewById(R.id.prevBt).performClick();
		deliver(service);
		assertTrue(isPlaying(player, first));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The playback notification with id 0 shows the current program's title.
		assertEquals(Main.currentAudio.getTitle(), shadowOf(nm).getNotification(0).extras.getString("android.text"));

		// Played to its end (the progress ticks reach it): the mid ad, then the next program.
		idle(59500);
		await(() -> ((SeekBar) main.findViewById(R.id.skbProgress)).getProgress() >= 99);
		idle(1000);
		deliver(service);
		assertTrue(isPlaying(player, MEDIA + "/ad/mid.mp3"));
		idle(60000);
		assertTrue(isPlaying(player, second));

		// A call pauses it, its end resumes it.
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses the player; going back to idle resumes the same program.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		deliver(service);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		deliver(service);
		assertTrue(isPlaying(player, second));

		// Refresh reloads the first page; exit stops the player and sends the visit and ad statistics.
		shadowOf(main).clickMenuItem(Main.MENU_REFRESH);
		// A refresh keeps only the first page: 20 programs plus the footer.
		await(() -> lv.getCount() == 21);
		shadowOf(main).clickMenuItem(Main.MENU_EXIT);
		confirm();
		assertTrue(main.isFinishing());
		// Exit stops PlayerService and finishes Main.
		assertEquals(PlayerService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();// as the system does on that stop
		// The service's teardown clears the playback notification.
		assertEquals(0, shadowOf(nm).size());
		DongwuServer server = DongwuServer.start(80);
		await(() -> server.stats("saveAndroidDongwuVisitor").size() == 1 && server.stats("adViewStat").size() == 1);
		Map<String, String> visit = server.stats("saveAndroidDongwuVisitor").get(0), ads = server.stats("adViewStat").get(0);
		assertEquals(IMEI, visit.get("n"));
		// Every program play in order: 9120, 9119 from next, 9120 from previous, 9119 after the
		// mid ad.
		assertEquals("9120,9119,9120,9119", visit.get("newsIds"));
		assertEquals("6", ads.get("adsid"));// the banner's shows of today
		assertEquals(IMEI, ads.get("n"));
		// The memory audio table is emptied once the statistics are sent.
		await(() -> new DBMemoryAudioService(main).findAll().isEmpty());
	}

	@Test
	public void favouritesAddDownloadAndDeleteThenSearchAndShare() throws Exception {
		File card = new File("/sdcard/dongwu/download"), file = new File(card, "9118.mp3");
		// Records whether /sdcard existed so that cleanup removes only the directories this test
		// made.
		boolean hadCard = new File("/sdcard").exists();
		try {
			Main main = main();
			ListView lv = (ListView) main.findViewById(R.id.audioList);
			row(lv, 0).findViewById(R.id.addBt).performClick();
			assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
			row(lv, 2).findViewById(R.id.addBt).performClick();
			// The second add of the same program is refused with the already-in-favourites toast.
			row(lv, 2).findViewById(R.id.addBt).performClick();
			assertEquals("此音频已存在收藏列表里", ShadowToast.getTextOfLatestToast());
			main.findViewById(R.id.favorites_list).performClick();
			assertEquals(2, lv.getCount());
			// The favourites view has two rows and no load-more footer; its top row is the program
			// whose file is 9118.mp3.
			assertEquals(0, lv.getFooterViewsCount());
			assertEquals("失败的价值", ((TextView) row(lv, 0).findViewById(R.id.title)).getText().toString());

			// Download with its progress shown, then the file and the downloads list.
			row(lv, 0).findViewById(R.id.downloadBt).performClick();
			TextView info = (TextView) row(lv, 0).findViewById(R.id.downloadInfo);
			List<String> shown = new ArrayList<String>();
			// Runs main-looper tasks one at a time and records the label after each, so
			// intermediate progress text is captured; it sleeps while the looper is idle so the
			// download thread can post, and stops after 15 s.
			long end = System.currentTimeMillis() + 15000;
			while (!info.getText().toString().contains("下载完毕") && System.currentTimeMillis() < end) {
				if (shadowOf(Looper.getMainLooper()).isIdle()) {
					Thread.sleep(5);
				} else {
					shadowOf(Looper.getMainLooper()).runOneTask();
					shown.add(info.getText().toString());
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown.stream().anyMatch(t -> t.startsWith(" | 下载中 ")));
			assertEquals(" | 下载完毕 100%", info.getText().toString());
			// The saved file is exactly the length the server sends.
			assertEquals(DongwuServer.AUDIO_LENGTH, file.length());
			assertTrue(new FileIOUtils(main).loadLocalFile("downloadAudioList.xml").contains("<audioID>9118</audioID>"));

			// Delete through the context menu: the favourite and its file.
			row(lv, 0).performLongClick();
			// Item 0 of the long-press menu is delete, which asks for confirmation.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			confirm();
			assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
			assertEquals(1, lv.getCount());
			assertFalse(file.exists());
			String xml = new FileIOUtils(main).loadLocalFile("myAudioList.xml");
			assertTrue(xml.contains("<audioID>9120</audioID>") && !xml.contains("9118"));

			// A download that fails says so and leaves the downloading list, with no file left.
			DongwuServer.start(80).stop();
			row(lv, 0).findViewById(R.id.downloadBt).performClick();
			await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(" | 下载失败", ((TextView) row(lv, 0).findViewById(R.id.downloadInfo)).getText().toString());
			assertTrue(((RadioApplication) main.getApplication()).getDownloadingAudioList().isEmpty());
			assertFalse(new File(card, "9120.mp3").exists());
			DongwuServer.start(80);

			// Search from the list, then share the current program by mail.
			main.findViewById(R.id.audio_list).performClick();
			EditText search = (EditText) main.findViewById(R.id.search_content);
			search.setText("创业");
			// The IME search action runs the search; the wait is on Main's category number
			// switching to 2.
			search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			await(() -> Main.currentCategoryNum == 2);
			// Six rows are expected for this query, the first one containing the searched word.
			assertEquals(6, lv.getCount());
			assertTrue(((TextView) row(lv, 0).findViewById(R.id.title)).getText().toString().contains("创业"));
			main.findViewById(R.id.share_btn).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);// 邮件
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// The share result is posted as a notification keyed by the app icon's resource id.
			assertEquals("分享成功", shadowOf(nm).getNotification(R.drawable.icon).extras.getString("android.text"));
		} finally {
			// Removes the downloaded file, and the card directories too when /sdcard did not exist
			// before the test.
			file.delete();
			if (!hadCard) {
				card.delete();
				card.getParentFile().delete();
				new File("/sdcard").delete();
			}
		}
	}
}
