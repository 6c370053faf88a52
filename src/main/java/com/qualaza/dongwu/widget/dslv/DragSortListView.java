/*
 * Follows each touch through onInterceptTouchEvent and onTouchEvent. The down records the row and
 * y. A vertical move past the touch slop turns the touch into a drag and cancels the list's own
 * handling. Later moves scroll the list near its edges, and the release maps the finger to a row
 * and reports the drop. mDragFrom and mDragging are protected so that subclasses can read the
 * state of the current touch.
 */
package com.qualaza.dongwu.widget.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging: a touch that goes down on a row and moves up or down
 * past the touch slop drags that row (the list scrolls when the finger nears its top or bottom
 * edge), and lifting it over another row calls DropListener.drop(from, to). A touch that does not
 * move stays a click.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private final int mTouchSlop;
	protected int mDragFrom = INVALID_POSITION;
	protected boolean mDragging;
	private float mDownY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A down that lands on a row reaches this method first; the row may consume it, and
			// then onTouchEvent never sees it.
			down(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only from a row and only after the vertical travel passes the slop:
			// with a slop of 24 px, 25 px starts it.
			if (!mDragging && mDragFrom != INVALID_POSITION && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				// the list stops treating this touch as a click or a scroll
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// super gets a copy turned into a cancel, which drops its pressed row and scroll
				// tracking, while this view keeps the real move.
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mDragging) {
				onDragMove((int) ev.getY());
				// Returning here without calling super keeps the list from scrolling along with
				// the finger.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				// Releasing below the last row drops at the last visible row, via positionAt.
				onDrop(mDragFrom, positionAt((int) ev.getY()));
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled drag reports no drop.
				mDragging = false;
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		mDownY = ev.getY();
		mDragging = false;
		// INVALID_POSITION when the down falls outside every row, which keeps a drag from
		// starting.
		mDragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
	}

	/** The row under y, or the first/last visible row when y lies above/below all rows. */
	protected int positionAt(int y) {
		// The horizontal middle of the list is used, so a finger lifted near a side still finds
		// its row.
		int pos = pointToPosition(getWidth() / 2, y);
		if (pos == INVALID_POSITION && getChildCount() > 0) {
			pos = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		return pos;
	}

	/** The dragged row is at y: near the top or bottom edge the list scrolls that way. */
	protected void onDragMove(int y) {
		// The edge zone is a sixth of the height. On a 600 px list, a finger above 100 px scrolls
		// up by 100 px over 100 ms, and one below 500 px scrolls down by the same.
		int edge = getHeight() / 6;
		if (y < edge) {
			smoothScrollBy(-edge, 100);
		} else if (y > getHeight() - edge) {
			smoothScrollBy(edge, 100);
		}
	}

	protected void onDrop(int from, int to) {
		// A drop with no row is discarded; from is passed on even when it equals to.
		if (mDropListener != null && to != INVALID_POSITION) {
			mDropListener.drop(from, to);
		}
	}
}
