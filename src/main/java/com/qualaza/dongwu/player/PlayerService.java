/*
 * Plays a list of audio programs in a background Service on one shared MediaPlayer, driven by
 * intents whose action selects a command in onStartCommand. play, playOrPause and termination stop
 * or pause the player, and executePlayTask hands preparation to MediaPlayerRunnable on an
 * executor. A one-permit semaphore keeps a single runnable preparing and polling at a time. While
 * isPlaying holds, the runnable posts the current Program each second to mPlayerHandler, which
 * passes it on its looper thread to PlayerChanger observers. State is kept in preferences by
 * saveToSP and announced by broadcasts, and phone calls pause and later resume playback.
 */
package com.qualaza.dongwu.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.ui.MainActivity;
import com.qualaza.dongwu.utils.FileUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 播放器后台Service<br>
 * 
 */
public class PlayerService extends Service {

	private ExecutorService mExecutorService = null;// 播放器服务
	/**
	 * A new MediaPlayerRunnable waits for this permit until the previous one reaches overOperate.
	 * That happens after play clears isPlaying and the old loop wakes from its one-second sleep.
	 */
	private Semaphore mSemaphore = new Semaphore(1);// 信号变量，用来确保只有一个线程执行播放

	private MediaPlayer mediaPlayer;
	private PlayerChanger mPlayerChanger;
	private NotificationManager mNotificationManager;
	private TelephonyManager mTelephonyManager;
	private int currentPosition = 0;// 当前播放位置
	/**
	 * Volatile because the worker loop reads it while main-thread callers clear it; clearing it is
	 * what ends the polling loop.
	 */
	private volatile boolean isPlaying;// 是否音频正在播放
	/**
	 * Set in onCreate and cleared by pause, playOrPause and overOperate; while it is set,
	 * playOrPause prepares the program instead of calling start().
	 */
	private boolean isFirstPlay = false;// 默认第一次播放启动service的时候进行播放，暂停时不再执行线程
	/**
	 * Set when playback ends with auto play off, at the head of the list, on termination, or when
	 * preparing fails. It makes the next playOrPause prepare again instead of resuming a finished
	 * player.
	 */
	private boolean isAutoPlayOverStop = false;// 播放完成后已停止，再次播放需重新执行播放线程
	/**
	 * Written by command handlers and read each second by the worker loop, which posts progress
	 * only while it is PLAY.
	 */
	private volatile PlayerStatus currStatus;
	private Program currProgram;// 当前播放的节目
	private ArrayList<Program> programList;// 播放列表

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Wires the four MediaPlayer listeners before any playback can start and begins listening to
	 * call state; isFirstPlay makes the first playOrPause prepare the current program.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mPlayerChanger = PlayerChanger.getInstance();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
		mediaPlayer.setOnPreparedListener(prepareListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mExecutorService = Executors.newCachedThreadPool();
		isFirstPlay = true;
		mNotificationManager = (NotificationManager) getSystemService(android.app.Service.NOTIFICATION_SERVICE);
		mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Created with the service, so updates posted from the worker thread reach PlayerChanger on
	 * the creating thread's looper rather than on the worker.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.KEY_HANDLER_DATA:
				Program program = (Program) msg.obj;
				mPlayerChanger.notifyDataChanged(program);
				break;
			}
		}
	};

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing or off-hook pauses with status PHONE; going idle resumes only when that
			// status is still PHONE.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:// 电话呼入
			case TelephonyManager.CALL_STATE_OFFHOOK:// 电话接听
				pause();
				break;
			case TelephonyManager.CALL_STATE_IDLE:// 休闲
				resume();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Does nothing when no program is current; otherwise tags the shared Program with the flag and
	 * posts it to observers.
	 */
	private void setFlagThenSendMessage(int flag) {
		if (currProgram != null) {
			currProgram.setFlag(flag);
			Message msg = new Message();
			msg.what = Constant.KEY_HANDLER_DATA;
			msg.obj = currProgram;
			mPlayerHandler.sendMessage(msg);
		}
	}

	private OnCompletionListener completionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

			// When a mid-roll ad with a non-empty URL exists, FLAG_DISABLE_ACTION is broadcast and
			// the ad URL is passed to PlayerFactory, with playCompleted run from the ad's
			// completion callback; otherwise playCompleted runs at once.
			InsideAd midAudioAd = App.getInstance().getMidAudioAd();
			if (midAudioAd != null && midAudioAd.getAudioUrl() != null
					&& midAudioAd.getAudioUrl().length() > 0) {
				Intent intent = new Intent();
				intent.setAction("FLAG_DISABLE_ACTION");
				sendBroadcast(intent);
				PlayerFactory.getInstance().playUrl(midAudioAd.getAudioUrl(),
						new PlayListener() {

							@Override
							public void onPlayCompleted() {
								playCompleted();
							}
						});
			} else {
				playCompleted();
			}

		}
	};

	/**
	 * With auto play on, the "which_module" preference picks what follows. "Main" posts
	 * FLAG_AUTO_PLAY so observers choose the next item, while "Search", "DownManager" and
	 * "Category" step to the earlier list entry through prev(); any other or empty value does
	 * nothing more.
	 */
	private void playCompleted() {

		if (App.getPreferenceUtils()
				.getPreferenceBoolean("is_auto_play")) {
			isAutoPlayOverStop = false;

			Intent intent = new Intent();
			intent.setAction("FLAG_ABLE_ACTION");
			sendBroadcast(intent);

			String moduleName = App
					.getPreferenceUtils()
					.getPreferenceStr("which_module");
			if (moduleName != null && moduleName.length() > 0) {
				if ("Main".equals(moduleName)) {
					setFlagThenSendMessage(Constant.FLAG_AUTO_PLAY);
				} else if ("Search".equals(moduleName)
						|| "DownManager".equals(moduleName)
						|| "Category".equals(moduleName)) {
					prev();
				}
			}

		} else {// 自动播放关闭，播放完后停止，并且按钮变为播放
			// Clearing isPlaying ends the worker loop, which then returns the semaphore permit.
			isPlaying = false;
			isAutoPlayOverStop = true;
			Intent intent = new Intent();
			intent.setAction("FLAG_ABLE_PAUSE_ACTION");
			sendBroadcast(intent);
		}
	}

	private OnBufferingUpdateListener bufferingUpdateListener = new OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

			// The buffering percent from MediaPlayer is stored as the progress position with
			// FLAG_BUFFERING and posted like a regular progress update.
			currProgram.setFlag(Constant.FLAG_BUFFERING);
			currProgram.setProgressPosition(percent);

			Message msg = new Message();
			msg.what = Constant.KEY_HANDLER_DATA;
			msg.obj = currProgram;
			mPlayerHandler.sendMessage(msg);

		}
	};

	private OnPreparedListener prepareListener = new OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Seeks to the saved "curr_position", which executePlayTask wrote from the current
			// program's own stored position just before preparing, so a program restored at
			// startup continues where it left off.
			mediaPlayer
					.seekTo(App.getPreferenceUtils().getPreferenceInt(
							"curr_position"));

			Intent intent = new Intent();
			intent.setAction("PREPARED_ACTION");
			sendBroadcast(intent);
		}
	};

	private OnErrorListener errorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion; playback moves to the previous list item instead.
			prev();
			return true;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, or one without extras, is ignored.
		if (intent != null && intent.getExtras() != null) {

			// Loads the list and restores the last program by the saved "program_id", reapplying
			// its saved position and duration; if it is not in the list, the first item is saved
			// as INIT. Nothing plays yet: FLAG_INIT is posted and isFirstPlay leaves preparation
			// to the first playOrPause.
			if ("key_player_list_action".equals(intent.getAction())) {
				programList = intent
						.getParcelableArrayListExtra("key_player_list");
				String programId = App
						.getPreferenceUtils()
						.getPreferenceStr("program_id");
				if (!TextUtils.isEmpty(programId)) {// 取上次播放的专辑
					for (Program program : programList) {
						if (programId.equals(program.getAudioId())) {
							currProgram = program;
							break;
						}
					}
					if (currProgram != null) {// 取当前播放器播放的位置和长度(剩余时间)
						int currPosition = App
								.getPreferenceUtils()
								.getPreferenceInt("curr_position");
						int duration = App
								.getPreferenceUtils()
								.getPreferenceInt("duration");
						currentPosition = currPosition;
						currProgram.setCurrPosition(currPosition);
						currProgram.setDuration(duration);
					} else {
						currProgram = programList.get(0);
						currStatus = PlayerStatus.INIT;
						saveToSP();
					}
				} else {// 取列表中的第一个
					if (programList != null && programList.size() > 0) {
						currProgram = programList.get(0);
						currStatus = PlayerStatus.INIT;
						saveToSP();
					}
				}
				currProgram.setFlag(Constant.FLAG_INIT);// 初始化
				Message msg = new Message();
				msg.what = Constant.KEY_HANDLER_DATA;
				msg.obj = currProgram;
				mPlayerHandler.sendMessage(msg);
			} else if ("key_player_operate_id".equals(intent.getAction())) {
				String programID = intent
						.getStringExtra("key_player_id");
				// If the id is not in the list, currProgram keeps its old value and play() starts
				// that program again.
				for (Program program : programList) {
					if (programID.equals(program.getAudioId())) {
						currProgram = program;
						break;
					}
				}
				play();
			} else if ("key_player_id_list_action".equals(intent
					.getAction())) {
				programList = intent
						.getParcelableArrayListExtra("key_player_list");
				String programID = intent
						.getStringExtra("key_player_id");
				for (Program program : programList) {
					if (programID.equals(program.getAudioId())) {
						currProgram = program;
						break;
					}
				}
				play();
			} else if ("key_player_program_list_action".equals(intent
					.getAction())) {
				// Only replaces the program and the list; playback is left as it is until another
				// command arrives.
				currProgram = intent
						.getParcelableExtra("key_player_program");
				programList = intent
						.getParcelableArrayListExtra("key_player_list");
			} else if ("key_player_operate_progress".equals(intent
					.getAction())) {
				String progress = intent
						.getStringExtra("key_player_progress");
				seekTo(progress);
			} else if ("key_player_operate_status".equals(intent
					.getAction())) {
				currStatus = (PlayerStatus) intent
						.getSerializableExtra("key_player_status");
				// PREV steps forward through next() and NEXT steps back through prev().
				switch (currStatus) {
				case PLAY_OR_PAUSE:
					playOrPause();
					break;
				case PREV:
					next();
					break;
				case NEXT:
					prev();
					break;
				case TERMINATION:
					termination();
					break;
				default:
					break;
				}
			} else if ("key_player_update_prev_play_list".equals(intent
					.getAction())) {
				// Both list-update actions replace the list and start playing: this one from its
				// first item, the next-list action from its last.
				programList = intent
						.getParcelableArrayListExtra("key_player_list");
				if (programList != null && programList.size() > 0) {
					currProgram = programList.get(0);
				}
				play();
			} else if ("key_player_update_next_play_list".equals(intent
					.getAction())) {
				programList = intent
						.getParcelableArrayListExtra("key_player_list");
				if (programList != null && programList.size() > 0) {
					currProgram = programList.get(programList.size() - 1);
				}
				play();
			} else if ("key_player_update_play_list".equals(intent
					.getAction())) {
				programList = intent
						.getParcelableArrayListExtra("key_player_list");
				// Only replaces the list and records its first item as the current program;
				// nothing plays.
				if (programList != null && programList.size() > 0) {
					currProgram = programList.get(0);
					// 全局变量，记录上次播放的专辑
					App.getInstance().setCurrentProgram(currProgram);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// 事件执行区——START
	private void play() {
		// Clearing isPlaying ends any running poll loop so its runnable returns the permit;
		// stopping the player halts the old audio before the new runnable resets it.
		isPlaying = false;
		currentPosition = 0;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (currProgram != null) {
			showNotification(currProgram.getCatName(), currProgram.getTitle());
		}
		executePlayTask();
	}

	/**
	 * Restarts only a pause caused by a call (status PHONE); after a user pause (PAUSE) the player
	 * stays paused when the call ends.
	 */
	private void resume() {
		if (!mediaPlayer.isPlaying()) {// 如果暂停着
			if (currStatus == PlayerStatus.PHONE) {// 如果播放器状态是因为接电话而变化则继续播放
				if (currProgram != null) {
					showNotification(currProgram.getCatName(),
							currProgram.getTitle());
				}
				currStatus = PlayerStatus.PLAY;
				mediaPlayer.start();// 继续
			}
		}
	}

	private void pause() {
		if (mediaPlayer.isPlaying()) {
			isFirstPlay = false;
			isAutoPlayOverStop = false;
			currStatus = PlayerStatus.PHONE;
			currentPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
			// The field holds the exact pause position, but saveToSP stores the program's position
			// from the last one-second tick.
			saveToSP();
		}
	}

	/**
	 * Pausing clears isFirstPlay and isAutoPlayOverStop so the next tap resumes with start(). When
	 * not playing, a first play or a stopped player is prepared again through executePlayTask.
	 */
	private void playOrPause() {
		if (mediaPlayer.isPlaying()) {
			isFirstPlay = false;
			isAutoPlayOverStop = false;
			currStatus = PlayerStatus.PAUSE;
			currentPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
			saveToSP();
		} else {
			if (currProgram != null) {
				showNotification(currProgram.getCatName(),
						currProgram.getTitle());
			}
			// 第一次播放或播放完成后停止时，需重新执行播放线程
			if (isFirstPlay || isAutoPlayOverStop) {
				executePlayTask();
			} else {// 暂停后继续播放
				currStatus = PlayerStatus.PLAY;
				mediaPlayer.start();
			}
		}
	}

	/**
	 * Does nothing for a null or one-item list. Example: with three items and the current one at
	 * index 2, index 1 plays. At index 0, or when the current id is not found (-1), playback ends
	 * and FLAG_ABLE_PAUSE_ACTION restores the play button.
	 */
	private void prev() {
		// 如果仅有一项不能后退功能
		if (!(programList == null || programList.size() == 1)) {
			int index = getCurrProgramIndex();
			if (index > 0) {
				currProgram = programList.get(index - 1);
				play();
			} else {// 头后退时结束播放并提示
				isPlaying = false;
				isAutoPlayOverStop = true;
				Intent intent = new Intent();
				intent.setAction("FLAG_ABLE_PAUSE_ACTION");
				sendBroadcast(intent);
			}
		}

	}

	/**
	 * At the last index nothing happens. An id that is not found gives -1, so index 0 plays.
	 */
	private void next() {
		// 如果仅有一项前进按钮不反应
		if (!(programList == null || programList.size() == 1)) {
			int index = getCurrProgramIndex();
			if (index < programList.size() - 1) {
				currProgram = programList.get(index + 1);
				play();
			}
		}
	}

	/**
	 * The string is a position in milliseconds; a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void seekTo(String progress) {
		mediaPlayer.seekTo(Integer.valueOf(progress));
	}

	/**
	 * Called only from onDestroy. The status is saved before the player is released and dropped,
	 * then the executor stops taking tasks and EXIT_APP_ACTION is broadcast.
	 */
	private void stop() {
		currStatus = PlayerStatus.STOP;
		saveToSP();
		mNotificationManager.cancel(Constant.NOTIFICATION_ID);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		mediaPlayer = null;
		mExecutorService.shutdown();
		// 广播，退出应用
		Intent intent = new Intent();
		intent.setAction("EXIT_APP_ACTION");
		sendBroadcast(intent);
	}

	/**
	 * Stops without releasing the player, so it can be prepared again; isAutoPlayOverStop makes
	 * the next playOrPause do that. The "isTermination" preference records the stop.
	 */
	private void termination() {
		isPlaying = false;
		isAutoPlayOverStop = true;
		currentPosition = 0;
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		// 取当前播放列表中的第一个曲目，没有则广播获取最新曲目
		ArrayList<Program> currPlayList = App.getInstance().getCurrPlayList();
		if (currPlayList != null && currPlayList.size() > 0) {
			programList = currPlayList;
			currProgram = currPlayList.get(0);
			App.getInstance().setCurrentProgram(currProgram);
		} else {
			Intent intent = new Intent();
			intent.setAction("GET_NEWEST_PROGRAM_ACTION");
			sendBroadcast(intent);
		}
		// 记录主动停止播放的状态(true)
		App.getPreferenceUtils().savePreferenceBoolean(
				"isTermination", true);
	}

	// 后台播放线程
	private void executePlayTask() {
		// FLAG_PLAY_ACTION goes out before preparation, so listeners hear of playback that may
		// still fail; the catch in MediaPlayerRunnable reverses this.
		currStatus = PlayerStatus.PLAY;
		// 保存播放状态
		saveToSP();

		// 播放前保存当前音频至全局变量
		App.getInstance().setCurrentProgram(currProgram);
		// 广播，开始播放
		Intent intent = new Intent();
		intent.setAction("FLAG_PLAY_ACTION");
		sendBroadcast(intent);

		mExecutorService.execute(new MediaPlayerRunnable());
	}

	/**
	 * Runs on the executor. It prepares from a completed download whose file exists, otherwise
	 * from the stream URL, then polls progress each second until isPlaying is cleared.
	 */
	private class MediaPlayerRunnable implements Runnable {

		@Override
		public void run() {
			try {
				mSemaphore.acquire();
				// 重置MediaPlayer
				mediaPlayer.reset();
				if (currProgram != null) {
					DownloadEntity downloadEntity = DownloadEntityController
							.queryById(currProgram.getAudioId());
					// 如果本地存在音频文件，则播放本地文件
					if (downloadEntity != null
							&& downloadEntity.getStatus() == DownloadStatus.COMPLETED
							&& FileUtils.isExsit(downloadEntity.getPath())) {
						mediaPlayer.setDataSource(downloadEntity.getPath());
					} else {
						// 获取音频流
						mediaPlayer.setDataSource(currProgram.getAudioUrl());
					}
					// prepare() blocks this worker thread until the source is ready, which keeps
					// network waits off the service's main thread.
					mediaPlayer.prepare();
					mediaPlayer.start();
					isPlaying = true;
					while (isPlaying) {
						// While paused (PAUSE or PHONE) the loop keeps running but posts nothing.
						if (currStatus == PlayerStatus.PLAY) {// 播放状态才进行下一步操作
							currentPosition = mediaPlayer.getCurrentPosition();
							// 设置当前播放的音频的状态
							currProgram.setStatus(currStatus);
							currProgram.setFlag(Constant.FLAG_CHANGED);
							currProgram.setCurrPosition(currentPosition);
							currProgram.setDuration(mediaPlayer.getDuration());

							Message msg = new Message();
							msg.what = Constant.KEY_HANDLER_DATA;
							msg.obj = currProgram;
							mPlayerHandler.sendMessage(msg);
						}
						Thread.sleep(1000);
					}
				}
				// When currProgram is null nothing is prepared and the permit is returned at once.
				overOperate();
			} catch (Exception e) {
				// Failing before playback started (no network, a bad URL): the UI, told at once that
				// playback started, is put back to play, and the next tap prepares again.
				if (!isPlaying) {
					isAutoPlayOverStop = true;
					Intent intent = new Intent();
					intent.setAction("FLAG_ABLE_PAUSE_ACTION");
					sendBroadcast(intent);
				}
				overOperate();
			}
		}

	}

	/**
	 * The runnable reaches this both after its loop and from its catch, returning the semaphore
	 * permit so the next queued runnable can proceed.
	 */
	private void overOperate() {
		currentPosition = 0;
		isFirstPlay = false;// 默认第一次播放启动service的时候进行播放，暂停时不再执行线程
		mSemaphore.release();
	}

	// 将播放状态存入偏好设置
	private void saveToSP() {
		// INIT maps to 1, PLAY to 2, PAUSE to 3 and STOP to 4; any other status, such as PHONE, is
		// saved as 0.
		int stateCode = 0;
		switch (currStatus) {
		case INIT:
			stateCode = 1;
			break;
		case PLAY:
			stateCode = 2;
			break;
		case PAUSE:
			stateCode = 3;
			break;
		case STOP:
			stateCode = 4;
			break;
		default:
			break;
		}

		// Nothing is saved while there is no current program.
		if (currProgram != null) {
			App.getPreferenceUtils()
					.savePreferenceInt(
							"program_state",
							stateCode);
			App.getPreferenceUtils()
					.savePreferenceStr(
							"program_id",
							currProgram.getAudioId());
			App.getPreferenceUtils().savePreferenceStr(
					"curr_title",
					currProgram.getTitle());
			App.getPreferenceUtils().savePreferenceStr(
					"curr_desc",
					currProgram.getDescription());
			App.getPreferenceUtils().savePreferenceStr(
					"curr_issue",
					currProgram.getIssue());
			App.getPreferenceUtils().savePreferenceInt(
					"curr_position",
					currProgram.getCurrPosition());
			App.getPreferenceUtils().savePreferenceInt(
					"duration",
					currProgram.getDuration());
		}

	}

	/**
	 * Returns the first list index whose audio id matches the current program, or -1 when none
	 * does.
	 */
	private int getCurrProgramIndex() {
		int index = -1;
		for (int i = 0; i < programList.size(); i++) {
			if (currProgram.getAudioId().equals(programList.get(i).getAudioId())) {
				index = i;
				break;
			}
		}
		return index;
	}

	// 事件执行区——END

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Call-state callbacks are unregistered before stop() releases the player and sets it to
		// null.
		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		stop();
	}

	/**
	 * Posts an ongoing notification whose tap opens MainActivity; a null title falls back to the
	 * app name.
	 */
	public void showNotification(String title, String content) {
		Notification notification = new Notification(R.drawable.icon_notification,
				getApplicationContext().getString(R.string.app_name),
				System.currentTimeMillis());
		// Ongoing and no-clear keep it shown until it is cancelled. The id is shared, so each
		// call replaces the last notification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledOnMS = 5000; // 闪光时间，毫秒

		title = title != null ? title : getApplicationContext().getString(
				R.string.app_name);
		CharSequence contentTitle = title; // 通知栏标题
		CharSequence contentText = content; // 通知栏内容

		Intent notificationIntent = new Intent(this, MainActivity.class); // 点击该通知后要跳转的Activity
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		// 把Notification传递给NotificationManager
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentItent);
		mNotificationManager.notify(Constant.NOTIFICATION_ID, notification);
	}

}
