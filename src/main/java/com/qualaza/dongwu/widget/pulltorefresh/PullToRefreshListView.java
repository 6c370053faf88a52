/*
 * Builds a plain ListView as the base class's refreshable view and tells PullToRefreshBase whether
 * that list is scrolled fully to its end; setAdapter passes straight through to the list.
 */
package com.qualaza.dongwu.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView that loads more when pulled up at its last row (see PullToRefreshBase). */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = mRefreshableView;
		int count = lv.getCount();
		// An empty list, or one with no rows laid out yet, counts as at its end.
		if (count == 0 || lv.getChildCount() == 0) {
			return true;
		}
		// Both must hold: the last row is visible, and its bottom edge lies within the bottom
		// padding, so a partly hidden last row does not count.
		return lv.getLastVisiblePosition() >= count - 1
				&& lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}
}
