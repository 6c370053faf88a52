package com.qualaza.dongwu.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The scrolling row of period tabs. setParam names the row of tabs and up to two pairs of views
 * (shades and arrows, each may be null) that are shown on a side only while more tabs lie beyond it.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	private int screenWidth;
	private View content, leftShade, rightShade, leftArrow, rightArrow;

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParam(Activity activity, int screenWidth, View content, View leftShade, View rightShade,
			View leftArrow, View rightArrow) {
		this.screenWidth = screenWidth;
		this.content = content;
		this.leftShade = leftShade;
		this.rightShade = rightShade;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		updateSides();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateSides();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateSides();
	}

	private void updateSides() {
		if (content == null) {
			return;
		}
		boolean moreLeft = getScrollX() > 0;
		boolean moreRight = content.getWidth() - getScrollX() > screenWidth;
		show(leftShade, moreLeft);
		show(leftArrow, moreLeft);
		show(rightShade, moreRight);
		show(rightArrow, moreRight);
	}

	private static void show(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
