/*
 * An ImageButton with no behaviour of its own; only its class name sets it apart in layouts.
 */
package com.qualaza.dongwu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A category button of the home screen; its trapezoid shape comes from the image set in XML.
 */
public class TrapezoidImageButton extends ImageButton {

	public TrapezoidImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
