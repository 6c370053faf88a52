/*
 * Turns each java.util Observer notification from a DownloadChanger into a typed callback that
 * receives the changer's download queue and the DownloadEntity that changed.
 */
package com.qualaza.dongwu.download;

import com.qualaza.dongwu.entity.download.DownloadEntity;

import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

/** 
* 描述:
*      自定义监听器，必须实现改抽象方法，来完成不同的业务需求
*/
public abstract class DownloadWatcher implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		// The casts throw ClassCastException if this watcher observes anything other than a
		// DownloadChanger.
		onDownloadStatusChanged(((DownloadChanger)observable).
				getDownloadQueue(), (DownloadEntity) data);
	}
	
	/**
	 * 描述:
	 *      下载状态发生改变时，更新状态处理，必须实现
	 */
	public abstract void onDownloadStatusChanged(
			LinkedHashMap<String,DownloadEntity> downloadQueue, 
			DownloadEntity downloadEntity);

}
