/*
 * Shows one URL, passed in the "ser_web_view" extra, in an in-app WebView with a title bar, back,
 * forward and refresh buttons, and a bottom popup that opens the link in an external browser or
 * copies it. Two client objects keep the interface in step with the page: the chrome client
 * supplies the page title and load progress, and the view client enables the back and forward
 * buttons from the page history and hides the progress bar when a page finishes. Links keep
 * loading inside the WebView, and the hardware back key moves back through web history before it
 * leaves the screen.
 */
package com.qualaza.dongwu.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.ui.base.BaseActivity;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backIV;
	private TextView titleTV;
	private ProgressBar progressBar;

	private ImageView backView;
	private ImageView forwardView;
	private ImageView refreshView;
	private ImageView moreView;

	private WebView webview;

	/**
	 * The starting URL. The popup's browser and copy actions always use this value, not the page
	 * that is currently shown.
	 */
	private String linkUrl;

	private PopupWindow mPopupWindow;
	// 弹出窗口组件
	private TextView broswerTV;
	private TextView linkTV;
	private TextView cancelTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		// Must run before init, because init loads linkUrl into the WebView.
		initIntentData(getIntent());
		init();
	}

	private void initIntentData(Intent intent) {
		linkUrl = intent.getStringExtra("ser_web_view");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);

		titleTV = (TextView) findViewById(R.id.titleView);

		progressBar = (ProgressBar) findViewById(R.id.pb);
		// Progress values reported by the WebView run from 0 to 100, which matches this maximum.
		progressBar.setMax(100);

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new CustomWebChromeClient());
		webview.setWebViewClient(new CustomWebViewClient());
		webview.loadUrl(linkUrl);

		backView = (ImageView) findViewById(R.id.backView);
		backView.setOnClickListener(this);
		forwardView = (ImageView) findViewById(R.id.forwardView);
		forwardView.setOnClickListener(this);
		refreshView = (ImageView) findViewById(R.id.refreshView);
		refreshView.setOnClickListener(this);
		moreView = (ImageView) findViewById(R.id.moreView);
		moreView.setOnClickListener(this);

		View popupView = getLayoutInflater().inflate(R.layout.web_view_popup,
				null);
		initPopupView(popupView);

		// The popup is focusable (the last argument) and closes when the user touches outside it.
		// Setting a background drawable is what makes outside-touch dismissal work on older
		// Android releases.
		mPopupWindow = new PopupWindow(popupView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setAnimationStyle(R.style.anim_web_view_popup_show);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
	}

	private void initPopupView(View popupView) {
		broswerTV = (TextView) popupView.findViewById(R.id.broswerTV);
		broswerTV.setOnClickListener(this);

		linkTV = (TextView) popupView.findViewById(R.id.linkTV);
		linkTV.setOnClickListener(this);

		cancelTV = (TextView) popupView.findViewById(R.id.cancelTV);
		cancelTV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the toolbar and the popup views, told apart by view id.
		switch (v.getId()) {
		case R.id.backIV:
			back();
			break;
		case R.id.backView:
			// Back and forward do nothing at the ends of the history.
			if (webview.canGoBack()) {
				webview.goBack();
			}
			break;
		case R.id.forwardView:
			if (webview.canGoForward()) {
				webview.goForward();
			}
			break;
		case R.id.refreshView:
			webview.reload();
			break;
		case R.id.moreView:
			if (mPopupWindow != null) {
				// Anchored at the bottom of the window that holds the tapped view.
				mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0,0);
			}
			break;
		case R.id.broswerTV:
			// 在浏览器中打开时
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(linkUrl));
			startActivity(intent);
			popupDismiss();
			break;
		case R.id.linkTV:
			// Uses the older android.text ClipboardManager, which stores plain text through
			// setText.
			ClipboardManager cmb = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(linkUrl);
			popupDismiss();
			break;
		case R.id.cancelTV:
			popupDismiss();
			break;
		default:
			break;
		}
	}

	private void popupDismiss() {
		if (mPopupWindow != null
				&& mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	private class CustomWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Button states are refreshed both when a page starts and when the history changes,
			// for example after goBack.
			backView.setEnabled(webview.canGoBack());
			forwardView.setEnabled(webview.canGoForward());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar is hidden after the first page finishes and is never made visible again for
			// later loads.
			if (progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			backView.setEnabled(webview.canGoBack());
			forwardView.setEnabled(webview.canGoForward());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this WebView instead of an external app. Returning true
			// tells the WebView that the load has already been handled here.
			view.loadUrl(url);
			return true;
		}

	}

	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// 设置标题
			titleTV.setText(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key first steps back through web history. Only when there is no history does
		// the default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			// 截取返回按钮，为网页返回上一页
			webview.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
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

}
