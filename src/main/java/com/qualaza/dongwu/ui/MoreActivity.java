/*
 * Shows a back button and a WebView that loads the Constant.MORE_APP page.
 */
package com.qualaza.dongwu.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.ui.base.BaseActivity;

/**
 * 更多应用: the recommended-apps page (Constant.MORE_APP).
 */
public class MoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		findViewById(R.id.backIB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		WebView moreWV = (WebView) findViewById(R.id.moreWV);
		// With a plain WebViewClient set, links tapped on the page open inside this WebView
		// instead of being handed to a browser app.
		moreWV.setWebViewClient(new WebViewClient());
		moreWV.loadUrl(Constant.MORE_APP);
	}
}
