/*
 * The clear button is the right compound drawable: show and hide put it in or take it out while
 * keeping the other three drawables. onTouchEvent empties the text when a release lands in the
 * drawable's strip at the right edge.
 */
package com.qualaza.dongwu.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * A search field with a clear button at its right end: showClearButton/hideClearButton show and
 * hide it, and a tap on it empties the field.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

	private Drawable clearDrawable;

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// 24 dp in pixels, 72 px at density 3. The bounds must be set because
		// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws a drawable at the
		// bounds it already has.
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		clearDrawable.setBounds(0, 0, size, size);
		hideClearButton();
	}

	public void showClearButton() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], clearDrawable, d[3]);
	}

	public void hideClearButton() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit strip runs from the inner edge of the right padding leftwards by the icon's
		// width, at any height: with width 600, padding 20 and a 72 px icon, any x from 508 clears
		// the field.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
