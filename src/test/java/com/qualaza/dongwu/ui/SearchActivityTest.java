/*
 * Exercises the search screen against the shared server. The expected title is obtained by
 * fetching the same search address directly and parsing it with Gson, then compared with what the
 * list shows. The test goes on through tapping a row to play it, clearing the field, an empty
 * search that leaves the results alone, a search with no match that shows the empty view, and auto
 * play moving on from a fresh screen. Row, tap and playing helpers come from CategoryActivityTest,
 * and the config and fetch helpers come from SettingActivityTest.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.ProgramRun.device;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static com.qualaza.dongwu.ui.CategoryActivityTest.playing;
import static com.qualaza.dongwu.ui.CategoryActivityTest.row;
import static com.qualaza.dongwu.ui.CategoryActivityTest.tap;
import static com.qualaza.dongwu.ui.CategoryActivityTest.titleTV;
import static com.qualaza.dongwu.ui.SettingActivityTest.config;
import static com.qualaza.dongwu.ui.SettingActivityTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.player.PlayerService;
import com.qualaza.dongwu.widget.ClearableAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	@Test
	public void searchListsPlaysAsSearchClearsAndShowsNoResult() throws Exception {
		PlayerService service = device();
		// config() also stores the parsed config in App as a side effect. The key is URL-encoded
		// as UTF-8, and the second program's title is the one expected on list row 1.
		String expected = new Gson().fromJson(get(config().getSearchUrl() + "?key=" + URLEncoder.encode("投资", "UTF-8"),
				StandardCharsets.UTF_8), Programs.class).getPrograms().get(1).getTitle();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ClearableAutoCompleteTextView et = (ClearableAutoCompleteTextView) activity.findViewById(R.id.searchET);
		ListView lv = (ListView) activity.findViewById(R.id.searchProgramLV);
		View empty = activity.findViewById(R.id.avatarIV);
		et.setText("投资");
		// Index 2 of the compound drawables is the right-hand one. The clear button appears there
		// once the field holds text.
		assertNotNull(et.getCompoundDrawables()[2]);// the clear button
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> lv.getCount() > 1);
		assertEquals(expected, titleTV(lv, 1).getText().toString());
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playRL).getVisibility());

		tap(lv, 1);
		deliver(service);
		await(() -> playing(service, lv, 1));
		assertEquals("Search", App.getPreferenceUtils().getPreferenceStr("which_module"));
		assertEquals(activity.getResources().getColor(R.color.playing_color), titleTV(lv, 1).getCurrentTextColor());

		// The clear button empties the field; an empty key sends nothing, so the results stay.
		int count = lv.getCount();
		// A touch 2 px inside the right edge, at y = 5, lands on the clear drawable; down and up
		// together make a tap.
		et.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, et.getWidth() - 2, 5, 0));
		et.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, et.getWidth() - 2, 5, 0));
		assertEquals("", et.getText().toString());
		assertNull(et.getCompoundDrawables()[2]);
		// Searching with the empty field must send nothing. The 500 ms sleep gives a stray request
		// time to change the list before the count is compared.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Thread.sleep(500);
		row(lv, 0);
		assertEquals(count, lv.getCount());

		et.setText("没有这个节目");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, lv.getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.playRL).getVisibility());
		// A search with no match empties the list but not the play queue, which keeps the earlier
		// result count.
		assertEquals(count, App.getInstance().getCurrPlayList().size());// the queue being played

		// Auto play moves on while a new search screen has searched nothing yet.
		App.getPreferenceUtils().savePreferenceBoolean("is_auto_play", true);
		Robolectric.buildActivity(SearchActivity.class).setup();
		// 61 s of looper time is advanced so the playing track can end, letting auto play pick the
		// next program even though this screen has no results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(App.getInstance().getCurrPlayList().get(0).getAudioId(), App.getInstance().getCurrentProgram().getAudioId());
	}
}
