/*
 * Wraps the app's SQLite database for two jobs: remembering playback position per audio in
 * memory_audio, and counting how often each ad is shown per showTime in photoADShow. The
 * constructor opens a writable database through DbHelper and every method reuses it, so closeDB
 * must be the last call on an instance. The tables enforce no uniqueness, so each insert first
 * checks whether a row exists, keeping one row per audio id and one per ad and showTime pair.
 */
package com.qualaza.dongwu.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualaza.dongwu.object.AdShow;
import com.qualaza.dongwu.object.Audio;

import java.util.ArrayList;
import java.util.List;

public class DBMemoryAudioService {
	public DbHelper helper;
	public SQLiteDatabase dw_db;
	
	
	public DBMemoryAudioService(Context context) {
		helper = new DbHelper(context);
		dw_db = helper.getWritableDatabase();
	}
	
	public void insertMemoryAudio(Audio bean){
		// An existing row is deleted and reinserted, so every column is replaced, title and URL
		// included.
		if(memoryAudioExist(bean.getAudioId() + "") == false){
			dw_db.execSQL("insert into memory_audio(playtime,alltime,playprogress,seekbarprogress,audioid,audiotitle,audiourl) values(?,?,?,?,?,?,?);",
					new Object[]{bean.getPlayTime(),bean.getAllTime(),bean.getPlayProgress(),bean.getSeekbarProgress(),bean.getAudioId(),bean.getTitle(),bean.getAudioURL()});
		}else{
			dw_db.execSQL("delete from memory_audio where audioid = ?",new String[]{bean.getAudioId() + ""});
			dw_db.execSQL("insert into memory_audio(playtime,alltime,playprogress,seekbarprogress,audioid,audiotitle,audiourl) values(?,?,?,?,?,?,?);",
					new Object[]{bean.getPlayTime(),bean.getAllTime(),bean.getPlayProgress(),bean.getSeekbarProgress(),bean.getAudioId(),bean.getTitle(),bean.getAudioURL()});			
		}
	}
	
	/**
	 * Walks every row and keeps the last one the cursor yields; returns null when the table is
	 * empty.
	 */
	public Audio fuzzyQuery() {
		Audio bean = null;
		Cursor cursor = dw_db.rawQuery("select * from memory_audio",null);
		if (cursor.moveToFirst()) {
			do {
				bean = collect(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bean;
	}
	
	/**
	 * Columns are read by name, so their order in the table does not matter.
	 */
	private Audio collect(Cursor cursor) {
		Audio bean = new Audio();
		
		bean.setPlayTime(cursor.getString(cursor.getColumnIndex("playtime")));
		bean.setAllTime(cursor.getString(cursor.getColumnIndex("alltime")));
		bean.setPlayProgress(cursor.getInt(cursor.getColumnIndex("playprogress")));
		bean.setAudioId(cursor.getInt(cursor.getColumnIndex("audioid")));
		bean.setTitle(cursor.getString(cursor.getColumnIndex("audiotitle")));
		bean.setAudioURL(cursor.getString(cursor.getColumnIndex("audiourl")));
		bean.setSeekbarProgress(cursor.getInt(cursor.getColumnIndex("seekbarprogress")));
		
		return bean;
	}
	
	/**
	 * Unlike insertMemoryAudio, an existing row only gets its four progress columns updated; title
	 * and URL keep their stored values.
	 */
	public void updateMemoryAudio(String playTime,String allTime,int playPro,int seekPro,String id,String title,String url){
		if(memoryAudioExist(id) == false){
			dw_db.execSQL("insert into memory_audio(playtime,alltime,playprogress,seekbarprogress,audioid,audiotitle,audiourl) values(?,?,?,?,?,?,?);",
					new Object[]{playTime,allTime,playPro,seekPro,id,title,url});
		}else{
			dw_db.execSQL("update memory_audio set playtime = ?,alltime = ?,playprogress = ?,seekbarprogress = ? where audioid = ?",new Object[]{playTime,allTime,playPro,seekPro,id});			
		}
	}
	
	private boolean memoryAudioExist(String audioId){
		// The id is bound as text, and SQLite applies the INTEGER affinity of audioid to it, so
		// "5" matches a stored 5.
		Cursor rawQuery = dw_db.rawQuery("select * from memory_audio where audioid = ?",new String[]{audioId});
		if(rawQuery.moveToFirst()){
			rawQuery.close();
			return true;
		}else{
			rawQuery.close();
			return false;
		}
	}
	
	public void deleteMemoryAudio(int audioIdNot){
		// Deletes every row except the given audio's, leaving only that one remembered.
		dw_db.execSQL("delete from memory_audio where audioid <> ?",new String[]{audioIdNot + ""});
	}
	
	public boolean adShowExist(String adId,String showTime){
		Cursor rawQuery = dw_db.rawQuery("select * from photoADShow where adId = ? and showTime = ?",new String[]{adId,showTime});
		if(rawQuery.moveToFirst()){
			rawQuery.close();
			return true;
		}else{
			rawQuery.close();
			return false;
		}
	}
	
	public void saveAdShow(String adId,String showTime){
		if(adShowExist(adId,showTime) == false){
			// The null lets AUTOINCREMENT assign _id; a first show stores a count of 1.
			dw_db.execSQL("insert into photoADShow VALUES (null,?,?,?)", new Object[]{adId,showTime,1});
		}else{
			// The stored count is read and written back plus one, e.g. 4 becomes 5. The read
			// cannot come back empty, because adShowExist has just found the row.
			int numbers = Integer.parseInt(findNumByAd(adId,showTime));		
			dw_db.execSQL("update photoADShow set showNum = ? where adId = ? and showTime = ?",new Object[]{(numbers+1),adId,showTime});			
		}
	}
	
	public String findNumByAd(String adId,String showTime){
		// Stays empty when no row matches the pair.
		String number = "";
		Cursor rawQuery = dw_db.rawQuery("select showNum from photoADShow where adId = ? and showTime = ?",new String[]{adId,showTime});
		
		if(rawQuery.moveToFirst()){
			number = rawQuery.getString(rawQuery.getColumnIndex("showNum"));
			
			rawQuery.close();
		}
		rawQuery.close();
		return number;
	}

	
	
	/**
	 * Returns every ad row, or an empty list (never null) when there are none.
	 */
	public List<AdShow> findAll() {
		List<AdShow> list = new ArrayList<AdShow>();
		Cursor cursor = dw_db.rawQuery("select * from photoADShow",null);
		if (cursor.moveToFirst()) {
			do {
				AdShow bean = collects(cursor);
				list.add(bean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	private AdShow collects(Cursor cursor) {
		AdShow bean = new AdShow();
		
		bean.setAdId(cursor.getString(cursor.getColumnIndex("adId")));		
		bean.setShowTime(cursor.getString(cursor.getColumnIndex("showTime")));
		bean.setShowNum(cursor.getInt(cursor.getColumnIndex("showNum")));
		
		return bean;
	}
	
	public void deleteAdShow(String adId){
		// Removes the ad's counts for all showTime values.
		dw_db.execSQL("delete from photoADShow where adId = ?",new String[]{adId});
	}
	
	
	public void closeDB(){
		// After this, the instance's database cannot be used again.
		dw_db.close();
	}
	
	
	
}
