/*
 * Shows the privacy page in a WebView inside the navigation drawer screen. A copy stored in
 * default SharedPreferences is shown when there is one; otherwise the page is loaded from the
 * network, and a background EnsembleActivity.CacheTask stores it under the same key for later
 * starts.
 */
package com.melberen.staatsopernapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Spinner;

import com.melberen.culturalllibrary.TextUtil;

public class DatenschutzActivity extends NavigationDrawerActivity {

    Spinner actionSpinner;
    Spinner hausSpinner;
    int actionPos=0;
    int hausPos=0;
    WebSettings webSettings;
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datenschutz);
        onCreateDrawer();

        aktAktion=getString(R.string.datenschutz);

        myWebView = (WebView) findViewById(R.id.datenschutzview);
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The app's user agent suffix from MainActivity is appended to the WebView's own string,
        // so requests carry both.
        webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString()+MainActivity.userAgentStr);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        String appCachePath = getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // Font size is 16 plus the user's text-size preference; the int cast drops any fraction,
        // so an increase of 2.5 gives 18.
        int textIncrease = (int)TextUtil.getTextIncreaseByPref(this);
        webSettings.setDefaultFontSize(16+textIncrease);
        myWebView.setWebChromeClient(new WebChromeClient());
        // Both the network load and the stored copy use this URL, the stored copy only as its
        // base.
        String baseUrl = PushService.appBase+"static/privacy_policy_burg_app/";
        String datenschutzUrl = baseUrl+"1.mc";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String datenschutzHtml = preferences.getString("datenschutzHtml", "");
        // An empty stored copy means nothing is cached yet, so the page comes from the network.
        // Otherwise the stored HTML is shown, with the page URL as base so relative links still
        // resolve. A page loaded from the network is also stored, for ImpressumActivity too.
        if (datenschutzHtml.equals("")) {
            myWebView.loadUrl(datenschutzUrl);
            new EnsembleActivity.CacheTask(this, "datenschutzHtml").execute(datenschutzUrl);
        }
        else myWebView.loadDataWithBaseURL(datenschutzUrl, datenschutzHtml, "text/html", "UTF-8", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Refreshes the drawer titles when this existing activity receives a new intent instead of
        // being created again.
        updateDrawerTitles();
    }

    @Override
    protected int getNavDrawerPos() {
        return 11;
    }
}
