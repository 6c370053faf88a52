/*
 * Drives DownManagerActivity and the EditDownListActivity it opens, over three downloads that
 * pick() queues. The first test holds the downloads mid-way by locking DownloadEntityController's
 * class and by a watcher that joins the download thread. Pause and resume clicks therefore land
 * while downloads are in progress, before completion and offline play of the files as one list is
 * checked. The second test lets all three finish, then selects, drags, sorts and deletes rows on
 * the edit screen, including the file that is playing.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.ProgramRun.device;
import static com.qualaza.dongwu.ProgramRun.next;
import static com.qualaza.dongwu.ProgramRun.text;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.player.PlayerManagerTest.isPlaying;
import static com.qualaza.dongwu.ui.CategoryActivityTest.row;
import static com.qualaza.dongwu.ui.CategoryActivityTest.tap;
import static com.qualaza.dongwu.ui.CategoryActivityTest.titleTV;
import static com.qualaza.dongwu.ui.DownActivityTest.network;
import static com.qualaza.dongwu.ui.SettingActivityTest.config;
import static com.qualaza.dongwu.ui.SettingActivityTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.download.DownloadChanger;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.download.DownloadService;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.download.DownloadWatcher;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.player.PlayerService;
import com.qualaza.dongwu.utils.PlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import server.DongwuServer;

/** The download manager and the edit screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class DownManagerActivityTest {
	/**
	 * The player service from device(); playback is read from its private mediaPlayer field.
	 */
	PlayerService player;
	DownloadService service;
	/**
	 * The three entities in list order, newest first, as pick() built them.
	 */
	ArrayList<DownloadEntity> entities = new ArrayList<DownloadEntity>();

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** A new run, and the category's three newest programs picked for download, as DownActivity hands them on. */
	void pick() throws Exception {
		player = device();
		String url = config().getAudioNewListsUrl() + "&catename=" + URLEncoder.encode("情感", "UTF-8");
		List<Program> programs = new Gson().fromJson(get(url, StandardCharsets.UTF_8), Programs.class).getPrograms();
		for (int i = 0; i < 3; i++) {
			entities.add(PlayerUtils.regroupEntity(programs.get(i)));
		}
		App.getPreferenceUtils().savePreferenceStr("sort", "create_time");
		service = Robolectric.buildService(DownloadService.class).create().get();
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).addAll(entities);
	}

	/**
	 * Reads the stored row, so this is valid only while the entity has not been deleted.
	 */
	DownloadStatus status(int i) {
		return DownloadEntityController.queryById(entities.get(i).getId()).getStatus();
	}

	static String progress(ListView lv, int pos) {
		return ((TextView) row(lv, pos).findViewById(R.id.progressTV)).getText().toString();
	}

	static int icon(ListView lv, int pos) {
		return shadowOf(((ImageView) row(lv, pos).findViewById(R.id.selectedIV)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Compares against the entity's local path, because downloaded programs play from the file.
	 */
	boolean playing(int i) {
		return isPlaying((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer"), entities.get(i).getPath());
	}

	@Test
	public void rowsFollowDownloadsThatPauseAndResumeAndPlayAsOneList() throws Exception {
		pick();
		// A slow main thread: a progress report it takes while the download runs ends after the download.
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).addObserver(new DownloadWatcher() {
			@Override
			public void onDownloadStatusChanged(LinkedHashMap<String, DownloadEntity> queue, DownloadEntity entity) {
				// Looks up the running download thread for the entity, which may be absent once it
				// ends.
				Thread task = DownloadChanger.getInstance().getDownloadTasks().get(entity.getId());
				if (entity.getStatus() == DownloadStatus.DOWNLOADING && task != null) {
					try {
						// Joins the download thread for up to 5000 ms, so the report being handled
						// is only finished after the download itself has ended.
						task.join(5000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		DownManagerActivity activity;
		ListView lv;
		// The controller's lock holds each download at its first report, as a slow network would.
		synchronized (DownloadEntityController.class) {
			// Starts the three downloads, which stall at their first report while the lock is
			// held.
			deliver(service);
			activity = Robolectric.buildActivity(DownManagerActivity.class).setup().get();
			lv = (ListView) activity.findViewById(R.id.downManagerProgramLV);
			assertEquals(3, lv.getCount());
			// The third row has not started and still shows as waiting.
			assertEquals("等待下载", progress(lv, 2));
			row(lv, 2).findViewById(R.id.selectedIV).performClick();// one row paused
			deliver(service);
			assertEquals(R.drawable.down_manager_downloading, icon(lv, 2));
			assertEquals(DownloadStatus.PAUSE, status(2));
			// Pauses all, still under the lock, so the running downloads see the pause when they
			// resume.
			activity.findViewById(R.id.pauseLL).performClick();
			deliver(service);
		}
		// Once the lock is released, the first download reports the pause and its row shows the
		// icon that resumes it.
		await(() -> status(0) == DownloadStatus.PAUSE && icon(lv, 0) == R.drawable.down_manager_downloading);
		assertEquals(DownloadStatus.PAUSE, status(1));

		// Resuming row 2 alone lets it finish while row 1 stays paused.
		row(lv, 2).findViewById(R.id.selectedIV).performClick();// and resumed alone
		deliver(service);
		await(() -> "已下载".equals(progress(lv, 2)));
		assertEquals(DownloadStatus.PAUSE, status(1));
		Thread.sleep(500);// the manager takes one pause/resume-all each half second
		// Resume-all is made under the lock again, so the downloads are held at their first report
		// while the main thread starts idling.
		synchronized (DownloadEntityController.class) {
			activity.findViewById(R.id.startLL).performClick();
			deliver(service);
		}
		// Idles the main looper for 200 ms of wall-clock time, so each report is taken as it
		// arrives and the watcher's join makes one end after its download.
		for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();// the first report taken as soon as it comes
		}
		await(() -> "已下载".equals(progress(lv, 0)) && "已下载".equals(progress(lv, 1)));
		// The first file is complete at its full length.
		assertEquals(DongwuServer.AUDIO_LENGTH, new File(entities.get(0).getPath()).length());

		// Without network the list is handed to the player, which plays the files.
		network(-1);
		DownManagerActivity offline = Robolectric.buildActivity(DownManagerActivity.class).setup().get();
		// The first deliver passes the intents sent as the screen opens; the second passes the
		// play request.
		deliver(player);
		offline.findViewById(R.id.playIV).performClick();
		deliver(player);
		await(() -> playing(0));
		// The whole list of three files becomes the play queue.
		assertEquals(3, App.getInstance().getCurrPlayList().size());
		network(ConnectivityManager.TYPE_MOBILE);
		// Tapping a row in the first manager screen plays that file, recorded as module
		// "DownManager" with the row in the playing color.
		tap(lv, 1);
		deliver(player);
		await(() -> playing(1));
		assertEquals("DownManager", App.getPreferenceUtils().getPreferenceStr("which_module"));
		assertEquals(activity.getResources().getColor(R.color.playing_color), titleTV(lv, 1).getCurrentTextColor());

		activity.findViewById(R.id.editLL).performClick();
		next(activity, EditDownListActivity.class);
	}

	/** Sends the user's drag of the row at from onto the row at to. */
	static void drag(ListView lv, int from, int to) {
		View a = row(lv, from), b = row(lv, to);
		float x = lv.getWidth() / 2f, y0 = (a.getTop() + a.getBottom()) / 2f, y1 = (b.getTop() + b.getBottom()) / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y0, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, y1, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/**
	 * Ids in the adapter's order.
	 */
	static List<String> ids(ListView lv) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			ids.add(((DownloadEntity) lv.getItemAtPosition(i)).getId());
		}
		return ids;
	}

	/**
	 * Ids in the order the controller returns the stored rows, which the drag is expected to
	 * change as well.
	 */
	static List<String> stored() {
		List<String> ids = new ArrayList<String>();
		for (DownloadEntity entity : DownloadEntityController.queryAllDownloadEntity()) {
			ids.add(entity.getId());
		}
		return ids;
	}

	@Test
	public void editSelectsDragsSortsAndDeletesStoppingItsPlayback() throws Exception {
		pick();
		deliver(service);
		// Waits until all three downloads have finished before any edit.
		await(() -> status(0) == DownloadStatus.COMPLETED && status(1) == DownloadStatus.COMPLETED
				&& status(2) == DownloadStatus.COMPLETED);
		String a = entities.get(0).getId(), b = entities.get(1).getId(), c = entities.get(2).getId();// newest first
		DownManagerActivity manager = Robolectric.buildActivity(DownManagerActivity.class).setup().get();
		tap((ListView) manager.findViewById(R.id.downManagerProgramLV), 1);
		deliver(player);
		await(() -> playing(1));
		manager.findViewById(R.id.editLL).performClick();
		EditDownListActivity edit = (EditDownListActivity) next(manager, EditDownListActivity.class);
		ListView lv = (ListView) edit.findViewById(R.id.editDownLV);
		View del = edit.findViewById(R.id.delBtn);
		// The edit screen starts in the manager's order, a, b, c.
		assertEquals(List.of(a, b, c), ids(lv));
		edit.findViewById(R.id.selectallIV).performClick();
		assertEquals("删除(3)", text(edit, R.id.delBtn));
		edit.findViewById(R.id.selectallIV).performClick();
		assertEquals(View.GONE, del.getVisibility());

		// Selects b, the entity playing since row 1 was tapped in the manager.
		tap(lv, 1);// the one playing, marked wherever the rows move
		drag(lv, 0, 2);
		// Dragging a from row 0 onto row 2 gives b, c, a, both on screen and in storage, and the
		// selection stays on b.
		assertEquals(List.of(b, c, a), ids(lv));
		assertEquals(List.of(b, c, a), stored());
		assertEquals(R.drawable.edit_down_list_selected, icon(lv, 0));
		edit.findViewById(R.id.sortRL).performClick();
		// The first sort puts the newest date first, a, b, c, and b's mark moves to row 1.
		assertEquals(List.of(a, b, c), ids(lv));// newest date first
		assertEquals(R.drawable.edit_down_list_selected, icon(lv, 1));
		edit.findViewById(R.id.sortRL).performClick();
		// The second sort reverses the order.
		assertEquals(List.of(c, b, a), ids(lv));

		assertEquals("删除(1)", text(edit, R.id.delBtn));
		del.performClick();
		// Deleting b sends intents to both services, and both are delivered.
		deliver(service, player);
		assertEquals(List.of(c, a), ids(lv));
		assertEquals(List.of(c, a), stored());
		assertFalse(new File(entities.get(1).getPath()).exists());
		// Deleting the playing file stops the player and sets isTermination.
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
		assertTrue(App.getPreferenceUtils().getPreferenceBoolean("isTermination"));
		assertNull(DownloadEntityController.queryById(b));
		tap(lv, 0);
		// After the delete the selection is empty, so tapping c shows a count of 1, and select-all
		// covers the two rows that remain.
		assertEquals("删除(1)", text(edit, R.id.delBtn));
		edit.findViewById(R.id.selectallIV).performClick();
		assertEquals("删除(2)", text(edit, R.id.delBtn));
	}
}
