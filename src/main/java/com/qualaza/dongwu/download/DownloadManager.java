/*
 * Client-side front end to DownloadService: each public call packs a status, plus an entity or a
 * list when needed, into an Intent and delivers it with startService, and onStartCommand
 * dispatches on the action string and status. The action and extra key strings here must match the
 * ones the service reads. Only pauseAll and resumeAll are throttled, and they share one timestamp;
 * observer calls go straight to DownloadChanger.
 */
package com.qualaza.dongwu.download;

import android.content.Context;
import android.content.Intent;

import com.qualaza.dongwu.entity.download.DownloadEntity;

import java.util.ArrayList;

/**
 * DownloadService管理者。
 *
 */
public class DownloadManager {
	/**
	 * Minimum gap in milliseconds between accepted pauseAll or resumeAll calls.
	 */
	private static final long MIN_EXECUTION_INTERVEL = 500L;
	private Context context;
	/**
	 * Time of the last accepted pauseAll or resumeAll; it starts at 0, so the first call passes.
	 */
	private long prevExecuteTime;
	private static DownloadManager instance;
	
	/**
	 * 构造函数
	 * @param context
	 */
	private DownloadManager(Context context) {
		// Keeps the application context so the singleton does not hold the caller's context; the
		// service is started at once with a bare Intent, which has no extras and so is ignored by
		// the service's dispatch.
		this.context = context.getApplicationContext();
		context.startService(new Intent(context, DownloadService.class));
	}
	
	/**
	 * 获取DownloadManager的实体
	 * @param context
	 * @return DownloadManager实体
	 */
	public static DownloadManager getInstance(Context context){
		// The context argument is used only on the first call; later calls ignore it.
		if (null == instance){
			instance = new DownloadManager(context);
		}
		return instance;
	}
	
	/** 添加下载 */
	public void add(DownloadEntity entity) {
		context.startService(getIntentWithEntity(entity, DownloadStatus.ADD));
	}
	
	/** 添加或者暂停下载 */
	public void addOrPause(DownloadEntity entity){
		context.startService(getIntentWithEntity(entity, DownloadStatus.ADDORPAUSE));
	}

	/** 暂停下载 */
	public void pause(DownloadEntity entity) {
		context.startService(getIntentWithEntity(entity, DownloadStatus.PAUSE));
	}

	/** 恢复下载 */
	public void resume(DownloadEntity entity) {
		context.startService(getIntentWithEntity(entity, DownloadStatus.RESUME));
	}

	/** 取消下载 */
	public void cancel(DownloadEntity entity) {
		context.startService(getIntentWithEntity(entity, DownloadStatus.CANCEL));
	}

	/** 添加多个下载任务 */
	public void addAll(ArrayList<DownloadEntity> entities) {
		context.startService(getIntentWithEntities(entities, DownloadStatus.ADDALL));
	}

	/** 取消多个下载任务 */
	public void cancelAll(ArrayList<DownloadEntity> entities) {
		context.startService(getIntentWithEntities(entities, DownloadStatus.CANCELALL));
	}
	
	/** 暂停全部 */
	public void pauseAll() {
		// A call arriving within the interval is dropped silently.
		if (checkIfIsExecutable()) {
			context.startService(getIntent(DownloadStatus.PAUSEALL));
		}
	}
	
	/** 继续全部 */
	public void resumeAll(){
		if (checkIfIsExecutable()) {
			context.startService(getIntent(DownloadStatus.RESUMEALL));
		}
	}
	
	/** 添加监听者 */
	public void addObserver(DownloadWatcher observer){
		// Observers register on the shared DownloadChanger, so they receive changes caused by any
		// caller.
		DownloadChanger.getInstance().addObserver(observer);
	}
	
	/** 删除监听者 */
	public void removeObserver(DownloadWatcher observer){
		DownloadChanger.getInstance().deleteObserver(observer);
	}
	
	/** 删除全部监听者 */
	public void removeObservers(){
		DownloadChanger.getInstance().deleteObservers();
	}
	
	/**
	 * 获取Intent
	 * @param status 下载状态
	 * @return
	 */
	private Intent getIntent(DownloadStatus status){
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("key_download_action");
		intent.putExtra("key_download_status", status);
		return intent;
	}
	
	/**
	 * 获取Intent
	 * @param entity 下载实体
	 * @param status 下载状态
	 * @return
	 */
	private Intent getIntentWithEntity(DownloadEntity entity, DownloadStatus status){
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("key_download_has_entity_action");
		intent.putExtra("key_download_status", status);
		intent.putExtra("key_download_entity", entity);
		return intent;
	}
	
	/**
	 * 获取Intent
	 * @param entities 下载实体
	 * @param status 下载状态
	 * @return
	 */
	private Intent getIntentWithEntities(ArrayList<DownloadEntity> entities, DownloadStatus status){
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("key_download_has_entities_action");
		intent.putExtra("key_download_status", status);
		intent.putExtra("key_download_entities", entities);
		return intent;
	}
	
	/** 检查是否可以操作 */
	private boolean checkIfIsExecutable() {
		long currExecuteTime = System.currentTimeMillis();
		if (currExecuteTime - prevExecuteTime < MIN_EXECUTION_INTERVEL) {
			return false;
		}
		prevExecuteTime = currExecuteTime;
		return true;
	}
}
