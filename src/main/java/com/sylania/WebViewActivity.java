/*
 * Fills the whole window with a WebView built in code without a layout file, enables JavaScript,
 * and loads the url extra once when the activity is created.
 */
package com.sylania;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given by the "url" extra (register, forgot password, user info, activation).
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		// links open in this view, not in the browser
		webview.setWebViewClient(new WebViewClient());
		setContentView(webview);
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
