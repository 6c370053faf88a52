/*
 * Tests the in-app browser screen: it loads the address passed in the ser_web_view extra, then
 * goes back, forward and reloads through its own buttons. Its more menu opens the page in an
 * external browser or copies the address, and either choice closes the popup.
 */
package com.qualaza.dongwu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.qualaza.dongwu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * The two addresses form a two-entry history, so that back and forward have somewhere to go.
	 */
	static final String LINK = "http://app.example/download/html/moreapp_dongwu_android.html";
	static final String NEXT = "http://app.example/program/9120.html";

	@Test
	public void loadsTheLinkNavigatesAndOpensOrCopiesIt() {
		Intent intent = new Intent().putExtra("ser_web_view", LINK);// as the column and show ads start it
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
		assertEquals(LINK, web.getLastLoadedUrl());

		web.pushEntryToHistory(LINK);// the device's part: the user followed a link on the page
		web.pushEntryToHistory(NEXT);
		activity.findViewById(R.id.backView).performClick();
		// Back lands on the first entry, and forward then returns to the second; refresh must call
		// reload exactly once.
		assertEquals(LINK, ((WebView) activity.findViewById(R.id.webview)).getUrl());
		activity.findViewById(R.id.forwardView).performClick();
		assertEquals(NEXT, ((WebView) activity.findViewById(R.id.webview)).getUrl());
		activity.findViewById(R.id.refreshView).performClick();
		assertEquals(1, web.getReloadInvocations());

		activity.findViewById(R.id.moreView).performClick();
		// The popup is taken from the shadow application, which records the latest popup shown.
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.broswerTV).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(LINK, view.getDataString());
		assertFalse(popup.isShowing());

		activity.findViewById(R.id.moreView).performClick();
		// The same PopupWindow instance is shown again by the second menu click, so its saved
		// content view still reaches the copy row.
		popup.getContentView().findViewById(R.id.linkTV).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying puts the current address in the first item of the clipboard's primary clip.
		assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(popup.isShowing());
	}
}
