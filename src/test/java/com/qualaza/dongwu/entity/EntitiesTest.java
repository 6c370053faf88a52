/*
 * Checks entity parsing and parceling with the strings the app actually receives. asVolleyGivesIt
 * reproduces Volley's decoding with the charset taken from a JSON Content-Type, and the app
 * re-reads that text as ISO-8859-1 bytes to recover the UTF-8 text. The Program test covers a
 * Parcel round trip of the playback state, and the config test covers full and cut-short ConfigUrl
 * JSON.
 */
package com.qualaza.dongwu.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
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
		// The header names no charset, so parseCharset falls back to ISO-8859-1 and each UTF-8
		// byte becomes one char; encoding that text as ISO-8859-1 gives back the original bytes
		// exactly.
		return new String(body.getBytes("UTF-8"),
				HttpHeaderParser.parseCharset(Collections.singletonMap("Content-Type", "application/json")));
	}

	@Test
	public void programKeepsItsPlaybackStateThroughAParcel() throws Exception {
		String response = asVolleyGivesIt("{\"programCount\":\"120\",\"programs\":[{\"audioId\":\"9120\",\"catId\":\"3\","
				+ "\"catName\":\"文化\",\"title\":\"第120期 冬吴\",\"description\":\"说明\",\"audioUrl\":\"http://media.example/a/120.mp3\","
				+ "\"webUrl\":\"http://app.example/120.html\",\"pubDate\":\"2014-05-01 08:00:00\",\"issue\":\"120\","
				+ "\"photo\":\"http://media.example/s.jpg\",\"bigThumb\":\"http://media.example/b.jpg\",\"category\":\"文化\"}]}");
		// 与 CategoryActivity 等相同：ISO-8859-1 → UTF-8
		String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
		Program p = new Gson().fromJson(responseStr, Programs.class).getPrograms().get(0);
		// PlayerService gets it back from an intent with its playback state; Gson never writes that.
		p.setCurrPosition(42000);
		p.setStatus(PlayerStatus.PAUSE);
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Rewinds before reading, because createFromParcel reads the fields in the order
		// writeToParcel wrote them.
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
			// Each value is its own key's URL with escaped slashes, so any getter can be checked
			// against its key; the trailing comma is needed because categorys comes after the last
			// key.
			json.append('"').append(key).append("\":\"http:\\/\\/app.example\\/").append(key).append("?a=1\",\n");
		}
		json.append("\"categorys\":[{\"catename\":\"情感\"},{\"catename\":\"投资\"}]}");
		// The category names come out readable, so getConfigUrl itself must undo the ISO-8859-1
		// decoding of non-ASCII text.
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
}
