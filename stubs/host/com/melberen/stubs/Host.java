package com.melberen.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melberen.staatsopernapp.PushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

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
        // The device binds services to their running instance.
        PushService pushService = Robolectric.buildService(PushService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ctx, PushService.class), new ComponentName(ctx, PushService.class), pushService.onBind(null));
        return server;
    }

    /**
     * Runs the main looper until it stays idle for a while, so that the AsyncTasks' results arrive;
     * gives up after maxMillis.
     */
    public static void runUntilIdle(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(100);
        }
    }
}
