/*
 * Downloads a batch of ticket files one after another inside an AsyncTask, saves them to
 * app-private storage, confirms downloads to a server API and records the results in a local
 * database and in shared preferences. doInBackground walks the parallel vectors of URLs, file
 * names and per-ticket info by index. For each ticket it starts a WriteFileThread and then a
 * SendConfirmThread, and polls a volatile flag until each one finishes. The threads report back
 * through shared fields such as error, serverHasError, serverError, ticketNotConfirmed and
 * sumbytes. A connectivity receiver registered at the start cancels the task when the network
 * drops, and cleanupWhenDone, run from both onPostExecute and onCancelled, unregisters it and then
 * opens the ticket list, shows a dialog, posts a notification or reports to the push service.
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
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTicketBatchTask extends AsyncTask<String, Integer, String> {

    /**
     * Name of the ticket currently handled. sendConfirmDownload reads this field rather than a
     * parameter, so it must be set before SendConfirmThread starts.
     */
    String filename = "";
    /**
     * Set by either worker thread or by any caught exception in doInBackground. Once it is true
     * the loop stops before the next ticket, and cleanup treats the run as failed.
     */
    boolean error=false;
    /**
     * Outcome of the most recent confirmation call. Only its value after the loop decides whether
     * the whole gfNr entry is removed from the pending tables.
     */
    boolean ticketNotConfirmed = false;
    ProgressDialog progressProzent = null;

    Activity mActivity = null;

    Context ctx = null;
    Vector<String> passUrlVector = null;

    protected Vector<String>filenameVector = null;
    protected Vector<HashMap<String, String>> vorstInfoVector = null;
    /**
     * Index 0 holds the bytes read so far across the whole batch and index 1 the estimated total.
     * The same array is published on each chunk.
     */
    public Integer[] progValues = new Integer[2];
    /**
     * Running byte count over all tickets. It is never reset between files, so the progress bar
     * fills across the batch rather than per ticket.
     */
    int sumbytes = 0;
    int gfNr = 0;
    /**
     * Handshake with WriteFileThread: its constructor clears the flag, its finally block sets it,
     * and doInBackground polls it every 100 ms.
     */
    public volatile boolean writeThreadReady = false;
    /**
     * The same handshake for SendConfirmThread, polled every 500 ms.
     */
    volatile boolean sendConfirmReady;

    /**
     * Kept so connectionChange can interrupt the running worker. doInBackground sets each
     * reference back to null once its wait loop ends.
     */
    Thread wft = null;
    Thread sct = null;
    /**
     * Info map of the last ticket that passed the download step. Its "datum" entry later goes into
     * the ticket list intent.
     */
    HashMap<String, String> ticketDbInfo = null;

    /**
     * Mode flags from the caller. isPush skips every pending-table delete and routes the result to
     * thePush. isMissingLoad re-fetches tickets already marked completed. completeGf decides
     * whether gfNr is marked completed.
     */
    boolean isMissingLoad, isPending, isPush, completeGf;
    PushService thePush = null;

    /**
     * Set from the first chunk of each response. Because it is overwritten on every download,
     * cleanup sees the value from the last ticket fetched.
     */
    boolean serverHasError;
    String serverError = "";

    AlertDialog burgDialog;
    boolean withNotify = true;
    /**
     * Built from the last ticket that reached the confirm step, and used as the text of the push
     * notification.
     */
    String notifText = "";
    String pushReturnMsg = "";

    // The BroadcastReceiver that tracks network connectivity changes.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action makes equals throw. The catch below logs it, so no exception
                // leaves the receiver.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    connectionChange();
                }
            } catch(Exception e) {
                CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            }
        }
    };

    /**
     * Only stores the references it is given. filenameVector and vorstInfoVector must have at
     * least as many entries as passUrlVector, because doInBackground reads all three by the same
     * index.
     */
    public DownloadTicketBatchTask(Context ctx, Activity activity, ProgressDialog pp, int gfNr, Vector<String> passUrlVector, Vector<String>filenameVector,
                                   Vector<HashMap<String, String>> vorstInfoVector, boolean isMissingLoad, boolean isPending, boolean isPush,
                                   PushService thePush, boolean withNotify, String pushReturnMsg, boolean completeGf)
    {
        this.progressProzent = pp;
        this.mActivity = activity;
        this.ctx = ctx;
        this.passUrlVector = passUrlVector;
        this.filenameVector = filenameVector;
        this.vorstInfoVector = vorstInfoVector;
        this.gfNr = gfNr;
        this.isMissingLoad = isMissingLoad;
        this.isPending = isPending;
        this.isPush = isPush;
        this.thePush = thePush;
        this.withNotify = withNotify;
        this.pushReturnMsg = pushReturnMsg;
        this.completeGf = completeGf;
    }

    /**
     * params[0] is the cookie and params[1] the user agent. Either may be omitted, and an empty
     * string is then used. The method always returns an empty string, so the outcome reaches the
     * UI only through the fields and the side effects in cleanupWhenDone.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            // Registers BroadcastReceiver to track network connection changes.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered here and unregistered in cleanupWhenDone, which runs from both
            // onPostExecute and onCancelled.
            ctx.registerReceiver(receiver, filter);

            String cookie = "";
            if (params.length > 0) {
                cookie = params[0];
            }
            String userAgent = "";
            if (params.length > 1) {
                userAgent = params[1];
            }

            // With a null URL vector nothing is downloaded, and cleanup still runs.
            if (passUrlVector != null) {
                // One database helper serves the whole loop. The progress maximum set below is the
                // per-ticket estimate times the count: three URLs give 3 × 216190 = 648570.
                CultDbHelper mydb = new CultDbHelper(ctx);
                //das erste Ticket ist ca. 216 190 bytes gross
                progValues[1] = passUrlVector.size() * 216190;

                // The error and cancel checks stop the batch before the next ticket. A ticket
                // already in progress first finishes the step it is in.
                for (int i = 0; i < passUrlVector.size() && (!error && !isCancelled()); i++) {
                    filename = filenameVector.elementAt(i);
                    String passUrl = passUrlVector.elementAt(i);
                    // An already completed ticket is skipped unless isMissingLoad is set. In that
                    // case it is fetched again and its file is replaced.
                    if (mydb.isTicketCompleted(filename) && !isMissingLoad) {
                        //update the Push DB
                        if (!isPush) mydb.deletePendingGfTicket(gfNr, filename);
                    } else {
                        // The writer adds the bytes it receives to sumbytes and reports the progress.
                        wft = new Thread(new WriteFileThread(filename, passUrl, cookie, userAgent));
                        // doInBackground blocks until the writer sets writeThreadReady. The
                        // writer's constructor cleared the flag, so a true value left over from
                        // the previous ticket cannot end the wait early.
                        wft.start();
                        while (!writeThreadReady) Thread.sleep(100);
                        wft = null;
                        // serverHasError comes from the writer. On a server error the ticket is
                        // dropped from the pending table and no confirmation is sent.
                        if (!serverHasError) {
                            if (!error && !isCancelled()) {
                                //send the confirm
                                ticketDbInfo = vorstInfoVector.elementAt(i);
                                // The ticket is marked downloaded before the confirm call, so it
                                // stays recorded even when confirmation fails.
                                mydb.ticketIstDownloaded(filename);
                                if (isPush) mydb.resetTicketIstWeitergeleitet(filename);
                                // Cleared before the start so the wait below cannot exit on the
                                // previous ticket's true value.
                                sendConfirmReady = false;
                                sct = new Thread(new SendConfirmThread());
                                sct.start();
                                while (!sendConfirmReady) {
                                    Thread.sleep(500);
                                }
                                sct = null;

                                //notification text
                                GregorianCalendar vorstDatum = new GregorianCalendar();
                                vorstDatum.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // datum holds seconds, and multiplying by 1000 gives milliseconds:
                                // a datum of 60 becomes 60000. Long.parseLong throws on a missing
                                // or non-numeric value, which ends the batch through the outer
                                // catch with error set.
                                vorstDatum.setTimeInMillis(Long.parseLong(ticketDbInfo.get("datum")) * 1000);
                                notifText = String.format(ctx.getString(R.string.ticket_empfang_notif_text), CalendarUtil.formatCalendar(vorstDatum, ctx) + " " + ticketDbInfo.get("haus") + " " + ticketDbInfo.get("vorstellung"));

                                // Checked again because a cancel or an error can arrive while the
                                // confirmation is running.
                                if (!error && !isCancelled()) {
                                    if (!isPush) {
                                        mydb.deletePendingGfTicket(gfNr, filename);
                                    }
                                    // The completed entry is added only once, even when
                                    // isMissingLoad fetched a completed ticket again.
                                    if (!mydb.isTicketCompleted(filename)) {
                                        mydb.addCompletedTicket(filename);
                                    }
                                    CultLogger.addRecordToLog("DOWNLOAD BATCH completed filename = " + filename, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                            Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
                                    // These flags tell cleanupWhenDone that at least one ticket
                                    // arrived, which decides whether a notification is posted.
                                    if (isMissingLoad) PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("fehlendeTicketsSuccess", true).apply();
                                    if (isPending && mActivity != null) PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pendingTicketsSuccess", true).apply();
                                }
                            }
                        } else {
                            //servererror -> remove the pending ticket from DB
                            if (!isPush) mydb.deletePendingGfTicket(gfNr, filename);
                        }
                    }
                }
                // Whole-batch bookkeeping runs only if no ticket raised an error and the task was
                // not cancelled.
                if (!error && !isCancelled()) {
                    // ticketNotConfirmed holds the result of the last confirmation attempted, or
                    // false if none ran. A failed confirm of the final ticket therefore keeps the
                    // gfNr entry and its cookie in the pending tables.
                    if (!isPush && !ticketNotConfirmed) {
                        mydb.deletePendingGf(gfNr);
                        mydb.deletePendingGfCookie(gfNr);
                        if(!mydb.isGfCompleted(gfNr)) {
                            if (completeGf) mydb.addCompletedGf(gfNr);
                        }
                    }
                    // A missing-ticket batch with no URLs still counts as a success.
                    if (isMissingLoad && passUrlVector.size() == 0 && withNotify) {
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("fehlendeTicketsSuccess", true).apply();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure marks the batch as failed. This includes the InterruptedException that
            // cancel(true) causes in the sleeps above.
            error=true;
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return "";

    }

    /**
     * Runs on the UI thread, and arrays of any length other than two are ignored. Example: with
     * two tickets the maximum is 432380, and after 300000 bytes the bar shows 300000 of 432380.
     */
    @Override
    protected void onProgressUpdate(Integer... p) {
        try {
            if(p.length==2) {
                if (progressProzent != null) {
                    progressProzent.setProgress(p[0]);
                    progressProzent.setMax(p[1]);
                }
            }
        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * Cleanup runs first, so the server error screen opens after the ticket list or the timeout
     * dialog has been started.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            super.onPostExecute(result);
            cleanupWhenDone();
            if(serverHasError && mActivity!=null) showServerErrorDialog();
        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the server error screen is
     * not opened on this path, and cleanup sees isCancelled as true.
     */
    @Override
    protected void onCancelled() {
        try {
            CultLogger.addRecordToLog("DOWNLOAD BATCH cancelled gfNr = " + gfNr, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            cleanupWhenDone();
        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    protected void cleanupWhenDone() {
        try {
            // Clears the reload flag whether or not the batch succeeded.
            if(isPending || isMissingLoad) {
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pendingTicketsNachladen", false).apply();
            }

            // With an activity, a failure or cancel shows the timeout dialog, and its OK button
            // opens the ticket list.
            if (mActivity != null) {
                if (progressProzent != null) progressProzent.dismiss();
                if (error || isCancelled()) {
                    showLeitungDownDialog();
                }
            }

            // The ticket list opens whenever both an activity and a progress dialog were given,
            // even after a failure, so it can appear together with the timeout dialog. An activity
            // without a dialog falls through to the background branch.
            if (progressProzent != null && mActivity != null) {
                progressProzent.dismiss();
                //call the ticket list
                Intent intentTl = new Intent(ctx, TicketlisteActivity.class);
                intentTl.putExtra("CALLER", "mainactivity");
                // DATUM carries the date of the last ticket handled, if there was one.
                if(ticketDbInfo != null) intentTl.putExtra("DATUM", ticketDbInfo.get("datum"));
                mActivity.startActivity(intentTl);
            } else {
                //background -> set notification
                    Intent intentTl = new Intent(ctx, TicketlisteActivity.class);
                    intentTl.putExtra("CALLER", "mainactivity");
                    if (ticketDbInfo != null) intentTl.putExtra("DATUM", ticketDbInfo.get("datum"));
                    // Without push, notifications depend on the success flags that doInBackground
                    // stored, and each flag is cleared once its notification is posted.
                    if (!isPush) {
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(ctx);
                        if (!error && !isCancelled() && !serverHasError && passUrlVector != null) {
                            if (isMissingLoad) {
                                if (passUrlVector.size() > 0) {
                                    preferences.edit().putBoolean("fehlendeTicketsNachladen", false).apply();
                                    if(withNotify && preferences.getBoolean("fehlendeTicketsSuccess", false)) {
                                        NotifyUtil.makeNotification(ctx, intentTl, ctx.getString(R.string.TicketsNachgeladenTitel), ctx.getString(R.string.MissingTicketsNachgeladen));
                                        preferences.edit().putBoolean("fehlendeTicketsSuccess", false).apply();
                                    }
                                }
                            } else {
                                // Pending-ticket notifications also need an activity, since
                                // doInBackground sets pendingTicketsSuccess only when one was
                                // given.
                                if (passUrlVector.size() > 0 && withNotify && mActivity != null && preferences.getBoolean("pendingTicketsSuccess", false)) {
                                    NotifyUtil.makeNotification(ctx, intentTl, ctx.getString(R.string.TicketsNachgeladenTitel), ctx.getString(R.string.TicketsNachgeladen));
                                    preferences.edit().putBoolean("pendingTicketsSuccess", false).apply();
                                }
                            }
                        }
                    } else {
                        // In push mode a successful batch with at least one URL posts the
                        // notification using the text of the last ticket that reached the confirm
                        // step.
                        if(!error && !isCancelled() && !serverHasError && passUrlVector != null && passUrlVector.size() > 0) {
                            NotifyUtil.makeNotification(ctx, intentTl, ctx.getString(R.string.ticket_empfang_notif_title), notifText);
                        }
                        // The push service learns the outcome either way. It gets a fixed reason
                        // when the batch failed or was cancelled, and the server's body with the
                        // third argument true when serverHasError is set.
                        if (thePush != null) {
                            if (!serverHasError) {
                                thePush.ticketDownloadComplete(!error && !isCancelled(), "line broken", false, pushReturnMsg);
                            } else {
                                thePush.ticketDownloadComplete(false, "Server error = " + serverError, true, pushReturnMsg);
                            }
                        }
                    }
            }
            // This pairs with the registration at the start of doInBackground. If an earlier step
            // in this method throws, the catch skips it.
            ctx.unregisterReceiver(receiver);
            // The cast requires the activity to be a NavigationDrawerActivity. Otherwise the
            // ClassCastException is logged by the catch below.
            if(!error && !isCancelled() && mActivity != null) ((NavigationDrawerActivity)mActivity).updateDrawerTitles();
        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * Needs a non-null activity, and cleanupWhenDone calls it only when one is set. The dialog is
     * kept in burgDialog so the OK listener can dismiss it.
     */
    public void showLeitungDownDialog()
    {
        try {
            View.OnClickListener okListener = new View.OnClickListener() {

                public void onClick(View v) {
                    burgDialog.dismiss();
                    //call the ticket list
                    Intent intentTl=new Intent(ctx, TicketlisteActivity.class);
                    intentTl.putExtra("CALLER", "mainactivity");
                    if(ticketDbInfo != null) intentTl.putExtra("DATUM", ticketDbInfo.get("datum"));
                    mActivity.startActivity(intentTl);
                }
            };
            burgDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.Ticket_Timeout),
                    mActivity.getString(R.string.ok), okListener, null, null);

            burgDialog.show();

        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * Opens AlertActivity with the body text captured from the failed download.
     */
    public void showServerErrorDialog()
    {
        try {
            Intent intentAlert=new Intent(mActivity, AlertActivity.class);
            intentAlert.putExtra("SERVERERROR", serverError);
            mActivity.startActivity(intentAlert);

        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * Runs on SendConfirmThread and reads the ticket from the filename field. The name is split on
     * underscores after its first segment: for a_12_345_6.x, gfSeq is 12, vorsNum is 345 and
     * seqNum is 6. A name without these separators makes substring throw. The outer catch logs
     * that before ticketNotConfirmed is touched, so the field keeps its previous value.
     */
    public void sendConfirmDownload()
    {
        try {
            String appBase = PushService.appBase + "app_api/";
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            String rest = "";
            int pos0 = filename.indexOf("_");
            rest = filename.substring(pos0 + 1);
            pos0 = rest.indexOf("_");
            String gfSeq = rest.substring(0, pos0);
            rest = rest.substring(pos0 + 1);
            pos0 = rest.indexOf("_");
            String vorsNum = rest.substring(0, pos0);
            rest = rest.substring(pos0 + 1);
            pos0 = rest.indexOf(".");
            String seqNum = rest.substring(0, pos0);

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            // Customer number and user code come from static fields of UserUtils, and appId falls
            // back to a fixed default.
            String servername = "confirm_downloaded_print_at_home_ticket_v1.mc?gf_seq=" + gfSeq +
                    "&vorst_num=" + vorsNum + "&platz_seq_num=" + seqNum + "&device_identifier=" + androidId
                    + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + preferences.getString("appId", "StaatsoperAPP");
            // The request uses MainActivity's cookie and user agent, not the ones passed to
            // doInBackground.
            String result = ApiUtils.makeApiCall(appBase + servername, MainActivity.cookie, MainActivity.userAgentStr, ctx);
            CultLogger.addRecordToLog("confirm_downloaded_print_at_home_ticket result = " + result, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);

            try {
                ticketNotConfirmed = false;
                // A reply counts as confirmed only if it is JSON with a confirmed_printed_ticket
                // key. Any other JSON reply, or one that is not JSON at all, leaves the ticket
                // unconfirmed.
                JSONObject confirmObj = new JSONObject(result);
                if (!confirmObj.has("confirmed_printed_ticket")) {
                    ticketNotConfirmed = true;
                    // For one specific error code in the reply, and only when an activity is
                    // present, device details are sent to the server.
                    if(result.contains("2016269") && mActivity != null) {
                        String versionName = mActivity.getPackageManager()
                                .getPackageInfo(mActivity.getPackageName(), 0).versionName;
                        DeviceUtils.sendDeviceDetails(mActivity, com.melberen.culturalllibrary.PushService.appBase, preferences.getString("appId", "BurgtheaterAPP"), MainActivity.cookie,
                                MainActivity.userAgentStr, versionName, false);
                    }

                }
            } catch (JSONException jsone) {
                ticketNotConfirmed = true;
            }

            // Only a confirmed ticket is recorded in the database; an unconfirmed one is just
            // logged.
            if(ticketNotConfirmed) {
                CultLogger.addRecordToLog("DOWNLOAD BATCH confirm Fehler:" + result, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            } else {
                //save to sqlite
                new CultDbHelper(ctx).ticketIstConfirmed(filename);
            }
        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }


    /**
     * Wraps sendConfirmDownload. The finally block sets sendConfirmReady, so the polling loop in
     * doInBackground ends even after an error.
     */
    public class SendConfirmThread implements Runnable {

        public void run() {
            sendConfirmReady = false;
            try {
                // If the thread was already interrupted, this sleep throws and the confirm call is
                // skipped.
                Thread.sleep(1);
                sendConfirmDownload();
            } catch (InterruptedException e) {
                setError(true);
                CultLogger.addRecordToLog("DOWNLOAD BATCH Interrupt" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            } catch (Exception e) {
                setError(true);
                CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            } finally {
                try {
                    sendConfirmReady = true;
                } catch(Exception e2) {}
            }
        }
    }

    /**
     * Downloads one ticket into memory and writes it to app-private storage when the body is not
     * taken for an error page.
     */
    public class WriteFileThread implements Runnable {

        String fileName;
        String url;
        String cookie;
        String userAgent;

        public WriteFileThread(String fileName, String url, String cookie, String userAgent) {
            this.fileName = fileName;
            this.url = url;
            this.cookie = cookie;
            this.userAgent = userAgent;
            // Cleared here, on the task's background thread before start, so the wait in
            // doInBackground cannot see the previous ticket's true value.
            writeThreadReady = false;
        }

        public void run() {
            byte data[] = new byte[1024];
            byte fileBytes[] = new byte[0];
            int count;
            InputStream input = null;

            try {
                URL urlG = new URL(url);
                URLConnection conn = urlG.openConnection();

                // fall back to the stored cookie if none was passed in
                if(cookie==null || cookie.equals("")) cookie = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getString("cookie", "");
                // The header is set even when both the passed cookie and the stored one are empty.
                conn.setRequestProperty("Cookie", cookie);
                CultLogger.addRecordToLog("DOWNLOAD BATCH Cookie set", "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);

                if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                conn.connect();

                input = new BufferedInputStream(conn.getInputStream(), 1024);
                byte tmpA[] = new byte[0];
                count = input.read(data);
                // Only the first chunk of up to 1024 bytes is inspected. A response whose first
                // chunk contains class="err" or html, in any letter case, is treated as a server
                // error and is not saved.
                String inStr = new String(data);
                serverHasError = inStr.toLowerCase().contains("class=\"err\"") || inStr.toLowerCase().contains("html");
                int lastCount = 0;
                // Each pass grows fileBytes to the total so far by copying the earlier bytes from
                // tmpA and then appending the new chunk. Example: chunks of 1024 and then 500
                // bytes give lastCount 1524, with 1024 bytes copied from tmpA and 500 from data at
                // offset 1024.
                while ((count != -1) && !isCancelled()) {
                    sumbytes += count;
                    lastCount += count;
                    fileBytes = new byte[lastCount];

                    if(lastCount > count) {
                        System.arraycopy(tmpA, 0, fileBytes, 0, lastCount - count);
                        System.arraycopy(data, 0, fileBytes, lastCount - count, count);
                    } else {
                        System.arraycopy(data, 0, fileBytes, 0, lastCount);
                    }
                    tmpA = new byte[lastCount];
                    System.arraycopy(fileBytes, 0, tmpA, 0, lastCount);

                    // Publishes the batch-wide count. The sleep gives an interrupt from
                    // connectionChange a point at which to stop the loop.
                    updateSumBytes(sumbytes);
                    Thread.sleep(1);
                    count = input.read(data);
                }
                // Any existing file is deleted before writing, so a re-download replaces it. A
                // cancel during the read sets error and writes nothing.
                if(!serverHasError) { if(!isCancelled()) {
                    //delete the file if it exists
                    ctx.deleteFile(fileName);

                    //write the file
                    FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                    out.write(fileBytes, 0, lastCount);
                    out.close();
                } else error = true;
                } else {
                    // On a server error the whole body is kept as text for the error screen or the
                    // push report.
                    byte tmpB[] = new byte[lastCount];
                    System.arraycopy(fileBytes, 0, tmpB, 0, lastCount);
                    serverError = new String(tmpB);
                }
            } catch (InterruptedException e) {
                setError(true);
                CultLogger.addRecordToLog("DOWNLOAD BATCH Interrupted:", "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            } catch (Exception e) {
                setError(true);
                CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            } finally {
                try {
                    // Set before the stream is closed, so the waiting loop is released even when
                    // input was never opened and close throws.
                    writeThreadReady = true;
                    input.close();
                } catch(Exception e2) {}
            }
        }
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Publishes a pair supplied by the caller. onProgressUpdate applies it only when it has
     * exactly two values.
     */
    public void setProgValues(Integer[] p) {
        publishProgress(p);
    }

    /**
     * Called from WriteFileThread. publishProgress hands the values to onProgressUpdate on the UI
     * thread.
     */
    public void updateSumBytes(int sB) {
        try {
            progValues[0]=sB;
            publishProgress(progValues);
        } catch(Exception e) {
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * Runs on each connectivity broadcast. While a connection is still available nothing happens.
     * Otherwise both workers are interrupted and cancel(true) interrupts doInBackground, whose
     * sleeps then throw and mark the batch failed, and AsyncTask later calls onCancelled.
     */
    public void connectionChange() {
        try {
            if (NetworkUtil.isConnectionAvailable(ctx)) {
                //kein connectionchange
            } else {
                //interrupt the threads and cancel the task
                if (wft != null) {
                    wft.interrupt();
                }
                if (sct != null) {
                    sct.interrupt();
                }
                cancel(true);
            }
        } catch(Exception e) {
            e.printStackTrace();
            CultLogger.addRecordToLog("DOWNLOAD BATCH Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

}
