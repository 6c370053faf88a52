/*
 * Tests DownActivity's selection of a category's programs and the handing of them to
 * DownloadService. On Wi-Fi the download button goes straight to DownManagerActivity; on mobile
 * data it asks first in a dialog. The service receives the recorded intents through deliver and
 * downloads from the test server. completed() checks both the stored row's status and the file
 * length against DongwuServer.AUDIO_LENGTH.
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
import static com.qualaza.dongwu.ui.CategoryActivityTest.row;
import static com.qualaza.dongwu.ui.CategoryActivityTest.tap;
import static com.qualaza.dongwu.ui.SettingActivityTest.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.download.DownloadService;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.DongwuServer;

@RunWith(RobolectricTestRunner.class)
public class DownActivityTest {

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** The device's network: Wi-Fi, mobile data (type given), or none (-1). */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static DownActivity open(String category) {
		// The category reaches the screen through the ser_category extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownActivity.class).putExtra("ser_category", category);
		return Robolectric.buildActivity(DownActivity.class, intent).setup().get();
	}

	/**
	 * Returns the drawable resource the row's selection image was created from, so the asserts can
	 * tell selected, completed and plain rows apart.
	 */
	static int icon(ListView lv, int pos) {
		ImageView iv = (ImageView) row(lv, pos).findViewById(R.id.selectedIV);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	static boolean completed(Program program) {
		DownloadEntity row = DownloadEntityController.queryById(program.getAudioId());
		// A missing row counts as not completed, and so does a COMPLETED row whose file is short.
		return row != null && row.getStatus() == DownloadStatus.COMPLETED
				&& new File(row.getPath()).length() == DongwuServer.AUDIO_LENGTH;
	}

	@Test
	public void selectsRowsAndQueuesThemOnWifiOrAfterConfirming() throws Exception {
		device();
		config();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		network(ConnectivityManager.TYPE_WIFI);
		DownActivity activity = open("情感");
		ListView lv = (ListView) activity.findViewById(R.id.downProgramLV);
		await(() -> lv.getCount() == 15);
		Program first = (Program) lv.getItemAtPosition(0);
		tap(lv, 0);
		assertEquals(R.drawable.edit_down_list_selected, icon(lv, 0));
		assertEquals("下载(1)", text(activity, R.id.downloadBtn));
		activity.findViewById(R.id.downloadBtn).performClick();// on Wi-Fi: no question
		next(activity, DownManagerActivity.class);
		// The screen closes itself once the download manager is opened.
		assertTrue(activity.isFinishing());
		deliver(service);
		await(() -> completed(first));

		network(ConnectivityManager.TYPE_MOBILE);
		DownActivity again = open("情感");
		ListView lv2 = (ListView) again.findViewById(R.id.downProgramLV);
		await(() -> lv2.getCount() == 15);
		// On a new visit the downloaded program shows the completed icon, and tapping it only
		// gives a toast, so the button stays hidden.
		assertEquals(R.drawable.down_manager_completed, icon(lv2, 0));
		tap(lv2, 0);
		assertEquals("此音频已下载", ShadowToast.getTextOfLatestToast());
		View button = again.findViewById(R.id.downloadBtn);
		assertEquals(View.GONE, button.getVisibility());
		again.findViewById(R.id.selectallIV).performClick();
		// Select-all picks the 14 programs not yet downloaded; a second click clears them all.
		assertEquals("下载(14)", text(again, R.id.downloadBtn));
		again.findViewById(R.id.selectallIV).performClick();
		assertEquals(View.GONE, button.getVisibility());
		tap(lv2, 1);
		tap(lv2, 2);
		tap(lv2, 1);
		tap(lv2, 3);
		// Row 1 is tapped on and then off again, leaving rows 2 and 3 selected.
		assertEquals("下载(2)", text(again, R.id.downloadBtn));
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());// on mobile data: asked first
		// No activity starts until the dialog's OK is pressed.
		assertNull(shadowOf(again).getNextStartedActivity());
		dialog.findViewById(R.id.okBtn).performClick();
		next(again, DownManagerActivity.class);
		deliver(service);
		await(() -> completed((Program) lv2.getItemAtPosition(2)) && completed((Program) lv2.getItemAtPosition(3)));
		// The first program plus the two later ones make three stored rows.
		assertEquals(3, DownloadEntityController.queryAllDownloadEntity().size());
	}
}
