/*
 * Runs one transfer API call for a ticket on a worker thread while the AsyncTask's own background
 * thread polls a volatile flag, so a lost connection can cancel the task without waiting for the
 * call to return. A connectivity receiver registered at the start interrupts the worker and
 * cancels the task. Either onPostExecute or onCancelled then runs cleanupWhenDone, which
 * unregisters the receiver, closes the progress dialog unless the answer is "ok", and hands
 * antwort and errorNr to fireListener. The request is built from apiName, resultKey and
 * boxOfficeParam, which a subclass replaces to send a different call through the same flow.
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether a ticket can be forwarded to the given contacts. The listener gets "ok",
 * "anKassaHinterlegen" (recipient unknown, deposit at the box office possible),
 * leitungUnterbrochenStr, or the server's error text with its error number. TransferTicketTask
 * reuses this with the set call.
 */
public class TransferCheckTask extends AsyncTask<String, Void, String> {

    ProgressDialog progress;
    String gfSeq, vorstNum, platzSeq, given, family, appId, appBase;
    ArrayList<String> emails, phones;
    Context mCtx;
    Thread st;
    /**
     * Starts empty, and onCancelled treats an empty answer as a lost connection. The worker sets
     * it in every branch it reaches.
     */
    String antwort = "";
    /**
     * Stays 0 unless the server's answer holds an error_hash.
     */
    long errorNr = 0;
    /**
     * The worker sets this in its finally block. Because the field is volatile, the polling thread
     * sees the change, and with it the antwort and errorNr written before it.
     */
    volatile boolean threadReady = false;
    String leitungUnterbrochenStr;
    String cookie, userAgentStr;
    /**
     * The defaults send the check call, read the transfer_check object and add no box-office
     * parameter. TransferTicketTask replaces all three in its constructor.
     */
    String apiName = "check_transfer_ticket_v1.mc";
    String resultKey = "transfer_check";
    String boxOfficeParam = "";

    private OnTransferCheckCompleted listener;

