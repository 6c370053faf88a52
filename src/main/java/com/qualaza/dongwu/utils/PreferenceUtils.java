/*
 * Wraps a single private SharedPreferences file with typed save and get methods for string, int,
 * long and boolean. Each call opens the file again through a ContextWrapper around a context held
 * in a static field. Save methods commit at once and return false only if an exception is thrown.
 * Get methods return "", 0, 0L or false when the key is missing or an exception is caught, so
 * callers cannot tell a stored default from an absent key.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * 
 * Description: PreferenceUtils
 * 
 */
public class PreferenceUtils {

	public final static String VALUE_SORT_INDEX = "sort_index";
	public final static String VALUE_CREATE_TIME = "create_time";
	
	// 是它主页还是分类
	public final static String VALUE_SEARCH = "Search";
	public final static String VALUE_MAIN = "Main";
	public final static String VALUE_DOWN_MANAGER = "DownManager";
	public final static String VALUE_CATEGORY = "Category";

	public final static String VALUE_ASC_SORT = "pub_date_asc";
	public final static String VALUE_DESC_SORT = "pub_date_desc";
	public final static String KEY_CURR_ISSUE = "curr_issue";
	public final static String KEY_CURR_TITLE = "curr_title";
	public final static String KEY_CURR_DESC = "curr_desc";
	public final static String KEY_IS_PLAY = "is_play";
	public final static String KEY_DURATION = "duration";
	public final static String KEY_CURR_POSITION = "curr_position";
	public final static String KEY_IS_FIRST_PROGRAM = "is_first_program";
	// 是否是最后一个节目
	public final static String KEY_IS_LAST_PROGRAM = "is_last_program";
	public final static String KEY_IS_AUTO_PLAY = "is_auto_play";
	public final static String KEY_SAVE_PROGRAM_TOTAL_COUNT = "save_program_total_count";

	public final static String KEY_SAVE_OPENING_DATE = "save_opening_date";
	public final static String KEY_SAVE_SHOW_AD_DATE = "save_show_ad_date";
	public final static String KEY_SAVE_START_AUDIO_AD_DATE = "save_start_audio_ad_date";
	public final static String KEY_SAVE_MID_AUDIO_AD_DATE = "save_mid_audio_ad_date";
	public final static String KEY_SAVE_COLUMN_AD_DATE = "save_column_ad_date";
	public final static String KEY_IS_UPDATE_BY_ID = "is_update_by_id";
	public final static String KEY_PROGRAM_ID = "program_id";
	public final static String KEY_PROGRAM_STATE = "program_state";

	// 检查更新的毫秒数
	public final static String KEY_CHECK_UPDATE_MS_TIME = "check_update_ms_time";

	// 最后导入配置文件的毫秒数
	public final static String KEY_LAST_LOAD_CONFIG_MS_TIME = "last_load_config_ms_time";
	
	public final static String KEY_IS_FIRST_START_APP = "is_first_start_app";

	public final static String KEY_SORT = "sort";
	public final static String KEY_WHICH_MODULE = "which_module";
	public final static String KEY_TIMING_CLOSE_VAL = "timing_close_val";
	
	public final static String KEY_IS_TERMINATION = "isTermination";
	
	/**
	 * The file is readable only by this app.
	 */
	private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
	
	/**
	 * Every read and write in this class uses this one file name.
	 */
	public final static String DONGWU_PREF = "DongwuPreference";

	/**
	 * This field is static, so each new instance replaces the context for all existing ones.
	 * Before any constructor call it is null; the resulting exception is caught, so saves return
	 * false and reads return defaults.
	 */
	private static Context mContext;
	
	public PreferenceUtils(Context context) {
		mContext = context; 
	}
	
	public boolean savePreferenceStr(String PrefKey, String PrefValue) {
		// commit writes synchronously, but its boolean result is ignored, so true here only means
		// no exception was thrown.
		boolean succeeds = true;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			SharedPreferences.Editor prefEditor = cbhPref.edit();
			prefEditor.putString(PrefKey, PrefValue);
			prefEditor.commit();
		} catch (Exception e) {
			succeeds = false;
		}
		return succeeds;
	}

	/**
	 * A null PrefValue fails on unboxing inside the try, so the method returns false rather than
	 * throwing.
	 */
	public boolean savePreferenceInt(String PrefKey, Integer PrefValue) {
		boolean succeeds = true;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			SharedPreferences.Editor prefEditor = cbhPref.edit();
			prefEditor.putInt(PrefKey, PrefValue);
			prefEditor.commit();
		} catch (Exception e) {
			succeeds = false;
		}
		return succeeds;
	}

	public boolean savePreferenceLong(String PrefKey, long PrefValue) {
		boolean succeeds = true;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			SharedPreferences.Editor prefEditor = cbhPref.edit();
			prefEditor.putLong(PrefKey, PrefValue);
			prefEditor.commit();
		} catch (Exception e) {
			succeeds = false;
		}
		return succeeds;
	}
	
	/**
	 * A null Boolean also fails on unboxing inside the try and returns false.
	 */
	public boolean savePreferenceBoolean(String PrefKey, Boolean PrefValue) {
		boolean succeeds = true;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			SharedPreferences.Editor prefEditor = cbhPref.edit();
			prefEditor.putBoolean(PrefKey, PrefValue);
			prefEditor.commit();
		} catch (Exception e) {
			succeeds = false;
		}
		return succeeds;
	}

	/**
	 * If the key holds a value of another type, getString throws ClassCastException, which is
	 * swallowed, and "" is returned.
	 */
	public String getPreferenceStr(String RefKey) {
		String Result = "";
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			Result = cbhPref.getString(RefKey, "");
		} catch (Exception e) {
		}
		return Result;
	}

	/**
	 * A stored 0 and a missing key both return 0, and a type mismatch on the key also returns 0.
	 */
	public Integer getPreferenceInt(String RefKey) {
		Integer Result = 0;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			Result = cbhPref.getInt(RefKey, 0);
		} catch (Exception e) {
		}
		return Result;
	}

	/**
	 * Returns 0 when the key is missing or holds another type. Values such as
	 * KEY_CHECK_UPDATE_MS_TIME therefore read as 0 until first saved.
	 */
	public long getPreferenceLong(String RefKey) {
		long Result = 0;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			Result = cbhPref.getLong(RefKey, 0);
		} catch (Exception e) {
		}
		return Result;
	}
	
	/**
	 * Returns false when the key is missing or holds another type; unboxing the result gives
	 * false, not a NullPointerException.
	 */
	public Boolean getPreferenceBoolean(String RefKey) {
		Boolean Result = false;
		try {
			SharedPreferences cbhPref = new ContextWrapper(mContext).getSharedPreferences(
					DONGWU_PREF, PRIVATE_MODE);
			Result = cbhPref.getBoolean(RefKey, false);
		} catch (Exception e) {
		}
		return Result;
	}
	
}
