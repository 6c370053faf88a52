package com.qualaza.dongwu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.object.ConfigBean;
import com.qualaza.dongwu.wrapper.DataWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.DongwuServer;

/** The older generation's fetches (WebUtil) and parsing (DataWrapper) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {

	@Test
	public void oldConfigListAdsAndStatsComeThrough() throws Exception {
		DongwuServer server = DongwuServer.start(0);
		try {
			String app = "http://app.example:" + server.port;
			WebUtil web = new WebUtil(RuntimeEnvironment.getApplication());
			long lastModified = web.getUrlFileLastModifiedTime(app + "/dongwu/config_for_android.json");
			assertTrue(lastModified > 0 && lastModified <= System.currentTimeMillis());

			ConfigBean config = DataWrapper.getConfigData(WebUtil.downloadFile(app + "/dongwu/config_for_android.json"));
			List<Audio> page1 = DataWrapper.getAudioList(WebUtil.downloadFile(config.getAudioListsUrl()));
			List<Audio> page2 = DataWrapper.getAudioList(WebUtil.downloadFile(config.getAudioListsUrl() + "&page=2"));
			assertEquals(20, page1.size());
			assertTrue(page1.get(0).getAudioId() != page2.get(0).getAudioId());

			assertTrue(DataWrapper.getAdverse(WebUtil.downloadFile(config.getPhotoADUrl() + "&n=1&version=1")).getImageUrl().endsWith(".png"));
			assertTrue(DataWrapper.getAudioAdverse(WebUtil.downloadFile(config.getStartAudioADUrl())).getAudioUrl().endsWith(".mp3"));
			assertTrue(DataWrapper.getOpeningAd(WebUtil.downloadFile(config.getStartAdUrl() + "&n=1&version=1"), "mdpi")
					.getAdUrl().endsWith(".png"));
			assertNull(DataWrapper.getOpeningAd(null, "mdpi"));// no opening ad fetched

			assertNull(web.doGet(app + "/no/such/file"));
			server.stop();
			assertEquals(0, web.getUrlFileLastModifiedTime(app + "/dongwu/config_for_android.json"));
			try {
				WebUtil.downloadFile(app + "/dongwu/config_for_android.json");
				fail();
			} catch (Exception expected) {
			}
		} finally {
			server.stop();
		}
	}
}
