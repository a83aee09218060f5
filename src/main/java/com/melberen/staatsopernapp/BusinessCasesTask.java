/*
 * A background task that fetches the business case overview for the current user. It collects each
 * case number that the local database marks neither pending nor completed. doInBackground builds
 * the request, parses the response into gfNrList, then calls performDownload on the same worker
 * thread. For each collected number, performDownload either starts a GfTask when a connection is
 * available or records the case and cookie as pending in the database.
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
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result is always empty, and the parameters passed to execute are ignored.
 */
public class BusinessCasesTask extends AsyncTask <String, Void, String> { //loads business case numbers in background and downloads them, or queues them as pending when offline

    /**
     * Filled only in doInBackground and consumed in order by performDownload.
     */
    ArrayList<Integer> gfNrList = new ArrayList<>();
    /**
     * Sent as the last_days request parameter.
     */
    long nrOfDays = 1;
    String cookie = null;

    /**
     * last_days goes into the request's last_days parameter. The cookie c is handed to every
     * GfTask that is started.
     */
    public BusinessCasesTask(Context mContext, Activity activity, long last_days, String c) {
        this.ctx = mContext;
        this.mActivity = activity;
        nrOfDays = last_days;
        cookie = c;
    }

    Context ctx;
    Activity mActivity;
    @Override
    protected String doInBackground(String... params) {
        try {
            CultDbHelper myDb = new CultDbHelper(mActivity);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            String returnString = "";
            String apiUrl = "";
            // The request is appBase + "app_api/" + this file name, followed by kunden_num,
            // user_code, app_id and last_days. For nrOfDays 7, the URL ends with "&last_days=7".
            // app_id falls back to "StaatsoperAPP" when no appId is stored.
            String apiFile = "get_business_case_overview_v2.mc";
            apiUrl = PushService.appBase + "app_api/";

            apiUrl += apiFile;
            String tmpUrl = apiUrl;
            tmpUrl += "?kunden_num=" + UserUtils.kundennummer;
            tmpUrl += "&user_code=" + UserUtils.userCode;
            tmpUrl += "&app_id=" + sharedPref.getString("appId","StaatsoperAPP");
            apiUrl = tmpUrl + "&last_days=" + nrOfDays;
            returnString = ApiUtils.makeApiCall(apiUrl, MainActivity.cookie, MainActivity.userAgentStr, ctx);

            try {
                JSONObject myJSONObject = new JSONObject(returnString);
                // The overview is an object keyed by arbitrary names. Each value is an object that
                // carries a GF_SEQ number, and keys are visited in the object's own order.
                if (myJSONObject.has("business_case_overview")) {

                    JSONObject businessCaseOverview = myJSONObject.getJSONObject("business_case_overview");
                    Iterator key = businessCaseOverview.keys();
                    while (key.hasNext()) {
                        String currentKey = (String) key.next();
                        JSONObject jsonObjTemp = businessCaseOverview.getJSONObject(currentKey);
                        int gfSeq = JSONUtil.getInt(jsonObjTemp, "GF_SEQ",0);
                        // A missing GF_SEQ reads as 0 and is dropped. Only the database is
                        // checked, not the list, so a number appearing under two keys is added
                        // twice.
                        if (gfSeq > 0 && !myDb.isGfPending(gfSeq) && !myDb.isGfCompleted(gfSeq)) {
                            gfNrList.add(gfSeq);
                        }
                    }
                }

            } catch (JSONException ex) {
                // A JSON error is caught here rather than by the outer handler. performDownload
                // therefore still runs with whatever numbers were collected before the bad entry.
                CultLogger.addRecordToLog("BusinessCases JSON Exception e = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            }
            // Runs on the background thread, so the sleeps inside performDownload do not block the
            // UI.
            performDownload();
        }
        catch (Exception ew) {
            CultLogger.addRecordToLog("BusinessCases Exception e = " + ew, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return "";
    }

    protected void performDownload() {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            if (gfNrList.size() > 0) {
                for(int i=0; i < gfNrList.size(); i++) {
                    // Connectivity is checked for each case, so a connection drop part way through
                    // sends the remaining cases to the pending store.
                    if (NetworkUtil.isConnectionAvailable(mActivity))
                    {
                        // The flag i == gfNrList.size() - 1 is true only for the last case in the
                        // list. For a list of three, only the call with i = 2 passes true.
                        GfTask gfTask = new GfTask(gfNrList.get(i), true, false,true,mActivity, mActivity, PushService.appBase, PushService.isTest, null, cookie, MainActivity.userAgentStr, i == gfNrList.size() -1, true);
                        gfTask.execute("");
                        // Waits one second between task launches. An interruption throws, the
                        // catch logs it, and the remaining cases are skipped.
                        Thread.sleep(1000);
                    }
                    else { //offline: store the case as pending
                        // A pending entry gets one empty URL and one empty file name, and the
                        // current MainActivity.cookie is stored with it.
                        Vector passUrls = new Vector();
                        Vector files = new Vector();
                        passUrls.add("");
                        files.add("");
                        CultDbHelper gfDb = new CultDbHelper(mActivity);
                        gfDb.addPendingGf(gfNrList.get(i), passUrls, files, true);
                        gfDb.addPendingGfCookie(gfNrList.get(i), MainActivity.cookie);
                    }
                }
            }
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("BusinessCases Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }

    /**
     * Receives the empty result and does no further work on the UI thread.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

}
