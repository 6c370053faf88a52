package com.qualaza.dongwu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.ui.StartActivity;
import com.qualaza.dongwu.ui.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void issueMapsToTheListPageStartActivityBuilt() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
		ReflectionHelpers.callInstanceMethod(start, "initProgramList",
				ClassParameter.from(String.class, "{\"programCount\":\"120\",\"programs\":[]}"));
		assertEquals("[120-101, 100-51, 50-1]", App.getInstance().getPeriodList().toString());
		assertEquals(3, PlayerUtils.getPageNumWithIssue("120"));
		assertEquals(3, PlayerUtils.getPageNumWithIssue("101"));
		assertEquals(2, PlayerUtils.getPageNumWithIssue("100"));
		assertEquals(2, PlayerUtils.getPageNumWithIssue("51"));
		assertEquals(1, PlayerUtils.getPageNumWithIssue("01"));
		// not on any page: the newest
		assertEquals(3, PlayerUtils.getPageNumWithIssue("121"));
	}

	@Test
	public void downloadEntityTakesItsPathFromTheAudioUrl() {
		Program p = new Program();
		p.setAudioId("9120");
		p.setAudioUrl("http://media.example/audio/120.mp3");
		DownloadEntity e = PlayerUtils.regroupEntity(p);
		assertEquals(FileUtils.DOWNPATH + "120.mp3", e.getPath());
		// no file name in the URL: nothing to download
		p.setAudioUrl("http://media.example/audio/");
		assertNull(PlayerUtils.regroupEntity(p));
	}

	@Test
	public void activityStackPopsAndPopsAll() {
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class).create().get();
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class).create().get();
		BaseActivity third = Robolectric.buildActivity(BaseActivity.class).create().get();
		third.back();
		third.back();
		assertTrue(third.isFinishing());
		assertFalse(second.isFinishing());
		App.getActivityManager().popAllActivity();
		assertTrue(first.isFinishing() && second.isFinishing());
	}

	@Test
	public void aMobileNetworkWithoutExtraInfoCountsAsCmwap() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("CMWAP", new PhoneInfo(app).getAPNType(app));
	}

	@Test
	public void shareTextIsCutToTheBudget() {
		String cut = TextUtils.substring("冬吴相对论abc", 9, "...");
		assertEquals("冬吴相...", cut);
		assertEquals(9, TextUtils.getStringCount(cut));
		assertEquals(0, TextUtils.getStringCount(null));
	}
}
