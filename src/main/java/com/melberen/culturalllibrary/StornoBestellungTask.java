/*
 * doInBackground registers a connectivity receiver and starts StornoBestellungThread. It then
 * polls stornoThreadReady every 500 ms while the worker calls the server and sets stornoAntwort.
 * Both the normal end (onPostExecute) and cancellation (onCancelled) go through cleanupWhenDone,
 * which dismisses the dialog, unregisters the receiver and passes stornoAntwort and standbyId to
 * the listener. The worker, the task thread and the receiver share st, stornoAntwort and
 * stornoThreadReady.
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels a standby order (SBTC_ID) on the server. The listener gets "ok", the raw server text or
 * leitungUnterbrochenStr (no answer, connection lost, task cancelled); DB and calendar work is left
 * to the listener.
 */
public class StornoBestellungTask extends AsyncTask<String, Void, String> {

    ProgressDialog progress;
    Context mCtx;
    /**
     * st is non-null only while the worker runs, so the receiver can interrupt it.
     */
    Thread st = null;
    Long standbyId;
    String stornoAntwort;
    /**
     * The worker sets this flag in its finally block; the polling loop waits on it.
     */
    public boolean stornoThreadReady = false;
    String cookie, userAgentStr, leitungUnterbrochenStr, appId;
    /**
     * This flag makes sure the receiver is unregistered once, and only if registration succeeded.
     */
    boolean receiverRegistered = false;

    private OnStornoBestellungTaskCompleted listener;

    public StornoBestellungTask(OnStornoBestellungTaskCompleted listener, Context ctx, Long standbyIdParam,
                                ProgressDialog progressDialogParam, String cookieParam, String userAgentStrParam,
                                String leitungUnterbrochenStrParam, String appIdParam) {
        this.listener = listener;
        this.mCtx = ctx;
        this.standbyId = standbyIdParam;
        this.progress = progressDialogParam;
        this.cookie = cookieParam;
        this.userAgentStr = userAgentStrParam;
        this.leitungUnterbrochenStr = leitungUnterbrochenStrParam;
        this.appId = appIdParam;
        // stays so unless the server answers
        this.stornoAntwort = leitungUnterbrochenStrParam;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // losing the connection interrupts the worker thread and cancels the task
            mCtx.registerReceiver(this.receiver, intentFilter);
            receiverRegistered = true;

            // A task cancelled before this point skips the server call and keeps the
            // connection-lost text.
            if (!isCancelled()) {
                st = new Thread(new StornoBestellungThread());
                st.start();
                // cancel(true) interrupts this thread, so the sleep throws InterruptedException,
                // which is logged below, and onCancelled runs instead of onPostExecute.
                while (!this.stornoThreadReady)
                    Thread.sleep(500);
                st = null;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("stornoBestellungTask Exception e = " + e,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        // The return value carries nothing; the outcome travels in stornoAntwort.
        return "";
    }

    public class StornoBestellungThread implements Runnable {

        public void run() {
            try {
                String apiUrl = PushService.appBase + "app_api/set_cancel_standby_ticket_v1.mc?sbtc_id=" + standbyId
                        + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode
                        + "&device_identifier=" + DeviceUtils.getDeviceId(mCtx) + "&app_id=" + appId;

                // user_code is not written to the log
                CultLogger.addRecordToLog("STORNO BESTELLUNG: apiUrl = " + apiUrl.replace("&user_code=" + UserUtils.userCode, "&user_code=***"),
                        "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

                String result = ApiUtils.makeApiCall(apiUrl, cookie, userAgentStr, mCtx);

                CultLogger.addRecordToLog("STORNO BESTELLUNG: result = " + result,
                        "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

                // A null answer or a cancelled task leaves stornoAntwort at the connection-lost
                // text.
                if (result != null && !isCancelled()) {
                    try {
                        // {"cancel_standby_ticket":{"SBTC_ID":n}}; anything else passes the raw text on
                        JSONObject jsonInResult = new JSONObject(result).getJSONObject("cancel_standby_ticket");
                        // For example, {"cancel_standby_ticket":{"SBTC_ID":5}} gives "ok", while
                        // {"cancel_standby_ticket":{}} passes the raw text on; a missing outer key
                        // throws and is handled below.
                        stornoAntwort = jsonInResult.has("SBTC_ID") ? "ok" : result;
                    } catch (JSONException e) {
                        stornoAntwort = result;
                        CultLogger.addRecordToLog("stornoBestellungTask JsonException e = " + e,
                                "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                    }
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("stornoBestellungTask Exception e = " + e,
                        "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            } finally {
                // Setting the flag in finally ends the polling loop even after an exception.
                stornoThreadReady = true;
            }
        }
    }

    @Override
    protected void onPostExecute(String v) {
        super.onPostExecute(v);
        cleanupWhenDone();
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel.
     */
    @Override
    protected void onCancelled() {
        // a cancel the server already confirmed still counts
        if (!"ok".equals(stornoAntwort))
            stornoAntwort = leitungUnterbrochenStr;
        cleanupWhenDone();
    }

    /**
     * The listener call sits outside the try, so it runs even if dismissing or unregistering
     * throws.
     */
    protected void cleanupWhenDone() {
        try {
            if (this.progress != null)
                this.progress.dismiss();
            if (receiverRegistered) {
                // The flag is cleared before unregistering, so a second cleanup does not
                // unregister again.
                receiverRegistered = false;
                mCtx.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("stornoBestellungTask Exception e = " + e,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        listener.onStornoBestellungTaskCompleted(stornoAntwort, standbyId);
    }

    /**
     * CONNECTIVITY_ACTION is sticky, so registering can deliver the current state at once; a task
     * started offline is then cancelled right away.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Changes that leave a connected network, such as a switch between networks, are
                // ignored.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                        && !NetworkUtil.isConnectionAvailable(mCtx)) {
                    // verbindung unterbrochen -> laufenden Task unterbrechen
                    if (st != null)
                        st.interrupt();
                    // cancel(true) also interrupts the task thread, which ends its polling sleep.
                    cancel(true);
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("stornoBestellungTask Exception e = " + e,
                        "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            }
        }
    };
}
