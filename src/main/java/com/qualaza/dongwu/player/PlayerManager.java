/*
 * Sends player commands to PlayerService as intents. Each public method builds an Intent aimed at
 * the service, with an action and extras, and passes it to startService. The service reads them in
 * onStartCommand in the order they were sent. List commands carry the whole program list and
 * status commands carry a PlayerStatus value. Results come back through PlayerChanger, whose
 * observers are added here.
 */
package com.qualaza.dongwu.player;

import android.content.Context;
import android.content.Intent;

import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.entity.program.Program;

import java.util.ArrayList;

/**
 * PlayerService管理者。
 * <p>
 * 每个命令以PlayerService.onStartCommand读取的action和extra启动服务。
 * </p>
 */
public class PlayerManager {
	private Context context;
	private static PlayerManager instance;

	private PlayerManager(Context context) {
		// The application context is kept so the long-lived singleton does not hold on to the
		// activity that first asked for it.
		this.context = context.getApplicationContext();
		// Without extras the service only starts; it ignores the intent.
		context.startService(new Intent(context, PlayerService.class));
	}

	/**
	 * Only the first caller's context is used: it creates the instance and starts the service;
	 * later contexts are ignored.
	 */
	public static PlayerManager getInstance(Context context) {
		if (null == instance) {
			instance = new PlayerManager(context);
		}
		return instance;
	}

	/** 初始化播放列表（上次播放的节目或第一个），不播放 */
	public void startService(ArrayList<Program> programList) {
		context.startService(getListIntent(Constant.KEY_PLAYER_LIST_ACTION, programList));
	}

	/** 播放列表中的某个节目 */
	public void play(String programId, ArrayList<Program> programList) {
		Intent intent = getListIntent(Constant.KEY_PLAYER_ID_LIST_ACTION, programList);
		// The id picks which program of the sent list to play.
		intent.putExtra(Constant.KEY_PLAYER_ID, programId);
		context.startService(intent);
	}

	/** 设置当前节目和列表，不播放 */
	public void play(Program program, ArrayList<Program> programList) {
		Intent intent = getListIntent(Constant.KEY_PLAYER_PROGRAM_LIST_ACTION, programList);
		// The Program goes as a Parcelable extra, like the entries of the list.
		intent.putExtra(Constant.KEY_PLAYER_CURR_PROGRAM, program);
		context.startService(intent);
	}

	/** 更新播放列表，当前节目为第一个，不播放 */
	public void updatePlayList(ArrayList<Program> programList) {
		context.startService(getListIntent(Constant.KEY_PLAYER_UPDATE_PLAY_LIST, programList));
	}

	/** 更新播放列表并播放第一个 */
	public void updatePrevPlayList(ArrayList<Program> programList) {
		context.startService(getListIntent(Constant.KEY_PLAYER_UPDATE_PREV_PLAY_LIST, programList));
	}

	/** 更新播放列表并播放最后一个 */
	public void updateNextPlayList(ArrayList<Program> programList) {
		context.startService(getListIntent(Constant.KEY_PLAYER_UPDATE_NEXT_PLAY_LIST, programList));
	}

	/** 上一首（列表中更旧的一期） */
	public void prev() {
		context.startService(getStatusIntent(PlayerStatus.PREV));
	}

	/** 下一首（列表中更新的一期） */
	public void next() {
		context.startService(getStatusIntent(PlayerStatus.NEXT));
	}

	public void playOrPause() {
		context.startService(getStatusIntent(PlayerStatus.PLAY_OR_PAUSE));
	}

	/** 停止播放，回到当前列表的第一个 */
	public void termination() {
		context.startService(getStatusIntent(PlayerStatus.TERMINATION));
	}

	/** @param progress 毫秒数（十进制字符串） */
	public void seekTo(String progress) {
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(Constant.KEY_PLAYER_PROGRESS_ACTION);
		// The position travels as a decimal string, not an int, e.g. "90000" for a minute and a
		// half.
		intent.putExtra(Constant.KEY_PLAYER_PROGRESS, progress);
		context.startService(intent);
	}

	/** 添加监听者 */
	public void addObserver(PlayerWatcher observer) {
		// Observers are held by the PlayerChanger singleton, not by this manager, so an observer
		// stays registered until removeObserver is called with it.
		PlayerChanger.getInstance().addObserver(observer);
	}

	/** 删除监听者 */
	public void removeObserver(PlayerWatcher observer) {
		PlayerChanger.getInstance().deleteObserver(observer);
	}

	private Intent getListIntent(String action, ArrayList<Program> programList) {
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(action);
		// Every list command carries the whole list under the same key, whatever its action.
		intent.putParcelableArrayListExtra(Constant.KEY_PLAYER_LIST, programList);
		return intent;
	}

	private Intent getStatusIntent(PlayerStatus status) {
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(Constant.KEY_PLAYER_STATUS_ACTION);
		// PlayerStatus travels as a Serializable enum extra under KEY_PLAYER_STATUS, with the
		// shared status action.
		intent.putExtra(Constant.KEY_PLAYER_STATUS, status);
		return intent;
	}
}
