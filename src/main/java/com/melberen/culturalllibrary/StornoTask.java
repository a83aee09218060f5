/*
 * Cancels one ticket through the server and reports the outcome string to an OnStornoTaskCompleted
 * listener. doInBackground registers a connectivity receiver, starts StornoThread and polls
 * stornoThreadReady until that worker ends. The worker sends the cancel call and sets
 * stornoAntwort. After a confirmed cancellation of a ticket not marked isErhalten, it calls
 * getStornoRechnung, which merges fetched case, user and ticket data into one JSON file and a
 * database row. Whether the task ends normally or cancelled, cleanupWhenDone dismisses the dialog
 * and hands stornoAntwort and ticketFile to the listener.
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StornoTask extends AsyncTask<String, Void, String> {


    ProgressDialog progress;
    String vorstNum, platzSeq, gfSeq, gutschriftStr, appId;
    Context mCtx;
    /**
     * Worker thread, non-null only from its start until the wait ends, so connectionChange
     * interrupts it only while it may still be running.
     */
    Thread st;
    /**
     * Answer for the listener: "ok", "error", the raw reply when it lacks the expected JSON shape,
     * or leitungUnterbrochenStr on connection loss. It stays "" when the worker ends in its
     * general catch.
     */
    String stornoAntwort;
    /**
     * Written only in the worker's finally block and polled by doInBackground.
     */
    public boolean stornoThreadReady;
    /**
     * Passed into each hausPreisInfo entry as DATEI_NAME and handed back to the listener.
     */
    String ticketFile;
    String leitungUnterbrochenStr;
    String stornoGfSeq = "";
    String cookie, userAgentStr;
    /**
     * When true, a confirmed cancellation skips downloading and storing the storno invoice.
     */
    boolean isErhalten = false;

    /**
     * Called from cleanupWhenDone, which runs on the main thread after doInBackground.
     */
    private OnStornoTaskCompleted listener;

    public StornoTask(OnStornoTaskCompleted listener, Context ctx, String ticketFileParam, String gfSeq, String vorstNumParam,
                                        String platzSeqParam, ProgressDialog progressDialogParam, String cookieParam,
                                        String userAgentStrParam, String leitungUnterbrochenStrParam, String gutschriftStrParam, String appIdParam, boolean isErhaltenParam) {

        this.st = null;
        this.stornoAntwort = "";
        this.stornoThreadReady = false;
        this.ticketFile = "";
        this.mCtx = ctx;
        this.ticketFile = ticketFileParam;
        this.gfSeq = gfSeq;
        this.vorstNum = vorstNumParam;
        this.platzSeq = platzSeqParam;
        this.progress = progressDialogParam;
        this.listener = listener;
        this.cookie = cookieParam;
        this.userAgentStr = userAgentStrParam;
        this.leitungUnterbrochenStr = leitungUnterbrochenStrParam;
        this.gutschriftStr = gutschriftStrParam;
        this.appId = appIdParam;
        this.isErhalten = isErhaltenParam;
    }


    @Override
    protected String doInBackground(String... params) {

        try {
            // The receiver is registered before the worker starts, so a connection loss during the
            // request is seen.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Watches connectivity so that losing the connection interrupts the worker thread and
            // cancels the task, until the worker is done.
            mCtx.registerReceiver(this.receiver, intentFilter);

            // If the task was already cancelled, for example by a connectivity broadcast, no
            // request is sent and the answer is the connection-lost string.
            if (!isCancelled()) {
                st = new Thread(new StornoThread());
                st.start();

                // Busy-waits until the worker sets stornoThreadReady in its finally block, so this
                // ends however the worker exits. A lost connection interrupts this thread too; it
                // still waits, so the listener gets the worker's answer.
                while (!this.stornoThreadReady)
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                // Cleared so that later connectivity broadcasts no longer interrupt the finished
                // worker.
                st = null;
            } else
                stornoAntwort = leitungUnterbrochenStr;
            // Unregistered only after the worker is done, so the receiver watches the whole
            // request.
            mCtx.unregisterReceiver(this.receiver);

        } catch (Exception e) {

            CultLogger.addRecordToLog("stornoTask Exception e = " + e,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

        }

        // The return value is not used; the outcome travels in stornoAntwort.
        return "";
    }

/**
 * Runs the cancel request on its own thread. It writes stornoAntwort before its finally block sets
 * stornoThreadReady, which is the order the waiting loop relies on.
 */
public class StornoThread implements Runnable {

    public void run() {
        try {
            // sleep throws at once when the thread is already interrupted, which gives the
            // connection-lost answer without any request.
            Thread.sleep(1);

            String apiUrl = PushService.appBase + "app_api/";

            // The ticket values come from the constructor; the customer values come from the
            // static UserUtils fields.
            apiUrl += "set_cancel_ticket_v2.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;

            apiUrl += "&kunden_num=" + UserUtils.kundennummer + "&user_code=" +
                    UserUtils.userCode + "&device_identifier=" + DeviceUtils.getDeviceId(mCtx);

            // user_code is not written to the log
            CultLogger.addRecordToLog("STORNO: apiUrl = " + apiUrl.replace("&user_code=" + UserUtils.userCode, "&user_code=***"),
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

            String result = ApiUtils.makeApiCall(apiUrl, cookie, userAgentStr, mCtx);

            CultLogger.addRecordToLog("STORNO: result = " + result,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

            // An answer the server gave counts even when the connection dropped afterwards.
            if (result != null) {
                try {
                    // Preset so that valid JSON with "cancel_ticket" but no "STORNO_GF_SEQ"
                    // reports "error". For example, {"cancel_ticket":{}} gives "error", while text
                    // that is not JSON, or JSON without "cancel_ticket", throws and the catch
                    // below reports the raw reply.
                    stornoAntwort = "error";    // error bedeutet, dass der stornovorgang schief gegangen ist

                    JSONObject jsonInResult = new JSONObject(result);

                    jsonInResult = jsonInResult.getJSONObject("cancel_ticket");

                    if (jsonInResult.has("STORNO_GF_SEQ")) {

                        stornoAntwort = "ok";

                        // This id names the storno case whose invoice is fetched. stornoAntwort is
                        // already "ok", and getStornoRechnung catches its own errors, so a failed
                        // invoice download does not change the answer.
                        int gfSeqId = jsonInResult.getInt("STORNO_GF_SEQ");

                        if (!isErhalten) {
                            getStornoRechnung(gfSeqId, ticketFile);
                        }
                    }
                } catch (JSONException e) {

                    stornoAntwort = result;

                    CultLogger.addRecordToLog("stornoTask JsonException e = " + e,
                            "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                            Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

                }
            } else
                stornoAntwort = leitungUnterbrochenStr;

        } catch (InterruptedException e) {
            // An interrupt from connectionChange that reaches a blocking call here reports
            // connection loss.
            stornoAntwort = leitungUnterbrochenStr;
        } catch (Exception e) {

            CultLogger.addRecordToLog("stornoTask Exception e = " + e,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

        } finally {
            // Set in finally so the wait loop in doInBackground ends however run exits.
            stornoThreadReady = true;
        }

    }

}


    /**
     * Runs on the worker thread and makes up to three calls in order: case details, user data and
     * cancelled tickets. The first two must return non-null for anything to be written. Every
     * exception is caught and logged here.
     */
    protected void getStornoRechnung(int gfSeqId, String ticketSaveFile) {
        String vendorName = "";
        Integer paymentTypeCd = 0;

        try {

            // lade rechnungsrohdaten

            Long vendor_pkid = 0L;

            String rechnung = ApiUtils.getResultFromAPI(mCtx,"get_case_details_v1.mc", gfSeqId, "", false,
                    PushService.appBase, false, cookie, userAgentStr, appId);
            if (rechnung != null) {
                // get user data

                String userData = ApiUtils.getResultFromAPI(mCtx,"get_user_data_v1.mc", gfSeqId, "", false,
                        PushService.appBase, false, cookie, userAgentStr, appId);
                if (userData != null) {
                    try {

                        JSONObject receivedBObj = new JSONObject(rechnung);
                        JSONObject jobjCaseDetails = receivedBObj.getJSONObject("case_details");
                        JSONObject jPaymentObj = jobjCaseDetails.getJSONObject("payment");
                        // Each payment entry overwrites vendorName and paymentTypeCd, so the
                        // values from the last key the iterator returns are stored.
                        Iterator iter = jPaymentObj.keys();
                        String key = null;

                        while(iter.hasNext()) {
                            key = (String)iter.next();
                            JSONObject jObjInner = jPaymentObj.getJSONObject(key);

                            vendorName = JSONUtil.getString(jObjInner,"ZAHLART_BEZ","");
                            paymentTypeCd = JSONUtil.getInt(jObjInner,"ZAHLART_KZ",0);

                        }

                        // erfasse vendor (wenn noch nicht vorhanden)

                        vendor_pkid = CultUtils.addOrUpdateVendor(jobjCaseDetails, mCtx);


                        JSONObject jUserDataObject = new JSONObject(userData);
                        jUserDataObject = jUserDataObject.getJSONObject("user_data");
                        // User data is added under "user_data" in the same object as the case
                        // details, so the saved file holds both.
                        receivedBObj.put("user_data", jUserDataObject);



                        // get tickets

                        String ticketsStr = ApiUtils.getResultFromAPI(mCtx,"get_storno_gf_tickets_v1.mc", gfSeqId, "", false,
                                PushService.appBase, true, cookie, userAgentStr, appId);
                        // A null tickets reply leaves out hausPreisInfo, but the case details and
                        // user data are still saved.
                        if (ticketsStr != null) {

                            JSONObject jTicketsObject = new JSONObject(ticketsStr);
                            jTicketsObject = jTicketsObject.getJSONObject("gf_tickets");

                            int i = 0;
                            // Built as text with entries numbered from 1 and a comma before each
                            // entry after the first. Two tickets give {"hausPreisInfo" : { "1" :
                            // {...},"2" : {...}}}, and no tickets give an empty object.
                            String hausPreisJson = "{\"hausPreisInfo\" : { ";
                            Iterator iter2 = jTicketsObject.keys();
                            while(iter2.hasNext()) {
                                i++;
                                key = (String)iter2.next();
                                JSONObject jObjInner2 = jTicketsObject.getJSONObject(key);

                                JSONUtil.getString(jObjInner2,"KARTENTYP","");

                                    if (i > 1)
                                        hausPreisJson += ",";

                                    hausPreisJson += "\"" + i + "\"" + " : {";
                                    // Double quotes in the names are escaped, so they do not end
                                    // the JSON string early.
                                    hausPreisJson += "\"HAUS_BEZ\": \"" + JSONUtil.getString(jObjInner2,"HAUS_BEZ","").replace("\"", "\\\"") + "\", ";
                                    hausPreisJson += "\"VORST_BEZ\": \"" + JSONUtil.getString(jObjInner2,"VORST_BEZ","").replace("\"", "\\\"") + "\", ";
                                    // VORST_DATZT is stored as a quoted string, while KARTENPREIS
                                    // and MWST_SATZ are stored as JSON numbers.
                                    hausPreisJson += "\"VORST_DATZT\": \"" + JSONUtil.getLong(jObjInner2,"VORST_DATZT",0L) + "\", ";
                                    hausPreisJson += "\"KARTENPREIS\": " + JSONUtil.getDouble(jObjInner2,"KARTENPREIS",0.0) + ", ";
                                    hausPreisJson += "\"MWST_SATZ\": " + JSONUtil.getDouble(jObjInner2,"MWST_SATZ",0.0) + ", ";
                                    hausPreisJson += "\"DATEI_NAME\": \"" + ticketSaveFile + "\"";
                                    hausPreisJson += "}";
                            }

                            hausPreisJson += "}}";

                            JSONObject jSonHausPreisInfo = new JSONObject(hausPreisJson);
                            jSonHausPreisInfo = jSonHausPreisInfo.getJSONObject("hausPreisInfo");
                            receivedBObj.put("hausPreisInfo", jSonHausPreisInfo);

                        }

                        // Reached only when no JSONException occurred; otherwise the unmerged
                        // case-details text is what gets saved below.
                        rechnung = receivedBObj.toString();

                    } catch (JSONException e) {
                        CultLogger.addRecordToLog("stornoTask JsonException e = " + e,
                                "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                    }


                    // schreibe rechnung file


                    String saveFile = "rechnung_" + gfSeqId + ".json";


                    try {
                        // MODE_PRIVATE replaces an existing file of the same name, so a gfSeqId of
                        // 4711 always writes rechnung_4711.json over its earlier content.
                        FileOutputStream fos = mCtx.openFileOutput(saveFile, Context.MODE_PRIVATE);
                        fos.write(rechnung.getBytes());
                        fos.close();


                        // rechnungsinfo anlegen

                        CultDbHelper db = new CultDbHelper(mCtx);
                        // The database row is added only after the file write succeeded, because
                        // an IOException jumps past it.
                        db.addRechnungInfo(saveFile, vendorName, paymentTypeCd, gutschriftStr, "", "", gfSeqId,
                                UserUtils.kundennummer, vendor_pkid);


                    } catch (IOException e) {

                        CultLogger.addRecordToLog("stornoTask IOException e = " + e,
                               "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);


                    }
                }


            }


        } catch (Exception e) {

            CultLogger.addRecordToLog("stornoTask Exception e = " + e,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

        }


    }


    @Override
    protected void onPostExecute(String v) {
        super.onPostExecute(v);

        // AsyncTask calls either onPostExecute or onCancelled after doInBackground returns, so the
        // listener is told once.
        cleanupWhenDone();

    }

    @Override
    protected void onCancelled() {

		// A failure in the dialog or the listener is logged here instead of being thrown on the
		// main thread.
		try {

            cleanupWhenDone();

		} catch (Exception e) {
			CultLogger.addRecordToLog("Strono TASK Exception:" + e,
					"INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
		}



    }


    /**
     * The dialog is optional; the listener gets whatever stornoAntwort holds at this point.
     */
    protected void cleanupWhenDone(){
        if (this.progress != null)
            this.progress.dismiss();

        listener.onStornoTaskCompleted(stornoAntwort, ticketFile);

    }

    /**
     * Active only while doInBackground is registered with it; onReceive runs on the main thread,
     * and any exception, such as from a null action, is logged.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

		try {
					if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
						connectionChange();

				} catch (Exception e) {
					CultLogger.addRecordToLog("Storno Task Exception:" + e,
							"INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                            Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
				}

        }

    };

    /**
     * When the connection is lost, interrupts the worker and cancels the task; doInBackground
     * still waits for the worker, whose answer the listener gets in onCancelled.
     */
    public void connectionChange() {
		try {
			// Only a lost connection acts; broadcasts that report a connection are ignored.
			if (!NetworkUtil.isConnectionAvailable(this.mCtx)) {

                // verbindung unterbrochen -> laufenden Task unterbrechen
                if (st != null)
                    st.interrupt();

                // cancel(true) also interrupts the thread running doInBackground, whose sleep loop
                // swallows the interrupt and keeps waiting.
                cancel(true);
            }

		} catch (Exception e) {
			CultLogger.addRecordToLog("Storno Task Exception:" + e,
					"INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
		}
    }
}
