/*
 * Obtains a Google Cloud Messaging instance-ID token on the IntentService worker thread, hands it
 * to the registration and topic helpers, and records the outcome in the "sentTokenToServer"
 * preference.
 */
package com.melberen.staatsopernapp;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class MelberenRegistrationServiceIntent extends IntentService {

    private static final String TAG = "CULT-RegIntentService";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String[] TOPICS = {"global"};

    public MelberenRegistrationServiceIntent() {
        super(TAG);
    }

    /**
     * Any exception from fetching the token or from either helper leaves the flag false; it
     * becomes true only after both helpers return.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O, which is acceptable here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(token);
            subscribeTopics(token);

            // store whether the generated token has been sent to the server
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    /**
     * Persist registration to third-party servers. Currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Subscribe to GCM topics. Currently does nothing.
     *
     * @param token GCM token
     */
    private void subscribeTopics(String token) throws IOException {
    }

}
