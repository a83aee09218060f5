package com.melberen.staatsopernapp;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.melberen.stubs.Host;
import com.melberen.stubs.ReplacementServer;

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

    protected MainActivity.WebAppInterface shopBridge(MainActivity main) {
        return (MainActivity.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.mainWebView)).getJavascriptInterface("MelberenApp");
    }

    protected String shownUrl(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl();
    }
}
