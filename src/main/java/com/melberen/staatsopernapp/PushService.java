package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * The app's push service; appBase is the one static field of the library PushService.
 */
public class PushService extends com.melberen.culturalllibrary.PushService {

    public static boolean isTest = false;

    private final IBinder mBinder = new PushBinder();

    /**
     * Local binder: clients in the same process get the service itself.
     */
    public class PushBinder extends Binder {
        public PushService getService() {
            return PushService.this;
        }
    }

    /**
     * Points appBase at the shop: the "appBase" preference when set, else the live or, while
     * isTest, the test host; it always ends with "/".
     */
    public static void initAppBase(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String base = prefs.getString("appBase", ctx.getString(isTest ? R.string.app_base_test : R.string.app_base));
        appBase = base.endsWith("/") ? base : base + "/";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAppBase(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
