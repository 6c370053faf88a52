/*
 * Runs the app end to end under Robolectric against the local server replacement. device resets
 * the singletons and builds a PlayerService, launch starts StartActivity, and home follows its
 * started intent into MainActivity, pumping the service until the bottom bar has a title. The
 * static helpers are also used by other test classes, and their order matters: device before
 * launch, and launch before home. The test checks the periods, the saved config, the ads and the
 * current issue before the screenshot and the text dump.
 */
package com.qualaza.dongwu;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import static com.qualaza.dongwu.player.PlayerManagerTest.await;
import static com.qualaza.dongwu.player.PlayerManagerTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaza.dongwu.download.DownloadChanger;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.player.PlayerManagerTest;
import com.qualaza.dongwu.player.PlayerService;
import com.qualaza.dongwu.ui.MainActivity;
import com.qualaza.dongwu.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.DongwuServer;

/**
 * The program's run: StartActivity against the server replacement until MainActivity shows the
 * current issue; saves target/screenshot.png and prints the texts on screen.
 * mvn -q -B test -Dtest=ProgramRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramRun {

	/**
	 * As a ClassRule, the server starts once before any test in the class and is stopped after the
	 * last one.
	 */
	@ClassRule
	public static final ExternalResource SERVER = server();

	/** The server replacement on port 80, for one test class. */
	public static ExternalResource server() {
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				DongwuServer.start(80);
			}

			@Override
			protected void after() {
				try {
					// after() cannot throw checked exceptions, so an IOException from stopping is
					// rethrown unchecked.
					DongwuServer.start(80).stop();
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/** The device's part: a new app process whose player knows every URL (a minute, ready at once). */
	public static PlayerService device() {
		PlayerManagerTest.newProcess();
		// DownloadManager and DownloadChanger also keep static instances; clearing them keeps
		// state from an earlier test in the same class loader out of this run.
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadChanger.class, "instance", null);
		// The provider answers for any source, so no URL has to be registered one by one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return Robolectric.buildService(PlayerService.class).create().get();
	}

	/** The next activity intent the app started, waited for. */
	public static Intent started(Activity from) throws Exception {
		Intent[] intent = new Intent[1];
		// The intent is stored inside the condition because getNextStartedActivity removes each
		// intent it returns; calling it again after the wait would miss this one.
		await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** As the system would: the activity from started, which must be of class expected. */
	public static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
		Intent intent = started(from);
		// Fails with both class names if the app started some other activity, before anything is
		// built.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup drives create, start, resume and visible, so the returned activity is laid out.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** From start to MainActivity, returned once the player has the current issue on its bar. */
	public static MainActivity home(StartActivity start, PlayerService service) throws Exception {
		MainActivity main = (MainActivity) next(start, MainActivity.class);
		// Each poll first hands the pending intents to the service, because the title comes
		// through the service, and the service sees no intent until deliver passes it on.
		await(() -> {
			deliver(service);
			return text(main, R.id.bottomTitleTV).length() > 0;
		});
		return main;
	}

	public static StartActivity launch() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/**
	 * Throws ClassCastException if id names a view that is not a TextView, and
	 * NullPointerException if no view has that id.
	 */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the visible TextViews under view. */
	public static List<String> texts(View view, List<String> out) {
		// Hidden or empty TextViews are dropped. isShown also checks ancestors, so texts under a
		// hidden group are dropped even though the group itself is walked.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void startsAndShowsTheCurrentIssue() throws Exception {
		// device must run before launch, so StartActivity finds the reset singletons and the media
		// provider in place.
		PlayerService service = device();
		StartActivity start = launch();
		// The config fetched and saved, the periods built from the total count (120 issues).
		await(() -> App.getInstance().getPeriodList().size() > 0);
		// Worked example for 120 issues: the newest twenty form 120-101, then come 100-51 and
		// 50-1; the map gives each period's page, and 100-51 is on page 2.
		assertEquals(Arrays.asList("120-101", "100-51", "50-1"), App.getInstance().getPeriodList());
		assertEquals(2, (int) App.getInstance().getPeriodMap().get("100-51"));
		assertTrue(App.getFileUtils().loadFile("config_url").contains("\"audioNewListsUrl\""));
		assertTrue(App.getPreferenceUtils().getPreferenceLong("last_load_config_ms_time") > 0);
		// The opening ad for its display time (3 s), then Home.
		assertEquals(View.VISIBLE, start.findViewById(R.id.openingAdIV).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.startIV).getVisibility());
		// Timing starts while the ad is already visible, so the check below, more than 2500 ms,
		// leaves half a second of slack under the display time.
		long shown = System.currentTimeMillis();
		MainActivity main = home(start, service);
		assertTrue(System.currentTimeMillis() - shown > 2500);
		// StartActivity finishes itself once it has sent the user on to MainActivity.
		assertTrue(start.isFinishing());
		// The ads read on the way.
		assertTrue(App.getInstance().getMidAudioAd().getAudioUrl().endsWith("/ad/mid.mp3"));
		assertTrue(App.getInstance().getColumnAd().getImageUrl().endsWith("/ad/column.png"));
		assertTrue(App.getInstance().getShowAd().getLinkUrl().endsWith(".html"));
		// The newest issue of the newest page, as the server lists it.
		assertEquals("120", App.getPreferenceUtils().getPreferenceStr("curr_issue"));
		assertEquals(App.getInstance().getCurrentProgram().getTitle(), text(main, R.id.bottomTitleTV));
		View decor = main.getWindow().getDecorView();
		// The decor view must already be laid out to have a size; NATIVE graphics mode makes the
		// drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must exist, as it does under Maven; try-with-resources closes the
		// file even when the assertion fails.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		for (String text : texts(decor, new ArrayList<String>())) {
			System.out.println(text);
		}
	}
}
