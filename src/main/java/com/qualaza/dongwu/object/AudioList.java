/*
 * Wraps a list of Audio items in a Serializable holder; the list passed to the constructor is
 * stored and returned as the same reference, with no copy and no null check.
 */
package com.qualaza.dongwu.object;

import java.io.Serializable;
import java.util.List;

/**
 * 音频列表
 */
public class AudioList implements Serializable {
	private static final long serialVersionUID = 2554259068025681933L;
	private List<Audio> audioList;

	public AudioList(List<Audio> audioList) {
		this.audioList = audioList;
	}

	public List<Audio> getAudioList() {
		return audioList;
	}
}
