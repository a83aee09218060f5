/*
 * Fetches one booking case from the server on a helper thread, stores its tickets, invoice data
 * and related records in the local database, and then hands the printable pass URLs to
 * DownloadTicketBatchTask. The constructor records an initial pending entry, or for a pending run
 * reads its invoice flag back; onPreExecute registers a connectivity receiver; doInBackground
 * starts DownloadThread and polls downloadThreadReady until it finishes; onPostExecute or
 * onCancelled then end in cleanupWhenDone. DownloadThread leaves its results in shared fields,
 * which the UI-thread callbacks read only after the poll ends. A lost connection interrupts that
 * thread and cancels the task. Pending and missing-ticket runs show no progress or timeout dialog
 * and reset preference flags instead.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.CultUtils;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String arguments passed to execute are never read and doInBackground always returns the
 * empty string, so every outcome travels through the fields below.
 */
public class GfTask extends AsyncTask<String, String, String> {
    int geschaeftsfallNr=0;
    Activity mActivity=null;
    Context mCtx=null;
    /**
     * Pass URLs for tickets that are printable and not printed on another device; stays null until
     * a print-at-home answer is parsed, and each parse replaces it with a fresh vector.
     */
    Vector<String> passUrlVector=null;
    /**
     * Ticket file names of the form ticket_<GF_SEQ>_<VORST_NUM>_<PLATZ_SEQ_NUM>.pkpass: one for
     * each entry of passUrlVector, plus the names of newly stored non-printable tickets, which get
     * no URL.
     */
    Vector<String> filenameVector=null;
    /**
     * One map per pass URL with the keys haus, vorstellung and datum, where datum is VORST_DATZT
     * as a decimal string.
     */
    Vector<HashMap<String, String>> vorstInfoVector=null;
    ProgressDialog progressProzent=null;
    /**
     * Set to false by the DownloadThread constructor and to true in its finally block; volatile
     * because doInBackground polls it from another thread.
     */
    public volatile boolean downloadThreadReady=false;
    /**
     * Holds the running DownloadThread only while doInBackground waits for it, so connectionChange
     * can interrupt it; null before and after.
     */
    Thread dt=null;
    /**
     * Set when a server answer is missing or cannot be parsed; it suppresses the pass download and
     * drives the error handling in onPostExecute.
     */
    boolean serverHasError=false;
    /**
     * Text handed to AlertActivity: either a formatted ServerFehler message, a fixed message for a
     * missing answer, or the raw server answer.
     */
    String serverError="";
    /**
     * True shows the error screen; false makes onPostExecute delete the pending entry instead.
     * Both JSON failure paths set it to false, the missing-answer path sets it to true.
     */
    boolean showServerError=true;
    boolean withNotify=true;
    /**
     * Set by any unexpected exception; cleanupWhenDone then handles the run like a cancelled one.
     */
    boolean myError=false;
    /**
     * Read from the handleTickets preference in the constructor, defaulting to true. When false,
     * no progress or error dialogs appear, no passes are downloaded, and onPostExecute opens
     * RechnunglisteActivity.
     */
    boolean handleTickets=true;
    ProgressDialog progress2;
    /**
     * Raw answer of get_case_details_v1, fetched only when mitRechnung is set; getRechnung writes
     * nothing while it is null.
     */
    String caseDetailsResult=null;
    /**
     * A field rather than a local so the OK listener, built before the dialog exists, can dismiss
     * it when clicked.
     */
    AlertDialog burgDialog;
    /**
     * Hand-built JSON with one hausPreisInfo entry per ticket from get_gf_tickets_v1; getRechnung
     * copies that block into the stored invoice.
     */
    String rechnungStr;
    /**
     * Set when the case details carry no case_details block; the thread then stops before any
     * ticket call, and onPostExecute opens TicketlisteActivity instead of downloading passes.
     */
    boolean standbyOnly=false;
    /**
     * VORST_DATZT of the standby ticket with the greatest DATUM, as a string; passed as the DATUM
     * extra to TicketlisteActivity when not empty.
     */
    String latestVorst="";

    /**
     * ABHOL_CODE from the case details, reset at the start of each run and written into the
     * calendar entries of printable tickets.
     */
    String buchungscode="";
    /**
     * FKUS_KUNDEN_NUM of the last ticket walked by addTicketFromJSON, used when an invoice is
     * recorded without payment data.
     */
    Long kundenNum=0L;
    /**
     * Filled by addOrUpdateVendor in getRechnung; keeps its initial 0 on the path without invoice
     * data.
     */
    Long vendorNum=0L;

    /**
     * Cleared when any ticket is marked printed on another device, and passed on to
     * DownloadTicketBatchTask.
     */
    boolean completeGf=true;

    /**
     * Counts tickets: reset before the print-at-home blocks and again before the gf_tickets loop,
     * where it also numbers the hausPreisInfo keys from 1.
     */
    int ticketCount;

