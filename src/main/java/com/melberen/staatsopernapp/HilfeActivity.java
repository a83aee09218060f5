/*
 * Shows the help page in a WebView inside the navigation drawer layout. The path of
 * MainActivity.startedUrl, taken relative to the app base, is passed as the context query
 * parameter.
 */
package com.melberen.staatsopernapp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

import java.net.URLEncoder;

public class HilfeActivity extends NavigationDrawerActivity {

    WebView myWebView;
    WebSettings webSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
        onCreateDrawer();
        aktAktion = getString(R.string.Hilfe);

        myWebView = (WebView) findViewById(R.id.impressumview);
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String userAgent = myWebView.getSettings().getUserAgentString();
        // The app's own string is appended to the WebView's default user agent rather than
        // replacing it.
        webSettings.setUserAgentString(userAgent + MainActivity.userAgentStr);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // The font size is 16 plus the user's text increase preference, cast to int; an increase
        // of 4.0 gives 20.
        webSettings.setDefaultFontSize((int) TextUtil.getTextIncreaseByPref(this)+16);
        myWebView.setWebChromeClient(new WebChromeClient());
        // The help context is the path of the shop page shown last, after the shop's base URL.
        String startPath = MainActivity.startedUrl.startsWith(PushService.appBase) ? MainActivity.startedUrl.substring(PushService.appBase.length()) : "";
        try {
            String appPath = "app/";
            // Example: a startedUrl of appBase + "shop/cart" gives help.md?context=shop%2Fcart,
            // and a URL outside the base gives an empty context. URLEncoder.encode declares a
            // checked exception, which is why this block sits in a try.
            String url = PushService.appBase + appPath + "help.md?context=" + URLEncoder.encode(startPath, "UTF-8");
            myWebView.loadUrl(url);
        } catch (Exception e) {
            CultLogger.addRecordToLog("Hilfe Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName()
                            .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Refreshes the drawer titles when the running activity is reused for a new intent.
        updateDrawerTitles();
    }

    @Override
    protected int getNavDrawerPos() {
        return 17;
    }
}
