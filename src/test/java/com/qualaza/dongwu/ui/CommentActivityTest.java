/*
 * Tests CommentActivity for the program set as App's current one, against the test server. It
 * covers paging by 20 with a pull-up, a post that reloads the list, a post that fails while no
 * server is up, and a screen that loads nothing when no program is set. post() writes straight to
 * the server to add other listeners' comments, and content() reads a row's text from a view the
 * adapter builds fresh.
 */
package com.qualaza.dongwu.ui;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.qualaza.dongwu.ProgramRun;
import static com.qualaza.dongwu.ProgramRun.text;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.ui.SettingActivityTest.config;
import static com.qualaza.dongwu.ui.SettingActivityTest.get;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.DongwuServer;


@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

	@ClassRule
	public static final ExternalResource SERVER = ProgramRun.server();

	/** Another listener's comment, posted straight to the server. */
	static void post(String url, String newsid, String content) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("newsid=" + newsid + "&username=u&content=" + URLEncoder.encode(content, "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
	}

	static String content(ListView lv, int row) {
		// Passing a null convertView makes the adapter build a new row, so any position can be
		// read whether or not it is on screen.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.contentTV)).getText().toString();
	}

	/** The user's drag upward on view. */
	static void pullUp(View view) {
		// Starts at 80% of the height and moves to 40% and then 16% before lifting; with a height
		// of 1000 the touches go 800, 400, 160.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() * 0.8f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y * 0.5f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x, y * 0.2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x, y * 0.2f, 0));
	}

	@Test
	public void commentsPageByTwentyAndAPostShowsInTheReloadedList() throws Exception {
		ConfigUrl configUrl = config();
		String list = get(configUrl.getAudioNewListsUrl(), StandardCharsets.UTF_8);
		// The first program of the newest list is the current issue.
		Program program = new Gson().fromJson(list, Programs.class).getPrograms().get(0);// the current issue
		App.getInstance().setCurrentProgram(program);
		// 19 posts here plus the 2 in the data file make 21, one more than a page.
		for (int i = 1; i <= 19; i++) {// the data file holds 2: 21 in all
			post(configUrl.getAddCommentUrl(), program.getAudioId(), "c" + i);
		}

		CommentActivity activity = Robolectric.buildActivity(CommentActivity.class).setup().get();
		View pull = activity.findViewById(R.id.commentLV);
		// The pull view wraps the ListView as its first child.
		ListView lv = (ListView) ((ViewGroup) pull).getChildAt(0);
		assertEquals(program.getTitle(), text(activity, R.id.titleTV));
		await(() -> lv.getCount() == 20);
		assertEquals("20", text(activity, R.id.commentCountTV));
		// The newest comment comes first, so the last one posted tops the page.
		assertEquals("c19", content(lv, 0));

		// Scrolls to the last row so the pull-up asks for the next page, which holds the one
		// remaining comment.
		lv.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		pullUp(pull);
		await(() -> lv.getCount() == 21);
		assertEquals("21", text(activity, R.id.commentCountTV));

		activity.findViewById(R.id.publishBtn).performClick();
		// An empty comment is refused with a toast, without a post.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.commentET)).setText("好节目");
		activity.findViewById(R.id.publishBtn).performClick();
		await(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> "好节目".equals(content(lv, 0)));
		// After a post the list reloads from the first page, so the count shows 20 again with the
		// new comment on top, and the input is cleared.
		assertEquals("20", text(activity, R.id.commentCountTV));
		assertEquals("", text(activity, R.id.commentET));
	}

	@Test
	public void anyWebUrlLoadsAFailedPostSaysSoAndNoProgramOpens() throws Exception {
		ConfigUrl configUrl = config();
		Program program = new Gson().fromJson(get(configUrl.getAudioNewListsUrl(), StandardCharsets.UTF_8),
				Programs.class).getPrograms().get(1);// issue 119: one comment in the data file
		// The web URL gets a query with non-ASCII characters and a space, and the comments still
		// load.
		program.setWebUrl(program.getWebUrl() + "?from=冬吴 相对论");
		App.getInstance().setCurrentProgram(program);
		CommentActivity activity = Robolectric.buildActivity(CommentActivity.class).setup().get();
		ListView lv = (ListView) ((ViewGroup) activity.findViewById(R.id.commentLV)).getChildAt(0);
		await(() -> lv.getCount() == 1);
		assertEquals("受益匪浅", content(lv, 0));

		// The post is made while the server on port 80 is stopped, so it fails with the
		// network-error toast; a new server is started for the rest of the test.
		DongwuServer.start(80).stop();// the post fails
		((EditText) activity.findViewById(R.id.commentET)).setText("好节目");
		activity.findViewById(R.id.publishBtn).performClick();
		await(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		DongwuServer.start(80);

		App.getInstance().setCurrentProgram(null);
		CommentActivity none = Robolectric.buildActivity(CommentActivity.class).setup().get();
		// With no current program the screen starts no load, so the progress bar stays hidden.
		assertEquals(View.GONE, none.findViewById(R.id.progressBarLayout).getVisibility());
	}
}
