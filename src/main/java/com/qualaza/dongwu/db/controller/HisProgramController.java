/*
 * Stores play history in table his_program, one row per program, in the database opened by
 * DownloadEntityController.getDb. The private query builds a HisProgram from each row's five
 * columns for both public readers.
 */
package com.qualaza.dongwu.db.controller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualaza.dongwu.entity.program.HisProgram;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放历史的数据库操作 (table his_program, one row per audio id).
 */
public class HisProgramController {
	private static final String TABLE = "his_program";

	/** Replaces the row of the same audio id. */
	public static void addOrUpdate(HisProgram hisProgram) {
		ContentValues values = new ContentValues();
		values.put("audio_id", hisProgram.getAudioId());
		values.put("title", hisProgram.getTitle());
		values.put("audio_url", hisProgram.getAudioUrl());
		values.put("pub_date", hisProgram.getPubDate());
		values.put("page_num", hisProgram.getPageNum());
		// Replacement relies on a unique key on audio_id in the table DbHelper creates; SQLite
		// REPLACE deletes the old row and inserts a new one, so nothing of the old row is kept.
		DownloadEntityController.getDb().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Never null. */
	public static List<HisProgram> queryAllHisProgram() {
		// No order is given, so rows come in whatever order SQLite returns them.
		return query(null, null);
	}

	/** Null when the program was never played. */
	public static HisProgram queryById(String audioId) {
		List<HisProgram> hisPrograms = query("audio_id = ?", new String[] { audioId });
		return hisPrograms.isEmpty() ? null : hisPrograms.get(0);
	}

	private static List<HisProgram> query(String selection, String[] args) {
		List<HisProgram> hisPrograms = new ArrayList<HisProgram>();
		// Goes through getDb, so it shares the helper, and the synchronization of getDb, with the
		// download list.
		Cursor c = DownloadEntityController.getDb().query(TABLE, null, selection, args, null, null, null);
		try {
			while (c.moveToNext()) {
				hisPrograms.add(new HisProgram(c.getString(c.getColumnIndex("audio_id")),
						c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("audio_url")),
						c.getString(c.getColumnIndex("pub_date")), c.getInt(c.getColumnIndex("page_num"))));
			}
		} finally {
			c.close();
		}
		return hisPrograms;
	}
}
