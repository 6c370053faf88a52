/*
 * Drives CategoryActivity as a user reaches it from MainActivity in a device run set up by
 * ProgramRun. It covers the all-programs screen with its period tabs and column ad, the colors for
 * played and playing rows on a second visit, the link to DownActivity, and a single category. row,
 * tap and titleTV are shared with other tests. They scroll the ListView so the wanted row exists
 * as a child view before it is touched.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.ProgramRun.device;
import static com.qualaza.dongwu.ProgramRun.home;
import static com.qualaza.dongwu.ProgramRun.launch;
import static com.qualaza.dongwu.ProgramRun.next;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.player.PlayerManagerTest.isPlaying;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** The row on screen at pos (scrolled to if need be), after the list has laid out its rows. */
	public static View row(ListView lv, int pos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		if (pos < lv.getFirstVisiblePosition() || pos > lv.getLastVisiblePosition()) {
			lv.setSelection(pos);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** The user's tap on the row at pos. */
	public static void tap(ListView lv, int pos) {
		// Goes through performItemClick with the row view, position and id, so the list's
		// item-click listener sees what a real tap gives it.
		lv.performItemClick(row(lv, pos), pos, lv.getItemIdAtPosition(pos));
	}

	public static TextView titleTV(ListView lv, int pos) {
		return (TextView) row(lv, pos).findViewById(R.id.titleTV);
	}

	/**
	 * Reads the service's private mediaPlayer field by reflection and compares it with the
	 * program's audio URL.
	 */
	static boolean playing(PlayerService service, ListView lv, int pos) {
		String url = ((Program) lv.getItemAtPosition(pos)).getAudioUrl();
		return isPlaying((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"), url);
	}

	@Test
	public void allByPeriodsWithHistoryAdAndPlayThenOneCategory() throws Exception {
		PlayerService service = device();
		MainActivity main = home(launch(), service);
		main.findViewById(R.id.allIB).performClick();
		CategoryActivity all = (CategoryActivity) next(main, CategoryActivity.class);
		LinearLayout tabs = (LinearLayout) all.findViewById(R.id.radioGroupContentLL);
		// Three period tabs, the second labeled "100-51".
		assertEquals(3, tabs.getChildCount());
		assertEquals("100-51", ((TextView) tabs.getChildAt(1)).getText().toString());
		ListView lv = (ListView) all.findViewById(R.id.programLV);
		await(() -> lv.getCount() == 20);// the newest period: issues 120..101
		assertEquals("120", ((Program) lv.getItemAtPosition(0)).getIssue());
		View ad = all.findViewById(R.id.columnAdRL);
		// The column ad shows on the newest period only; the later asserts see it hidden on
		// another tab and back on return.
		assertEquals(View.VISIBLE, ad.getVisibility());

		tabs.getChildAt(1).performClick();
		await(() -> lv.getCount() == 50);
		assertEquals("100", ((Program) lv.getItemAtPosition(0)).getIssue());
		assertEquals(View.GONE, ad.getVisibility());
		tabs.getChildAt(0).performClick();
		await(() -> lv.getCount() == 20);
		assertEquals(View.VISIBLE, ad.getVisibility());
		all.findViewById(R.id.columnAdIV).performClick();
		Intent web = shadowOf(all).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// Tapping the ad opens WebViewActivity with the page address in the ser_web_view extra.
		assertEquals("http://app.example/download/html/moreapp_dongwu_android.html", web.getStringExtra("ser_web_view"));
		all.findViewById(R.id.colseIV).performClick();
		// The close button hides the ad.
		assertEquals(View.GONE, ad.getVisibility());

		// Two programs played from the list; a new visit shows the first as played, the second as playing.
		tap(lv, 2);
		// deliver hands the play intent to the service; await then polls until the tapped row's
		// URL is the one playing.
		deliver(service);
		await(() -> playing(service, lv, 2));
		tap(lv, 1);
		deliver(service);
		await(() -> playing(service, lv, 1));
		// Playback from the all-programs list is recorded as module "Main", and from one category
		// as "Category".
		assertEquals("Main", App.getPreferenceUtils().getPreferenceStr("which_module"));
		// Another period shown: the queue being played keeps its programs.
		tabs.getChildAt(1).performClick();
		// Checked right after the tab switch: the play queue keeps the 20 programs it was played
		// from, even though the list is changing to 50.
		assertEquals(20, App.getInstance().getCurrPlayList().size());
		await(() -> lv.getCount() == 50);
		main.findViewById(R.id.allIB).performClick();
		CategoryActivity again = (CategoryActivity) next(main, CategoryActivity.class);
		ListView lv2 = (ListView) again.findViewById(R.id.programLV);
		await(() -> lv2.getCount() == 20);
		// On the new visit, row 2 was played earlier, row 1 is playing now and row 3 is untouched,
		// which shows as white.
		assertEquals(all.getResources().getColor(R.color.isplayed_color), titleTV(lv2, 2).getCurrentTextColor());
		assertEquals(all.getResources().getColor(R.color.playing_color), titleTV(lv2, 1).getCurrentTextColor());
		assertEquals(all.getResources().getColor(R.color.white), titleTV(lv2, 3).getCurrentTextColor());

		again.findViewById(R.id.downIV).performClick();
		Intent down = shadowOf(again).getNextStartedActivity();
		assertEquals(DownActivity.class.getName(), down.getComponent().getClassName());
		// The download screen receives the category, "全部" for the all-programs list.
		assertEquals("全部", down.getStringExtra("ser_category"));

		// One category: its whole list, no periods, played as Category.
		main.findViewById(R.id.emotionIB).performClick();
		CategoryActivity emotion = (CategoryActivity) next(main, CategoryActivity.class);
		ListView lv3 = (ListView) emotion.findViewById(R.id.programLV);
		await(() -> lv3.getCount() == 15);
		// A single category hides the period bar and lists all 15 of its programs.
		assertEquals(View.GONE, emotion.findViewById(R.id.hslRL).getVisibility());
		assertEquals("情感", ((Program) lv3.getItemAtPosition(0)).getCategory());
		tap(lv3, 0);
		deliver(service);
		await(() -> playing(service, lv3, 0));
		assertEquals("Category", App.getPreferenceUtils().getPreferenceStr("which_module"));
	}
}
