/*
 * Adds a sideways swipe-to-remove to DragSortListView's vertical drag. The down x is recorded in
 * dispatchTouchEvent so that it is known before children or the parent class see the touch. The up
 * handler compares that x with where the finger is lifted.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qualaza.dongwu.widget.dslv.DragSortListView;

/**
 * DragSortListView's drag-to-reorder, plus a remove gesture: a row slid sideways over half the
 * list's width and released calls RemoveListener.remove(position). Neither changes the data; the
 * listeners do.
 */
public class DraggableListView extends DragSortListView {

	public interface DropListener extends DragSortListView.DropListener {
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private RemoveListener mRemoveListener;
	private float mDownX;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// dispatchTouchEvent runs ahead of interception and child handling, so the start x is
			// recorded even when a row consumes the down.
			mDownX = ev.getX();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A release counts as a removal only when no vertical drag started, a row lay under the
		// down point, and the finger travelled more than half the width sideways, e.g. over 240 px
		// on a 480 px list.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mDragging && mRemoveListener != null
				&& mDragFrom != INVALID_POSITION && Math.abs(ev.getX() - mDownX) > getWidth() / 2) {
			// the slide is no click: the list drops this touch
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// The list gets a cancel instead of the up, which clears its pressed row so the
			// release is not also taken as a click.
			super.onTouchEvent(cancel);
			cancel.recycle();
			// mDragFrom is the row under the down point, set by DragSortListView's down handling.
			mRemoveListener.remove(mDragFrom);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
