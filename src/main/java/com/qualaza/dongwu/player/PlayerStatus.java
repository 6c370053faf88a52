/*
 * Playback states and commands that PlayerService stores, saves and dispatches on.
 */
package com.qualaza.dongwu.player;

/**
 * 播放状态标识<br>
 * 
 */
public enum PlayerStatus {
	NULL,INIT, PLAY, BUFFERING, PAUSE, PLAY_OR_PAUSE, PREV, NEXT, SEEKTO, STOP, TERMINATION, PHONE
}
