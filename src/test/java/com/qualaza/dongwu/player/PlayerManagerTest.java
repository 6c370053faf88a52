/*
 * Tests PlayerManager and PlayerService together and provides helpers that other tests import.
 * deliver does the system's job of handing started-service intents to services, await polls a
 * condition while running the main looper, newProcess clears the player singletons, and isPlaying
 * checks a shadow MediaPlayer's state and source. setUp registers three one-minute streams, newest
 * first, and builds a new service. The tests cover list playback with pause, seek, next, previous,
 * a mid-roll ad and termination, then phone calls with the notification, then a stream that fails
 * to prepare.
 */
package com.qualaza.dongwu.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.program.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
	static final String MEDIA = "http://media.example/audio/";

	/** Hands the intents the app started to these services, as the system would. */
	public static void deliver(Service... services) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Loops until no intent is left, so intents started while an earlier one is handled are
		// delivered too; an intent for none of the listed services is taken off the queue and
		// dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			for (Service service : services) {
				if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
					service.onStartCommand(intent, 0, 0);
				}
			}
		}
		// Idling afterwards runs whatever the services posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls, running the main looper, until cond holds (background threads report through it). */
	public static void await(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// A condition that already holds on the first call returns without idling the looper; once
		// the 15 s deadline passes, the test fails with an assertion.
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets background threads make progress between polls.
			Thread.sleep(10);
		}
	}

	public static Program program(String id) {
		Program program = new Program();
		program.setAudioId(id);
		program.setTitle("title " + id);
		// URLs under MEDIA match the media info registered in setUp, so every id played in these
		// tests must come from this method.
		program.setAudioUrl(MEDIA + id + ".mp3");
		return program;
	}

	/** Static singletons outlive a test in Robolectric's class loader; a new app run starts without them. */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(PlayerManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PlayerChanger.class, "instance", null);
		ReflectionHelpers.setStaticField(PlayerFactory.class, "instance", null);
	}

	public static boolean isPlaying(MediaPlayer player, String source) {
		ShadowMediaPlayer shadow = shadowOf(player);
		// State and source must both match, so a player started on a different stream does not
		// count.
		return shadow.getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(source).equals(shadow.getDataSource());
	}

	PlayerService service;
	ArrayList<Program> list = new ArrayList<Program>();
	ArrayList<String> seen = new ArrayList<String>();

	@Before
	public void setUp() {
		newProcess();
		for (String id : new String[] {"3", "2", "1"}) {// newest first
			list.add(program(id));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + id + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		service = Robolectric.buildService(PlayerService.class).create().get();
	}

	boolean playing(String id) {
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		// Also requires the pair 3:id as the observer records it; seen is filled only by the
		// observer in playsListThroughService, so this helper has meaning only there.
		return isPlaying(player, MEDIA + id + ".mp3") && seen.contains("3:" + id);
	}

	@Test
	public void playsListThroughService() throws Exception {
		PlayerManager pm = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
		pm.addObserver(new PlayerWatcher() {
			@Override
			public void onPlayStatusChanged(Program program) {
				seen.add(program.getFlag() + ":" + program.getAudioId());
			}
		});
		pm.startService(list);
		deliver(service);
		assertTrue(seen.contains("1:3"));// initialised on the first (newest), not playing

		pm.play("2", list);
		deliver(service);
		await(() -> playing("2"));
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");

		pm.playOrPause();
		deliver(service);
		assertFalse(player.isPlaying());
		assertEquals(3, (int) App.getPreferenceUtils().getPreferenceInt("program_state"));
		pm.playOrPause();
		deliver(service);
		assertTrue(isPlaying(player, MEDIA + "2.mp3"));
		pm.seekTo("30000");
		deliver(service);
		assertTrue(player.getCurrentPosition() >= 30000);

		pm.next();// newer: index - 1
		deliver(service);
		await(() -> playing("3"));
		pm.prev();// older: index + 1
		deliver(service);
		// Cleared after prev is delivered, so the wait needs a fresh 3:2 report rather than the
		// one left from the earlier play of 2.
		seen.clear();
		await(() -> playing("2"));

		// Completion with auto play: the mid-roll ad first, then the next program.
		App.getPreferenceUtils().savePreferenceBoolean("is_auto_play", true);
		App.getPreferenceUtils().savePreferenceStr("which_module", "Category");
		String ad = "http://media.example/ad/mid.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad), new ShadowMediaPlayer.MediaInfo(120000, 0));
		App.getInstance().setMidAudioAd(InsideAd.getStartAudioAd("{\"audioUrl\":\"" + ad + "\"}"));
		seen.clear();
		// 61 s of looper time passes the 60 s length registered in setUp, so the program
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The ad plays on PlayerFactory's own MediaPlayer, while the service's player stays
		// stopped.
		assertTrue(isPlaying((MediaPlayer) ReflectionHelpers.getField(PlayerFactory.getInstance(), "mediaPlayer"), ad));
		assertFalse(player.isPlaying());
		// 121 s covers the 120 s ad registered above; after it, the next program, 3, is expected
		// to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		await(() -> playing("3"));

		App.getInstance().setCurrPlayList(list);
		pm.termination();
		deliver(service);
		assertFalse(player.isPlaying());
		assertTrue(App.getPreferenceUtils().getPreferenceBoolean("isTermination"));
		assertEquals("3", App.getInstance().getCurrentProgram().getAudioId());
	}

	@Test
	public void callPausesAndResumesAndPlayingShowsTheNotification() throws Exception {
		ReflectionHelpers.setField(list.get(1), "catName", "文化");// as the server's list gives it
		PlayerManager pm = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
		pm.play("2", list);
		deliver(service);
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		await(() -> isPlaying(player, MEDIA + "2.mp3"));
		NotificationManager nm = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
		// The notification's title is the program's category, and its text is the program's title.
		assertEquals("文化|title 2", shadowOf(nm).getNotification(0).extras.getString("android.title") + "|"
				+ shadowOf(nm).getNotification(0).extras.getString("android.text"));

		TelephonyManager tm = (TelephonyManager) service.getSystemService(Service.TELEPHONY_SERVICE);
		// Robolectric reports the call state to the listener synchronously, so the pause shows
		// without idling.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(isPlaying(player, MEDIA + "2.mp3"));

		// No assertion follows: these state changes pass only if nothing throws.
		service.onDestroy();// a call after the service has gone
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void streamFailingToPrepareShowsStoppedAndTheNextTapPreparesAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DataSource source = DataSource.toDataSource(MEDIA + "2.mp3");
		// Every prepare of this source throws, which simulates an unreachable network.
		ShadowMediaPlayer.addException(source, new IOException("network unreachable"));
		PlayerManager pm = PlayerManager.getInstance(app);
		pm.play("2", list);
		deliver(service);
		// The wait ends on the FLAG_ABLE_PAUSE_ACTION broadcast, which the failure path sends to
		// show the stopped state.
		await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "FLAG_ABLE_PAUSE_ACTION".equals(i.getAction())));

		// The shadow keeps injected exceptions in a static map, and removing this entry lets the
		// next prepare succeed.
		ReflectionHelpers.<Map<DataSource, Exception>>getStaticField(ShadowMediaPlayer.class, "exceptions").remove(source);// network back
		// After the failed prepare, playOrPause must prepare the stream again instead of trying to
		// resume it.
		pm.playOrPause();
		deliver(service);
		await(() -> isPlaying((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"), MEDIA + "2.mp3"));
	}
}