    public TransferCheckTask(OnTransferCheckCompleted listener, String gfSeq, String vorstNum, String platzSeq,
                             ArrayList<String> emails, ArrayList<String> phones, String given, String family,
                             Context ctx, ProgressDialog progress, String cookie, String userAgentStr,
                             String leitungUnterbrochenStr, String appId) {
        this.listener = listener;
        this.gfSeq = gfSeq;
        this.vorstNum = vorstNum;
        this.platzSeq = platzSeq;
        // copies, so that a caller reusing its lists does not change a queued task
        this.emails = new ArrayList<String>(emails);
        this.phones = new ArrayList<String>(phones);
        this.given = given;
        this.family = family;
        this.mCtx = ctx;
        this.progress = progress;
        this.cookie = cookie;
        this.userAgentStr = userAgentStr;
        this.leitungUnterbrochenStr = leitungUnterbrochenStr;
        this.appId = appId;
        // Read once, at construction. TransferTicketTask then overwrites it with the base it is
        // given.
        this.appBase = PushService.appBase;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // losing the connection interrupts the worker and cancels the task
            mCtx.registerReceiver(this.receiver, intentFilter);

            // The receiver may already have cancelled the task, because CONNECTIVITY_ACTION is
            // sticky and registering delivers the current state at once. In that case no call is
            // made.
            if (!isCancelled()) {
                st = new Thread(new TransferThread());
                st.start();
                // Polls every 500 ms. A cancel(true) from the receiver interrupts this sleep, the
                // InterruptedException lands in the catch below, and the task ends in onCancelled.
                while (!this.threadReady)
                    Thread.sleep(500);
                // Once the worker is done, the receiver has no thread left to interrupt.
                st = null;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("transferTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        // The return value carries nothing; the answer travels in antwort.
        return "";
    }

    public class TransferThread implements Runnable {

        public void run() {
            try {
                ArrayList<String> emailsEnc = new ArrayList<String>();
                for (String email : emails) {
                    emailsEnc.add(URLEncoder.encode(email, "UTF-8"));
                }
                // gf_seq, vorst_num and platz_seq_num go in as given, while names and e-mail
                // addresses are URL-encoded. Contact data, the box-office flag, and the login and
                // device values follow in that order.
                String apiUrl = appBase + "app_api/" + apiName + "?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;
                apiUrl += "&given_name=" + URLEncoder.encode(given, "UTF-8") + "&family_name=" + URLEncoder.encode(family, "UTF-8");
                apiUrl = ApiUtils.fillContactData(apiUrl, emailsEnc, phones, mCtx);
                apiUrl += boxOfficeParam;
                apiUrl += "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode
                        + "&device_identifier=" + DeviceUtils.getDeviceId(mCtx) + "&app_id=" + appId;

                String result = ApiUtils.makeApiCall(apiUrl, cookie, userAgentStr, mCtx);

                CultLogger.addRecordToLog("TRANSFER: result = " + result, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

                // A null result, or a task cancelled in the meantime, is reported as the
                // lost-connection text.
                if (result != null && !isCancelled()) {
                    try {
                        JSONObject jsonInResult = new JSONObject(result);
                        if (jsonInResult.has("error_hash")) {
                            JSONObject errorHash = jsonInResult.getJSONObject("error_hash");
                            // Example: {"error_hash":{"error_nr":12,"error_text":"x"}} gives
                            // antwort x and errorNr 12. Without error_text, the whole response
                            // text becomes antwort.
                            errorNr = JSONUtil.getLong(errorHash, "error_nr", 0L);
                            antwort = JSONUtil.getString(errorHash, "error_text", result);
                        } else {
                            // Without an error_hash, the object under resultKey must carry a
                            // status. If it does not, the JSONException makes the raw response the
                            // answer, as do statuses other than ok and box_office.
                            String status = jsonInResult.getJSONObject(resultKey).getString("status");
                            if (status.equals("ok")) antwort = "ok";
                            else if (status.equals("box_office")) antwort = "anKassaHinterlegen";
                            else antwort = result;
                        }
                    } catch (JSONException e) {
                        antwort = result;
                    }
                } else
                    antwort = leitungUnterbrochenStr;

            } catch (Exception e) {
                antwort = leitungUnterbrochenStr;
                CultLogger.addRecordToLog("transferTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            } finally {
                // Set in finally so the polling loop ends even after an exception.
                threadReady = true;
            }
        }
    }

    @Override
    protected void onPostExecute(String v) {
        super.onPostExecute(v);
        cleanupWhenDone();
    }

    @Override
    protected void onCancelled() {
        try {
            // interrupted before the worker answered: the connection was lost
            if (antwort.equals("")) antwort = leitungUnterbrochenStr;
            cleanupWhenDone();
        } catch (Exception e) {
            CultLogger.addRecordToLog("transferTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }

    /**
     * Exactly one of onPostExecute and onCancelled calls this, on the UI thread.
     */
    protected void cleanupWhenDone() {
        try {
            // Unregistering throws if registerReceiver never succeeded. Swallowing that lets the
            // dialog and listener handling still run.
            mCtx.unregisterReceiver(receiver);
        } catch (Exception e) {}
        // on "ok" the caller goes on with TransferTicketTask under the same progress dialog
        if (this.progress != null && !antwort.equals("ok"))
            this.progress.dismiss();
        fireListener();
    }

    /**
     * TransferTicketTask passes null as this class's listener, so the subclass must keep
     * overriding this method.
     */
    protected void fireListener() {
        listener.onTransferCheckCompleted(antwort, errorNr);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                        && !NetworkUtil.isConnectionAvailable(mCtx)) {
                    if (st != null)
                        st.interrupt();
                    cancel(true);
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("transferTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            }
        }
    };
}
