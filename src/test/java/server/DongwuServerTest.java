package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each endpoint family of the stand-in server answers from its data file. */
public class DongwuServerTest {
	private static DongwuServer server;

	@BeforeClass
	public static void start() throws IOException {
		server = DongwuServer.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + path).openConnection();
	}

	private static byte[] bytes(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String get(String path) throws IOException {
		return new String(bytes(open(path)), StandardCharsets.UTF_8);
	}

	private static JsonObject json(String path) throws IOException {
		return JsonParser.parseString(get(path)).getAsJsonObject();
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Issues of a Programs body, in order. */
	private static String issues(JsonObject programs) {
		StringBuilder b = new StringBuilder();
		for (JsonElement p : programs.getAsJsonArray("programs")) {
			b.append(b.length() == 0 ? "" : ",").append(p.getAsJsonObject().get("issue").getAsString());
		}
		return b.toString();
	}

	@Test
	public void configsPointAtTheServerAndCarryLastModified() throws IOException {
		JsonObject c = json("/config_for_android_2.0.json");
		String app = "http://app.example:" + server.port;
		assertEquals(app + "/api/programs?client=android", c.get("audioNewListsUrl").getAsString());
		assertEquals(app + "/api/comments", c.get("getCommentUrl").getAsString());
		assertEquals(8, c.getAsJsonArray("categorys").size());
		assertEquals(c, json("/dongwu/config_for_android_2.0.json"));
		assertEquals("application/json", open("/config_for_android_2.0.json").getContentType());
		assertEquals(app + "/dongwu/audioList?client=android", json("/dongwu/config_for_android.json").get("audioListsUrl").getAsString());
		for (String path : new String[] {"/config_for_android_2.0.json", "/dongwu/config_for_android.json"}) {
			HttpURLConnection head = open(path);
			head.setRequestMethod("HEAD");
			assertEquals(200, head.getResponseCode());
			assertTrue(head.getLastModified() > 0 && head.getLastModified() <= System.currentTimeMillis());
		}
	}

	@Test
	public void listsPageByFiftyNewestFirstAndFilter() throws IOException {
		JsonObject bare = json("/api/programs?client=android");
		assertEquals("120", bare.get("programCount").getAsString());
		assertTrue(issues(bare).startsWith("120,119,") && issues(bare).endsWith(",101"));
		String page1 = issues(json("/api/programs?client=android&page=1"));
		assertTrue(page1.startsWith("50,49,") && page1.endsWith(",11,10,09,08,07,06,05,04,03,02,01"));
		assertEquals("", issues(json("/api/programs?client=android&page=4")));
		// The category name arrives percent-encoded or as raw UTF-8 bytes.
		JsonObject cat = json("/api/programs?client=android&catename=" + enc("情感"));
		assertEquals(cat, json("/api/programs?client=android&catename=情感"));
		assertEquals("113,105,97,89,81,73,65,57,49,41,33,25,17,09,01", issues(cat));
		assertEquals("情感", cat.getAsJsonArray("programs").get(0).getAsJsonObject().get("category").getAsString());
		// Search covers titles (长尾理论 is one title) and descriptions (身边小事 is in every seventh).
		assertEquals("102", issues(json("/api/search?key=" + enc("长尾理论"))));
		assertEquals(17, json("/api/search?key=" + enc("身边小事")).getAsJsonArray("programs").size());
		assertEquals("null", get("/api/search?key=" + enc("没有这个词")));
		assertEquals("105,97,89,81,73", issues(json("/api/related?catename=" + enc("情感") + "&id=9113")));
	}

	@Test
	public void commentsPageByTwentyAndPostIsStored() throws IOException {
		String list = "/api/comments?newsid=9119&catid=7&url_long=http://app.example/program/9119.html&page=";
		assertEquals(1, JsonParser.parseString(get(list + 1)).getAsJsonArray().size());
		for (int i = 1; i <= 20; i++) {
			HttpURLConnection post = open("/api/comment/add");
			post.setDoOutput(true);
			try (OutputStream out = post.getOutputStream()) {
				out.write(("newsid=9119&catid=7&username=" + enc("用户") + "&content=" + enc("评论" + i)).getBytes(StandardCharsets.UTF_8));
			}
			assertEquals("{\"msg\":\"发表成功\"}", new String(bytes(post), StandardCharsets.UTF_8));
		}
		JsonArray page1 = JsonParser.parseString(get(list + 1)).getAsJsonArray();
		assertEquals(20, page1.size());
		assertEquals("评论20", page1.get(0).getAsJsonObject().get("content").getAsString());
		assertTrue(Long.parseLong(page1.get(0).getAsJsonObject().get("addtime").getAsString()) * 1000 <= System.currentTimeMillis());
		JsonArray page2 = JsonParser.parseString(get(list + 2)).getAsJsonArray();
		assertEquals("受益匪浅", page2.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(1, page2.size());
		assertEquals("", get(list + 3));
	}

	@Test
	public void olderApiPagesByTwentyAndSearches() throws IOException {
		JsonArray page1 = json("/dongwu/audioList?client=android").getAsJsonArray("audioList");
		assertEquals(20, page1.size());
		assertEquals("9120", page1.get(0).getAsJsonObject().get("audioID").getAsString());
		JsonArray page6 = json("/dongwu/audioList?client=android&page=6").getAsJsonArray("audioList");
		assertEquals("9001", page6.get(19).getAsJsonObject().get("audioID").getAsString());
		assertEquals(0, json("/dongwu/audioList?client=android&page=7").getAsJsonArray("audioList").size());
		assertEquals("长尾理论", json("/dongwu/search?key=" + enc("长尾")).getAsJsonArray("audioList").get(0).getAsJsonObject().get("title").getAsString());
		assertEquals("application/json; charset=UTF-8", open("/dongwu/version").getContentType());
	}

	@Test
	public void adsVersionAndStatistics() throws IOException {
		assertEquals("3", json("/ad/opening?client=android&n=1&version=V2.0").get("displayTime").getAsString());
		assertTrue(json("/dongwu/ad/opening?client=android").getAsJsonObject("imgUrl").get("hdpi").getAsString().startsWith("http://media.example"));
		assertTrue(json("/ad/midAudio").get("audioUrl").getAsString().endsWith(".mp3"));
		assertTrue(json("/ad/column?client=android").get("linkUrl").getAsString().startsWith("http://app.example"));
		String version = get("/api/version");
		assertTrue(version.chars().allMatch(ch -> ch < 0x80));
		assertEquals("20", JsonParser.parseString(version).getAsJsonObject().get("versionCode").getAsString());
		assertEquals("2", get("/ad/adViewStat?productCode=android_dongwu_cn&version=2.0&n=7&adsid=4,5&viewDate=2014-05-01,2014-05-01&viewCount=2,3"));
		assertEquals("4,5", server.stats("adViewStat").get(0).get("adsid"));
		get("/stat/saveAndroidDongwuVisitor?n=7&StartTime=1&EndTime=2&viewArticleCount=0&newsIds=&catIds=");
		assertEquals("7", server.stats("saveAndroidDongwuVisitor").get(0).get("n"));
	}

	@Test
	public void mediaHonoursRangeAndImagesArePng() throws IOException {
		byte[] all = bytes(open("/audio/9120.mp3"));
		assertEquals(DongwuServer.AUDIO_LENGTH, all.length);
		HttpURLConnection part = open("/audio/9120.mp3");
		part.setRequestProperty("Range", "bytes=1000-");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 1000-" + (all.length - 1) + "/" + all.length, part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(all, 1000, all.length), bytes(part));
		byte[] png = bytes(open("/img/9120_s.png"));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		assertTrue(get("/download/html/help_dongwu_android_1.1.0.html").contains("<html>"));
	}
}
