/*
 * Constants shared across the app: two remote http URLs, download limits, and string keys and
 * action names passed between components. It also holds integer message codes, player state flags
 * and a page size of 50. The string values, not the field names, are what gets matched, so a
 * changed value must be changed at both ends.
 */
package com.qualaza.dongwu;

public class Constant {
    /**
     * android
     */
    public static final String DONGWU_CONFIG = "http://app.example/dongwu/config_for_android_2.0.json";

    /**
     * Absolute http URL on the same host as DONGWU_CONFIG; moving the host means editing both.
     */
    public static final String MORE_APP = "http://app.example/download/html/moreapp_dongwu_android.html";

    /**
     * 最大任务数
     */
    public static final int MAX_DOWNLOAD_FILE_SIZE = 1;
    /**
     * 最大线程数
     */
    public static final int MAX_DOWNLOAD_THREAD_SIZE = 1;


    /**
     * These values act as lookup keys; data stored or sent under an old value is no longer found
     * if a value is edited.
     */
    public static final String KEY_DOWNLOAD_STATUS = "key_download_status";

    public static final String KEY_DOWNLOAD_ENTITY = "key_download_entity";

    public static final String KEY_DOWNLOAD_ENTITIES = "key_download_entities";

    public static final String KEY_DOWNLOAD_ACTION = "key_download_action";

    public static final String KEY_DOWNLOAD_HAS_ENTITIES_ACTION = "key_download_has_entities_action";

    public static final String KEY_DOWNLOAD_HAS_ENTITY_ACTION = "key_download_has_entity_action";

    /**
     * Posting a new Android notification with an id already in use replaces the shown one, so all
     * posts using this id share one slot.
     */
    public static final int NOTIFICATION_ID = 0;

    /**
     * 1001 and 2001 must stay distinct so a receiver switching on the code can tell the two
     * messages apart.
     */
    public static final int KEY_HANDLER_DATA_CHANGED = 1001;

    public static final int KEY_HANDLER_DATA = 2001;


    public static final String KEY_PLAYER_STATUS = "key_player_status";

    public static final String KEY_PLAYER_PROGRESS = "key_player_progress";

    /**
     * The value differs from the field name ("operate" is inserted), so match on the constant, not
     * on a string typed from its name.
     */
    public static final String KEY_PLAYER_STATUS_ACTION = "key_player_operate_status";

    public static final String KEY_PLAYER_PROGRESS_ACTION = "key_player_operate_progress";

    public static final String KEY_PLAYER_ID_ACTION = "key_player_operate_id";

    public static final String KEY_PLAYER_ID = "key_player_id";

    public static final String KEY_PLAYER_LIST = "key_player_list";

    public static final String KEY_PLAYER_CURR_PROGRAM = "key_player_program";

    public static final String KEY_PLAYER_LIST_ACTION = "key_player_list_action";

    /**
     * 节目,中，广告更新以及播放
     */
    public static final String KEY_PLAYER_PROGRAM_LIST_ACTION = "key_player_program_list_action";

    /**
     * 根据id更新播放列表
     */
    public static final String KEY_PLAYER_ID_LIST_ACTION = "key_player_id_list_action";

    /**
     * Each string must differ from every other key here, or two kinds of update would be confused.
     */
    public static final String KEY_PLAYER_UPDATE_PLAY_LIST = "key_player_update_play_list";
    public static final String KEY_PLAYER_UPDATE_NEXT_PLAY_LIST = "key_player_update_next_play_list";
    public static final String KEY_PLAYER_UPDATE_PREV_PLAY_LIST = "key_player_update_prev_play_list";

    /**
     * Not bit flags: 0x07 equals 0x01 | 0x02 | 0x03, so states must be compared with ==, never
     * tested with &.
     */
    public static final int FLAG_INIT = 0x01;
    public static final int FLAG_BUFFERING = 0x02;
    public static final int FLAG_CHANGED = 0X03;
    public static final int FLAG_AUTO_PLAY = 0x07;
    public static final int FLAG_TERMINATION = 0x08;
    /**
     * 每页显示多少个
     */
    public static final int PER_PAGE_NUM = 50;
}
