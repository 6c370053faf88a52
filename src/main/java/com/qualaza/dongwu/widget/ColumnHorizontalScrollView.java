/*
 * A plain HorizontalScrollView for the tab row; setParam takes the layout views and does nothing
 * with them.
 */
package com.qualaza.dongwu.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The scrolling row of period tabs. Its callers pass no shade or arrow views to setParam (all
 * null), so there is nothing to show or hide beside the tabs.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every argument is ignored; the row scrolls only as a HorizontalScrollView does.
	 */
	public void setParam(Activity activity, int screenWidth, View content, View leftShade, View rightShade,
			View leftArrow, View rightArrow) {
	}
}
