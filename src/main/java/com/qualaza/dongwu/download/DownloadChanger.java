/*
 * Single shared holder of download state: a map of running tasks and a map of queued entities,
 * both keyed by entity id and kept in insertion order. DownloadService changes both maps in place
 * and pushes each status change through notifyDataChanged to the registered observers.
 */
package com.qualaza.dongwu.download;

import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.entity.download.DownloadEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

/**
 * 文件下载状态变化者
 * <p>
 * 使用Observable和Observer来监听下载状态变化
 * </p>
 */
public class DownloadChanger extends Observable{
	private static DownloadChanger instance;
	
	/**
	 * Insertion order matters: DownloadService walks the entity map from the front to pick the
	 * next waiting entity.
	 */
	private LinkedHashMap<String, DownloadTask> mDownloadingTasks;
	private LinkedHashMap<String, DownloadEntity> mDownloadingEntities;
	
	private DownloadChanger() {
		mDownloadingTasks = new LinkedHashMap<String, DownloadTask>();
		mDownloadingEntities = new LinkedHashMap<String, DownloadEntity>();
		// Seeds the entity map from the database on first use, keyed by id.
		List<DownloadEntity> notCompleteEntities = DownloadEntityController.queryDownloadEntityByState(DownloadStatus.COMPLETED);
		for (DownloadEntity entity : notCompleteEntities) {
			mDownloadingEntities.put(entity.getId(), entity);
		}
	}
	
	public static DownloadChanger getInstance(){
		if (null == instance) {
			instance = new DownloadChanger();
		}
		return instance;
	}
	
	/**
	 * 下载状态改变通知
	 * @param entity 
	 */
	public void notifyDataChanged(DownloadEntity entity){
		// Observable.notifyObservers does nothing unless the changed flag is set, so it is set
		// first; each observer's update receives the entity.
		setChanged();
		notifyObservers(entity);
	}
	
	/** 获取下载队列 */
	public LinkedHashMap<String, DownloadEntity> getDownloadQueue(){
		// Returns the live map, not a copy; callers change it in place.
		return mDownloadingEntities;
	}
	
	/** 获取下载任务队列 */
	public LinkedHashMap<String, DownloadTask> getDownloadTasks(){
		return mDownloadingTasks;
	}
}
