/*
 * Shows a web page in the screen's WebView with JavaScript on and the app's user agent suffix. The
 * page comes from the intent, both when the screen is created and when a new intent reaches the
 * running screen.
 */
package com.melberen.staatsopernapp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The current productions: a WebView of the URL the intent carries (extra "URL", e.g. from a
 * message link).
 */
public class AktuelleStueckeActivity extends NavigationDrawerActivity {

	WebView mWebView;
	WebSettings mWebSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_aktuelle_stuecke);

		onCreateDrawer();
		// The action bar title is the drawer_titles entry at this screen's own drawer position, 8.
		aktAktion = getResources().getStringArray(R.array.drawer_titles)[getNavDrawerPos()];

		mWebView = (WebView) findViewById(R.id.aktStueckeWebview);

		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setUserAgentString(mWebView.getSettings().getUserAgentString() + MainActivity.userAgentStr);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());

		loadUrl(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return the newest intent.
		setIntent(intent);
		loadUrl(intent);
	}

	void loadUrl(Intent intent) {
		String url = intent.getStringExtra("URL");
		// Without a URL extra, the app's base address is loaded.
		mWebView.loadUrl(url != null ? url : PushService.appBase);
	}

	@Override
	protected int getNavDrawerPos() {
		// Position of this screen in the navigation drawer.
		return 8;
	}
}
