/*
 * Background task that reloads pending tickets: it reads the pending numbers from the database and
 * starts one GfTask per number. The shared preference "pendingTicketsNachladen" acts as a batch
 * flag, so a run that finds the flag set does nothing. Before a non-empty batch,
 * "pendingTicketsSuccess" is reset to false. Each GfTask receives i == size - 1 as one argument,
 * which is true only for the final entry. The task's own result is always "" and onPostExecute
 * adds nothing.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.NetworkUtil;

import java.util.ArrayList;

public class PendingGfsTask extends AsyncTask<String, Void, String> {

    SharedPreferences prefs;
    Activity mActivity;

    /**
     * Replaced by the database result in doInBackground, so the empty initial list matters only if
     * that load throws.
     */
    ArrayList<Integer> gfNrList = new ArrayList<Integer>();

    public PendingGfsTask(Activity activity) {
        mActivity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            CultDbHelper dbHelper = new CultDbHelper(mActivity);
            // A missing flag counts as false, so the first run on a fresh install starts a batch.
            boolean task_active = prefs.getBoolean("pendingTicketsNachladen", false);
            if (!task_active) {
                // The flag is set before loading and cleared here when the list is empty or an
                // entry has to be skipped offline; otherwise it is left to the ticket tasks.
                prefs.edit().putBoolean("pendingTicketsNachladen", true).apply();
                gfNrList = dbHelper.getAllPendingGf();
                performDownload();
            }
        } catch(Exception e){
            CultLogger.addRecordToLog("PendingGfsTask Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
        return "";
    }

    protected void performDownload() {

        try {
            // With nothing pending no ticket task will run, so the flag is cleared here to let the
            // next run start.
            if (gfNrList.size() <= 0) {
                prefs.edit().putBoolean("pendingTicketsNachladen", false).apply();
            } else {
                // Reset before the ticket tasks start, so they begin from a false value.
                prefs.edit().putBoolean("pendingTicketsSuccess", false).apply();
                for (int i = 0; i < gfNrList.size(); i++) {
                    if (NetworkUtil.isConnectionAvailable(mActivity)) {
                        GfTask gfTask = new GfTask(gfNrList.get(i), true, true, false, mActivity, mActivity, PushService.appBase, PushService.isTest, null, MainActivity.cookie, MainActivity.userAgentStr, i == gfNrList.size()-1, true);
                        gfTask.execute("");
                        // Starts one ticket task per second; with no connection an entry is
                        // skipped and the batch flag cleared, so a later run takes it up again.
                        Thread.sleep(1000);
                    } else {
                        prefs.edit().putBoolean("pendingTicketsNachladen", false).apply();
                    }
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("PendingGfsTask Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    @Override
    protected void onPostExecute(String erg) {
        super.onPostExecute(erg);

    }





}
