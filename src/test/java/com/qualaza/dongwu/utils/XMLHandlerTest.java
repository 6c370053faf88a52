package com.qualaza.dongwu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualaza.dongwu.object.Audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XMLHandlerTest {

	@Test
	public void favouritesFileReadsBackInOrderWithoutWebUrl() throws Exception {
		Audio a = new Audio(7, 3, "冬吴 <第7期> & 更多", "说明\"引号\"", "http://media.example/a/7.mp3",
				"http://media.example/p/7.jpg", "2014-05-01 08:00:00", "http://app.example/7.html", "情感",
				null, null, null, 0, 0);
		Audio b = new Audio(12, 4, "t12", "d12", "http://media.example/a/12.mp3", "",
				"2014-06-01 08:00:00", null, "文化", null, null, null, 0, 0);
		XMLHandler handler = new XMLHandler();
		String xml = handler.getMyAudioListXMLStr(Arrays.asList(b, a));
		List<Audio> back = handler.getAudioList(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");

		assertEquals(2, back.size());
		Audio r = back.get(1);
		assertEquals(12, back.get(0).getAudioId());
		assertEquals(7, r.getAudioId());
		assertEquals(3, r.getCatId());
		assertEquals(a.getTitle(), r.getTitle());
		assertEquals(a.getDescription(), r.getDescription());
		assertEquals(a.getAudioURL(), r.getAudioURL());
		assertEquals(a.getPhoto(), r.getPhoto());
		assertEquals(a.getPubTime(), r.getPubTime());
		assertEquals("情感", r.getCatName());
		assertNull(r.getWebURL());

		String empty = handler.getMyAudioListXMLStr(new ArrayList<Audio>());
		assertEquals(0, handler.getAudioList(new ByteArrayInputStream(empty.getBytes("UTF-8")), "UTF-8").size());
	}
}
