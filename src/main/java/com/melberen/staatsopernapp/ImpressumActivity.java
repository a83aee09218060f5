/*
 * Shows the app's privacy statement and legal notice in a WebView inside the navigation-drawer
 * screen. onCreate sets up the WebView and builds a local HTML fallback from string resources. It
 * then picks one source: cached HTML from the default shared preferences, otherwise the remote
 * page when a connection exists, otherwise the local fallback. Clicked links go through MyBrowser,
 * which opens the dialer for tel: links, keeps same-origin links in the WebView and hands all
 * other links to other apps. Pages can change the action bar title through WebAppInterface, whose
 * setHeaderInfo posts that change to the UI thread.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.TextUtil;

public class ImpressumActivity extends NavigationDrawerActivity {

    WebView myWebView;
    WebSettings webSettings;
    String impressumHtml;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
        onCreateDrawer();  // Set up the drawer.

        // The screen starts with the privacy title. The button handlers and setHeaderInfo later
        // replace aktAktion and call restoreActionBar to show the new title.
        aktAktion = getString(R.string.datenschutz);

        TextView impressumButton = (TextView) findViewById(R.id.impressumButton);
        impressumButton.setBackgroundColor(MainActivity.burgfarbe);
        impressumButton.setTypeface(TypefaceUtil.openSans);
        impressumButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        aktAktion = getString(R.string.Impressum);
                        restoreActionBar();
                        showImpressum();
                    }
                });
        // Both buttons get handlers but start hidden, so those handlers can only run once the
        // views are made visible again.
        impressumButton.setVisibility(View.GONE);

        TextView datenschutzButton = (TextView) findViewById(R.id.datenschutzButton);
        datenschutzButton.setBackgroundColor(MainActivity.burgfarbe);
        datenschutzButton.setTypeface(TypefaceUtil.openSans);
        datenschutzButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        aktAktion = getString(R.string.datenschutz);
                        restoreActionBar();
                        showDatenschutz();
                    }
                });
        datenschutzButton.setVisibility(View.GONE);

        myWebView = (WebView) findViewById(R.id.impressumview);
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The app's suffix is appended to the default user agent rather than replacing it.
        webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + MainActivity.userAgentStr);
        webSettings.setDomStorageEnabled(true);     // call (at leas once) "SetDomStorageEnabled(true)" enables "localStorage"
        webSettings.setAllowFileAccess(true);
        // With a cache path and LOAD_DEFAULT, pages fetched earlier can come from the cache while
        // their HTTP cache headers allow it.
        webSettings.setAppCachePath(this.getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);

        // set font size from preferences
        webSettings.setDefaultFontSize((int) TextUtil.getTextIncreaseByPref(this) + 16);

        // Pages can call setHeaderInfo through the JavaScript object "MelberenApp".
        myWebView.addJavascriptInterface(new WebAppInterface(this), "MelberenApp");

        myWebView.setWebChromeClient(new WebChromeClient());
        // Without a WebViewClient, a tapped link would be handed to another app. MyBrowser decides
        // for each URL instead.
        MyBrowser mBrowser = new MyBrowser();
        myWebView.setWebViewClient(mBrowser);


        // impressumHtml is built once per onCreate. It holds the HtmlUtil head, a privacy section
        // with seven label and text pairs, a legal-notice section and the footer. It is the
        // offline fallback and also the page that showImpressum loads.
        impressumHtml = "";
        impressumHtml += HtmlUtil.getHeadWithFonts();

        impressumHtml += "<p style=\"font-size:16pt;font-family:'georgia';margin-left:10px;\">";
        impressumHtml += getString(R.string.Datenschutzerklaerung) + "<br>";
        impressumHtml += "</p>";

            impressumHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
            impressumHtml += getString(R.string.WerSindWirLabel) + "<br>";
            impressumHtml += getString(R.string.WerSindWir) + "<br><br>";

            impressumHtml += getString(R.string.WelcheArtenVonLabel) + "<br>";
            impressumHtml += getString(R.string.WelcheArtenVon) + "<br>";

            impressumHtml += getString(R.string.WieVerwendenWirLabel) + "<br>";
            impressumHtml += getString(R.string.WieVerwendenWir) + "<br>";

            impressumHtml += getString(R.string.MitWemWerdenLabel) + "<br>";
            impressumHtml += getString(R.string.MitWemWerden) + "<br>";

            impressumHtml += getString(R.string.WieKoennenSieLabel) + "<br>";
            impressumHtml += getString(R.string.WieKoennenSie) + "<br>";

            impressumHtml += getString(R.string.WieReagierenWirLabel) + "<br>";
            impressumHtml += getString(R.string.WieReagierenWir) + "<br>";

            impressumHtml += getString(R.string.WieBenachrichtigenWirLabel) + "<br>";
            impressumHtml += getString(R.string.WieBenachrichtigenWir) + "<br>";

            impressumHtml += "</p>";

        impressumHtml += "<p style=\"font-size:16pt;font-family:'georgia';margin-left:10px;\">";
        impressumHtml += getString(R.string.Impressum) + "<br>";
        impressumHtml += "</p>";
            impressumHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
            impressumHtml += getString(R.string.Medieninhaber) + "<br>";
            impressumHtml += getString(R.string.Burgtheater) + "<br>";
            impressumHtml += getString(R.string.Universitaetsring) + "<br>";
            impressumHtml += getString(R.string.PlzBurg) + "<br><br>";
            impressumHtml += getString(R.string.BurgtheaterUid) + "<br><br>";

            impressumHtml += getString(R.string.Direktorin) + "<br>";
            impressumHtml += getString(R.string.direxName) + "<br>";
            impressumHtml += getString(R.string.KaufmaennischerGeschf) + "<br>";
            impressumHtml += getString(R.string.geschfName) + "<br><br>";

            impressumHtml += getString(R.string.FuerDenKaufprozess) + "<br>";
            impressumHtml += getString(R.string.CultName) + "<br>";
            impressumHtml += getString(R.string.CultAdr) + "<br>";
            // The link uses the tel: scheme, so a tap reaches MyBrowser.shouldOverrideUrlLoading
            // and opens the dialer instead of loading in the WebView.
            impressumHtml += "<a href=\"tel:+43 1 555 00 00 000\">" + getString(R.string.CultTel) + "</a><br>";
            impressumHtml += getString(R.string.CultFax) + "<br>";
            impressumHtml += getString(R.string.CultEmail) + "<br>";
            impressumHtml += getString(R.string.CultUrl) + "<br>";
            impressumHtml += getString(R.string.CultGeschf) + "<br><br>";
            impressumHtml += getString(R.string.CultFirmenbuchnr) + "<br>";
            impressumHtml += getString(R.string.CultFirmengericht) + "<br>";
            impressumHtml += getString(R.string.CultDVR) + "<br>";
            impressumHtml += getString(R.string.CultUid) + "<br>";
            impressumHtml += getString(R.string.BurgBehoerde) + "<br>";
            impressumHtml += "</p>";
        impressumHtml += HtmlUtil.getFoot();

        // The remote URL is also the base URL for the cached HTML, so relative links in the cached
        // copy resolve against the server just as in the live page.
        String urlAddress = PushService.appBase + "app/privacy_policy_and_legal_notice.md";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means there is no cached copy. Online, the live page is requested.
        // Offline, the local HTML is shown with a null base URL, so only absolute links in it
        // work.
        if (sharedPref.getString("datenschutzHtml","").equals(""))
        {
            if (NetworkUtil.isConnectionAvailable(this))
            {
                myWebView.loadUrl(urlAddress);
            }
            else
                myWebView.loadDataWithBaseURL(null, impressumHtml, "text/html", "UTF-8", null);

        }
        else
            myWebView.loadDataWithBaseURL(urlAddress, sharedPref.getString("datenschutzHtml",""), "text/html", "UTF-8", null);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // onNewIntent runs when an existing instance receives a new intent instead of going
        // through onCreate, so only the drawer titles are refreshed and the loaded page stays.
        super.onNewIntent (intent);
        updateDrawerTitles();
    }

    protected void showImpressum()
    {
        // Loads the local text built in onCreate, so the result is the same with or without a
        // connection.
        myWebView.loadDataWithBaseURL(null, impressumHtml, "text/html", "UTF-8", null);
    }

    protected void showDatenschutz()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // This remote path differs from the one onCreate uses. When cached HTML exists, it still
        // takes priority and is rendered with this URL as its base.
        String datenschutzUrl = PushService.appBase + "static/privacy_policy_burg_app/";
        String urlAddress = datenschutzUrl + "1.mc";
        if (sharedPref.getString("datenschutzHtml","").equals(""))
            myWebView.loadUrl(urlAddress);
        else
            myWebView.loadDataWithBaseURL(urlAddress, sharedPref.getString("datenschutzHtml",""), "text/html", "UTF-8", null);
    }


    /**
     * Exposed to page JavaScript as MelberenApp. As an inner class it can reach the activity's
     * aktAktion, restoreActionBar and runOnUiThread.
     */
    public class WebAppInterface extends com.melberen.culturalllibrary.WebAppInterface
    {

        WebAppInterface(Context c) {
            try{
                // mContext is not declared here, so it comes from the library base class.
                mContext = c;
            }
            catch(Exception ex){}
        }

        @JavascriptInterface
        public String setHeaderInfo(final String infoStr)
        {
            // JavascriptInterface methods are called on a WebView background thread, so the title
            // change is posted to the UI thread. The page gets the current DrawerUtil.headerInfo
            // right away, before its new title has been applied.
            String result = "";
            try {
                result = DrawerUtil.headerInfo;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aktAktion = infoStr;
                        restoreActionBar();
                    }
                });
            }
            catch (Exception ex)
            {
            }
            return result;
        }

    }

    protected class MyBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every path returns true, so the WebView never navigates on its own: tel: goes to the
            // dialer, same-origin URLs are loaded explicitly, and the rest go to an ACTION_VIEW
            // handler. Failures are swallowed, for example when no app can handle the intent, and
            // the tap then does nothing.
            try{
            if(url.startsWith("tel:")){
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (isAppUrl(url)) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }}
            catch(Exception ex){}

            return true;
        }

        private boolean isAppUrl(String url) {
            Uri base = Uri.parse(PushService.appBase);
            Uri target = Uri.parse(url);
            return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                    && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                    && base.getPort() == target.getPort();
        }
    }

    @Override
    protected int getNavDrawerPos()
    {
        // Drawer position this screen reports to NavigationDrawerActivity.
        return 13;
    }
}
