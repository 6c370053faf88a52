/*
 * Runs the download path against the local server. newRun clears the player and download
 * singletons, builds a DownloadService and records each status change as id:STATUS in seen. Work
 * reaches the service only through deliver, and task progress comes back from background threads,
 * so each step is followed by await on seen or on the database. served gives the bytes the server
 * returns for an entity's URL path, which is the expected file content.
 */
package com.qualaza.dongwu.download;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.player.PlayerManagerTest.program;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.player.PlayerManagerTest;
import com.qualaza.dongwu.player.PlayerService;
import com.qualaza.dongwu.utils.PlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import server.DongwuServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	Application app = RuntimeEnvironment.getApplication();
	DownloadService service;
	/**
	 * The status history is never cleared within a test, so later checks also see earlier reports.
	 */
	ArrayList<String> seen = new ArrayList<String>();

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** A new app run: no singletons left, a new DownloadService. */
	void newRun() {
		PlayerManagerTest.newProcess();
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadChanger.class, "instance", null);
		service = Robolectric.buildService(DownloadService.class).create().get();
		DownloadManager.getInstance(app).addObserver(new DownloadWatcher() {
			@Override
			public void onDownloadStatusChanged(LinkedHashMap<String, DownloadEntity> queue, DownloadEntity entity) {
				seen.add(entity.getId() + ":" + entity.getStatus());
			}
		});
	}

	static byte[] served(DownloadEntity entity) {
		// Strips the scheme and host the entity's URL is expected to begin with; a URL with any
		// other prefix would be cut in the wrong place.
		return DongwuServer.audio(entity.getUrl().substring("http://media.example".length()));
	}

	@Test
	public void downloadsPausesResumesPlaysAndCancels() throws Exception {
		newRun();
		DownloadManager dm = DownloadManager.getInstance(app);
		// The entity's URL and local path come from regroupEntity, and every file check below uses
		// them.
		final DownloadEntity entity = PlayerUtils.regroupEntity(program("101"));
		// The controller's lock keeps the task at its first report until the pause has arrived.
		synchronized (DownloadEntityController.class) {
			dm.add(entity);
			dm.pause(entity);
			deliver(service);
		}
		await(() -> seen.contains("101:PAUSE"));
		assertEquals(DownloadStatus.PAUSE, DownloadEntityController.queryById("101").getStatus());

		synchronized (DownloadEntityController.class) {
			dm.resume(entity);
			dm.resume(entity);// tapped again before its row shows it running: the one task goes on
			deliver(service);
		}
		await(() -> seen.contains("101:COMPLETED"));
		// Only one PAUSE appears in the whole history, so the second resume added no pause.
		assertEquals(1, Collections.frequency(seen, "101:PAUSE"));
		// Byte-for-byte equality with the served audio catches any duplicated or truncated write
		// across the pause and resume.
		assertArrayEquals(served(entity), Files.readAllBytes(new File(entity.getPath()).toPath()));
		DownloadEntity row = DownloadEntityController.queryById("101");
		assertEquals(DownloadStatus.COMPLETED, row.getStatus());
		// Once complete, progress and file size both equal the server's audio length.
		assertEquals(DongwuServer.AUDIO_LENGTH, row.getProgress());
		assertEquals(DongwuServer.AUDIO_LENGTH, row.getFileSize());

		// The player takes the downloaded file instead of the stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entity.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
		ArrayList<Program> list = new ArrayList<Program>(Arrays.asList(program("101")));
		PlayerManager.getInstance(app).play("101", list);
		// Both services are passed, because the play request is meant for the player; deliver
		// gives each intent only to the service whose class it names.
		deliver(service, player);
		// The player must be playing the local path, not the stream URL, which shows the
		// downloaded file was used.
		await(() -> PlayerManagerTest.isPlaying(ReflectionHelpers.getField(player, "mediaPlayer"), entity.getPath()));

		// Cancelled: a finished one and one still downloading; files and rows go.
		DownloadEntity running = PlayerUtils.regroupEntity(program("102"));
		synchronized (DownloadEntityController.class) {
			dm.add(running);
			// Both entries go in one cancelAll call; the wait keys on the CANCELALL report for
			// 102, after which the files and rows must be gone.
			dm.cancelAll(new ArrayList<DownloadEntity>(Arrays.asList(entity, running)));
			deliver(service);
		}
		await(() -> seen.contains("102:CANCELALL"));
		assertFalse(new File(entity.getPath()).exists());
		assertFalse(new File(running.getPath()).exists());
		assertNull(DownloadEntityController.queryById("101"));
		assertNull(DownloadEntityController.queryById("102"));
	}

	@Test
	public void resumesDownloadPausedInEarlierRun() throws Exception {
		// What an earlier run left: the first bytes saved (zeros here, so a new download would
		// overwrite them) and the row paused.
		DownloadEntity entity = PlayerUtils.regroupEntity(program("103"));
		File file = new File(entity.getPath());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[1000]);
		out.close();
		// Progress 1000 matches the bytes already on disk and is the offset the resume continues
		// from, as the zeros kept in the final file show.
		entity.setProgress(1000);
		entity.setStatus(DownloadStatus.PAUSE);
		DownloadEntityController.addOrUpdate(entity);

		// newRun comes after the row is stored, so the new manager can learn of the task only from
		// the database.
		newRun();
		DownloadManager.getInstance(app).resume(DownloadEntityController.queryById("103"));
		deliver(service);
		await(() -> seen.contains("103:COMPLETED"));
		byte[] expected = served(entity);
		// Worked expectation: the served bytes with the first 1000 replaced by zeros, because only
		// bytes from 1000 onward are fetched and written.
		Arrays.fill(expected, 0, 1000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

		DownloadManager.getInstance(app).cancel(entity);
		// The checks follow deliver directly, so the cancel must be complete once the main looper
		// has idled.
		deliver(service);
		assertFalse(file.exists());
		assertNull(DownloadEntityController.queryById("103"));
	}
}
