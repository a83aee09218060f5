package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.melberen.stubs.Host;
import com.melberen.stubs.ReplacementServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on its host against the replacement server, started from its launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ANNA = "100123", ANNA_CODE = "a7f3k9q2";

    protected ReplacementServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = Host.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ActivityController<MainActivity> startApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Host.runUntilIdle(8000);
        return controller;
    }

    /**
     * Anna logs in through the shop page, with calendar entries going into the device's calendar,
     * and her recent business cases are synced.
     */
    protected MainActivity loginAnna() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        prefs.edit().putStringSet("kalender_wahl_list", Collections.singleton("1")).commit();
        MainActivity main = startApp().get();
        shopBridge(main).shopLogin(ANNA, ANNA_CODE);
        Host.runUntilIdle(30000);
        return main;
    }

    protected MainActivity.WebAppInterface shopBridge(MainActivity main) {
        return (MainActivity.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.mainWebView)).getJavascriptInterface("MelberenApp");
    }

    /** The shop WebView starts showing the page at url, as its client is told. */
    protected void pageStarted(MainActivity main, String url) {
        WebView web = (WebView) main.findViewById(R.id.mainWebView);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    protected String shownUrl(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl();
    }
}
