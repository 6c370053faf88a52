/*
 * Builds one pooled Apache HttpClient for http only and hands it to Volley's HttpClientStack,
 * whose onPrepareRequest hook calls the current listener before each request. The listener is
 * volatile and copied to a local variable, so setOnStartListener can swap or clear it from the UI
 * thread while network threads are sending.
 */
package com.qualaza.dongwu.net;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The app's Volley stack (an Apache HttpClient) that tells its listener as each request starts.
 * The client speaks plain http, which is all the app's servers use: the platform's own copy of
 * the org.apache.http.conn.ssl classes clashes with the client's https socket factory.
 */
public class DongwuHttpStack extends HttpClientStack {

	public interface OnStartListener {
		/** Called on the network thread, just before the request is sent. */
		void onStart(HttpUriRequest request);
	}

	private volatile OnStartListener mOnStartListener;

	public DongwuHttpStack() {
		super(newClient());
	}

	private static HttpClient newClient() {
		// Only the http scheme is registered, so an https URL fails when the connection is opened.
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// one connection for each network thread of the two RequestManager queues
		cm.setDefaultMaxPerRoute(8);
		return HttpClientBuilder.create().setConnectionManager(cm).build();
	}

	/** Replaces the listener. */
	public void setOnStartListener(OnStartListener listener) {
		mOnStartListener = listener;
	}

	@Override
	protected void onPrepareRequest(HttpUriRequest request) {
		// Read once, so a listener cleared between the null check and the call cannot cause a
		// NullPointerException.
		OnStartListener listener = mOnStartListener;
		if (listener != null) {
			listener.onStart(request);
		}
	}
}
