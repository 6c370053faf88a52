/*
 * Adapts java.util.Observer for player updates: each update casts the notified data to Program and
 * passes it to onPlayStatusChanged.
 */
package com.qualaza.dongwu.player;

import com.qualaza.dongwu.entity.program.Program;

import java.util.Observable;
import java.util.Observer;

/**
 * 播放监听器<br>
 * 
 */
public abstract class PlayerWatcher implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		onPlayStatusChanged((Program) data);
	}

	public abstract void onPlayStatusChanged(Program program);
}
