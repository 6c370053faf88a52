/*
 * Maps DownloadEntity objects to rows of table download_entity and reads them back through the
 * private query, which builds one entity per row. getDb also serves HisProgramController, so both
 * tables live in the DbHelper database. addOrUpdate stores every field, so DownloadTask can call
 * it on each progress report. sort_index is set only on insert and afterwards only by updateById,
 * so a reorder survives later updates.
 */
package com.qualaza.dongwu.db.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.db.DbHelper;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表的数据库操作 (table download_entity, one row per id).
 */
public class DownloadEntityController {
	private static final String TABLE = "download_entity";
	private static DbHelper helper;

	/**
	 * The database of both controllers, through one helper for the application context (a new one
	 * when that context changes).
	 */
	static synchronized SQLiteDatabase getDb() {
		Context context = App.getContext();
		if (helper == null || helper.context != context) {
			helper = new DbHelper(context);
		}
		// getWritableDatabase is called on every access; the open helper hands back the database
		// it already opened.
		return helper.getWritableDatabase();
	}

	/** Null when the id is not in the list. */
	public static DownloadEntity queryById(String id) {
		// Ids stay unique through the update-then-insert in addOrUpdate, so at most one row
		// matches.
		List<DownloadEntity> entities = query("id = ?", new String[] { id }, null);
		return entities.isEmpty() ? null : entities.get(0);
	}

	/**
	 * The entities whose status is NOT the given one, in the order they were added: with COMPLETED,
	 * the downloads still to finish.
	 */
	public static List<DownloadEntity> queryDownloadEntityByState(DownloadStatus status) {
		// status.name() matches the stored text because addOrUpdate writes the status with name()
		// too.
		return query("status != ?", new String[] { status.name() }, "create_time");
	}

	/**
	 * All entities (never null), ordered by the "sort" preference: the stored index
	 * (sort_index), publication date (pub_date_asc / pub_date_desc), otherwise the time added.
	 */
	public static List<DownloadEntity> queryAllDownloadEntity() {
		String sort = App.getPreferenceUtils().getPreferenceStr(PreferenceUtils.KEY_SORT);
		// This order applies when the preference is unset or holds an unknown value.
		String orderBy = "create_time";
		if (PreferenceUtils.VALUE_SORT_INDEX.equals(sort)) {
			// create_time breaks ties, so rows with the same sort_index or pub_date_ms keep the
			// order they were added.
			orderBy = "sort_index, create_time";
		} else if (PreferenceUtils.VALUE_ASC_SORT.equals(sort)) {
			orderBy = "pub_date_ms, create_time";
		} else if (PreferenceUtils.VALUE_DESC_SORT.equals(sort)) {
			orderBy = "pub_date_ms desc, create_time";
		}
		return query(null, null, orderBy);
	}

	/** Updates the row of the entity's id, or adds it after the last sort index. */
	public static synchronized void addOrUpdate(DownloadEntity entity) {
		SQLiteDatabase db = getDb();
		ContentValues values = new ContentValues();
		values.put("id", entity.getId());
		values.put("status", entity.getStatus().name());
		values.put("progress", entity.getProgress());
		values.put("file_size", entity.getFileSize());
		values.put("path", entity.getPath());
		values.put("title", entity.getTitle());
		values.put("pub_date", entity.getPubDate());
		values.put("pub_date_ms", entity.getPubDateMS());
		values.put("create_time", entity.getCreateTime());
		values.put("catid", entity.getCatid());
		values.put("url", entity.getUrl());
		values.put("web_url", entity.getWebUrl());
		values.put("description", entity.getDesc());
		values.put("issue", entity.getIssue());
		values.put("photo", entity.getPhoto());
		values.put("big_photo", entity.getBigPhoto());
		values.put("category", entity.getCategory());
		// Update first: an existing row keeps its sort_index, and 0 rows changed means the id is
		// new.
		if (db.update(TABLE, values, "id = ?", new String[] { entity.getId() }) == 0) {
			// New rows go to the end: with indexes 1, 2 and 5 the new row gets 6; on an empty
			// table ifnull gives 0+1 = 1.
			values.put("sort_index", DatabaseUtils.longForQuery(db,
					"select ifnull(max(sort_index), 0) + 1 from " + TABLE, null));
			db.insert(TABLE, null, values);
		}
	}

	public static void delete(String id) {
		getDb().delete(TABLE, "id = ?", new String[] { id });
	}

	/** Stores the position (1-based) the entity was dragged to. */
	public static void updateById(String sortIndex, String id) {
		ContentValues values = new ContentValues();
		// Only sort_index changes; an unknown id updates no row.
		values.put("sort_index", sortIndex);
		getDb().update(TABLE, values, "id = ?", new String[] { id });
	}

	private static List<DownloadEntity> query(String selection, String[] args, String orderBy) {
		List<DownloadEntity> entities = new ArrayList<DownloadEntity>();
		// Null columns selects all of them, so getColumnIndex can find each one by name.
		Cursor c = getDb().query(TABLE, null, selection, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				DownloadEntity entity = new DownloadEntity();
				entity.setId(c.getString(c.getColumnIndex("id")));
				// valueOf throws if the stored text is not a DownloadStatus constant name.
				entity.setStatus(DownloadStatus.valueOf(c.getString(c.getColumnIndex("status"))));
				entity.setProgress(c.getLong(c.getColumnIndex("progress")));
				entity.setFileSize(c.getLong(c.getColumnIndex("file_size")));
				entity.setPath(c.getString(c.getColumnIndex("path")));
				entity.setTitle(c.getString(c.getColumnIndex("title")));
				entity.setPubDate(c.getString(c.getColumnIndex("pub_date")));
				entity.setPubDateMS(c.getLong(c.getColumnIndex("pub_date_ms")));
				entity.setCreateTime(c.getString(c.getColumnIndex("create_time")));
				entity.setCatid(c.getString(c.getColumnIndex("catid")));
				entity.setUrl(c.getString(c.getColumnIndex("url")));
				entity.setWebUrl(c.getString(c.getColumnIndex("web_url")));
				entity.setDesc(c.getString(c.getColumnIndex("description")));
				entity.setIssue(c.getString(c.getColumnIndex("issue")));
				entity.setPhoto(c.getString(c.getColumnIndex("photo")));
				entity.setBigPhoto(c.getString(c.getColumnIndex("big_photo")));
				entity.setCategory(c.getString(c.getColumnIndex("category")));
				entities.add(entity);
			}
		} finally {
			// The cursor is closed even when valueOf throws partway through the rows.
			c.close();
		}
		return entities;
	}
}
