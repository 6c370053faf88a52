/*
 * Runs download commands from DownloadManager against DownloadChanger's shared maps and advances
 * the queue as tasks report back. onStartCommand dispatches each Intent by action and status; new
 * work goes through addDownload, which queues the entity and starts a DownloadTask only while the
 * running-task count is under Constant.MAX_DOWNLOAD_FILE_SIZE, else marks it WAITING. Status
 * changes arrive as KEY_HANDLER_DATA_CHANGED messages on mDownloadHandler, which notifies
 * observers and, after a pause, completion or cancel, starts the first WAITING entity unless a
 * pause-all has cleared isDownloadNext.
 */
package com.qualaza.dongwu.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 音频文件下载服务。
 * <p>
 * 包括添加，暂停，恢复，取消音频文件下载任务。
 * </p>
 *
 */
public class DownloadService extends Service{
	private DownloadChanger mDownloadChanger;
	/**
	 * Cleared by a pause-all so the PAUSE reports it causes do not start waiting entities;
	 * resume-all and every entity or list command set it back to true.
	 */
	private boolean isDownloadNext = true;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Bound to the looper of the thread that creates the service; tasks and pauseDownload post
	 * status changes here, and observers are notified before the queue is advanced.
	 */
	private Handler mDownloadHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case Constant.KEY_HANDLER_DATA_CHANGED:
				DownloadEntity de = (DownloadEntity)msg.obj;
				mDownloadChanger.notifyDataChanged(de);
				checkStatus(de);
				break;
			}
		};
	};
	
	/**
	 * 检查下载状态
	 * @param de DownloadEntity
	 */
	private void checkStatus(DownloadEntity de){
		String deId = de.getId();
		LinkedHashMap<String, DownloadEntity> mDownloadQueue;
		Iterator<Map.Entry<String, DownloadEntity>> iterator;
		Map.Entry<String, DownloadEntity> entry;
		// Each handled case drops the entity's task, then starts at most one WAITING entity, the
		// first in queue order, and returns; PAUSE keeps the entity queued, COMPLETED removes it
		// and CANCELALL deletes its file and record. Other statuses change nothing.
		switch(de.getStatus()){
		case PAUSE:
			mDownloadChanger.getDownloadTasks().remove(deId);
			// Re-puts the reported instance so the queue holds it with its PAUSE status; an
			// existing key keeps its place in the order.
			mDownloadChanger.getDownloadQueue().put(de.getId(), de);
			if (isDownloadNext) {
				mDownloadQueue = mDownloadChanger.getDownloadQueue();
				iterator = mDownloadQueue.entrySet().iterator();
				while (iterator.hasNext()) {
					entry = iterator.next();
					if (entry.getValue().getStatus() == DownloadStatus.WAITING) {
						addDownload(entry.getValue());
						return;
					}
				}
			}
			break;
		case COMPLETED:
			mDownloadChanger.getDownloadTasks().remove(deId);
			mDownloadChanger.getDownloadQueue().remove(deId);
			if (isDownloadNext) {
				mDownloadQueue = mDownloadChanger.getDownloadQueue();
				iterator = mDownloadQueue.entrySet().iterator();
				while (iterator.hasNext()) {
					entry = iterator.next();
					if (entry.getValue().getStatus() == DownloadStatus.WAITING) {
						addDownload(entry.getValue());
						return;
					}
				}
			}
			break;
		case CANCELALL:
			mDownloadChanger.getDownloadTasks().remove(deId);
			delEntity(de);
			if (isDownloadNext) {
				mDownloadQueue = mDownloadChanger.getDownloadQueue();
				iterator = mDownloadQueue.entrySet().iterator();
				while (iterator.hasNext()) {
					entry = iterator.next();
					if (entry.getValue().getStatus() == DownloadStatus.WAITING) {
						addDownload(entry.getValue());
						return;
					}
				}
			}
			break;
		default:
			break;
		
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadChanger = DownloadChanger.getInstance();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DownloadEntity entity;
		DownloadStatus status;
		// A null Intent or one with no extras, such as the bare start from DownloadManager's
		// constructor, does nothing.
		if(null != intent && null != intent.getExtras()){
			status = (DownloadStatus) intent.getSerializableExtra("key_download_status");
			if("key_download_action".equals(intent.getAction())){
				// is_update_by_id is true only for single-entity commands and false for the all
				// and list commands.
				App.getPreferenceUtils().savePreferenceBoolean("is_update_by_id", false);
				if(status == DownloadStatus.PAUSEALL){
					isDownloadNext = false;
					pauseAll();
				}else if(status == DownloadStatus.RESUMEALL){
					isDownloadNext = true;
					resumeAll();
				}
			}else if("key_download_has_entity_action".equals(intent.getAction())){
				isDownloadNext = true;
				App.getPreferenceUtils().savePreferenceBoolean("is_update_by_id", true);
				entity = (DownloadEntity) intent.getSerializableExtra("key_download_entity");
				if(status == DownloadStatus.ADD){
					addDownload(entity);
				}else if(status == DownloadStatus.ADDORPAUSE) {
					addOrPause(entity);
				}else if(status == DownloadStatus.PAUSE){
					pauseDownload(entity);
				}else if(status == DownloadStatus.RESUME){
					resumeDownload(entity);
				}else if(status == DownloadStatus.CANCEL){
					// A single cancel reuses the list path with a one-element list.
					cancelAll(new ArrayList<DownloadEntity>(Arrays.asList(entity)));
				}
			}else if("key_download_has_entities_action".equals(intent.getAction())){
				isDownloadNext = true;
				App.getPreferenceUtils().savePreferenceBoolean("is_update_by_id", false);
				ArrayList<DownloadEntity> entities;
				entities = (ArrayList<DownloadEntity>) intent.getSerializableExtra("key_download_entities");
				if(status == DownloadStatus.ADDALL) {
					addAll(entities);
				}else if(status == DownloadStatus.CANCELALL) {
					cancelAll(entities);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 添加多个下载任务
	 * @param entities 多个DownloadEntity
	 */
	private void addAll(ArrayList<DownloadEntity> entities){
		for(DownloadEntity entity: entities){
			addDownload(entity);
		}
	}
	
	/** 暂停全部 */
	private void pauseAll() {
		DownloadEntity currDE;
		
		LinkedHashMap<String, DownloadEntity> queue = mDownloadChanger.getDownloadQueue();
		for (Map.Entry<String, DownloadEntity> entry : queue.entrySet()) {
			currDE = entry.getValue();
			// Completed entries keep their status; every other queued entity is saved as PAUSE
			// before the running tasks are asked to pause.
			if(currDE.getStatus() != DownloadStatus.COMPLETED){
				setStatus(currDE, DownloadStatus.PAUSE);
			}
		}
		LinkedHashMap<String, DownloadTask> tasks = mDownloadChanger.getDownloadTasks();
		for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
			entry.getValue().pause();
		}
	}
	
	/** 继续全部未完成的下载 */
	private void resumeAll() {
		LinkedHashMap<String, DownloadEntity> queue = mDownloadChanger.getDownloadQueue();
		for (Map.Entry<String, DownloadEntity> entry : queue.entrySet()) {
			// Each unfinished entity goes back through addDownload, so entities beyond the
			// running-task limit become WAITING, not DOWNLOADING.
			if(entry.getValue().getStatus() != DownloadStatus.COMPLETED){
				addDownload(entry.getValue());
			} 
		}
	}
	
	/**
	 * 取消所有任务
	 * 
	 * @param entities 多个DownloadEntity
	 */
	private void cancelAll(ArrayList<DownloadEntity> entities) {
		LinkedHashMap<String, DownloadTask> tasks = mDownloadChanger.getDownloadTasks();
		for (DownloadEntity entity : entities) {
			// Entities with a running task are handed to that task; the others are deleted here at
			// once.
			if (tasks.containsKey(entity.getId())) {
				tasks.get(entity.getId()).cancelAll();
			} else {
				delEntity(entity);
			}
		}
	}
	
	/**
	 * 删除下载实体
	 * @param entity DownloadEntity
	 */
	private void delEntity(DownloadEntity entity) {
		String entityId = entity.getId();
		// Deletion order: file, database record, queue entry, then the current play list when the
		// saved module is the download manager one.
		File file = new File(entity.getPath());
		if (file.exists()) {
			file.delete();
		}
		DownloadEntityController.delete(entityId);
		mDownloadChanger.getDownloadQueue().remove(entityId);
		
		String moduleName = App.getPreferenceUtils().getPreferenceStr("which_module");
		// Only when "which_module" is "DownManager" is the matching program removed from the
		// current play list, and playback ends if it is the program playing; the loop stops after
		// the first match.
		if("DownManager".equals(moduleName)){
			ArrayList<Program> mProgramList = App.getInstance().getCurrPlayList();
			for(int i = 0; i < mProgramList.size(); i++){
				if(entityId.equals(mProgramList.get(i).getAudioId())){
					mProgramList.remove(i);
					
					Program currProgram = App.getInstance().getCurrentProgram();
					if (null != currProgram && entityId.equals(currProgram.getAudioId())) {
						PlayerManager.getInstance(getApplicationContext()).termination();
					}
					return;
				}
			}
		}
	}
	
	/**
	 * 单个添加下载任务
	 * 
	 * @param entity DownloadEntity
	 */
	private void addDownload(DownloadEntity entity) {
		// An entity not yet queued is appended; a queued one is ignored if the passed entity's
		// status is NOTHING, and otherwise goes on to the limit check.
		if(!mDownloadChanger.getDownloadQueue().containsKey(entity.getId())){
			mDownloadChanger.getDownloadQueue().put(entity.getId(), entity);
		} else {
			if(entity.getStatus() == DownloadStatus.NOTHING){
				return;
			}
		}
		// 同时只允许一个下载任务，其余进入等待
		if (mDownloadChanger.getDownloadTasks().size() >= Constant.MAX_DOWNLOAD_FILE_SIZE) {
			setStatus(entity, DownloadStatus.WAITING);
		} else {
			startDownload(entity);
		}
	}

	/**
	 * 单个添加或者暂停下载
	 * 
	 * @param entity DownloadEntity
	 */
	private void addOrPause(DownloadEntity entity) {
		// An entity whose task is already running keeps it. Otherwise pauses every running task if
		// any queued entity is DOWNLOADING, then starts this entity. This skips the one-task check
		// and does not add the entity to the queue.
		DownloadEntity currDE;
		
		if (mDownloadChanger.getDownloadTasks().containsKey(entity.getId())) {
			return;
		}
		boolean hasDownloading = false;
		LinkedHashMap<String, DownloadEntity> queue = mDownloadChanger.getDownloadQueue();
		for (Map.Entry<String, DownloadEntity> entry : queue.entrySet()) {
			currDE = entry.getValue();
			if (currDE.getStatus() == DownloadStatus.DOWNLOADING) {
				hasDownloading = true;
				break;
			}
		}
		if (hasDownloading) {
			LinkedHashMap<String, DownloadTask> tasks = mDownloadChanger.getDownloadTasks();
			for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
				entry.getValue().pause();
			}
		}
		startDownload(entity);
	}
	
	/**
	 * 开始下载
	 * @param entity DownloadEntity
	 */
	private void startDownload(DownloadEntity entity) {
		// The status is saved before the task exists, and the task is put in the map before start
		// so it counts toward the limit and can be paused or cancelled by id.
		setStatus(entity, DownloadStatus.DOWNLOADING);
		DownloadTask task = new DownloadTask(entity, mDownloadHandler);
		mDownloadChanger.getDownloadTasks().put(entity.getId(), task);
		task.start();
	}
	
	/**
	 * 单个暂停下载
	 * 
	 * @param entity DownloadEntity
	 */
	private void pauseDownload(DownloadEntity entity) {
		LinkedHashMap<String, DownloadTask> tasks = mDownloadChanger.getDownloadTasks();
		if (tasks.containsKey(entity.getId())) {
			DownloadTask task = tasks.get(entity.getId());
			task.pause();
		} else{
			// With no running task, the entity is paused and saved here, and a data-changed
			// message is posted so observers and checkStatus still run.
			entity.setStatus(DownloadStatus.PAUSE);
			DownloadEntityController.addOrUpdate(entity);
			
			Message msg = new Message();
			msg.what = Constant.KEY_HANDLER_DATA_CHANGED;
			msg.obj = entity;
			mDownloadHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 单个恢复下载
	 * 
	 * @param entity DownloadEntity
	 */
	private void resumeDownload(DownloadEntity entity) {
		// Only queued ids are resumed, using the queued instance rather than the one from the
		// Intent; through addOrPause this may pause other running downloads.
		if(mDownloadChanger.getDownloadQueue().containsKey(entity.getId())){
			addOrPause(mDownloadChanger.getDownloadQueue().get(entity.getId()));
		} 
	}
	
	/**
	 * 设置下载状态并保存
	 * @param entity DownloadEntity
	 */
	private void setStatus(DownloadEntity entity, DownloadStatus downloadStatus) {
		// Changes the status in memory and persists it; observers are not notified here.
		entity.setStatus(downloadStatus);
		DownloadEntityController.addOrUpdate(entity);
	}
}
