/*
 * Drives the app's start screen, home screen and player bar end to end under Robolectric and
 * checks the results through started intents, stored preferences and files, toasts, dialogs and
 * the shared media player. Each test gets a player service from device() and reaches Home through
 * launch() and home(). Before relaunching, a test rewrites the saved config or preferences through
 * App's file and preference utilities, which changes the path the start takes. Background work is
 * polled with await, and main-looper work is run with idle or idleFor, because Robolectric's
 * looper clock only moves when told to. The static helpers cancelled, queued and fling are shared
 * by the tests below.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.ProgramRun.device;
import static com.qualaza.dongwu.ProgramRun.home;
import static com.qualaza.dongwu.ProgramRun.launch;
import static com.qualaza.dongwu.ProgramRun.started;
import static com.qualaza.dongwu.ProgramRun.text;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.player.PlayerManagerTest.isPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.download.DownloadService;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.player.PlayerFactory;
import com.qualaza.dongwu.player.PlayerService;
import com.qualaza.dongwu.widget.RelateItemLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;


/** The program's start, home screen and player bar, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProgramJobsTest {
	/**
	 * Base addresses that the server rule's content refers to; expected media and web addresses
	 * are built by appending paths to them.
	 */
	static final String APP = "http://app.example", MEDIA = "http://media.example";

	/**
	 * As a ClassRule the server starts once before the first test of the class and stops after the
	 * last, so every test here talks to the same instance.
	 */
	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/**
	 * Runs every task already queued on the main looper without moving its clock. Broadcast
	 * receivers and posted UI updates run as such tasks, so asserting straight after sendBroadcast
	 * would see the old state.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startRereadsOrRefetchesTheConfigAndOffersANewVersion() throws Exception {
		// The first launch goes all the way to Home so that a config file is saved. Rewriting that
		// file with a marker then shows whether a later launch read the file (the marker survives)
		// or fetched the config again (the marker is gone).
		home(launch(), device());
		// Saved after the server's Last-Modified: the saved file is read.
		String saved = App.getFileUtils().loadFile("config_url");
		App.getFileUtils().saveFile("config_url", saved.replace("client=android", "client=saved"));
		StartActivity start = launch();
		assertEquals(MainActivity.class.getName(), started(start).getComponent().getClassName());
		assertTrue(App.getInstance().getConfigUrl().getAudioNewListsUrl().endsWith("client=saved"));
		assertEquals(3, App.getInstance().getPeriodList().size());// built anew in the same process
		// Saved before it: fetched again; the last version check over 24 hours old, a newer version is offered.
		App.getPreferenceUtils().savePreferenceLong("last_load_config_ms_time", 1);
		// 25 hours back is one hour past the 24-hour check interval: 25 × 3600 × 1000 = 90,000,000
		// ms before now.
		App.getPreferenceUtils().savePreferenceLong("check_update_ms_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
		// Lowering the installed versionCode to 19 puts it below the server's version, which makes
		// the start offer an update.
		shadowOf(start.getPackageManager()).getInternalMutablePackageInfo(start.getPackageName()).versionCode = 19;
		start = launch();
		// The version check finishes asynchronously, so the test polls for the dialog rather than
		// expecting it at once.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本说明\n修复若干问题", shadowOf(dialog).getMessage().toString());
		assertTrue(App.getFileUtils().loadFile("config_url").contains("client=android"));
		assertTrue(App.getInstance().getConfigUrl().getAudioNewListsUrl().endsWith("client=android"));
		// Declining the update is what lets the start go on to Home. Without the click, no
		// MainActivity intent would be started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(MainActivity.class.getName(), started(start).getComponent().getClassName());
	}

	@Test
	public void homePlaysTheStartAdLoadsTheIssueOpensScreensAndExits() throws Exception {
		MainActivity main = home(launch(), device());
		// The start audio ad plays under the transparent dialog, which goes when it ends.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The player is read from PlayerFactory's private field by reflection, because no accessor
		// exposes it.
		assertTrue(isPlaying(ReflectionHelpers.getField(PlayerFactory.getInstance(), "mediaPlayer"), MEDIA + "/ad/start.mp3"));
		// 61 s of looper time is advanced so that the ad's end is reached, along with the dialog
		// dismissal that follows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(dialog.isShowing());
		// The current issue's list (the newest page, 120 down to 101) is the player's.
		assertEquals(20, App.getInstance().getCurrPlayList().size());
		// The module preference records which screen owns the current play list: Home stores
		// "Main", and the search test expects "Search".
		assertEquals("Main", App.getPreferenceUtils().getPreferenceStr("which_module"));
		assertEquals(View.GONE, main.findViewById(R.id.progressBarLayout).getVisibility());

		// Parallel arrays: the button at index i must open the screen at the same index.
		int[] buttons = {R.id.emotionIB, R.id.searchIV, R.id.downManagerIV, R.id.settingIV};
		Class<?>[] screens = {CategoryActivity.class, SearchActivity.class, DownManagerActivity.class, SettingActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Only the first (emotion) button passes a category extra, holding the emotion string.
			// For the other screens getStringExtra yields null.
			assertEquals(i == 0 ? main.getString(R.string.emotion) : null, intent.getStringExtra("ser_category"));
		}

		// The auto-close timer follows the preference each time its broadcast comes.
		App.getPreferenceUtils().savePreferenceInt("timing_close_val", 30);
		main.sendBroadcast(new Intent("AUTO_CLOSE_ACTION"));
		idle();
		Timer timer = ReflectionHelpers.getField(main, "autoCloseTimer");
		assertNotNull(timer);
		main.sendBroadcast(new Intent("AUTO_CLOSE_ACTION"));
		idle();
		// Each broadcast replaces the timer with a new instance instead of reusing the running
		// one.
		assertNotSame(timer, ReflectionHelpers.getField(main, "autoCloseTimer"));
		TimerTask none = new TimerTask() {
			public void run() {
			}
		};
		// Timer.schedule throws IllegalStateException once a timer is cancelled. This shows that
		// the replaced timer was stopped and not left running beside its successor.
		assertThrows(IllegalStateException.class, () -> timer.schedule(none, 1000));// cancelled
		// With 0 minutes the countdown is switched off. Whatever timer the field then holds must
		// also reject new tasks.
		App.getPreferenceUtils().savePreferenceInt("timing_close_val", 0);
		main.sendBroadcast(new Intent("AUTO_CLOSE_ACTION"));
		idle();
		Timer last = ReflectionHelpers.getField(main, "autoCloseTimer");
		assertThrows(IllegalStateException.class, () -> last.schedule(none, 1000));
		// The countdown's end (started at 0 minutes) shuts down: the services running, they are stopped.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(main, PlayerService.class);
		ActivityManager am = (ActivityManager) main.getSystemService(Activity.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(running));
		// delayClose is reached by reflection with 0 minutes, which makes the countdown end at
		// once instead of after real minutes.
		ReflectionHelpers.callInstanceMethod(main, "delayClose", ClassParameter.from(int.class, 0));
		await(() -> {
			// Stopped services are consumed one per poll until PlayerService's stop shows up,
			// because the stop comes from the timer's thread and not synchronously.
			Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
			return stopped != null && PlayerService.class.getName().equals(stopped.getComponent().getClassName());
		});
		Timer ended = ReflectionHelpers.getField(main, "autoCloseTimer");
		await(() -> cancelled(ended));// its thread ends
		// Emptying the fake list means that PlayerService no longer counts as running for the rest
		// of this test.
		shadowOf(am).setServices(Collections.emptyList());

		// The network lost is told, the network there is not.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// With Robolectric's default active network still present, the broadcast must not produce
		// the disconnect toast.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNotEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());
		// A null active network stands for no connection at all. Only then is the loss reported.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());

		// Back once warns, twice exits.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// Advancing 2 s runs whatever main-looper work the back presses queued for that window
		// before the test ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Probes whether a Timer has stopped, since Timer has no getter for that. Scheduling a no-op
	 * task 60 s ahead throws IllegalStateException only when the timer is cancelled or its thread
	 * has ended. On a live timer the call returns false and leaves the no-op task queued.
	 */
	static boolean cancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void startGoesOnWithoutTheOpeningAdOrVersionLinkAndNotOnceLeft() throws Exception {
		home(launch(), device());
		String saved = App.getFileUtils().loadFile("config_url");
		// The saved config with an empty opening-ad link: Home at once.
		App.getFileUtils().saveFile("config_url", saved.replace(APP + "/ad/opening?client=android", ""));
		assertEquals(MainActivity.class.getName(), started(launch()).getComponent().getClassName());
		// With an empty version-info link when a check is due: the opening ad, then Home.
		App.getFileUtils().saveFile("config_url", saved.replace(APP + "/api/version", ""));
		App.getPreferenceUtils().savePreferenceLong("check_update_ms_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
		assertEquals(MainActivity.class.getName(), started(launch()).getComponent().getClassName());
		// Left while the opening ad shows: Home does not open after it.
		ActivityController<StartActivity> left = Robolectric.buildActivity(StartActivity.class).setup();
		await(() -> left.get().findViewById(R.id.openingAdIV).getVisibility() == View.VISIBLE);
		left.pause().stop().destroy();
		// Four seconds of wall time pass and the queued work is run. A start of Home meant to
		// follow the ad would have been recorded by now, yet none is.
		Thread.sleep(4000);
		idle();
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void homeOpensAShowAdComeAfterItAndLetsGoOfCountdownAndAdDialogWhenDestroyed() throws Exception {
		// Only the setup done by device() is needed here; the returned service is not used.
		device();
		// The intent that the start sends toward Home is captured and used to build MainActivity
		// directly. This lets the test change the show ad and the countdown before Home is
		// created.
		Intent toHome = started(launch());
		InsideAd showAd = App.getInstance().getShowAd();
		App.getInstance().setShowAd(null);// not yet come when Home is built
		// Setting a 30-minute countdown before Home is built gives it a timer to read from the
		// field and to check after destroy.
		App.getPreferenceUtils().savePreferenceInt("timing_close_val", 30);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
		MainActivity main = home.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Timer timer = ReflectionHelpers.getField(main, "autoCloseTimer");
		// The ad is restored only after Home exists. The click below still opens it, so it is read
		// at click time and not at creation.
		App.getInstance().setShowAd(showAd);
		main.findViewById(R.id.bottomRL).performClick();
		View content = ((PopupWindow) ReflectionHelpers.getField(main, "mPopupWindow")).getContentView();
		content.findViewById(R.id.showAdIV).performClick();
		assertEquals(showAd.getLinkUrl(), shadowOf(main).getNextStartedActivity().getStringExtra("ser_web_view"));
		// Destroyed while the start ad plays and the countdown runs.
		assertTrue(dialog.isShowing());
		// Destroying Home while the start ad plays must dismiss the ad dialog and cancel the
		// countdown timer.
		home.pause().stop().destroy();
		assertFalse(dialog.isShowing());
		assertTrue(cancelled(timer));
	}

	@Test
	public void introPopupStepsOnFromTheFirstIssueAfterTheNewestAndHoldsWithoutAnIssue() throws Exception {
		MainActivity main = home(launch(), device());
		// The popup is read once and reused for as long as the same MainActivity stays in use; it
		// is fetched again after the relaunch.
		View content = ((PopupWindow) ReflectionHelpers.getField(main, "mPopupWindow")).getContentView();
		// The newest issue: next is the last.
		main.findViewById(R.id.bottomRL).performClick();
		content.findViewById(R.id.programIntroNextIV).performClick();
		assertEquals("当前已经是最后一首", ShadowToast.getTextOfLatestToast());
		content.findViewById(R.id.programIntroBack).performClick();
		// No issue stored: previous is the first too.
		App.getPreferenceUtils().savePreferenceStr("curr_issue", "");
		main.findViewById(R.id.bottomRL).performClick();
		content.findViewById(R.id.programIntroPrevIV).performClick();
		assertEquals("当前已经是第一首", ShadowToast.getTextOfLatestToast());
		// Left last time at issue 01: next plays 02.
		App.getPreferenceUtils().savePreferenceStr("program_id", "9001");
		App.getPreferenceUtils().savePreferenceStr("curr_issue", "01");
		// A fresh service is taken before the relaunch so that the new Home and the player checks
		// use the same service.
		PlayerService service = device();
		main = home(launch(), service);
		main.findViewById(R.id.bottomRL).performClick();
		content = ((PopupWindow) ReflectionHelpers.getField(main, "mPopupWindow")).getContentView();
		content.findViewById(R.id.programIntroNextIV).performClick();
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		// deliver(service) runs on every poll, since the playing check only becomes true after it.
		await(() -> {
			deliver(service);
			return isPlaying(player, MEDIA + "/audio/9002.mp3");
		});
	}

	/** The download the app handed to DownloadService last. */
	static DownloadEntity queued() {
		// Skips started-service intents without a download entity, such as player starts, and
		// consumes each one it passes, so successive calls return successive downloads. If no such
		// intent remains, getNextStartedService returns null and the loop ends the test with a
		// NullPointerException.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.hasExtra("key_download_entity"));
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		return (DownloadEntity) intent.getSerializableExtra("key_download_entity");
	}

	/**
	 * Synthesises a 40 ms horizontal drag at y = 100, passing through the midpoint (for 300 to 50
	 * that is 175). A right-to-left drag pages the popup forward.
	 */
	static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void playerBarPlaysPagesSeeksSharesCommentsDownloadsAndRelates() throws Exception {
		// Left last time at issue 101, the oldest of the newest page.
		App.getPreferenceUtils().savePreferenceStr("program_id", "9101");
		App.getPreferenceUtils().savePreferenceStr("curr_issue", "101");
		App.getPreferenceUtils().savePreferenceStr("curr_title", "上次的节目");
		PlayerService service = device();
		MainActivity main = home(launch(), service);
		// Before anything plays, the bar shows the title stored from last time.
		assertEquals("上次的节目", text(main, R.id.bottomTitleTV));
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");

		// Play: buffering shown until prepared, then the progress.
		main.findViewById(R.id.playIV).performClick();
		// The click only queues the request, and deliver(service) is what makes the service act on
		// it.
		deliver(service);
		assertEquals("9101", App.getInstance().getCurrentProgram().getAudioId());
		assertEquals(App.getInstance().getCurrentProgram().getTitle(), text(main, R.id.bottomTitleTV));
		await(() -> isPlaying(player, MEDIA + "/audio/9101.mp3"));
		await(() -> main.findViewById(R.id.bufferLL).getVisibility() == View.GONE);
		// Advancing 5 s moves the 60 s track to 00:05, and the bar's maximum is in milliseconds
		// (60000).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> text(main, R.id.bottomTimeTV).equals("00:05/01:00"));
		View content = ((PopupWindow) ReflectionHelpers.getField(main, "mPopupWindow")).getContentView();
		SeekBar seekBar = content.findViewById(R.id.seekBar);
		assertEquals(60000, seekBar.getMax());
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// Buffering is reported in percent, so 40 % of 60000 ms gives 24000 as the secondary
		// progress.
		buffering.onBufferingUpdate(player, 40);
		idle();
		assertEquals(24000, seekBar.getSecondaryProgress());
		// Seek by the bar.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		// Start and stop tracking wrap setProgress the way a drag does. The position is checked
		// only after the stop, and with >= because playback keeps moving.
		seek.onStartTrackingTouch(seekBar);
		seekBar.setProgress(30000);
		seek.onStopTrackingTouch(seekBar);
		deliver(service);
		assertTrue(player.getCurrentPosition() >= 30000);
		// Pause and play on.
		main.findViewById(R.id.playIV).performClick();
		deliver(service);
		assertFalse(player.isPlaying());
		main.findViewById(R.id.playIV).performClick();
		deliver(service);
		assertTrue(player.isPlaying());

		// The intro popup: the show ad first, opening its page; flipped to the intro after 4 s.
		main.findViewById(R.id.bottomRL).performClick();
		// Opening the popup shows the show ad first; the intro replaces it after the 4 s advanced
		// below.
		assertEquals(View.VISIBLE, content.findViewById(R.id.showAdIV).getVisibility());
		content.findViewById(R.id.showAdIV).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(APP + "/download/html/moreapp_dongwu_android.html", web.getStringExtra("ser_web_view"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, content.findViewById(R.id.showAdIV).getVisibility());
		assertEquals(View.VISIBLE, content.findViewById(R.id.programIntroRL).getVisibility());

		// Prev from 101 loads page 2 and plays its newest (100); next from 100 loads page 3 and plays 101.
		content.findViewById(R.id.programIntroPrevIV).performClick();
		await(() -> {
			deliver(service);
			return isPlaying(player, MEDIA + "/audio/9100.mp3");
		});
		assertEquals("100", App.getPreferenceUtils().getPreferenceStr("curr_issue"));
		content.findViewById(R.id.programIntroNextIV).performClick();
		await(() -> {
			deliver(service);
			return isPlaying(player, MEDIA + "/audio/9101.mp3");
		});

		// Share and comment.
		content.findViewById(R.id.programIntroShareIV).performClick();
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		content.findViewById(R.id.programIntroComment).performClick();
		assertEquals(CommentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Download: on mobile data after the confirm dialog, on Wi-Fi at once.
		content.findViewById(R.id.programIntroDownIV).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.findViewById(R.id.okBtn).performClick();
		assertFalse(confirm.isShowing());
		assertEquals("9101", queued().getId());
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// With a connected Wi-Fi network, the download is queued without a new dialog. The latest
		// dialog is still the earlier confirm.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		content.findViewById(R.id.programIntroDownIV).performClick();
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("9101", queued().getId());

		// Related programs on the second page; one tapped plays from its issue's page.
		fling(content.getRootView(), 300, 50);
		LinearLayout related = content.findViewById(R.id.relateProgramLL);
		await(() -> related.getChildCount() > 0);
		RelateItemLayout item = (RelateItemLayout) related.getChildAt(0);
		assertEquals(App.getInstance().getCurrentProgram().getCategory(), item.getRelateProgram().getCategory());
		item.performClick();
		await(() -> {
			deliver(service);
			return isPlaying(player, item.getRelateProgram().getAudioUrl());
		});
		// Playing a related item also stores its issue as the current one, so the prev and next
		// buttons work from that issue's page.
		assertEquals(item.getRelateProgram().getIssue(), App.getPreferenceUtils().getPreferenceStr("curr_issue"));
	}
}
