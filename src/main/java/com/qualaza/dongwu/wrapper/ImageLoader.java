/*
 * Hands each image request to the Universal Image Loader singleton, using the display options App
 * supplies for program photos.
 */
package com.qualaza.dongwu.wrapper;

import android.content.Context;
import android.widget.ImageView;

import com.qualaza.dongwu.App;

/**
 * Loads a thumbnail into an ImageView through Universal Image Loader, whose caches are shared by
 * all instances and whose requests stay bound to their (possibly recycled) view.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	/**
	 * Returns at once; the library fetches the image and sets it on the view later.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url,
				imageView, App.getInstance().getOptionsForProgramPhoto(0));
	}
}
