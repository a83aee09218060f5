/*
 * Confirms on the server, in the background, that a downloaded print-at-home ticket arrived, and
 * marks it confirmed in the local database when that succeeds. doInBackground builds the
 * confirmation URL from the constructor's values and UserUtils, calls ApiUtils.makeApiCall and
 * sets ticketNotConfirmed from the JSON reply. A refused confirmation can record the gf sequence
 * as pending with its cookie and, for a specific code in the reply, resend device details.
 * onPostExecute runs afterwards and, only on success, updates the database and calls the listener
 * with true; on failure the listener is not called.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTask extends AsyncTask<String, Void, String> {
    private OnConfirmTaskCompleted listener;

    Context mCtx;
    Activity mActivity;
    String ticketFile = "";
    /**
     * False means success; an exception that escapes to doInBackground's catch sets it, so the
     * ticket is not marked confirmed then.
     */
    boolean ticketNotConfirmed;
    String gfSeq;
    String vorstNum;
    String platzSeq;
    String cookie;
    String userAgentStr;
    String appId;

    /**
     * Only stores its arguments; gfSeq must be a decimal integer string if the pending-record path
     * is reached, and activity may be null, which skips the device-details step.
     */
    public ConfirmTask(OnConfirmTaskCompleted listener, Context ctx, String file, String gfSeq, String vorstNum, String platzSeq, String cookie, String userAgentStr, String appId, Activity activity) {
        this.mCtx = ctx;
        this.mActivity = activity;
        this.ticketFile = file;
        this.gfSeq = gfSeq;
        this.vorstNum = vorstNum;
        this.platzSeq = platzSeq;
        this.cookie = cookie;
        this.userAgentStr = userAgentStr;
        this.appId = appId;

        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String appBase = PushService.appBase, result;
            String appBaseStr = appBase + "app_api/";
            // The params passed to execute are not used; every input comes from the constructor
            // and UserUtils.
            String url = appBaseStr + "confirm_downloaded_print_at_home_ticket_v1.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;
            url += "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&device_identifier=" + DeviceUtils.getDeviceId(mCtx) + "&app_id=" + appId;
            result = ApiUtils.makeApiCall(url, cookie, userAgentStr, mCtx);
            CultLogger.addRecordToLog("ConfirmTask result = " + result, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
            if (result != null) {
                try {
                    // Reset to false before parsing, so a JSON reply with confirmed_printed_ticket
                    // counts as success whatever else it holds; any other reply, invalid JSON or a
                    // null result sets it to true.
                    ticketNotConfirmed = false;
                    JSONObject ticketjo = new JSONObject(result);
                    if (!ticketjo.has("confirmed_printed_ticket")) {
                        ticketNotConfirmed = true;
                        if (ticketjo.has("error_hash")) {
                            if (result.contains("cannot_confirm_printed_ticket")) {
                                CultDbHelper db = new CultDbHelper(mCtx);
                                // The pending entry, with one empty pass URL, one empty file and
                                // the cookie, is added only if gfSeq is not pending yet; a
                                // non-numeric gfSeq throws and ends in the outer catch.
                                if (!db.isGfPending(Integer.parseInt(gfSeq))) {
                                    // gf als ausstehend nachtragen
                                    Vector<String> passUrls = new Vector<String>();
                                    Vector<String> files = new Vector<String>();
                                    passUrls.add("");
                                    files.add("");
                                    db.addPendingGf(Integer.parseInt(gfSeq), passUrls, files, true);
                                    db.addPendingGfCookie(Integer.parseInt(gfSeq), cookie);
                                }

                                // This step needs the Activity for the preferences and the package
                                // version, so it is skipped when none was given.
                                if (result.contains("2016269") && mActivity != null) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

                                    PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                                    String version = pInfo.versionName;
                                    DeviceUtils.sendDeviceDetails(mActivity, appBase, prefs.getString("appId", "MelberenAPP"), cookie, userAgentStr, version, false);
                                }
                            }
                        }
                    }

                } catch (JSONException je) {
                    ticketNotConfirmed = true;
                }

            } else {
                ticketNotConfirmed = true;
            }

        } catch (Exception e) {
            ticketNotConfirmed = true;
            CultLogger.addRecordToLog("stornoTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }

        // The return value is always empty; the outcome travels in ticketNotConfirmed, which
        // onPostExecute reads after doInBackground has finished.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Only success reaches the database and the listener, and then always with true.
        if (!ticketNotConfirmed) {
            CultDbHelper db = new CultDbHelper(mCtx);
            db.ticketIstConfirmed(ticketFile);
            listener.onConfirmTaskCompleted(true);
        }
    }

}
