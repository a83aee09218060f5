/*
 * Shows the ensemble page in a WebView, from the HTML stored under ensembleHtml when there is one
 * and otherwise from the network. MyBrowser starts a CacheTask on each page start while nothing is
 * stored, and replaces a failed load with a local notice linking to the failing URL. CacheTask
 * fetches a URL off the main thread and stores a non-blank response under its key, which
 * DatenschutzActivity also relies on. mActivity must be set before any page loads, because both
 * helpers use it.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class EnsembleActivity extends NavigationDrawerActivity {

    Spinner actionSpinner;
    Spinner hausSpinner;
    int actionPos=0;
    int hausPos=0;
    WebSettings webSettings;
    WebView myWebView;
    MyBrowser mBrowser;
    /**
     * Set in onCreate; read by MyBrowser and handed to each CacheTask as the context for
     * preferences and logging.
     */
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ensemble);
        onCreateDrawer();

        aktAktion=getString(R.string.ensemble);
        mActivity=this;

        myWebView = (WebView) findViewById(R.id.ensembleview);
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString()+MainActivity.userAgentStr);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        String appCachePath = getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        int textIncrease = (int) TextUtil.getTextIncreaseByPref(this);
        webSettings.setDefaultFontSize(16+textIncrease);
        myWebView.setWebChromeClient(new WebChromeClient());
        mBrowser=new MyBrowser();
        // The client is set before loading, so onPageStarted and onReceivedError also cover the
        // first load.
        myWebView.setWebViewClient(mBrowser);
        String ensembleUrl = PushService.appBase+"app/ensemble.md";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String ensembleHtml = preferences.getString("ensembleHtml", "");
        // Unlike the privacy screen, caching is not started here but from MyBrowser.onPageStarted.
        if (ensembleHtml.equals("")) myWebView.loadUrl(ensembleUrl);
        else myWebView.loadDataWithBaseURL(ensembleUrl, ensembleHtml, "text/html", "UTF-8", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateDrawerTitles();
    }

    @Override
    protected int getNavDrawerPos() {
        return 12;
    }

    protected class MyBrowser extends WebViewClient {

        /**
         * Runs on every page start. While nothing is stored, each start launches a task for the
         * fixed ensemble URL, whatever url is starting.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String html = preferences.getString("ensembleHtml", "");
            if (html.equals("")) {
                CacheTask task = new CacheTask(mActivity, "ensembleHtml");
                task.execute(PushService.appBase + "app/ensemble.md");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                StringBuilder sb = new StringBuilder();
                // The notice page is built from string resources, with the failing URL as the link
                // target so the user can open it again.
                sb.append("<!DOCTYPE html>").append("<html>").append("<head><meta charset=\"utf-8\" /><title>").append(
                        getString(R.string.KeineVerbindung)).append("</title></head>").append("<body><p>").append(getString(R.string.LeiderWurdeDieVerbindung)).append(
                        "</p><p>").append( getString(R.string.BittePruefenSieDieVerbindung)).append( " ").append("<a id=\"tsLinkId\" href=").append(failingUrl).append(" >").append(
                        getString(R.string.Server)).append("</a></p></body>").append(" </html>");
                String summary = sb.toString();
                // Replaces the failed content in the same view.
                view.loadData(summary, "text/html", "UTF-8");
            } catch (Exception e) {
                String s="Ensemble Exception:"+e;
                // Line, method and class come from frame 2 of the current thread's stack; the
                // class name is cut after its last dot, so a.b.C becomes C.
                int lineNr=Thread.currentThread().getStackTrace()[2].getLineNumber();
                String method= Thread.currentThread().getStackTrace()[2].getMethodName();
                String className= Thread.currentThread().getStackTrace()[2].getClassName();
                className= className.substring(className.lastIndexOf(".")+1);
                CultLogger.addRecordToLog(s, "INFO", className, method, lineNr, mActivity);
            }
        }
    }

    /**
     * Static, so the task holds no implicit reference to an outer instance, only the activity
     * passed in. Stores the page at the given URL under the preference key (DatenschutzActivity
     * uses it too).
     */
    static class CacheTask extends AsyncTask<String, Void, String> {

        Activity mActivity;
        String mKey;

        public CacheTask(Activity activity, String key) {
            mActivity=activity;
            mKey=key;
        }

        @Override
        protected String doInBackground(String... urls) {
            String result="";

            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // Only the first URL is fetched; any further arguments are ignored.
                String sURL = urls[0];
                result=ApiUtils.makeApiCall(sURL, null, userAgentStr, mActivity);
                // A null or blank response is not stored, so an activity's empty-string check
                // keeps loading from the network until a real page arrives; apply() writes
                // asynchronously.
                if (result != null && !result.trim().equals("")) preferences.edit().putString(mKey, result).apply();
            }
            catch (Exception e){
                String s=mKey+" Exception:"+e;
                int lineNr=Thread.currentThread().getStackTrace()[2].getLineNumber();
                String method= Thread.currentThread().getStackTrace()[2].getMethodName();
                String className= Thread.currentThread().getStackTrace()[2].getClassName();
                className= className.substring(className.lastIndexOf(".")+1);
                CultLogger.addRecordToLog(s, "INFO", className, method, lineNr, mActivity);
            }


            // Returns an empty string in every case; the stored preference is the task's only
            // output.
            return "";
        }

    }
}
