/*
 * Shows the card page from PushService.appBase in a WebView inside the navigation drawer screen,
 * with JavaScript enabled and the app's user agent suffix appended. getNavDrawerPos reports 9 as
 * this screen's drawer position.
 */
package com.melberen.staatsopernapp;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BundestheaterCardActivity extends NavigationDrawerActivity {
	
	WebView myWebView;
	WebSettings webSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bundestheatercard);
		
		onCreateDrawer();
		aktAktion = getString(R.string.BundestheaterCard);
		
		myWebView = (WebView) findViewById(R.id.bundestheatercardview);
		
		webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + MainActivity.userAgentStr);
		myWebView.setWebChromeClient(new WebChromeClient());
		
		String bundestheaterCardURL = PushService.appBase + "app/bat.md";

		myWebView.loadUrl(bundestheaterCardURL);
	}

	@Override
	protected int getNavDrawerPos() {
		return 9;
	}
}
