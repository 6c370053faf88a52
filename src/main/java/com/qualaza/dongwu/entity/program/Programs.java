/*
 * Gson fills programs from the answer; the list stays null when the key is absent.
 */
package com.qualaza.dongwu.entity.program;

import java.util.ArrayList;

/**
 * Gson root of a program-list answer: {"programs":[...]}.
 */
public class Programs {
	private ArrayList<Program> programs;

	public ArrayList<Program> getPrograms() {
		return programs;
	}
}
