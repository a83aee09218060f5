/*
 * Finds the business cases (GF_SEQ numbers) that are not marked completed in the local database
 * and starts fetching each one in the background. doInBackground must call getBusinessCaseOverview
 * before getTicketCases, because the second call checks and extends the lists that the first one
 * fills. performDownload then reads all four lists to choose the flags for each case's GfTask, or
 * it stores the case as pending when the device is offline. The lists are instance fields shared
 * by these steps and are never cleared. With forceClear set, each listed case's local records are
 * wiped first, so cases counted as completed are fetched again.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FehlendeTicketsTask extends AsyncTask<String, Void, String> {

    Context ctx;
    Activity mActivity;
    /**
     * Every case to process, with no case added twice by the ticket-case step; performDownload
     * sorts it in descending order.
     */
    ArrayList<Integer> gfNrList = new ArrayList<Integer>();
    /**
     * Overview cases that did not appear in the ticket-case response; whether a case is absent
     * here becomes GfTask's last argument.
     */
    ArrayList<Integer> gfOhneTicketList = new ArrayList<Integer>();
    /**
     * Cases that came only from the ticket-case response and not from the overview; whether a case
     * is absent here becomes GfTask's second argument and addPendingGf's last one.
     */
    ArrayList<Integer> gfOhneRechnungList = new ArrayList<Integer>();
    /**
     * Listed cases that the local database already marks as pending; passed on as GfTask's third
     * argument.
     */
    ArrayList<Integer> gfPendingList = new ArrayList<Integer>();
    /**
     * When true, clearGfInDb runs for every positive GF_SEQ read, and performDownload also calls
     * clearVorstellungInfo.
     */
    boolean forceClear;
    /**
     * Size of gfNrList right after a response containing its key is parsed; it stays -1 otherwise.
     */
    int ohneRechnungab = -1;

    /**
     * forceClear defaults to false here, so existing local records are kept.
     */
    public FehlendeTicketsTask(Context ctx, Activity mActivity) {
        this.ctx = ctx;
        this.mActivity = mActivity;
        forceClear = false;
    }

    public FehlendeTicketsTask(Context ctx, Activity mActivity, boolean forceClear) {
        this.ctx = ctx;
        this.mActivity = mActivity;
        this.forceClear = forceClear;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            getBusinessCaseOverview();
            getTicketCases();
            performDownload();
            // Skipped if one of the three calls above lets an exception escape its own catch.
            PushService.bestellungUpdate(ctx);
        } catch (Exception e) {
            CultLogger.addRecordToLog("FehlendeTicketsTask Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName()
                            .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }

        return "";
    }

    protected void getBusinessCases() {
        CultDbHelper cdb = new CultDbHelper(ctx);
        String base = PushService.appBase + "app_api/";
        String url = base + "get_print_at_home_business_cases_v1.mc";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String value = ApiUtils.makeApiCall(url + "?kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + settings.getString("appId", "StaatsoperAPP"), MainActivity.cookie, MainActivity.userAgentStr, ctx);
        if (value != null) {
            try {
                JSONObject jo = new JSONObject(value);

                if (jo.has("print_at_home_business_cases")) {
                    JSONObject businessCases = jo.getJSONObject("print_at_home_business_cases");

                    Iterator<String> keys = businessCases.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject line = businessCases.getJSONObject(key);
                        int gfSeq = JSONUtil.getInt(line, "GF_SEQ", 0);
                        if (gfSeq > 0) {
                            if (!cdb.isGfPending(gfSeq) && !cdb.isGfCompleted(gfSeq))
                            {
                                gfNrList.add(gfSeq);
                            }
                        }
                    }
                    ohneRechnungab = gfNrList.size();
                }
            } catch (JSONException e) {
                CultLogger.addRecordToLog("FehlendeTicketsTask JsonException:" + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName()
                                .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            }
        }
    }

    /**
     * Asks the server for the business cases of the last 366 days for the current customer and
     * user. Each positive GF_SEQ that is not marked completed goes into gfNrList and
     * gfOhneTicketList, and also into gfPendingList when it is pending. A null response or a
     * missing key leaves all lists untouched; a JSON error stops parsing midway and keeps the
     * cases read so far.
     */
    protected void getBusinessCaseOverview()
    {
        CultDbHelper cdb = new CultDbHelper(ctx);
        String base = PushService.appBase + "app_api/";
        String url = base + "get_business_case_overview_v2.mc";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The app id falls back to the given default when no "appId" preference is stored.
        url = url + "?kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + settings.getString("appId", "StaatsoperAPP");
        String value = ApiUtils.makeApiCall(url + "&last_days=366", MainActivity.cookie, MainActivity.userAgentStr, ctx);
        if (value != null) {
            try {
                JSONObject jo = new JSONObject(value);

                if (jo.has("business_case_overview")) {
                    JSONObject businessCases = jo.getJSONObject("business_case_overview");

                    Iterator<String> keys = businessCases.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject line = businessCases.getJSONObject(key);
                        int gfSeq = JSONUtil.getInt(line, "GF_SEQ", 0);
                        // A GF_SEQ of 0, which is also the default passed for a missing value, is
                        // skipped.
                        if (gfSeq > 0) {
                            // Clearing runs before the completion check, so with forceClear a case
                            // counted as completed is deleted and then listed again.
                            if (forceClear)
                            {
                                clearGfInDb(gfSeq, cdb);
                            }
                            if (!cdb.isGfCompleted(gfSeq))
                            {
                                gfNrList.add(gfSeq);
                                gfOhneTicketList.add(gfSeq);
                                if (cdb.isGfPending(gfSeq)) {
                                    gfPendingList.add(gfSeq);
                                }
                            }
                        }
                    }
                    // Set only when the response holds the key; otherwise it stays -1.
                    ohneRechnungab = gfNrList.size();
                }
            } catch (JSONException e) {
                CultLogger.addRecordToLog("FehlendeTicketsTask Json Exception:" + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName()
                                .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            }
        }
    }


    /**
     * Merges the print-at-home ticket cases into the lists from the overview. Example: the
     * overview gives 5 and 7 and the ticket cases give 7 and 9; this yields gfNrList [5, 7, 9],
     * gfOhneRechnungList [9] and gfOhneTicketList [5].
     */
    protected void getTicketCases()
    {
        CultDbHelper cdb = new CultDbHelper(ctx);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

        String base = PushService.appBase + "app_api/";
        String url = base + "get_print_at_home_ticket_cases_v1.mc";

        String value = ApiUtils.makeApiCall(url + "?kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + settings.getString("appId", "StaatsoperAPP"), MainActivity.cookie, MainActivity.userAgentStr, ctx);
        // The raw response, including null, is logged before it is parsed.
        CultLogger.addRecordToLog("FehlendeTicketsTask get_print_at_home_ticket_cases_v1 result = " + value,
                "INFO",
                Thread.currentThread().getStackTrace()[2].getClassName()
                        .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                Thread.currentThread().getStackTrace()[2].getMethodName(),
                Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        if (value != null) {
            try {
                JSONObject jo = new JSONObject(value);

                if (jo.has("print_at_home_ticket_cases")) {
                    JSONObject businessCases = jo.getJSONObject("print_at_home_ticket_cases");

                    Iterator<String> keys = businessCases.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject line = businessCases.getJSONObject(key);
                        int gfSeq = JSONUtil.getInt(line, "GF_SEQ", 0);
                        if (gfSeq > 0) {
                            if (forceClear)
                            {
                                clearGfInDb(gfSeq, cdb);
                            }
                            if (!cdb.isGfCompleted(gfSeq))
                            {
                                // A case already taken from the overview is not added a second
                                // time and never enters gfOhneRechnungList.
                                if (!gfNrList.contains(gfSeq)) {
                                    gfNrList.add(gfSeq);
                                    gfOhneRechnungList.add(gfSeq);
                                    if (cdb.isGfPending(gfSeq)) {
                                        gfPendingList.add(gfSeq);
                                    }
                                }
                            }
                            // This removal does not depend on the completion check, so any case
                            // named in the ticket response leaves gfOhneTicketList.
                            if (gfOhneTicketList.contains(gfSeq))
                            {
                                // Integer.valueOf makes this remove the element by value;
                                // remove(gfSeq) with an int would remove by index.
                                gfOhneTicketList.remove(Integer.valueOf(gfSeq));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                CultLogger.addRecordToLog("FehlendeTicketsTask JsonException:" + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName()
                                .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            }
        }
    }

    /**
     * Deletes the local records of one case: the pending entry and its cookie, the completed
     * marker, the tickets, and two records keyed by the invoice file name, for example
     * "rechnung_42.json" for case 42. The first delete that throws is logged, and the deletes
     * after it are skipped.
     */
    protected void clearGfInDb(int gfSeq, CultDbHelper cdb)
    {
        try {
            cdb.deletePendingGf(gfSeq);
            cdb.deletePendingGfCookie(gfSeq);
            cdb.deleteCompletedGf(gfSeq);
            String jsonfilename = "rechnung_" + gfSeq + ".json";
            cdb.deleteRechnungInfo(jsonfilename);
            cdb.deleteTicketsZuGf(gfSeq);
            cdb.deleteRechnungVorstellung(jsonfilename);
        } catch (Exception e) {
            CultLogger.addRecordToLog("FehlendeTicketsTask Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName()
                            .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }

    }

    /**
     * Handles each collected case and updates the preference flags that record this run.
     */
    protected void performDownload() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            // With nothing to fetch, only the reload flag is cleared, and fehlendeTicketsSuccess
            // is left as it was.
            if (gfNrList.size() <= 0) {
                settings.edit().putBoolean("fehlendeTicketsNachladen", false).apply();
            }
            else
            {
                // Negating compareTo sorts in descending order: [5, 7, 9] becomes [9, 7, 5]. The
                // highest GF_SEQ is handled first, and the lowest one gets the last-task flag.
                Collections.sort(gfNrList, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer n1, Integer n2) {
                        return n1.compareTo(n2)*-1;
                    }
                });
                // Set to false before any task starts.
                settings.edit().putBoolean("fehlendeTicketsSuccess", false).apply();

                CultDbHelper cdb = new CultDbHelper(ctx);
                if (forceClear)
                {
                    cdb.clearVorstellungInfo();
                }

                for (int i = 0; i < gfNrList.size(); i++) {
                    // Connectivity is checked for each case, so if the connection drops midway,
                    // only the remaining cases are stored as pending.
                    if (!NetworkUtil.isConnectionAvailable(ctx)) {
                        settings.edit().putBoolean("fehlendeTicketsNachladen", false).apply();
                        Vector<String> passUrls = new Vector<String>();
                        Vector<String> files = new Vector<String>();
                        // Each vector holds a single empty string.
                        passUrls.add("");files.add("");

                        // The last argument is true unless the case came only from the ticket-case
                        // response, the same value that GfTask receives as its second argument.
                        // The current cookie is stored alongside the case.
                        cdb.addPendingGf(gfNrList.get(i), passUrls, files, !gfOhneRechnungList.contains(gfNrList.get(i)));
                        cdb.addPendingGfCookie(gfNrList.get(i), MainActivity.cookie);
                    }
                    else
                    {
                        GfTask gftask;

                        // The third argument tells whether the case was already pending. The
                        // twelfth is true only for the final case in sorted order. The last is
                        // true unless this is an overview case with no ticket entry.
                        gftask = new GfTask(gfNrList.get(i), !gfOhneRechnungList.contains(gfNrList.get(i)), gfPendingList.contains(gfNrList.get(i)), true, mActivity, ctx, PushService.appBase, PushService.isTest, null, MainActivity.cookie, MainActivity.userAgentStr, i == gfNrList.size() - 1, !gfOhneTicketList.contains(gfNrList.get(i)));
                        // The thread-pool executor lets the tasks for all cases run at the same
                        // time rather than one after another.
                        gftask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                }
            }
            // Reached in both branches unless an exception is thrown above.
            settings.edit().putBoolean("fehlendeTicketsStarten", false).apply();

        } catch (Exception e) {
            CultLogger.addRecordToLog("FehlendeTicketsTask Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName()
                            .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }
}
