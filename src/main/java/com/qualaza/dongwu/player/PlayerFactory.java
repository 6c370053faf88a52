/*
 * Plays one short audio clip at a time on its own MediaPlayer, kept apart from the main player
 * service. playUrl ends any clip still going, builds a fresh player and prepares it
 * asynchronously. The prepared, completion and error callbacks and a failed setDataSource all lead
 * to complete. complete releases the player and calls the stored listener once.
 */
package com.qualaza.dongwu.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 短音频（开机、插播广告）播放器，使用自己的MediaPlayer，不影响PlayerService。
 * 
 */
public class PlayerFactory {
	private static PlayerFactory instance;
	private MediaPlayer mediaPlayer;
	private PlayListener playListener;

	private PlayerFactory() {
	}

	public static PlayerFactory getInstance() {
		if (null == instance) {
			instance = new PlayerFactory();
		}
		return instance;
	}

	/**
	 * 播放url，结束或出错时回调onPlayCompleted。A clip still playing is ended first, so its caller
	 * is called back as well.
	 */
	public void playUrl(String url, PlayListener listener) {
		complete();
		playListener = listener;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A player released by an earlier playUrl may still fire its callbacks, so only
				// the current one is started or completed.
				if (mp == mediaPlayer) {
					mp.start();
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					complete();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == mediaPlayer) {
					complete();
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// onCompletion as well.
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			complete();
		}
	}

	/** 释放播放器并回调 */
	private void complete() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The listener is cleared before it is called, so a listener that starts another clip from
		// onPlayCompleted is not called back a second time by that playUrl's own complete.
		PlayListener listener = playListener;
		playListener = null;
		if (listener != null) {
			listener.onPlayCompleted();
		}
	}
}
