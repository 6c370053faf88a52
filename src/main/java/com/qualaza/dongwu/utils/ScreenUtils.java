/*
 * Small screen helpers: the screen width from App's display metrics, the height of the program
 * intro card, and hiding the soft keyboard for a view's window.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qualaza.dongwu.App;

/**
 * 屏幕工具。
 */
public class ScreenUtils {

	/** 屏幕宽度 in pixels */
	public static int screenWidth() {
		return App.getDM().widthPixels;
	}

	/** Height of the program intro card (and the ad in its place): three fifths of the screen. */
	public static int getProgramIntroHeight(Context context) {
		// Multiplying before dividing keeps integer precision: 1280 × 3 / 5 = 768.
		return context.getResources().getDisplayMetrics().heightPixels * 3 / 5;
	}

	/** 隐藏软键盘 */
	public static void hide(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
