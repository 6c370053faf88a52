package com.qualaza.dongwu.object;

import java.io.Serializable;
import java.util.List;

/**
 * 音频列表
 */
public class AudioList implements Serializable {
	private static final long serialVersionUID = 2554259068025681933L;
	/**
	 * Holds the caller's list itself, so later changes to that list show through getAudioList.
	 */
	private List<Audio> ListAudio;

	public AudioList(List<Audio> ListAudio) {
		this.ListAudio = ListAudio;
	}

	public List<Audio> getAudioList() {
		return ListAudio;
	}
}
