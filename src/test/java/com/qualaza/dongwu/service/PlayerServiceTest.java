/*
 * Tests the older PlayerService as Main drives it, against the shared test server. start() opens
 * Start, follows the intent it fires to Main, waits for Main's list to fill, then builds the
 * service itself. Each test then sends the service play intents directly or taps Main's play
 * button, and advances the main looper's clock with idle() so the fake media player plays out. The
 * helpers await, deliver and isPlaying come from PlayerManagerTest.
 */
package com.qualaza.dongwu.service;

import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.player.PlayerManagerTest.isPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.MessageQueue;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.dongwu.ProgramRun;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.ui.Main;
import com.qualaza.dongwu.ui.Start;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The older player service, driven by the older Main as the user reaches it from Start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	/**
	 * Base of the program and ad URLs the tests send and expect the player to open.
	 */
	static final String MEDIA = "http://media.example";

	/**
	 * The rule starts the server before the first test and stops it after the last, so all three
	 * tests share one server.
	 */
	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/**
	 * Set by start(); the tests read Main's views and static fields through it.
	 */
	Main main;
	/**
	 * Built directly, because Robolectric only records the intents an activity sends to a service;
	 * tests hand them on with deliver.
	 */
	PlayerService service;

	/** Main with its list (laid out in one go, as a device launches it), and the service it starts. */
	void start() throws Exception {
		// Every source reports a 60000 ms length and no preparation delay, so idle(0) after a play
		// request finds it playing and idle(60000) runs any clip to completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// An array, so the lambda below can store the intent Start fires once its delay has
		// passed.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// The barrier holds back ordinary posted messages while setup() creates, resumes and lays
		// out Main, so work Main posts runs only once the whole launch is done; asynchronous
		// messages still pass.
		int barrier = queue.postSyncBarrier();
		main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
		// Without this removal, nothing Main posted would ever run on later idles.
		queue.removeSyncBarrier(barrier);
		ListView lv = (ListView) main.findViewById(R.id.audioList);
		// The list fills from the server's reply asynchronously, so the count is polled until it
		// passes 20.
		await(() -> lv.getCount() > 20);
		service = Robolectric.buildService(PlayerService.class).create().get();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs everything that falls due, the fake
	 * player's progress and completion included; idle(0) runs only what is already due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void offlineTheDownloadedProgramResumesAndEndsWithoutTheAdsReplayingIt() throws Exception {
		start();
		// The downloaded copy the service looks for, named after the last segment of the program
		// URL.
		File dir = new File("/sdcard/dongwu/download"), file = new File(dir, "9120.mp3");
		// Remembered so the cleanup removes only directories this test created.
		boolean hadCard = new File("/sdcard").exists();
		try {
			dir.mkdirs();
			// An empty file is enough, since the fake player takes its length from the provider
			// set in start().
			file.createNewFile();
			ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network, so the service has to fall back on the downloaded file.
			shadowOf(cm).setActiveNetworkInfo(null);
			// The resume position in ms; the asserts check that the player seeks to at least this
			// point.
			Main.playProgress = 30000;
			Intent play = new Intent(main, PlayerService.class).putExtra("action", "播放")
					.putExtra("audioUrl", MEDIA + "/audio/9120.mp3")
					.putExtra("startAdAudioUrl", MEDIA + "/ad/start.mp3").putExtra("playMidAdAudio", MEDIA + "/ad/mid.mp3");
			service.onStartCommand(play, 0, 0);
			idle(0);
			MediaPlayer player = service.mediaPlayer;
			// The expected path has doubled separators, written the way the service composes it.
			assertTrue(isPlaying(player, "//sdcard//dongwu//download//9120.mp3"));
			assertTrue(player.getCurrentPosition() >= 30000);
			// 60000 ms length minus the 30000 ms resume point leaves 30000 ms; one more second
			// passes the end.
			idle(31000);// its end, and a second
			// Still completed after the program's end, which shows the mid ad did not start and
			// the program was not replayed.
			assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());

			// Online, a mid ad asked for without a program: the ad alone.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// This intent carries no program URL, only a mid ad, on a Wi-Fi connection.
			service.onStartCommand(new Intent(main, PlayerService.class).putExtra("action", "播放")
					.putExtra("playMidAdAudio", MEDIA + "/ad/mid.mp3"), 0, 0);
			idle(0);
			assertTrue(isPlaying(player, MEDIA + "/ad/mid.mp3"));
			idle(60000);
			// Completed after the ad's 60 s, with no program after it.
			assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
		} finally {
			file.delete();
			// Deleting a directory fails while it has content, so the parents go only after the
			// file and only if /sdcard was not there before.
			if (!hadCard) {
				dir.delete();
				dir.getParentFile().delete();
				new File("/sdcard").delete();
			}
		}
	}

	/**
	 * setDataSource for the program URL throws the queued IOException, so the start ad plays, and
	 * when it ends after 60 s the program fails to open; Main then shows the paused status and the
	 * toast.
	 */
	@Test
	public void aProgramThatCannotBeOpenedShowsPausedWithANotice() throws Exception {
		start();
		ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "/audio/9120.mp3"), new IOException("bad"));
		main.findViewById(R.id.playBt).performClick();
		deliver(service);
		assertTrue(isPlaying(service.mediaPlayer, MEDIA + "/ad/start.mp3"));
		idle(60000);
		assertEquals("暂停播放", ((TextView) main.findViewById(R.id.audioStatu)).getText().toString());
		assertEquals("暂无法播放该音频", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A ringing call followed by idle, with deliver after each change so the service reacts to
	 * both. The start ad stays the source, and once its 60 s are done the program follows it.
	 */
	@Test
	public void aCallDuringTheStartAdStillPlaysTheProgramAfterIt() throws Exception {
		start();
		main.findViewById(R.id.playBt).performClick();
		deliver(service);
		MediaPlayer player = service.mediaPlayer;
		assertTrue(isPlaying(player, MEDIA + "/ad/start.mp3"));
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		deliver(service);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		deliver(service);
		assertTrue(isPlaying(player, MEDIA + "/ad/start.mp3"));
		idle(60000);
		assertTrue(isPlaying(player, MEDIA + "/audio/9120.mp3"));
	}
}
