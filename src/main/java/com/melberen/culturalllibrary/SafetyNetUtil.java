/*
 * Checks in three steps: Google Play services must be present, Verify Apps must be on, then the
 * harmful apps are listed. Each step runs only if the one before it succeeded. Every failure path
 * goes through melde, which logs any exception and posts (false, null). Only a successful listing
 * calls the listener directly, from the task's completion callback.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Virus check through SafetyNet Verify Apps: if Verify Apps is on, the harmful apps found are
 * listed. The listener is called on the main thread; status is false when Verify Apps is off or
 * the check fails (e.g. without Google Play services on the device).
 */
public class SafetyNetUtil {

    public interface SafetyNetReadyListener {
        void onFinished(boolean status, List<HarmfulAppsData> apps);
    }

    public static void safetyNetCheck(final Activity activity, final SafetyNetReadyListener listener) {
        try {
            // Missing services pass a null exception, so nothing is logged.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                melde(activity, listener, null);
                return;
            }
            SafetyNet.getClient(activity).isVerifyAppsEnabled().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
                @Override
                public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                    // getResult is read only after isSuccessful, since a failed task has no
                    // result.
                    if (task.isSuccessful() && task.getResult().isVerifyAppsEnabled()) {
                        SafetyNet.getClient(activity).listHarmfulApps().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
                            @Override
                            public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> task) {
                                if (task.isSuccessful()) {
                                    // Status true can come with an empty list when no harmful apps
                                    // were found.
                                    listener.onFinished(true, task.getResult().getHarmfulAppsList());
                                } else {
                                    melde(activity, listener, task.getException());
                                }
                            }
                        });
                    } else {
                        // A failed query and Verify Apps being off both end here; when it is off,
                        // getException is null and nothing is logged.
                        melde(activity, listener, task.getException());
                    }
                }
            });
        } catch (Exception e) {
            // This catches exceptions thrown while the requests are being set up.
            melde(activity, listener, e);
        }
    }

    // meldet (false, null) auf dem Main-Thread
    private static void melde(final Activity activity, final SafetyNetReadyListener listener, Exception e) {
        if (e != null) {
            CultLogger.addRecordToLog("SafetyNetUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);
        }
        // Posting makes failures arrive later, never before safetyNetCheck returns, even when
        // melde runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(false, null);
            }
        });
    }
}
