/*
 * Starts one fingerprint scan without a crypto object and turns each sensor callback into a call
 * on the caller's listener, as a success flag, an error code and a text. The caller owns the
 * CancellationSignal and ends the scan through it. If the scan cannot start, the listener gets
 * error code -1 and the caller's keyErrorText.
 */
package com.melberen.culturalllibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Listens on the fingerprint sensor until success, an error or cancellation through the signal;
 * the outcome goes to the listener on the main thread.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuth {

    public interface FingerprintAuthReadyListener {
        void onFinished(boolean success, int errorCode, String errorText);
    }

    /**
     * A rejected finger does not end the scan, so the listener can be called several times before
     * a final success or error.
     */
    public void startAuth(Activity activity, FingerprintManager fm, CancellationSignal cancelSignal,
                          final FingerprintAuthReadyListener listener, String keyErrorText) {
        try {
            // The arguments are: no crypto object, the caller's signal, flags 0, and a null
            // handler, so the callbacks use the default looper.
            fm.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // A null message becomes "", so listeners never get a null text.
                    listener.onFinished(false, errorCode, errString == null ? "" : errString.toString());
                }

                @Override
                public void onAuthenticationFailed() {
                    // Finger not recognised: the caller shows its generic text for ""
                    listener.onFinished(false, 0, "");
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // Code 0 also appears on the failure path, so only the success flag tells the
                    // two apart.
                    listener.onFinished(true, 0, "");
                }
            }, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("FingerprintAuth Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);
            // This catches any exception thrown while starting the scan; -1 marks it apart from
            // the sensor's own error codes.
            listener.onFinished(false, -1, keyErrorText);
        }
    }
}
