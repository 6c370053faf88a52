package com.qualaza.dongwu.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.ad.OpeningAd;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.player.PlayerStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

	/** The body as Volley's StringRequest hands it over: UTF-8 bytes read by the header's charset. */
	static String asVolleyGivesIt(String body) throws Exception {
		return new String(body.getBytes("UTF-8"),
				HttpHeaderParser.parseCharset(Collections.singletonMap("Content-Type", "application/json")));
	}

	@Test
	public void programListAnswerParsesAfterTheCallersRedecode() throws Exception {
		String response = asVolleyGivesIt("{\"programCount\":\"120\",\"programs\":[{\"audioId\":\"9120\",\"catId\":\"3\","
				+ "\"catName\":\"文化\",\"title\":\"第120期 冬吴\",\"description\":\"说明\",\"audioUrl\":\"http://media.example/a/120.mp3\","
				+ "\"webUrl\":\"http://app.example/120.html\",\"pubDate\":\"2014-05-01 08:00:00\",\"issue\":\"120\","
				+ "\"photo\":\"http://media.example/s.jpg\",\"bigThumb\":\"http://media.example/b.jpg\",\"category\":\"文化\"}]}");
		// 与 CategoryActivity 等相同：ISO-8859-1 → UTF-8
		String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
		Program p = new Gson().fromJson(responseStr, Programs.class).getPrograms().get(0);
		assertEquals("第120期 冬吴", p.getTitle());
		assertEquals("9120|3|文化|说明|http://media.example/a/120.mp3|http://app.example/120.html|2014-05-01 08:00:00|120"
				+ "|http://media.example/s.jpg|http://media.example/b.jpg|文化",
				p.getAudioId() + "|" + p.getCatId() + "|" + p.getCatName() + "|" + p.getDescription() + "|"
						+ p.getAudioUrl() + "|" + p.getWebUrl() + "|" + p.getPubDate() + "|" + p.getIssue() + "|"
						+ p.getPhoto() + "|" + p.getBigThumb() + "|" + p.getCategory());

		// PlayerService gets it back from an intent with its playback state; Gson never writes that.
		p.setCurrPosition(42000);
		p.setStatus(PlayerStatus.PAUSE);
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Program back = Program.CREATOR.createFromParcel(parcel);
		assertEquals("9120 第120期 冬吴 文化 http://media.example/b.jpg 42000 PAUSE", back.getAudioId() + " " + back.getTitle()
				+ " " + back.getCategory() + " " + back.getBigThumb() + " " + back.getCurrPosition() + " " + back.getStatus());
		assertEquals(-1, new Gson().toJson(p).indexOf("currPosition"));
	}

	@Test
	public void configParsesIntoConfigUrl() throws Exception {
		StringBuilder json = new StringBuilder("{");
		for (String key : new String[] { "opening_ad_url", "startAudioADUrl", "midAudioADUrl", "columnAdUrl", "showAdUrl",
				"audioNewListsUrl", "search_url", "versionInfoUrl", "shareUrl", "relateListUrl", "addCommentUrl", "getCommentUrl" }) {
			json.append('"').append(key).append("\":\"http:\\/\\/app.example\\/").append(key).append("?a=1\",\n");
		}
		json.append("\"categorys\":[{\"catename\":\"情感\"},{\"catename\":\"投资\"}]}");
		ConfigUrl c = ConfigUrl.getConfigUrl(asVolleyGivesIt(json.toString()));
		assertEquals("http://app.example/opening_ad_url?a=1", c.getOpeningAdUrl());
		assertEquals("http://app.example/audioNewListsUrl?a=1", c.getAudioNewListsUrl());
		assertEquals("http://app.example/getCommentUrl?a=1", c.getGetCommentUrl());
		assertEquals("[情感, 投资]", c.getCategorys().toString());

		// A key missing leaves it and every later field unset.
		ConfigUrl partial = ConfigUrl.getConfigUrl("{\"opening_ad_url\":\"x\"}");
		assertEquals("x", partial.getOpeningAdUrl());
		assertNull(partial.getStartAudioADUrl());
	}

	@Test
	public void adAndVersionAnswersParse() throws Exception {
		assertEquals("http://media.example/ad/mid.mp3",
				InsideAd.getStartAudioAd("{\"audioUrl\":\"http://media.example/ad/mid.mp3\"}").getAudioUrl());
		InsideAd column = InsideAd.getColumnAd("{\"id\":\"2\",\"imageUrl\":\"http://media.example/c.png\",\"linkUrl\":\"http://app.example/l\"}");
		assertEquals("http://media.example/c.png http://app.example/l", column.getImageUrl() + " " + column.getLinkUrl());
		OpeningAd opening = OpeningAd.getOpeningAd("{\"id\":\"1\",\"imgUrl\":\"http://media.example/o.png\",\"displayTime\":\"3\"}");
		assertEquals("http://media.example/o.png 3", opening.getImgUrl() + " " + opening.getDisplayTime());
		assertNull(OpeningAd.getOpeningAd("<html>"));
		VersionInfo v = new Gson().fromJson("{\"versionCode\":\"20\",\"description\":\"\\u65b0|fix\",\"downloadUrl\":\"http://media.example/d.apk\"}",
				VersionInfo.class);
		assertEquals("20 新|fix http://media.example/d.apk", v.getVersionCode() + " " + v.getDescription() + " " + v.getDownloadUrl());
	}
}
