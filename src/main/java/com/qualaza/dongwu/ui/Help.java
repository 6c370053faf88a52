/*
 * Shows the app's help page, loaded from a remote HTML document, in a WebView with no title bar,
 * and reports resume and pause to StatService for usage statistics. The nested client makes every
 * link load inside the same WebView rather than passing it to another app.
 */
package com.qualaza.dongwu.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.R;

public class Help extends Activity {
	private WebView webView = null;
	private WebSettings webSet = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFullscreen();
		setContentView(R.layout.help);

		init();
	}

	private void init() {

		webView = (WebView) findViewById(R.id.webview);	
		webView.setWebViewClient(new cbhWebViewClient());
		// Color 0 is fully transparent, so the layout's own background shows behind the page.
		webView.setBackgroundColor(0);

		webSet = webView.getSettings();
		webSet.setAllowFileAccess(false);
		webSet.setJavaScriptEnabled(true);

		webView.requestFocusFromTouch();

		webView.loadUrl("http://app.example/download/html/help_dongwu_android_1.1.0.html");
	}

	private void setupFullscreen() {
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 这句一定要在setContentView前调用
		// 启用不确定进度条
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private class cbhWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the navigation was handled here, after it has been
			// started in this same view.
			view.loadUrl(url);
			return true;
		}
		
	}
}
