/*
 * Builds one GET request to set_user_data_v1 from the field name, the value, the customer number
 * and user code held in UserUtils, and the app id from default preferences. It sends the request
 * in the background with the shared cookie and user agent, and reduces the JSON reply to a single
 * result string. onPostExecute then runs on the UI thread: it closes the optional progress dialog
 * and passes the result, with the field and value, to the listener.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends one changed field of the user's master data to the server; the listener gets "" on
 * success or the error text.
 */
public class SendUserDataTask extends AsyncTask<String, Void, String> {

    /**
     * Gets back the field and value the task was built with, so one listener can tell which change
     * a result belongs to.
     */
    public interface SendUserDataReadyListener {
        void onFinished(String result, String field, String value);
    }

    /**
     * Goes into the query as the parameter name exactly as given, without encoding.
     */
    String feldname;
    /**
     * URL-encoded as UTF-8 before sending, so "a b&c" is sent as a+b%26c.
     */
    String feldwert;
    Context mCtx;
    Activity mActivity;
    SendUserDataReadyListener listener;
    ProgressDialog progress;

    public SendUserDataTask(String feldname, String feldwert, Context ctx, Activity activity, SendUserDataReadyListener listener, ProgressDialog progress) {
        this.feldname = feldname;
        this.feldwert = feldwert;
        this.mCtx = ctx;
        this.mActivity = activity;
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    protected String doInBackground(String... params) {
        // Set first so that a null reply, a reply with neither key, or any exception all end in
        // this generic message.
        String fehler = String.format(mCtx.getString(R.string.ServerFehler), "set_user_data_v1");
        try {
            String urlString = PushService.appBase + "app_api/set_user_data_v1.mc?"
                    + feldname + "=" + URLEncoder.encode(feldwert, "UTF-8")
                    + "&kunden_num=" + UserUtils.kundennummer
                    + "&user_code=" + UserUtils.userCode
                    + "&app_id=" + PreferenceManager.getDefaultSharedPreferences(mCtx).getString("appId", "StaatsoperAPP");
            String strResponse = ApiUtils.makeApiCall(urlString, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mCtx);
            if (strResponse != null) {
                JSONObject json = new JSONObject(strResponse);
                // Only the presence of user_data counts as success; its contents are not read.
                if (json.has("user_data")) { return ""; }
                if (json.has("error_hash")) {
                    fehler = JSONUtil.getString(json.getJSONObject("error_hash"), "error_text", fehler);
                }
            }
        } catch (Exception e) {
            // Stack element 2, the frame above this method, supplies the logged class's simple
            // name (the text after the last dot), the method and the line.
            CultLogger.addRecordToLog("SendUserDataTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        return fehler;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (progress != null) { progress.dismiss(); }
            if (listener != null) { listener.onFinished(result, feldname, feldwert); }
        } catch (Exception e) {
            CultLogger.addRecordToLog("SendUserDataTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }
}
