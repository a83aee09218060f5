/*
 * Logs out in two independent try blocks: first the server notifications, then the local wipe.
 * Because they are separate, a failed network call never stops local data from being removed.
 * Afterwards, on the UI thread, it clears the drawer's login flag, closes the progress dialog,
 * starts MainActivity with the screens above it cleared, and finishes the calling activity.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.UserUtils;

import java.io.File;

/**
 * Logs the customer out: tells the push server and the shop (anonymous device), then removes the
 * login, personal and card data, cookies, the user's DB rows and ticket/invoice files, and returns
 * to MainActivity. Calendar entries were already deleted or kept by the caller's question.
 */
public class LogoutTask extends AsyncTask<String, Void, String> {
    Context mCtx;
    ProgressDialog progress;
    Activity mActivity;
    PushService mPushService;

    public LogoutTask(Context ctx, ProgressDialog progress, Activity activity, PushService pushService) {
        this.mCtx = ctx;
        this.progress = progress;
        this.mActivity = activity;
        this.mPushService = pushService;
    }

    @Override
    protected String doInBackground(String... params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        try {
            if (mPushService != null) {
                // The push message joins the command, the customer number and the device id with
                // "|". It has to be sent before the number is reset to 0 below.
                mPushService.doSend("logout|" + UserUtils.kundennummer + "|" + DeviceUtils.getDeviceId(mCtx), true);
            }
            // The final true marks the details as anonymous. MainActivity's StartTask passes the
            // same flag for a customer number of 0 or less.
            DeviceUtils.sendDeviceDetails(mActivity, PushService.appBase, prefs.getString("appId", "StaatsoperAPP"),
                    MainActivity.cookie, NavigationDrawerActivity.userAgentStr, MainActivity.getVersionName(mCtx), true);
        } catch (Exception e) {
            CultLogger.addRecordToLog("LogoutTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        try {
            // The reset number and code are persisted first. A later start then finds number 0,
            // and MainActivity sets loggedIn to false.
            UserUtils.kundennummer = 0;
            UserUtils.userCode = "";
            UserUtils.saveLoginData(mCtx);

            UserUtils.vorname = "";
            UserUtils.nachname = "";
            UserUtils.email = "";
            UserUtils.loginname = "";
            UserUtils.ort = "";
            UserUtils.plz = "";
            UserUtils.strasse = "";
            UserUtils.gebDatum = "";
            UserUtils.landVorwahlTel1 = "";
            UserUtils.landKzVorwahlTel1 = "";
            UserUtils.tel1 = 0;
            UserUtils.vorwahlTel1 = 0;
            UserUtils.hatEinzieher = false;
            UserUtils.jsonData = "";
            SharedPreferences.Editor ed = prefs.edit();
            // Removing a key that is absent does nothing. Keys outside this list, such as appId,
            // stay.
            for (String key : new String[]{"vorname", "nachname", "email", "loginname", "ort", "plz", "strasse", "gebDatum",
                    "landVorwahlTel1", "tel1", "vorwahlTel1", "hatEinzieher", "kkAvail", "kkJsonStr", "cookie",
                    "pref_abos_zyklen", "aboMenuText", "aboActivationText", "aboDeactivationText"}) {
                ed.remove(key);
            }
            // apply writes the removals to disk asynchronously.
            ed.apply();

            MainActivity.cookie = "";
            // Removal runs without a callback; flush then persists the cookie store.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

            new CultDbHelper(mCtx).clearAllUserData();

            // Tickets, Rechnungen und offene Anfragen dazu
            for (File f : mCtx.getFilesDir().listFiles()) {
                String name = f.getName().toLowerCase();
                // Names are compared lower-cased, so Rechnung_1.pdf or REQ7 match as well as any
                // .pkpass file. Directories are skipped.
                if (f.isFile() && (name.endsWith(".pkpass") || name.startsWith("rechnung") || name.startsWith("req"))) { f.delete(); }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("LogoutTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Runs on the UI thread after doInBackground, so the wipe has finished before
            // MainActivity starts.
            DrawerUtil.loggedIn = false;
            if (progress != null) { progress.dismiss(); }
            Intent intent = new Intent(mActivity, MainActivity.class);
            // CLEAR_TOP removes any screens above an existing MainActivity. NEW_TASK lets the
            // start work from the context given.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
            mActivity.finish();
        } catch (Exception e) {
            CultLogger.addRecordToLog("LogoutTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
    }
}
