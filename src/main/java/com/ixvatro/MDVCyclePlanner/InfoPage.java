/*
 * Shows one web page full screen: onCreate builds a WebView, loads the URL from the intent's
 * pageToDisplay extra, and getWebView exposes the view.
 */
package com.ixvatro.MDVCyclePlanner;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page that the pageToDisplay extra names. */
public class InfoPage extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		String page = getIntent().getStringExtra("pageToDisplay");
		// Without the extra, the WebView stays blank.
		if (page != null) {
			webView.loadUrl(page);
		}
	}

	public WebView getWebView() {
		return webView;
	}
}
