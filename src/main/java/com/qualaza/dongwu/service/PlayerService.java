/*
 * Runs one MediaPlayer that plays a requested audio, optionally preceded by a start ad on the
 * first request or by a mid ad, and mirrors its state onto Main's static seek bar, time label and
 * buttons. onStart reads play and toggle requests from intent extras. play picks a downloaded file
 * or the network URL and prepares it asynchronously; onPrepared then seeks and starts.
 * onCompletion chains from an ad to the main audio, or broadcasts a request for the next item. Two
 * one-second timers post to Handlers that refresh progress and elapsed time and apply a deferred
 * pause.
 */
package com.qualaza.dongwu.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.ui.Main;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.WebUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放服务
 */
public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Created once in onCreate and reused for every play through reset. onDestroy sets it to null,
	 * and every timer task and handler checks for that before using it.
	 */
	public MediaPlayer mediaPlayer;
	public boolean isLocalFile = false;
	private String playTimeStr;
	private Timer progressTimer;
	private Timer playingTimer;
	/**
	 * Last raw seek bar value seen while playing; onCompletion asks for the next audio only when
	 * it reached 99.
	 */
	private int lastDragProgress = 0;
	/**
	 * Stays true until the start ad completes once. Together with a non-null startAdAudioUrl, it
	 * marks the current playback as the start ad.
	 */
	private boolean isFirstPlays = true;
	/**
	 * Current position in milliseconds, refreshed on each progress tick.
	 */
	public static int position;
	private Bundle bundle = null;
	private String audioUrl = null;
	private String startAdAudioUrl; // 启动广告
	private String intervalAudioUrl; // 中间间隔广告
	/**
	 * True while the mid ad plays, so onCompletion knows to follow it with audioUrl.
	 */
	private boolean isIntervalPlays = false;
	/**
	 * False from a new play request until onPrepared. While false, toggle requests only flip
	 * pendingPause instead of pausing.
	 */
	private boolean isPlaying = false;
	/**
	 * Flipped by notPlayPause; the next elapsed-time tick during playback pauses the player and
	 * clears the flag.
	 */
	private boolean pendingPause = false;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}

		// Both timers fire at once and then every 1000 ms on their own threads. Their tasks only
		// post messages, so the UI changes run on the thread that created the Handlers.
		progressTimer = new Timer();
		progressTimer.schedule(mTimerTask, 0, 1000);
		playingTimer = new Timer();
		playingTimer.schedule(playingTimerTask, 0, 1000); // 定时器开始动作，每隔1s重复执行

		// The listener is attached only if Main's seek bar exists when the service is created;
		// without it, dragging never seeks.
		if (Main.skbProgress != null) {
			Main.skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			bundle = intent.getExtras();
			// Expects extras carrying an "action" string. "audioUrl", "startAdAudioUrl" and
			// "playMidAdAudio" may be absent; only a play request replaces them.
			String audioOpType = bundle.getString("action");
			// The first request, with network up and a start ad given, plays the ad and hides the
			// head button. Otherwise a mid ad plays if one is given and the network is up;
			// otherwise the audio itself plays. Example: isFirstPlays true, network up,
			// startAdAudioUrl set gives ad first, and onCompletion later starts audioUrl.
			if (audioOpType.equals("播放")) {
				audioUrl = bundle.getString("audioUrl");
				startAdAudioUrl = bundle.getString("startAdAudioUrl");
				intervalAudioUrl = bundle.getString("playMidAdAudio");
				// Cleared so that toggles arriving before onPrepared go to pendingPause instead of
				// pausing the old playback.
				isPlaying = false;
				if (isFirstPlays && WebUtil.isNetworkAvailable(this) && startAdAudioUrl != null) {
					Main.stopHeadButton();
					play(startAdAudioUrl);
				} else {
					// Cleared so that onPrepared and onCompletion, which test this field, don't
					// treat this playback as the start ad while isFirstPlays is still true.
					startAdAudioUrl = null;
					if (intervalAudioUrl != null && WebUtil.isNetworkAvailable(this)) {
						play(intervalAudioUrl);
						isIntervalPlays = true;
					} else {
						if (audioUrl != null) {
							play(audioUrl);
						}
					}
				}
			} else if (audioOpType.equals("暂停播放") || audioOpType.equals("正在播放")) {
				// Before preparation finishes, a toggle is only remembered, and two toggles cancel
				// out. After preparation, pause() flips between paused and playing.
				if (!isPlaying) {
					notPlayPause();
				} else {
					pause();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		progressTimer.cancel();
		playingTimer.cancel();
		// Setting the field to null makes any tick or message still pending return early.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (mediaPlayer == null)
				return;
			// Skipped while the user holds the bar, so a tick does not pull the thumb away in the
			// middle of a drag.
			if (mediaPlayer.isPlaying() && !Main.skbProgress.isPressed()) {
				handleProgress.sendEmptyMessage(0);
			}
		}
	};

	Handler handleProgress = new Handler() {
		public void handleMessage(Message msg) {
			if (mediaPlayer == null) {
				return;
			}
			position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			if (duration > 0) {
				// Maps the position to bar units: max 100, position 30000 and duration 120000 give
				// 25. The duration check avoids dividing before the length is known.
				long pos = Main.skbProgress.getMax() * position / duration;
				Main.skbProgress.setProgress((int) pos);
			}

		};
	};

	TimerTask playingTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (mediaPlayer == null) {
				return;
			}
			if (mediaPlayer.isPlaying()) {
				handlePlayingTime.sendEmptyMessage(0);
			}
		}
	};

	Handler handlePlayingTime = new Handler() {
		public void handleMessage(Message msg) {
			showAudioTimeInfo();
		};
	};

	public void onPrepared(MediaPlayer mp) {
		// The start ad plays from its beginning. Any other audio first seeks to Main.playProgress,
		// so it resumes from that saved position.
		if (isFirstPlays && startAdAudioUrl != null) {
		} else {
			mp.seekTo(Main.playProgress);
		}
		// From here on, toggles go to pause() instead of pendingPause.
		isPlaying = true;
		mp.start();
		Main.closeProgressDialog();
	}

	public void onCompletion(MediaPlayer mp) {
		// The start ad has ended: show the head button again, play the requested audio, and stop
		// treating later playback as the first.
		if (isFirstPlays && startAdAudioUrl != null) {
			if (audioUrl != null) {
				Main.openHeadButton();
				play(audioUrl);
			}
			isFirstPlays = false;
		} else {
			// The mid ad has ended: play the requested audio and clear the flag so that its own
			// completion is handled as a main audio.
			if (isIntervalPlays && intervalAudioUrl != null) {
				Main.openHeadButton();
				if (audioUrl != null) {
					play(audioUrl);
				}
				isIntervalPlays = false;
			} else {
				// A raw bar value of 99 or more counts as having played to the end; a lower value
				// ends without a broadcast.
				if (lastDragProgress >= 99) {
					Intent intent = new Intent();
					intent.setAction("PLAY_NEXT_AUDIO_RECEIVER");
					sendBroadcast(intent);
				}
			}
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			return;
		}
		// percent is the buffered share from 0 to 100, shown as the bar's secondary progress.
		Main.skbProgress.setSecondaryProgress(percent);
	}

	/**
	 * Stops current output, then takes the text after the last "/" as a file name, so a URL ending
	 * in /b.mp3 gives b.mp3. A downloaded copy plays from the download folder; otherwise the URL
	 * plays only while the network is up. On an error, or with no network, a toast appears and
	 * Main's bar goes back to paused.
	 */
	public void play(String audioUrl) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		int startPoint = audioUrl.lastIndexOf("/") + 1;
		String fileName = audioUrl.substring(startPoint);
		FileIOUtils fileIOUtils = new FileIOUtils(PlayerService.this);
		boolean isAudio = fileIOUtils.audioIsDownLoaed(fileName);
		if (isAudio) {
			// 音频下载成功,加载成功直接播放
			String path = "//sdcard//dongwu//download//" + fileName;
			try {
				if (mediaPlayer != null) {
					// The download path contains no "http", so this sets isLocalFile and fills the
					// buffer bar.
					if (path.indexOf("http") == -1) {
						isLocalFile = true;
						Main.skbProgress.setSecondaryProgress(100);
					} else {
						isLocalFile = false;
					}
					// reset must come before setDataSource on a player that has already played.
					// prepareAsync returns at once, and playback begins in onPrepared.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepareAsync();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showPaused("暂无法播放该音频");
			}
		} else {
			if (WebUtil.isNetworkAvailable(PlayerService.this)) {
				try {
					if (mediaPlayer != null) {
						// A URL without "http" counts as local, and its buffer bar starts empty.
						if (audioUrl.indexOf("http") == -1) {
							isLocalFile = true;
							Main.skbProgress.setSecondaryProgress(0);
						} else {
							isLocalFile = false;
						}
						mediaPlayer.reset();
						mediaPlayer.setDataSource(audioUrl);
						mediaPlayer.prepareAsync();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showPaused("暂无法播放该音频");
				}
			} else {
				showPaused("网络不给力，暂无法播放该音频");
			}
		}
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;
		int rawProgress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
				return;
			}
			rawProgress = progress;
			progress = progress * mediaPlayer.getDuration() / seekBar.getMax();
			this.progress = progress;
			lastDragProgress = rawProgress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		/**
		 * Seeks only when the drag ends, to the last converted position, and only while playing.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
				return;
			}
			mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * Flips between paused and playing; onStart calls it only after onPrepared has set isPlaying.
	 */
	public void pause() {
		if (null != mediaPlayer) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			} else {
				mediaPlayer.start();
			}
		}
	}
	
	/**
	 * Flips the deferred pause flag; showAudioTimeInfo applies it on the next tick while playing.
	 */
	public void notPlayPause() {
		if (null != mediaPlayer) {
			if (!pendingPause) {
				pendingPause = true;
			} else {
				pendingPause = false;
			}
		}
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** Tells why the audio can't play and puts Main's bar back to paused. */
	private void showPaused(String msg) {
		showMsg(msg);
		Main.audioStatu.setText("暂停播放");
		Main.playAudioBt.setImageResource(R.drawable.button_play);
	}

	private void showAudioTimeInfo() {
		if (mediaPlayer == null) {
			playingTimer.cancel();
			return;
		}
		// 时间转换的方法
		int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
		if (currentPosition <= 3600) {
			String minuteStr = null;
			int minute = currentPosition / 60;
			if (minute < 10) {
				minuteStr = "0" + minute;
			} else {
				minuteStr = minute + "";
			}
			String secondStr = null;
			int second = currentPosition % 60;
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = second + "";
			}
			playTimeStr = minuteStr + ":" + secondStr;
		} else {
			String hourStr = null;
			int hour = currentPosition / 3600;
			if (hour < 10) {
				hourStr = "0" + hour;
			} else {
				hourStr = hour + "";
			}
			String minuteStr = null;
			int minute = currentPosition % 3600 / 60;
			if (minute < 10) {
				minuteStr = "0" + minute;
			} else {
				minuteStr = minute + "";
			}
			String secondStr = null;
			int second = currentPosition % 3600 % 60;
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = second + "";
			}
			playTimeStr = hourStr + ":" + minuteStr + ":" + secondStr;
		}

		Main.audioTimeInfo.setText(playTimeStr + " / " + getAudioTime());
		// Applies a toggle received before preparation. This handler runs only while the player is
		// playing, so the pause lands within about a second of the start.
		if (pendingPause) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			pendingPause = false;
		}
	}

	/**
	 * Formats the duration like the elapsed time, e.g. 125000 ms gives 02:05; returns null when
	 * there is no player.
	 */
	public String getAudioTime() {
		String audioTime = null;
		if (mediaPlayer == null) {
			return audioTime;
		}
		int allPlayingTime = mediaPlayer.getDuration() / 1000;
		if (allPlayingTime <= 3600) {
			String minuteStr = null;
			int minute = allPlayingTime / 60;
			if (minute < 10) {
				minuteStr = "0" + minute;
			} else {
				minuteStr = minute + "";
			}
			String secondStr = null;
			int second = allPlayingTime % 60;
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = second + "";
			}
			audioTime = minuteStr + ":" + secondStr;
		} else {
			String hourStr = null;
			int hour = allPlayingTime / 3600;
			if (hour < 10) {
				hourStr = "0" + hour;
			} else {
				hourStr = hour + "";
			}
			String minuteStr = null;
			int minute = allPlayingTime % 3600 / 60;
			if (minute < 10) {
				minuteStr = "0" + minute;
			} else {
				minuteStr = minute + "";
			}
			String secondStr = null;
			int second = allPlayingTime % 3600 % 60;
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = second + "";
			}
			audioTime = hourStr + ":" + minuteStr + ":" + secondStr;
		}
		return audioTime;
	}

}
