package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaratec.utility.Dlog;

/**
 * Shows the web page of the "url" extra in the app, under the "title" extra. Links open in the
 * same view, and Back steps back through the pages before it leaves the screen.
 */
public class BrowserActivity extends BaseActivity {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = BrowserActivity.class.getSimpleName();

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		Dlog.d(CLASS_NAME + " .onCreate()", "url = " + url, DEBUG_CLASS);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getIntent().getStringExtra("title"));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mWebView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
