/*
 * Gson reads only programCount and ignores the other keys; the count stays text for the caller to
 * parse.
 */
package com.qualaza.dongwu.entity.program;

import com.google.gson.Gson;

/**
 * The total of a program-list answer: {"programCount":"120", ...}.
 */
public class ProgramList {
	/** 节目总数 */
	private String programCount;

	public static ProgramList getProgramList(String json) {
		return new Gson().fromJson(json, ProgramList.class);
	}

	public String getProgramCount() {
		return programCount;
	}
}
