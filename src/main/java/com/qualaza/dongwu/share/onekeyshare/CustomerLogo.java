/*
 * Holds one extra share entry: its logo image, text label and click handler.
 */
package com.qualaza.dongwu.share.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
