/*
 * Keeps a reference to the caller's ArrayList and serves count, items and ids from it to a
 * ListView. Subclasses supply getView, using mInflater to build rows and animateFirstListener when
 * they load images. The list is not copied, so changes made through getList() show only after
 * notifyDataSetChanged, which setList calls for them.
 */
package com.qualaza.dongwu.adapter.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapter over the caller's list; subclasses draw the rows.
 */
public abstract class MainBaseAdapter<T> extends BaseAdapter {
	protected ArrayList<T> mList;
	protected LayoutInflater mInflater;
	/** Fades an image in the first time its URL is shown. */
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public MainBaseAdapter(Context context, ArrayList<T> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before any data arrives.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids change when rows are reordered.
		return position;
	}

	public ArrayList<T> getList() {
		return mList;
	}

	/** Shows list instead and redraws. */
	public void setList(ArrayList<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static, so the set is shared by all adapters: a URL fades in only the first time any
		 * adapter shows it in this process.
		 */
		private static final Set<String> displayedImages = new HashSet<String>();

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// add returns false for a URL already seen, so later loads of it show without
			// animation; a failed load (null bitmap) is not recorded.
			if (loadedImage != null && displayedImages.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
			}
		}
	}
}
