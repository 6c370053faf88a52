/*
 * A vertical LinearLayout holding the subclass's view above a hidden loading footer, watching
 * touches to decide when an upward pull asks for more. onInterceptTouchEvent takes the touch away
 * from the wrapped view once an upward move passes the touch slop and canPull allows it.
 * onTouchEvent then waits for the release. If the pull was long enough, it sets the refreshing
 * state, shows the footer and calls the listener. The owner must call onRefreshComplete to hide
 * the footer and allow the next pull.
 */
package com.qualaza.dongwu.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a view (made by createRefreshableView) with a footer: in Mode.PULL_FROM_END, a drag upward
 * of at least PULL_DP while the end of the content is showing calls OnRefreshListener.onRefresh and
 * shows the footer until onRefreshComplete(). Mode.DISABLED (the start) never refreshes.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_END, DISABLED
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_DP = 40;

	protected T mRefreshableView;
	private TextView mFooter;
	private Mode mMode = Mode.DISABLED;
	private OnRefreshListener<T> mListener;
	private boolean mRefreshing, mPulling;
	private float mDownY;
	private final int mTouchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshableView = createRefreshableView(context);
		// Height 0 with weight 1 lets the wrapped view fill whatever space the footer leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mFooter = new TextView(context);
		mFooter.setText("正在加载…");
		mFooter.setGravity(Gravity.CENTER);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		mFooter.setPadding(pad, pad, pad, pad);
		// The footer stays hidden until a pull succeeds, and onRefreshComplete hides it again.
		mFooter.setVisibility(GONE);
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context);

	/** Whether the end of the content is showing, so a pull upward asks for more. */
	protected abstract boolean isReadyForPullEnd();

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mFooter.setVisibility(GONE);
	}

	private boolean canPull() {
		// While a refresh is running no new pull starts, so onRefresh is called at most once per
		// onRefreshComplete.
		return mMode == Mode.PULL_FROM_END && !mRefreshing && isReadyForPullEnd();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Upward means y decreasing, so mDownY minus the current y is positive. The check runs
			// on every move, and the first move where it holds hands the touch to this view.
			mPulling = mDownY - ev.getY() > mTouchSlop && canPull();
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached only when the wrapped view did not take the touch
			mDownY = ev.getY();
			// Claiming the touch only when a pull is possible leaves other touches to the views
			// below.
			return canPull();
		case MotionEvent.ACTION_MOVE:
			// Once a pull has begun it stays on for the rest of the touch, even if the finger
			// comes back down.
			mPulling = mPulling || (mDownY - ev.getY() > mTouchSlop && canPull());
			return true;
		case MotionEvent.ACTION_UP:
			// PULL_DP is in dp, measured from the down point: 40 × 3 = 120 px of upward travel at
			// density 3.
			if (mPulling && mDownY - ev.getY() >= PULL_DP * getResources().getDisplayMetrics().density) {
				// Set before the listener runs, so a pull made during onRefresh is already
				// refused.
				mRefreshing = true;
				mFooter.setVisibility(VISIBLE);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			}
			// Reset on every release so the next touch starts fresh.
			mPulling = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			return true;
		}
		return false;
	}
}
