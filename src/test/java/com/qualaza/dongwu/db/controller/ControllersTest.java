/*
 * Drives the download and history controllers against Robolectric's database. entity builds a
 * download row whose publication time in ms comes from TextUtils. ids saves a sort key in
 * preferences and joins the ids in the order queryAllDownloadEntity returns them. Each test starts
 * from an empty database, so the expected id strings depend only on the rows that test adds.
 */
package com.qualaza.dongwu.db.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.HisProgram;
import com.qualaza.dongwu.utils.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

	static DownloadEntity entity(String id, String pubDate, String createTime) {
		DownloadEntity e = new DownloadEntity();
		e.setId(id);
		e.setTitle("第" + id + "期");
		e.setPubDate(pubDate);
		e.setPubDateMS(TextUtils.getPubDateMS(pubDate));
		e.setCreateTime(createTime);
		e.setPath("/sdcard/dongwu/download/" + id + ".mp3");
		return e;
	}

	static String ids(String sort) {
		// The sort order is read from this preference at query time, so saving it first is what
		// switches the order.
		App.getPreferenceUtils().savePreferenceStr("sort", sort);
		StringBuilder sb = new StringBuilder();
		for (DownloadEntity e : DownloadEntityController.queryAllDownloadEntity()) {
			sb.append(e.getId());
		}
		return sb.toString();
	}

	@Test
	public void downloadRowsAreStoredUpdatedDeletedAndListedInEachSortOrder() {
		DownloadEntityController.addOrUpdate(entity("1", "2014-01-02 08:00:00", "100"));
		DownloadEntityController.addOrUpdate(entity("2", "2014-03-01 08:00:00", "200"));
		DownloadEntityController.addOrUpdate(entity("3", "2014-02-01 08:00:00", "300"));
		// Worked orders: create times 100, 200 and 300 give 123; publication dates Jan 2, Mar 1
		// and Feb 1 give 132 ascending and 231 descending; an empty key and sort_index both give
		// the insertion order.
		assertEquals("123", ids(""));
		assertEquals("123", ids("create_time"));
		assertEquals("132", ids("pub_date_asc"));
		assertEquals("231", ids("pub_date_desc"));
		assertEquals("123", ids("sort_index"));
		// EditDownListActivity's drop: 1-based positions in the new order 3, 1, 2
		DownloadEntityController.updateById("1", "3");
		DownloadEntityController.updateById("2", "1");
		DownloadEntityController.updateById("3", "2");
		assertEquals("312", ids("sort_index"));

		DownloadEntity done = entity("2", "2014-03-01 08:00:00", "200");
		done.setStatus(DownloadStatus.COMPLETED);
		done.setProgress(500);
		done.setFileSize(500);
		// addOrUpdate on an existing id replaces its fields but keeps its place in the sort_index
		// order, as the repeated 312 below confirms.
		DownloadEntityController.addOrUpdate(done);
		DownloadEntity read = DownloadEntityController.queryById("2");
		assertEquals("COMPLETED 500 500 第2期 /sdcard/dongwu/download/2.mp3", read.getStatus() + " " + read.getProgress() + " "
				+ read.getFileSize() + " " + read.getTitle() + " " + read.getPath());
		assertEquals("312", ids("sort_index"));
		// DownloadChanger resumes the ones not completed
		List<DownloadEntity> notCompleted = DownloadEntityController.queryDownloadEntityByState(DownloadStatus.COMPLETED);
		assertEquals(2, notCompleted.size());
		assertEquals("1 NOTHING, 3 NOTHING", notCompleted.get(0).getId() + " " + notCompleted.get(0).getStatus() + ", "
				+ notCompleted.get(1).getId() + " " + notCompleted.get(1).getStatus());

		// After the delete, the remaining rows keep their relative order, and a newly added row
		// goes after them, giving 324.
		DownloadEntityController.delete("1");
		assertNull(DownloadEntityController.queryById("1"));
		assertEquals("32", ids("sort_index"));
		DownloadEntityController.addOrUpdate(entity("4", "2014-04-01 08:00:00", "400"));
		assertEquals("324", ids("sort_index"));
	}

	@Test
	public void historyKeepsOneRowPerProgram() {
		// Rows are keyed by program id: the second add of 9120 replaces the first, so two rows
		// remain and 9120 now holds page 2; a null date is accepted.
		HisProgramController.addOrUpdate(new HisProgram("9120", "第120期", "http://media.example/120.mp3", null, 3));
		HisProgramController.addOrUpdate(new HisProgram("9101", "第101期", "http://media.example/101.mp3", "2014-01-01", 3));
		HisProgramController.addOrUpdate(new HisProgram("9120", "第120期", "http://media.example/120.mp3", null, 2));
		assertEquals(2, HisProgramController.queryAllHisProgram().size());
		assertEquals(2, HisProgramController.queryById("9120").getPageNum());
		assertNull(HisProgramController.queryById("9001"));
	}
}
