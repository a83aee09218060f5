/*
 * Handles Firebase Cloud Messaging data and token changes. On creation it initializes Firebase
 * through PushService, binds to PushService and fetches an instance-ID token when none is stored
 * under "firebaseToken". A new token is saved and, when a customer number is stored, sent as a
 * login line through PushService. Incoming data entries are dispatched key by key to PushService,
 * and every message also sends the "com.melberen.pushWake" broadcast. The PushService reference
 * exists only between onServiceConnected and a disconnect, so both handlers skip PushService while
 * it is null.
 */
package com.melberen.staatsopernapp;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.melberen.culturalllibrary.CultLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives Firebase messages and tokens and forwards them to PushService through a binding
 * held per instance.
 */
public class CultFirebaseService extends FirebaseMessagingService {

    /**
     * Data key that requests an expedited manual sync instead of a PushService call.
     */
    protected static final String MESSAGE_AVAILABLE = "messageAvail";
    /**
     * Guards against binding twice and against unbinding when not bound.
     */
    boolean mIsBound = false;

    /**
     * Set asynchronously in onServiceConnected, so it is still null right after doBindService
     * returns.
     */
    private PushService mPushService = null;
    String serviceAntwort = "";
    ArrayList<Map<String, String>> pushDataArray = new ArrayList<Map<String, String>>();

    public void onCreate () {
        super.onCreate();
        PushService.initFirebase(this);
        // Bind once per instance so PushService is ready when a token or message arrives.
        if (!mIsBound) {
            doBindService();
        }

        // Get token
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prefs.getString("firebaseToken", "");
        // Only an empty stored token triggers the fetch; a stored token is kept until onNewToken
        // replaces it.
        if (token.equals("")) {
            // Get an update
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed fetch leaves the preference empty, so the next onCreate
                            // tries again.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Save new Instance ID token
                            String token = task.getResult().getToken();

                            // commit writes synchronously, so the token is stored before the
                            // listener returns.
                            prefs.edit().putString("firebaseToken", token).commit();

                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }

    /**
     * The token is stored even when PushService is not bound yet; only the server login is skipped
     * then. For customer 42 the sent text reads "login|42|<ANDROID_ID>|<token>|Android"; with no
     * stored customer number (0) nothing is sent. Every exception is discarded silently.
     */
    @Override
    public void onNewToken (String token) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString("firebaseToken", token).commit();
            if (mPushService != null) {
                // Actively inform server here - if logged in

                // first: Login to get the user registered on the server
                Long kundennummer = prefs.getLong("kundennummer", 0);
                if (kundennummer > 0) {
                    String kundenStr = "login|" + kundennummer.toString();

                    String device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    kundenStr = kundenStr + "|" + device_id;
                    // now also set the token for firebase
                    String firebaseToken = prefs.getString("firebaseToken", "");
                    // Token and platform suffix are appended together, and only when a token is
                    // stored.
                    if (!firebaseToken.equals("")) {
                        kundenStr = kundenStr + "|" + firebaseToken + "|Android";
                    }

                    // everything set - send message
                    mPushService.doSend(kundenStr, false);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {
        // The payload goes to PushService when it is bound; the "com.melberen.pushWake" broadcast
        // makes it log in again and fetch what waits on the push server.
        if (remoteMessage.getData().size() > 0 && mPushService != null) {
            // The broadcast below is sent whether or not the payload reached PushService.
            handleMapEntry(remoteMessage.getData());
        }
        Intent intentErg = new Intent();
        intentErg.setAction("com.melberen.pushWake");
        sendBroadcast(intentErg);
        remoteMessage.getNotification();
    }

    /**
     * Needs mPushService bound, which onMessageReceived checks first. Each entry is handled in map
     * order and each recognized key overwrites the result, so the return value reflects the last
     * recognized key; getTicket always counts as sent, and unknown keys are ignored.
     */
    protected boolean handleMapEntry (Map<String, String> mapData) {
        boolean bSendingErfolgt = false;

        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            if (entry.getKey().equals("message")) {
                bSendingErfolgt = mPushService.messageReceived(entry.getValue());
            } else if (entry.getKey().equals("getTicket")) {
                bSendingErfolgt = true;
                mPushService.getTicket(entry.getValue());
            } else if (entry.getKey().equals("color")) {
                bSendingErfolgt = mPushService.colorReceived(entry.getValue());
            }  else if (entry.getKey().equals("stornoTicket")) {
                bSendingErfolgt = mPushService.stornoTicket(entry.getValue());
            } else if (entry.getKey().equals("performanceChange")) {
                bSendingErfolgt = mPushService.performanceChange(entry.getValue());
            } else if (entry.getKey().equals(MESSAGE_AVAILABLE)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                // Requests a sync for MainActivity.mAccount on the app's provider authority,
                // flagged manual and expedited so it is scheduled ahead of normal syncs.
                ContentResolver.requestSync(MainActivity.mAccount, "com.melberen.staatsopernapp.provider", bundle);

                CultLogger.addRecordToLog("requestSync called", "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            }
        }

        return bSendingErfolgt;
    }

    /**
     * On disconnect the reference is cleared and the binding released, so later messages are not
     * handed to a service that is gone.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mPushService = ((PushService.PushBinder) binder).getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            mPushService = null;
            doUnbindService();
        }
    };

    /**
     * BIND_AUTO_CREATE starts PushService if it is not running; the service reference arrives
     * later through mConnection.
     */
    void doBindService() {
        bindService(new Intent(this, PushService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Does nothing when not bound, so onDestroy after a disconnect does not unbind a second time.
     */
    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
