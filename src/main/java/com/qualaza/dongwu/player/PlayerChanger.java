/*
 * Publishes playback changes: one shared Observable to which the player side passes the current
 * Program, which each observer receives.
 */
package com.qualaza.dongwu.player;

import com.qualaza.dongwu.entity.program.Program;

import java.util.Observable;

/**
 * 播放状态变化者
 * <p>
 * PlayerService通过它通知PlayerWatcher播放状态变化
 * </p>
 */
public class PlayerChanger extends Observable {
	private static PlayerChanger instance;

	private PlayerChanger() {
	}

	public static PlayerChanger getInstance() {
		if (null == instance) {
			instance = new PlayerChanger();
		}
		return instance;
	}

	/**
	 * 播放状态改变通知
	 * @param program 当前节目
	 */
	public void notifyDataChanged(Program program) {
		// Without setChanged first, notifyObservers would skip every observer.
		setChanged();
		notifyObservers(program);
	}
}
