package com.qualaza.dongwu.player;

/**
 * 短音频（广告）播放结束监听器<br>
 * 
 */
public interface PlayListener {

	/** Called once when the audio has ended, or could not be played. */
	void onPlayCompleted();
}