    String appBase;
    boolean isTest;
    boolean isPending;
    boolean isMissingLoad;
    ProgressDialog progressTrans;
    String cookie;
    String userAgent;
    boolean mitRechnung;
    boolean mitTickets;
    /**
     * mitRechnung selects the invoice calls and mitTickets the print-at-home call; isPending marks
     * a retry run and isMissingLoad a reload of missing tickets, while withNotify is forwarded to
     * the pass download. Any failure here only sets myError.
     */
    public GfTask(int geschaeftsfallNr, boolean mitRechnung, boolean isPending, boolean isMissingLoad, Activity anActivity, Context ctx, String appBase, boolean isTest, ProgressDialog progressTrans, String cookie, String userAgent, boolean withNotify, boolean mitTickets){
        this.geschaeftsfallNr=geschaeftsfallNr;
        this.mitRechnung=mitRechnung;
        this.mitTickets=mitTickets;
        mActivity=anActivity;
        mCtx=ctx;
        this.appBase=appBase;
        this.isTest=isTest;
        this.progressTrans=progressTrans;
        this.cookie=cookie;
        this.userAgent=userAgent;
        this.isPending=isPending;
        this.isMissingLoad=isMissingLoad;
        this.withNotify=withNotify;
        completeGf=true;
        try {
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mCtx);
            handleTickets = prefs.getBoolean("handleTickets", true);
            CultDbHelper dbHelper = new CultDbHelper(mCtx);
            // A fresh run records a pending entry at once, with one empty URL, one empty file name
            // and its cookie; DownloadThread later swaps it for the real lists, and a cancel from
            // lost connection leaves it in place.
            if (!this.isPending) {
                Vector<String> dummyVec=new Vector<String>();
                Vector<String> dummyVec2=new Vector<String>();
                dummyVec.add("");
                dummyVec2.add("");
                dbHelper.addPendingGf(this.geschaeftsfallNr, dummyVec, dummyVec2, mitRechnung);
                dbHelper.addPendingGfCookie(this.geschaeftsfallNr, cookie);
            }
            else{
                // A pending run takes its invoice flag from the stored entry, overriding the
                // mitRechnung argument.
                this.mitRechnung=dbHelper.isPendingGfMitRechnung(this.geschaeftsfallNr);
            }
        }
        catch (Exception e) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            myError=true;
        }
    }


    @Override
    protected void onPreExecute() {
        try {
            IntentFilter filter = new IntentFilter();

            // The receiver stays registered until cleanupWhenDone, so a connection loss at any
            // point of the download cancels the task.
            filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            mCtx.registerReceiver(receiver, filter);

            // Only a run that is neither pending nor a missing-ticket reload, with ticket handling
            // on, shows the indeterminate preparation dialog; cleanupWhenDone dismisses it.
            if ((!isPending)&&(!isMissingLoad)) {
                if (!isCancelled()) {
                    if (handleTickets) {
                        progress2 = new ProgressDialog(mActivity);
                        progress2 = ProgressDialog.show(mActivity, "",
                                TextUtil.getSpannableStringBySizePref(mActivity.getString(R.string.ticket_download_vorbereiten), mActivity), true, false);
                        progress2.setCancelable(true);
                    }
                }
            }
        } catch (Exception e) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            myError=true;
        }
    }

    /**
     * Runs on the AsyncTask worker and only waits; the work happens on a separate DownloadThread,
     * which connectionChange can interrupt independently of this thread.
     */
    protected String doInBackground(String... parameter) {
        try {
            // A UserUtils.kundennummer not above zero or a blank UserUtils.email cancels the task
            // before anything is downloaded; onCancelled removes the initial pending entry only in
            // the kundennummer case.
            if ((!(UserUtils.kundennummer>0))||(UserUtils.email.trim().equals(""))){
                cancel(true);
            }
            if (!isCancelled()) {
                dt=new Thread(new DownloadThread());
                dt.start();
                // Polls every 500 ms until DownloadThread's finally block sets the flag.
                // cancel(true) interrupts this sleep, so after a connection loss the wait ends in
                // the catch below with myError set.
                while (!downloadThreadReady){
                    Thread.sleep(500);
                }
                // Cleared so a later connection change finds no thread to interrupt.
                dt=null;
            }
        } catch (Exception e) {
            myError=true;
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        return "";
    }


    @Override
    protected void onProgressUpdate(String... values) {
    }

    /**
     * Runs on the UI thread after the wait. Cleanup comes first, so the preparation and transfer
     * dialogs are gone before the pass download dialog or another activity appears.
     */
    protected void onPostExecute(String result) {
        try {
            cleanupWhenDone();
            if (!isCancelled()) {
                // The pass download starts only when the server answered cleanly, tickets are
                // handled and the case was not standby-only; it starts even when no URL was
                // collected.
                if ((!serverHasError) && (handleTickets)) {
                    if ((!standbyOnly)) {
                        handlePassUrls(geschaeftsfallNr);
                    }
                }
            }
            // Without a pass download to follow, a pending run frees the retry flag itself.
            if (isPending && (standbyOnly || !handleTickets)) PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean("pendingTicketsNachladen", false).apply();

            // Server errors are only surfaced while ticket handling is on. A JSON failure, with
            // showServerError false, drops the pending entry instead of showing a screen; a
            // missing answer shows AlertActivity and keeps the entry.
            if ((serverHasError) && (mActivity != null)&&(handleTickets)) {
                if (showServerError) {
                    showServerErrorDialog();
                }
                else {
                    CultDbHelper dbHelper = new CultDbHelper(mCtx);
                    dbHelper.deletePendingGf(geschaeftsfallNr);
                }
            }
            // A standby-only case opens TicketlisteActivity, with latestVorst as DATUM when one
            // was found; otherwise, with ticket handling off, RechnunglisteActivity opens.
            if (standbyOnly){
                Intent launchTicketActivity = new Intent(mCtx, TicketlisteActivity.class);
                launchTicketActivity.putExtra("CALLER", "mainactivity");
                if (!latestVorst.equals("")){
                    launchTicketActivity.putExtra("DATUM", latestVorst);
                }
                mActivity.startActivity(launchTicketActivity);
            }
            else{
                if ((!handleTickets) && (mActivity != null)){
                    Intent launchTicketActivity = new Intent(mCtx, RechnunglisteActivity.class);
                    mActivity.startActivity(launchTicketActivity);
                }
            }

        } catch (Exception e) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }


    /**
     * Reached after cancel(), whether from the login check in doInBackground or from
     * connectionChange.
     */
    @Override
    protected void onCancelled() {
        try {
            cleanupWhenDone();
            // Only a missing kundennummer removes the pending entry; a cancel from lost connection
            // keeps it.
            if (!((UserUtils.kundennummer > 0))) {
                CultDbHelper dbHelper = new CultDbHelper(mCtx);
                dbHelper.deletePendingGf(geschaeftsfallNr);
            }
        } catch (Exception e) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }

    /**
     * Shared end step of onPostExecute and onCancelled. It runs before onPostExecute's own error
     * handling, so a failed interactive run with a server error can show the timeout dialog and
     * the error screen together.
     */
    protected void cleanupWhenDone(){
        try {
            if (progress2 != null) {
                progress2.dismiss();
            }
            if (progressTrans != null) {
                progressTrans.dismiss();
            }
            // A reload of missing tickets frees its button whenever the task ends. Background
            // runs (pending or reloading missing tickets) only clear the reload preference. Only
            // an interactive run that handles tickets shows the timeout dialog.
            if (isMissingLoad) PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean("fehlendeTicketsNachladen", false).apply();
            if ((isCancelled()) || (serverHasError) || (myError)) {
                CultLogger.addRecordToLog("GF TASK cacelled=" + isCancelled() + "; serverHasError = " + serverHasError + "; myError = " + myError, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                if ((isPending)||(isMissingLoad)){
                    SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mCtx);
                    prefs.edit().putBoolean("pendingTicketsNachladen", false).apply();
                }
                if ((!isPending)&&(!isMissingLoad)) {
                    if (handleTickets) {
                        showLeitungDownDialog();
                    }
                }
            }
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when registration in onPreExecute failed; that case is
            // ignored.
            try {
                if (mCtx != null) {
                    mCtx.unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException e) {
            }
        } catch (Exception e1) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e1, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }

    }

    /**
     * Shows the Ticket_Timeout message with a single OK button; OK dismisses it and opens
     * TicketlisteActivity.
     */
    public void showLeitungDownDialog(){
        try {
            View.OnClickListener burgOcl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    burgDialog.dismiss();
                    Intent launchTicketActivity = new Intent(mActivity, TicketlisteActivity.class);
                    launchTicketActivity.putExtra("CALLER", "mainactivity");
                    mActivity.startActivity(launchTicketActivity);
                }
            };
            burgDialog= BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.Ticket_Timeout), mActivity.getString(R.string.ok), burgOcl, null, null);
            burgDialog.show();
        }
        catch (Exception e){
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    };

    /**
     * Listens for connectivity broadcasts while the task runs; any exception in the handler is
     * swallowed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    connectionChange();
                }
            } catch (Exception e) {
            }
        }


    };

    /**
     * Only a lost connection acts: the download thread is interrupted if one is running, and the
     * task is cancelled with interruption, which also ends the wait in doInBackground. A regained
     * connection does nothing.
     */
    public void connectionChange(){
        try {
            if (!NetworkUtil.isConnectionAvailable(mCtx)){
                if (dt != null){
                    dt.interrupt();
                }
                cancel(true);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Runs on DownloadThread after the gf_tickets loop. It merges case details, user data and the
     * hausPreisInfo block from rechnungStr into one JSON text, writes it to rechnung_<nr>.json and
     * records the invoice and its ticket links in the database.
     */
    protected void getRechnung(int geschaeftsfallNr){
        try{
            JSONObject row_data;
            String rechnungResult="";
            String userAgentStr=null;
            String cookieStr=null;
            try {
                // Uses the cookie and user agent held statically by the activities, not the ones
                // given to the constructor.
                cookieStr = MainActivity.cookie;
                userAgentStr = NavigationDrawerActivity.userAgentStr;
            } catch (Exception e) {
				CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            // Nothing is written unless case details were fetched.
            if (caseDetailsResult != null){
                rechnungResult=caseDetailsResult;
                if (isCancelled()){
                    return;
                }
                String zahlart="";
                Integer zahlartKz=new Integer(0);
                String jsonUserData="";
                String anrede="";
                String name="";
                Long kdNum=0L;
                // User data is fetched once and cached in UserUtils.jsonData; later runs reuse it
                // without a server call.
                if ((UserUtils.jsonData==null)||(UserUtils.jsonData.trim().equals(""))) {
                    jsonUserData = ApiUtils.getResultFromAPI(mCtx, "get_user_data_v1.mc", geschaeftsfallNr, "", false, appBase, false, cookieStr, userAgentStr, prefs.getString("appId", "APP_ID_PLACEHOLDER"));
                    UserUtils.jsonData=jsonUserData;
                }
                else{
                    jsonUserData=UserUtils.jsonData;
                }
                // Without user data the method ends without writing the invoice.
                if (jsonUserData == null) {
                    return;
                }
                if (isCancelled()){
                    return;
                }
                try {
                    JSONObject jsonResult = new JSONObject(rechnungResult);
                    JSONObject rechnungObject = jsonResult.getJSONObject("case_details");
                    JSONObject paymentObject = rechnungObject.getJSONObject("payment");
                    // Each payment entry overwrites zahlart and zahlartKz, so with several entries
                    // the last one in key order wins.
                    Iterator<String> rechnungKeys = paymentObject.keys();
                    while (rechnungKeys.hasNext()) {
                        String key = rechnungKeys.next();
                        row_data = paymentObject.getJSONObject(key);
                        zahlart = JSONUtil.getString(row_data, "ZAHLART_BEZ", "");
                        zahlartKz = JSONUtil.getInt(row_data, "ZAHLART_KZ", 0);

                    }
                    // a broken user data block is only logged, the invoice is still written
                    try {
                        JSONObject userDataJson = new JSONObject(jsonUserData);
                        JSONObject userObject = userDataJson.getJSONObject("user_data");
                        // The user_data block is copied into the invoice JSON next to
                        // case_details.
                        jsonResult.put("user_data",userObject);
                        anrede=JSONUtil.getString(userObject, "ANREDE", "");
                        name=JSONUtil.getString(userObject, "VORNAME", "")+" "+JSONUtil.getString(userObject, "NACHNAME", "");
                        kdNum=JSONUtil.getLong(rechnungObject, "FKUS_KUNDEN_NUM", 0L);
                        vendorNum=CultUtils.addOrUpdateVendor(rechnungObject, mCtx);
                    } catch (JSONException e3) {
						CultLogger.addRecordToLog("GF TASK JSON Exception:"+e3, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                    }

                    // A JSON failure from here on, or from the case_details and payment lookups
                    // above, skips the merge and leaves rechnungResult as the raw case details.
                    JSONObject rechnungJson = new JSONObject(rechnungStr);
                    JSONObject hausPreisInfo=rechnungJson.getJSONObject("hausPreisInfo");
                    jsonResult.put("hausPreisInfo",hausPreisInfo);
                    rechnungResult=jsonResult.toString();
                } catch (JSONException e) {
                    // The error is recorded, but the file is still written below, holding the raw
                    // answer.
                    serverHasError = true;
                    serverError = String.format(mCtx.getString(R.string.ServerFehler), "invalid get_case_details_v1");
                    // An answer containing html is passed on as the error text itself.
                    if ((rechnungResult != null)&&(rechnungResult.toLowerCase().contains("html"))) {
                        serverError = rechnungResult;
                    }
                    // No error screen for this case; onPostExecute deletes the pending entry
                    // instead.
                    showServerError = false;
					CultLogger.addRecordToLog("GF TASK Json Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                }
                // For case 4711 the file is rechnung_4711.json in app-private storage, replaced on
                // every run.
                String rechnungFileName="rechnung_"+geschaeftsfallNr+".json";
                try {
                    FileOutputStream rechnungInfo = mCtx.openFileOutput(rechnungFileName, Context.MODE_PRIVATE);
                    rechnungInfo.write(rechnungResult.getBytes());
                    rechnungInfo.close();
                    CultDbHelper cultDbHelper =new CultDbHelper(mCtx);
                    // Each ticket file name is linked to the invoice once; names already linked
                    // are skipped, so repeated runs add no duplicate links.
                    if (filenameVector != null) {
                        if (filenameVector.size() > 0) {
                            for (int i = 0; i < filenameVector.size(); i++) {
                                if (!cultDbHelper.isRechnungTicketStored(rechnungFileName, filenameVector.elementAt(i))) {
                                    cultDbHelper.addRechnungTicket(rechnungFileName, filenameVector.elementAt(i));
                                }
                            }
                        }
                    }
                    // kdNum stays 0 and vendorNum keeps its previous value when parsing stopped
                    // before they were read.
                    cultDbHelper.addRechnungInfo(rechnungFileName, zahlart, zahlartKz, mCtx.getString(R.string.Rechnung), anrede, name, geschaeftsfallNr, kdNum, vendorNum);
                }
                catch(IOException e1){
					// A write failure is only logged; the error flags stay unchanged.
					CultLogger.addRecordToLog("GF TASK IO Exception:"+e1, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                }
            }
        }
        catch (Exception e2){
            myError=true;
			CultLogger.addRecordToLog("GF TASK Exception:"+e2, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    };


    /**
     * Runs on the UI thread from onPostExecute. Pending and missing-ticket runs build no dialog,
     * so DownloadTicketBatchTask then receives a null progress dialog.
     */
    protected void handlePassUrls(int geschaeftsfallNr){
        try {
            if ((!isPending)&&(!isMissingLoad)) {
                if (!isCancelled()) {
                    progressProzent = new ProgressDialog(mActivity);
                    SpannableString title;
                    SpannableString message;
                    // Plural texts are used for more than one pass URL. No list, zero or one URL
                    // gets the singular text.
                    if (passUrlVector != null && passUrlVector.size() > 1) {
                        // With three URLs the message is Tickets_Werden_heruntergeladen formatted
                        // with 3.
                        title = TextUtil.getSpannableStringBySizePref(mActivity.getString(R.string.Lade_Tickets), mActivity);
                        message = TextUtil.getSpannableStringBySizePref(String.format(mActivity.getString(R.string.Tickets_Werden_heruntergeladen), passUrlVector.size()), mActivity);
                    } else {
                        title = TextUtil.getSpannableStringBySizePref(mActivity.getString(R.string.Lade_Ticket), mActivity);
                        message = TextUtil.getSpannableStringBySizePref(mActivity.getString(R.string.Ticket_Wird_heruntergeladen), mActivity);
                    }
                    progressProzent.setTitle(title);
                    progressProzent.setMessage(message);
                    progressProzent.setIndeterminate(false);
                    // A null number format hides the current and maximum count, leaving only the
                    // bar.
                    progressProzent.setProgressNumberFormat(null);
                    progressProzent.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Not cancelable by the user; the reference is handed to
                    // DownloadTicketBatchTask below.
                    progressProzent.setCancelable(false);
                    progressProzent.show();
                    try {
                        // Only the message view gets the library's georgia typeface; if the view
                        // cannot be set, the failure is logged and the dialog stays as it is.
                        TextView tv = (TextView) progressProzent.findViewById(android.R.id.message);
                        tv.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.georgia);
                    } catch (Exception e0) {
						CultLogger.addRecordToLog("GF TASK Exception:"+e0, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                    }
                }
            }

            // The batch task receives the cookie and user agent passed to this task's constructor.
            String[] params=new String[2];
            params[0]=cookie;
            params[1]=userAgent;
            // A run whose print-at-home answer was never parsed still hands over an empty list.
            if (passUrlVector==null){
                passUrlVector=new Vector<String>();
            }
            DownloadTicketBatchTask dT = new DownloadTicketBatchTask(mCtx, mActivity, progressProzent, geschaeftsfallNr, passUrlVector, filenameVector, vorstInfoVector,
                    isMissingLoad, isPending, false, null, withNotify, "", completeGf);
            // THREAD_POOL_EXECUTOR lets the batch task run in parallel with other AsyncTasks
            // instead of queuing behind them on the serial default executor.
            dT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        catch (Exception e) {
            myError=true;
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    };
    /**
     * Walks one ticket block whose keys map to performances, each holding a tickets object. Every
     * ticket is stored once; printable, unprinted ones also add a URL, file name and info map to
     * the shared vectors and a calendar entry. An exception stops the walk and skips the remaining
     * tickets of this block.
     */
    protected void addTicketFromJSON(JSONObject jsonObj, boolean isPrintable, SharedPreferences prefs, CultDbHelper cultDbHelper){
        try {
            JSONObject row_data;
            JSONObject tickets;
            Iterator<String> vorstIt = jsonObj.keys();
            // The block's value; each performance and each of its tickets start from it again, so
            // a voucher or a performance without passbook turns only itself non-printable.
            boolean blockPrintable = isPrintable;
            while (vorstIt.hasNext()) {
                String key = vorstIt.next();
                row_data = jsonObj.getJSONObject(key);
                tickets = row_data.getJSONObject("tickets");
                isPrintable = blockPrintable;
                // passbook_enabled, default 1, can only turn a printable block off for this
                // performance, never turn a non-printable block on.
                if ((isPrintable)&&(row_data.has("passbook_enabled"))) {
                    if (JSONUtil.getInt(row_data, "passbook_enabled", 1)==1) {
                        isPrintable=true;
                    }
                    else{
                        isPrintable=false;
                    }
                }
                Iterator<String> ticketIt = tickets.keys();
                boolean vorstPrintable = isPrintable;
                while (ticketIt.hasNext()) {
                    isPrintable = vorstPrintable;
                    // Counted for every ticket, printable or not.
                    ticketCount++;
                    key = ticketIt.next();
                    row_data = tickets.getJSONObject(key);
                    Long gf_seq = JSONUtil.getLong(row_data, "GF_SEQ", 0L);
                    Long vorst_num = JSONUtil.getLong(row_data, "VORST_NUM", 0L);
                    Long platz_seq_num = JSONUtil.getLong(row_data, "PLATZ_SEQ_NUM", 0L);
                    // Example: GF_SEQ 12, VORST_NUM 345 and PLATZ_SEQ_NUM 6 give
                    // ticket_12_345_6.pkpass; the same name keys the database row and the invoice
                    // link.
                    String filename = "ticket_" + gf_seq + "_" + vorst_num + "_" + platz_seq_num + ".pkpass";
                    String tickHausBez = "";
                    String drucKz=JSONUtil.getString(row_data, "DRUCK_KZ", "");
                    Boolean alreadyPrinted=false;
                    // DRUCK_KZ J marks the ticket as printed; the mark is ignored when
                    // DEVICE_IDENTIFIER equals this device's id, so this device may fetch its own
                    // ticket again.
                    if ((drucKz != null)&&(drucKz.equals("J"))){
                        alreadyPrinted=true;
                    }
                    String drucDeviceId=JSONUtil.getString(row_data, "DEVICE_IDENTIFIER", "");
                    if ((drucDeviceId!=null)&&(mCtx!=null)&&(drucDeviceId.equals(DeviceUtils.getDeviceId(mCtx)))) {
                        alreadyPrinted = false;
                    }
                    // A voucher with GUTSCHEIN_JN J is never printable, whatever its performance
                    // says.
                    if (row_data.has("GUTSCHEIN_JN")) {
                        if (JSONUtil.getString(row_data, "GUTSCHEIN_JN", "N").equals("J")) {
                            isPrintable = false;
                        }
                    }
                    // Any ticket printed on another device makes the case incomplete for the batch
                    // task.
                    if (alreadyPrinted){
                        completeGf=false;
                    }
                    if ((!alreadyPrinted)&&(isPrintable)) {
                        String url = appBase + "app_api/get_pkpass_v1.mc?gf_seq=" + gf_seq + "&vorst_num=" + vorst_num
                                + "&platz_seq_num=" + platz_seq_num + "&device_identifier=" + DeviceUtils.getDeviceId(mCtx);
                        url += "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode;
                        passUrlVector.add(url);
                        filenameVector.add(filename);
                        HashMap<String, String> map = new HashMap<String, String>();
                        tickHausBez = JSONUtil.getString(row_data, "HAUS_BEZ", "");
                        map.put("haus", tickHausBez);
                        String tickVorstBez = JSONUtil.getString(row_data, "VORST_BEZ", "");
                        map.put("vorstellung", tickVorstBez);
                        long datzt=JSONUtil.getLong(row_data, "VORST_DATZT", 0L);
                        map.put("datum", datzt+"");
                        vorstInfoVector.add(map);
                        // Calendar entries follow the pref_kalender preference, default immer, and
                        // carry the ABHOL_CODE read from the case details.
                        CalendarUtil.setKalendarFromJson(row_data, mCtx, prefs.getString("pref_kalender","immer"), buchungscode, false);
                    }
                    String kartenTyp = JSONUtil.getString(row_data, "KARTENTYP", "");
                    Double kartenPreis = new Double(0.0);
                    // Prices are only taken when invoice data is loaded; otherwise tickets are
                    // stored at 0.0.
                    if (mitRechnung){
                        kartenPreis = JSONUtil.getDouble(row_data, "IST_KARTENPREIS", 0.0);
                    }
                    long veranstNum = JSONUtil.getLong(row_data, "VERANSTALTER_NUM", 0L);
                    String sondKond = JSONUtil.getString(row_data, "SONDERKOND_BEZ", "");
                    String ermaessigung = JSONUtil.getString(row_data, "ERMAESSIGUNG_BEZ", "");
                    // ERMAESSIGUNG_BEZ is appended after a space unless it is blank or the literal
                    // text null.
                    if (!(ermaessigung.trim().equals("null") || ermaessigung.trim().equals(""))) {
                        sondKond += " " + ermaessigung;
                    }
                    // Runs for every ticket, stored or not, and yields the performance id used by
                    // pseudo tickets and display infos.
                    Long vorstId=CultUtils.addOrGetVorstellungFromJSON(mCtx, row_data);
                    // Already stored tickets are skipped entirely, so running the same case twice
                    // adds no rows.
                    if (!cultDbHelper.isTicketStored(filename)){
                        if ((!alreadyPrinted)) {
                            if (isPrintable) {
                                cultDbHelper.addTicketInfo(filename, kartenTyp, "", kartenPreis, veranstNum, sondKond, false, mCtx);
								CultLogger.addRecordToLog("GF TASK addTicketInfo ; filename =" + filename + "; kartentyp = " + kartenTyp + "; kartenpreis = " + kartenPreis + "; veranstNum = " + veranstNum, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                            }
                            else{
                                // An unprinted ticket that cannot be printed is stored as a pseudo
                                // ticket tied to its performance; its name joins filenameVector
                                // without a URL, so the invoice still links it.
                                cultDbHelper.addPseudoTicketInfo(filename, kartenTyp, "", kartenPreis, veranstNum, sondKond, vorstId, mCtx);
								CultLogger.addRecordToLog("GF TASK addTicketInfo ; filename =" + filename + "; kartentyp = " + kartenTyp + "; kartenpreis = " + kartenPreis + "; veranstNum = " + veranstNum, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                                filenameVector.add(filename);
                            }
                            CultUtils.addTicketAnzeigeInfosFromJSON(row_data, filename, vorstId, mCtx, appBase);
                        }
                        else{
							CultLogger.addRecordToLog("GF TASK Ticket bereits gedruckt ; filename =" + filename + "; DRUCK_KZ = " + drucKz + "; DEVICE_IDENTIFIER = " + drucDeviceId, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                        }
                    }
                    kundenNum=JSONUtil.getLong(row_data, "FKUS_KUNDEN_NUM", 0L);
                }
            }
        }
        catch (Exception e) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }



    /**
     * Does the network and database work for the task. Every path, including early returns and
     * exceptions, ends by setting downloadThreadReady in finally.
     */
    public class DownloadThread implements Runnable {
        public DownloadThread(){

            // Runs on the creating thread before start, so the poll in doInBackground cannot see a
            // leftover true.
            downloadThreadReady=false;
        }
        public void run() {
            try {
                JSONObject row_data;
                String ticketResult="";
                String cookieStr=null;
                String userAgentStr=null;
                try {
                    cookieStr = MainActivity.cookie;
                    userAgentStr = NavigationDrawerActivity.userAgentStr;
                } catch (Exception e) {
					CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                }
                CultDbHelper cultDbHelper = new CultDbHelper(mCtx);
                try {
                    // Sleeping throws InterruptedException at once if the thread was interrupted
                    // before reaching it, ending the run through the silent catch below.
                    Thread.sleep(1);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
                    buchungscode="";
                    if (mitRechnung) {
                        // Case details are fetched only with mitRechnung; standby tickets,
                        // ABHOL_CODE and standbyOnly all come from this answer.
                        caseDetailsResult = ApiUtils.getResultFromAPI(mCtx, "get_case_details_v1.mc", geschaeftsfallNr, "", false, appBase, false, cookieStr, userAgentStr, prefs.getString("appId", "APP_ID_PLACEHOLDER"));
                        if ((caseDetailsResult != null) && (!isCancelled())) {
                            JSONObject jsonObj = new JSONObject(caseDetailsResult);
                            if (jsonObj.has("standby_tickets")){
                                // Standby tickets are fetched for case 0, not this case, and each
                                // one is written to the orders and the calendar with its own
                                // ABHOL_CODE. A parse failure here is logged and the run
                                // continues.
                                String standbyResult = ApiUtils.getResultFromAPI(mCtx, "get_standby_tickets_v1.mc", 0, "", false, appBase, false, cookieStr, userAgentStr, prefs.getString("appId", "APP_ID_PLACEHOLDER"));
                                try {
                                    JSONObject standbyJson = new JSONObject(standbyResult);
                                    JSONObject tickets = standbyJson.getJSONObject("standby_tickets");
                                    Iterator<String> ticketIt=tickets.keys();
                                    Long vorstDatum=0L;
                                    while (ticketIt.hasNext()){
                                        String key=ticketIt.next();
                                        JSONObject oneTicket = tickets.getJSONObject(key);
                                        CultUtils.createOrUpdateBestellungFromJSON(oneTicket, mCtx);
                                        // DATUM is scaled by 1000 before comparing, which does not
                                        // change which ticket is greatest. The first ticket with
                                        // DATUM above 0 sets latestVorst, and later ones replace
                                        // it only when strictly greater.
                                        Long thisVorstDatum=JSONUtil.getLong(oneTicket, "DATUM", 0L)*1000;
                                        if (thisVorstDatum>vorstDatum){
                                            latestVorst=JSONUtil.getLong(oneTicket, "VORST_DATZT", 0L)+"";
                                            vorstDatum=thisVorstDatum;
                                        }
                                        CalendarUtil.setKalendarFromJson(oneTicket, mCtx, prefs.getString("pref_kalender","immer"), JSONUtil.getString(oneTicket, "ABHOL_CODE", ""), true);
                                    }
                                }
                                catch (JSONException e2){
									CultLogger.addRecordToLog("GF TASK standby tickets JSON Exception:"+e2, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                                }
                            }
                            // No case_details means the case holds only standby tickets: its
                            // pending entry is removed unless the task was cancelled, and the run
                            // stops at the check below.
                            if (!jsonObj.has("case_details")){
                                standbyOnly=true;
                                if (!isCancelled()){
                                    cultDbHelper.deletePendingGf(geschaeftsfallNr);
                                }
                            }
                            else{
                                JSONObject rechnung = jsonObj.getJSONObject("case_details");
                                buchungscode=JSONUtil.getString(rechnung, "ABHOL_CODE", "");
                            }
                        }
                    }
                    // The return still passes through finally, so the wait in doInBackground ends.
                    if (standbyOnly){
                        return;
                    }
                    if (mitTickets) {
                        ticketResult = ApiUtils.getResultFromAPI(mCtx, "get_print_at_home_tickets_v4.mc", geschaeftsfallNr, "", true, appBase, false, cookieStr, userAgentStr, prefs.getString("appId", "APP_ID_PLACEHOLDER"));
                        // The answer goes through putBarcodeInQuote before parsing, and the result
                        // is logged in full.
                        ticketResult = JSONUtil.putBarcodeInQuote(ticketResult, mCtx);
						CultLogger.addRecordToLog("GfTask get_print_at_home_tickets_v4 result = " + ticketResult, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

                        if ((ticketResult != null) && (!isCancelled())) {

                            JSONObject jsonObj = new JSONObject(ticketResult);
                            // Counters and vectors are reset only once a parsable answer is in
                            // hand; a null or cancelled answer leaves passUrlVector null, which
                            // the checks below treat as a failed ticket call.
                            ticketCount = 0;
                            passUrlVector = new Vector<String>();
                            filenameVector = new Vector<String>();
                            vorstInfoVector = new Vector<HashMap<String, String>>();
                            JSONObject tickets;
                            // Both blocks fill the same vectors: printable_tickets starts
                            // printable, while commission_blocked_printable_tickets starts
                            // non-printable and so only adds pseudo tickets, never URLs.
                            if (jsonObj.has("printable_tickets")) {
                                tickets = jsonObj.getJSONObject("printable_tickets");
                                addTicketFromJSON(tickets, true, prefs, cultDbHelper);
                            }

                            if (jsonObj.has("commission_blocked_printable_tickets")) {
                                tickets = jsonObj.getJSONObject("commission_blocked_printable_tickets");
                                addTicketFromJSON(tickets, false, prefs, cultDbHelper);
                            }
                        }
                    }
                    if (!isCancelled()) {
                        if (mitRechnung) {
                            // With invoice data, ticketResult is overwritten by the
                            // get_gf_tickets_v1 answer, so the null check after this block looks
                            // at that call.
                            ticketResult = ApiUtils.getResultFromAPI(mCtx, "get_gf_tickets_v1.mc", geschaeftsfallNr, "", true, appBase, false, cookieStr, userAgentStr, prefs.getString("appId", "APP_ID_PLACEHOLDER"));
                            if ((ticketResult != null) && (!isCancelled())) {
                                JSONObject jsonObj = new JSONObject(ticketResult);
                                JSONObject tickets = jsonObj.getJSONObject("gf_tickets");
                                Iterator<String> ticketIt = tickets.keys();
                                // Builds JSON by string concatenation. Two tickets give
                                // {"hausPreisInfo" : { "1" : {...},"2" : {...}}}, each entry
                                // holding HAUS_BEZ, VORST_BEZ, VORST_DATZT, KARTENPREIS, MWST_SATZ
                                // and DATEI_NAME.
                                rechnungStr = "{\"hausPreisInfo\" : { ";
                                ticketCount = 0;
                                while (ticketIt.hasNext()) {
                                    String key = ticketIt.next();
                                    row_data = tickets.getJSONObject(key);
                                    ticketCount++;
                                    Long gf_seq = JSONUtil.getLong(row_data, "GF_SEQ", 0L);
                                    Long vorst_num = JSONUtil.getLong(row_data, "VORST_NUM", 0L);
                                    Long platz_seq_num = JSONUtil.getLong(row_data, "PLATZ_SEQ_NUM", 0L);
                                    String filename = "ticket_" + gf_seq + "_" + vorst_num + "_" + platz_seq_num + ".pkpass";
                                    // The comma goes before every entry but the first.
                                    if (ticketCount > 1) {
                                        rechnungStr += ",";
                                    }
                                    Double kartenPreis = JSONUtil.getDouble(row_data, "IST_KARTENPREIS", 0.0);
                                    rechnungStr += "\"" + ticketCount + "\" : {";
                                    rechnungStr += "\"HAUS_BEZ\": \"" + JSONUtil.getString(row_data, "HAUS_BEZ", "") + "\", ";
                                    // Double quotes inside VORST_BEZ are escaped, so a title
                                    // cannot end its JSON string early.
                                    rechnungStr += "\"VORST_BEZ\": \"" + JSONUtil.getString(row_data, "VORST_BEZ", "").replace("\"", "\\\"") + "\", ";
                                    rechnungStr += "\"VORST_DATZT\": \"" + JSONUtil.getLong(row_data, "VORST_DATZT", 0L) + "\", ";
                                    rechnungStr += "\"KARTENPREIS\": " + kartenPreis + ", ";
                                    rechnungStr += "\"MWST_SATZ\": " + JSONUtil.getDouble(row_data, "MWST_SATZ", 0.0) + ", ";
                                    rechnungStr += "\"DATEI_NAME\": \"" + filename + "\"";
                                    rechnungStr += "}";
                                    Long vorstId = CultUtils.addOrGetVorstellungFromJSON(mCtx, row_data);
                                    String rechnungFileName = "rechnung_" + geschaeftsfallNr + ".json";
                                    // Each performance is linked to the invoice once, even when
                                    // several tickets share it.
                                    if (!cultDbHelper.isRechnungVorstellungStored(rechnungFileName, vorstId)) {
                                        cultDbHelper.addRechnungVorstellung(rechnungFileName, vorstId, mCtx);
                                    }
                                    boolean isGemeinn = JSONUtil.getString(row_data, "VERANSTALTER_GEMEINN", "").equals("J");
                                    long veranstNum = JSONUtil.getLong(row_data, "VERANSTALTER_NUM", 0L);
                                    // Veranstalter details are stored only for numbers not yet
                                    // known; existing rows are not updated.
                                    if (!cultDbHelper.veranstalterExists(veranstNum)) {
                                        String vName = JSONUtil.getString(row_data, "VERANSTALTER_VNAME", "");
                                        String nName = JSONUtil.getString(row_data, "VERANSTALTER_NNAME", "");
                                        String plz = JSONUtil.getString(row_data, "VERANSTALTER_PLZ", "");
                                        String ort = JSONUtil.getString(row_data, "VERANSTALTER_ORT", "");
                                        String str = JSONUtil.getString(row_data, "VERANSTALTER_STRASSE", "");
                                        String text = JSONUtil.getString(row_data, "VERANSTALTER_TEXT", "");
                                        String uid = JSONUtil.getString(row_data, "VERANSTALTER_UID", "");
                                        cultDbHelper.addVeranstalterInfo(vName, nName, veranstNum, plz, ort, str, text, uid, isGemeinn);
                                    }
                                }
                                rechnungStr += "}}";
								CultLogger.addRecordToLog("GF TASK rechnungStr = " + rechnungStr, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                            }
                        }
                        // getRechnung returns without writing when case details are missing.
                        if (mitRechnung) {
                            getRechnung(geschaeftsfallNr);
                        } else {
                            // Without invoice data the tickets are still linked to the same
                            // rechnung_<nr>.json name, and the invoice is recorded from user data
                            // alone, using kundenNum from addTicketFromJSON and the current
                            // vendorNum.
                            String rechnungFileName = "rechnung_" + geschaeftsfallNr + ".json";
                            if (filenameVector != null) {
                                if (filenameVector.size() > 0) {
                                    for (int i = 0; (filenameVector != null) && (i < filenameVector.size()); i++) {
                                        if (!cultDbHelper.isRechnungTicketStored(rechnungFileName, filenameVector.elementAt(i))) {
                                            cultDbHelper.addRechnungTicket(rechnungFileName, filenameVector.elementAt(i));
                                        }
                                    }
                                }
                            }
                            String rechnungstext = ApiUtils.getResultFromAPI(mCtx, "get_user_data_v1.mc", geschaeftsfallNr, "", false, appBase, false, cookieStr, userAgentStr, prefs.getString("appId", "OTHER_APP_ID_PLACEHOLDER"));
                            if ((rechnungstext != null) && (!isCancelled())) {
                                JSONObject jsonObj = new JSONObject(rechnungstext);
                                CultUtils.addRechnungInfoForTicketWithoutPayment(mCtx, jsonObj, rechnungFileName, mCtx.getString(R.string.Rechnung), geschaeftsfallNr, kundenNum, vendorNum);
                            }
                        }
                        // The placeholder entry from the constructor is replaced by the real URL
                        // and file lists, so a later pending run can resume with them. Without
                        // mitTickets the entry is only removed. A cancelled run, or one whose
                        // ticket call got no answer, keeps the entry.
                        if ((!isCancelled()) && (!mitTickets || passUrlVector != null)) {
                            cultDbHelper.deletePendingGf(geschaeftsfallNr);
                            if (mitTickets) {
                                cultDbHelper.addPendingGf(geschaeftsfallNr, passUrlVector, filenameVector, mitRechnung);
                            }
                        }
                    }
                    // A missing answer counts as a server error with the error screen shown.
                    // ticketResult stays empty when neither call ran, and passUrlVector is null
                    // when the print-at-home answer was missing or the run was cancelled first.
                    if (ticketResult==null || (mitTickets && passUrlVector==null)){
                        serverError="No result for get_print_at_home_tickets_v4.mc";
                        serverHasError=true;
                        showServerError=true;
                    }
                } catch (InterruptedException e) {
                    // interrupted on connection loss: stop silently
                } catch (JSONException e1) {
                    // A parse failure keeps the raw answer as error text and shows no error
                    // screen; onPostExecute deletes the pending entry instead.
                    serverHasError = true;
                    if (ticketResult != null) {
                        serverError = new String(ticketResult);
                    }
                    showServerError = false;
					CultLogger.addRecordToLog("GF TASK Json Exception:"+e1, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                } catch (Exception e) {
                    myError = true;
					CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
                }
            }
            finally {
                try {

                    downloadThreadReady = true;
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Opens AlertActivity with the error text as the SERVERERROR extra, rather than a dialog on
     * the calling activity.
     */
    public void showServerErrorDialog() {
        try{
            Intent alertIntent = new Intent(mActivity, AlertActivity.class);
            alertIntent.putExtra("SERVERERROR", this.serverError);
            mActivity.startActivity(alertIntent);
        }
        catch (Exception e) {
			CultLogger.addRecordToLog("GF TASK Exception:"+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }
}
