/*
 * Application subclass that keeps one process-wide list of audio items being downloaded. Any
 * component holding the application instance can share it.
 */
package com.qualaza.dongwu.utils;

import android.app.Application;

import com.qualaza.dongwu.object.Audio;

import java.util.ArrayList;
import java.util.List;

public class RadioApplication extends Application {

    /** 下载的音频内容列表 */
    private List<Audio> downloadingAudioList;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, so the getter returns a usable list unless a caller later sets it
        // to null.
        downloadingAudioList = new ArrayList<Audio>();
    }

    /**
     * 设置下载的音频列表
     */
    public void setDownloadingAudioList(List<Audio> audioList) {
        // Stores the caller's list reference itself, so later changes to that list are seen by
        // every reader.
        this.downloadingAudioList = audioList;
    }

    public List<Audio> getDownloadingAudioList() {
        return downloadingAudioList;
    }
}
