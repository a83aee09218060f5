package com.melberen.stubs;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.melberen.staatsopernapp.PushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device the app runs on (Robolectric is the host): starts the replacement server,
 * points the app's settings at it and lets the main looper and the background tasks run.
 */
public class Host {

    public static ReplacementServer setUp() throws IOException {
        ReplacementServer server = ReplacementServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("appBase", server.baseUrl())
                .putString("pushHost", "127.0.0.1")
                .putInt("pushPort", server.pushPort())
                .commit();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The device's calendar and contacts, with one calendar the user may write to.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, "Privat");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Privat");
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "anna.berger@example.org");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "anna.berger@example.org");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        ctx.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        // The device binds services to their running instance.
        PushService pushService = Robolectric.buildService(PushService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ctx, PushService.class), new ComponentName(ctx, PushService.class), pushService.onBind(null));
        return server;
    }

    /**
     * Runs the main looper until it and the AsyncTasks stay idle for a second;
     * gives up after maxMillis.
     */
    public static void runUntilIdle(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(100);
        }
    }
}
