/*
 * Shows an ad image that Universal Image Loader fetches by URL into this view.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qualaza.dongwu.App;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An ImageView that loads its ad image from a URL off the UI thread, cached in memory and on disk
 * so a preloaded ad appears at once later.
 */
public class AdvertisePhotoView extends ImageView {

	public AdvertisePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		// The display options come from App, the same ones used for program photos, called with 0
		// as their argument.
		ImageLoader.getInstance().displayImage(url, this,
				App.getInstance().getOptionsForProgramPhoto(0));
	}
}
