/*
 * Base activity that registers each screen with the App's activity manager on create and calls
 * popActivity from onDestroy, back and onBackPressed. It also starts other activities, optionally
 * with one string extra. Network requests are sent through Volley only when App's network check
 * passes, and all of them share one error listener that shows a toast.
 */
package com.qualaza.dongwu.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.net.RequestManager;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * 
 * Description: 基类Activity
 * 
 */
public class BaseActivity extends Activity
{

	/**
	 * These keys are used as extra names in forwardActivity(cls, keySer, category), and the
	 * receiving activity reads the value back under the same key.
	 */
	public static final String KEY_SER_CONFIG_URL = "ser_config_url";
	public static final String KEY_SER_WEBVIEW = "ser_web_view";
	public static final String KEY_SER_CATEGORY = "ser_category";
	public static final String KEY_SER_START_AUDIO_AD = "ser_start_audio_ad";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onDestroy, back and onBackPressed all call popActivity with this same instance.
		App.getActivityManager().pushActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		App.getActivityManager().popActivity(this);
	}

	public void forwardActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}
	
	/**
	 * The string is stored under keySer, for example KEY_SER_CATEGORY, so the target activity must
	 * read it with that exact key.
	 */
	public void forwardActivity(Class<?> cls, String keySer, String category) {
		Intent intent = new Intent(this, cls);
		intent.putExtra(keySer, category);
		startActivity(intent);
	}
	
	/**
	 * back calls popActivity and nothing else; it does not call finish here.
	 */
	public void back() {
		App.getActivityManager().popActivity(BaseActivity.this);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		App.getActivityManager().popActivity(BaseActivity.this);
	}
	
	/**
	 * 发送网络请求，不需要加载动画
	 * 不返回用来终止操作
	 * @param method
	 * @param url
	 * @param successListener
	 */
	public void sendRequestNoDialog(int method, String url, Response.Listener<String> successListener) {
		
		// When the network is unavailable, the request is dropped without notice: neither
		// successListener nor the error listener is ever called.
		if (App.getNetUtils().isNetworkAvailable()) {
			StringRequest request = new StringRequest(method, url, 
					successListener, 
					errorListener());
			// This method uses the image request queue, while sendRequest uses the default queue
			// from RequestManager.getRequestQueue.
			RequestManager.getRequestQueueForImage(this).add(request);
		}
	}
	
	/**
	 * 发送网络请求
	 * @param method
	 * @param url
	 * @param successListener
	 */
	public void sendRequest(int method, String url, Response.Listener<String> successListener) {
		
		if (App.getNetUtils().isNetworkAvailable()) {
			StringRequest request = new StringRequest(method, url, 
					successListener, 
					errorListener());
			RequestManager.getRequestQueue().add(request);
		}
		
	}
	
	public Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				// A TimeoutError gets the timeout toast; any other VolleyError gets the generic
				// network error toast.
				if (error instanceof TimeoutError) 
					Toast.makeText(BaseActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(BaseActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	public String getVersionName(){
		// This fallback is returned without the "V" prefix if the package lookup throws. A
		// looked-up "2.0" becomes "V2.0", and an empty name stays empty.
		String versionName = "1.5.1";
		try {
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			if (!versionName.equals("")) {
				versionName = "V" + versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
