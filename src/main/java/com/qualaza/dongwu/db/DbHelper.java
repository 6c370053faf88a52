/*
 * Opens the dongwu_db SQLite database and, when it is first created, builds four tables:
 * remembered playback, ad show counts, downloads and program history. A version bump changes no
 * table; onUpgrade only sets the show_guide_image preference to 0.
 */
package com.qualaza.dongwu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualaza.dongwu.utils.PreferenceUtils;

/**
 * 建立数据库，并且在第一次使用的时候建表
 */
public class DbHelper extends SQLiteOpenHelper {
	public Context context;
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on devices that
	 * already have the database.
	 */
	public static int VERSION = 3;
	public static String database_name = "dongwu_db"; // 数据库名字
	
	/**
	 * Nothing makes adId and showTime unique; DBMemoryAudioService keeps one row per pair by
	 * checking before it inserts.
	 */
	private static final String DATABASE_CREATE_PHOTOADSHOW  = "create table if not exists photoADShow(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"adId VARCHAR,showTime VARCHAR,showNum INTEGER);";
	
	// 下载列表 (DownloadEntityController) and 播放历史 (HisProgramController)
	private static final String DATABASE_CREATE_DOWNLOAD_ENTITY = "create table if not exists download_entity(id VARCHAR PRIMARY KEY," +
			"status VARCHAR,progress INTEGER,file_size INTEGER,path VARCHAR,title VARCHAR,pub_date VARCHAR,pub_date_ms INTEGER," +
			"create_time INTEGER,catid VARCHAR,url VARCHAR,web_url VARCHAR,description VARCHAR,issue VARCHAR,photo VARCHAR," +
			"big_photo VARCHAR,category VARCHAR,sort_index INTEGER);";
	/**
	 * audio_id is the primary key, so the table holds at most one row per audio id.
	 */
	private static final String DATABASE_CREATE_HIS_PROGRAM = "create table if not exists his_program(audio_id VARCHAR PRIMARY KEY," +
			"title VARCHAR,audio_url VARCHAR,pub_date VARCHAR,page_num INTEGER);";
	
	public DbHelper(Context context) { 
		this(context,database_name, null, VERSION);
	}
	
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		// Overwrites the shared static values, so later one-argument constructors open this name
		// and version.
		VERSION = version;
		database_name = name;
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database does not exist yet. memory_audio has no primary key, so
		// keeping one row per audioid is left to DBMemoryAudioService.
		db.execSQL("create table if not exists memory_audio(playtime VARCHAR,alltime VARCHAR,playprogress INTEGER,"+
					"seekbarprogress INTEGER,audioid INTEGER,audiotitle VARCHAR,audiourl VARCHAR);");
		db.execSQL(DATABASE_CREATE_PHOTOADSHOW);
		db.execSQL(DATABASE_CREATE_DOWNLOAD_ENTITY);
		db.execSQL(DATABASE_CREATE_HIS_PROGRAM);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		PreferenceUtils preferenceUtils = new PreferenceUtils(context);
		preferenceUtils.savePreferenceInt("show_guide_image", 0);
	}
	
	

}
