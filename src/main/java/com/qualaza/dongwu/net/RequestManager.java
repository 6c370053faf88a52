/*
 * init must run before either getter, which return null until then. It builds the main queue with
 * Volley's default cache and the second queue with a disk cache under volley_image, both over the
 * same stack and so the same connection pool.
 */
package com.qualaza.dongwu.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.Volley;

import java.io.File;

/**
 * The app's Volley request queues, both sending through the stack given to init: the main one and
 * the one for requests sent without a progress dialog (each with its own cache).
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;
	private static RequestQueue mImageQueue;

	public static void init(Context context, DongwuHttpStack stack) {
		mRequestQueue = Volley.newRequestQueue(context, stack);
		mImageQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley_image")),
				new BasicNetwork(stack));
		// Volley.newRequestQueue starts its queue itself; this queue is built by hand, so its
		// requests would never be sent unless it is started here.
		mImageQueue.start();
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public static RequestQueue getRequestQueueForImage(Context context) {
		return mImageQueue;
	}
}
