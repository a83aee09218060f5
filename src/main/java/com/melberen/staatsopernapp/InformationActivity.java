/*
 * Shows the information page in a WebView inside the navigation-drawer screen, preferring a copy
 * cached in the default shared preferences over the live page. When no copy exists, the live page
 * is loaded. Each page start then makes MyBrowser launch a CacheTask, which downloads the same
 * page in the background and stores it under informationHtml for later visits. A load error
 * replaces the page with a short localized offline notice that links to the failing URL.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class InformationActivity extends NavigationDrawerActivity {

    int actionPos = 0;
    int hausPos = 0;
    WebView myWebView;
    WebSettings webSettings;
    Spinner actionSpinner;
    Spinner hausSpinner;
    MyBrowser mBrowser;

    /**
     * Kept so that MyBrowser and the static CacheTask have a Context for preferences, the API call
     * and logging.
     */
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        onCreateDrawer();  // Set up the drawer.

        aktAktion = getString(R.string.information);

        mActivity = this;

        myWebView = (WebView) findViewById(R.id.informationview);
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + MainActivity.userAgentStr);
        webSettings.setDomStorageEnabled(true);     // call (at leas once) "SetDomStorageEnabled(true)" enables "localStorage"
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(this.getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);

        // set font size from preferences
        webSettings.setDefaultFontSize((int) TextUtil.getTextIncreaseByPref(this) + 16);

        myWebView.setWebChromeClient(new WebChromeClient());

        mBrowser = new MyBrowser();
        myWebView.setWebViewClient(mBrowser);

        // The remote URL is also the base URL for the cached copy, so relative links in it resolve
        // against the server.
        String urlAddress = PushService.appBase + "app/information.md";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // If the cache is empty, the live page is requested, and caching starts in onPageStarted.
        // If the cache is filled, it is rendered without waiting for the network, and
        // onPageStarted then starts no task.
        if (sharedPref.getString("informationHtml","").equals(""))
            myWebView.loadUrl(urlAddress);
        else
            myWebView.loadDataWithBaseURL(urlAddress, sharedPref.getString("informationHtml",""), "text/html", "UTF-8", null);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A reused instance only refreshes its drawer titles and keeps the page it shows.
        super.onNewIntent (intent);
        updateDrawerTitles();
    }

    protected class MyBrowser extends WebViewClient {


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // nothing cached yet: fetch the page in the background
            if (sharedPref.getString("informationHtml","").equals(""))
            {
                // Every page start while the cache is still empty launches another task, so
                // several downloads can run before one of them stores a result.
                CacheTask cacheTask = new CacheTask(mActivity);
                cacheTask.execute("");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            try
            {
                // failingUrl passes through String.valueOf, so null becomes the text null.
                // htmlEncode then escapes quotes and ampersands so the value stays inside the href
                // attribute.
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\" />" +
                        "<title>"+ getString(R.string.KeineVerbindung) + "</title></head><body>" +
                        "<p>" + getString(R.string.LeiderWurdeDieVerbindung) + "</p>" +
                        "<p>" + getString(R.string.BittePruefenSieDieVerbindung) + " " +
                        "<a id=\"tsLinkId\" href=\"" + TextUtils.htmlEncode(String.valueOf(failingUrl)) + "\" >" + getString(R.string.Server) + "</a>" +
                        "</p></body> </html>";
                // MyBrowser does not override URL loading, so tapping the link retries the failing
                // URL inside this WebView.
                view.loadData(html, "text/html", "UTF-8");
            }
            catch (Exception ex)
            {
                // The logged class is the part of the stack frame's class name after the last dot,
                // so a.b.C is logged as C.
                CultLogger.addRecordToLog("Information Exception:"+ ex, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mActivity);
            }
        }
    }

    /**
     * Being static, the task holds no hidden reference to the activity, only the Activity passed
     * in. Its result string is not used.
     */
    private static class CacheTask extends AsyncTask<String, Void, String> {
        Activity mActivity;

        public CacheTask(Activity a) {
            mActivity = a;
        }

        protected String doInBackground(String... strings) {
            try
            {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String urlAddress = PushService.appBase + "app/information.md";
                String informationHtml = ApiUtils.makeApiCall(urlAddress, null, userAgentStr, mActivity);

                // Only a non-blank response is cached. Null or whitespace leaves the preference
                // empty, so the next page start tries again.
                if (informationHtml != null && !informationHtml.trim().equals(""))
                    sharedPref.edit().putString("informationHtml", informationHtml).apply();

            } catch (Exception ex) {
                CultLogger.addRecordToLog("Information Exception:" + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }

            return "";
        }
    }

    @Override
    protected int getNavDrawerPos()
    {
        return 14;
    }


}
