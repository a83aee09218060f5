/*
 * Processes pending ticket cancellations for a PushService. checkForFilesToStorno lists request
 * files in the app's files directory whose names start with "reqstorno". For each one, fillSeqs
 * parses three sequence values from the name into shared fields, the ticket archive name is
 * derived, and stornoTicket launches a StornoTask with those values. When a task reports back,
 * onStornoTaskCompleted updates the database and deletes files. A lost connection leaves the
 * request in place; any other failure also triggers a notification.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.OnStornoTaskCompleted;
import com.melberen.culturalllibrary.StornoTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class TicketStornierer implements OnStornoTaskCompleted {
    /**
     * Owning service; its application context goes into mContext, and the service itself is the
     * context for the database helper in stornoTicket.
     */
    private PushService mPushService = null;
    /**
     * Rebuilt from scratch by every getStornoFiles call.
     */
    ArrayList<String> fileList;
    private Context mContext;
    StornoTask st = null;
    /**
     * Filled by fillSeqs for the current request and read by stornoTicket, so the two must run in
     * that order for each file.
     */
    String gfSeq = "";
    String vorstNum = "";
    String platzSeq = "";

    public TicketStornierer(PushService pushService){
        this.mPushService = pushService;
        this.mContext = pushService.getApplicationContext();
    }

    public void checkForFilesToStorno(){
        try {
            getStornoFiles();
            String stornoFile;
            for (int i = 0; i < fileList.size(); i++) {
                stornoFile = fileList.get(i);
                fillSeqs(stornoFile);
                // Example: "reqstorno_12_345_6.txt" becomes "ticket_12_345_6.pkpass" by keeping
                // everything from the first "_" and swapping the extension.
                String zipName = "ticket" + stornoFile.substring(stornoFile.indexOf("_"));
                zipName = zipName.replace(".txt", ".pkpass");
                // The values are passed as arguments at call time; since Strings are immutable,
                // reassigning the fields for the next file does not change what an earlier task
                // received.
                stornoTicket(zipName);
            }
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("TICKET Stornierer Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
    }

    protected void getStornoFiles(){
        try {
            fileList = new ArrayList<>();
            FilenameFilter filefilter = new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    // Accepts names of more than six characters that start with reqstorno,
                    // ignoring case; subdirectories are no requests.
                    if (name.length() > 6 && name.toLowerCase().startsWith("reqstorno")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            // File.list returns bare names without a path, which is what fillSeqs and the archive
            // name derivation expect.
            String[] stornoFiles = mContext.getFilesDir().list(filefilter);
            for (int i = 0; i < stornoFiles.length; i++) {
                fileList.add(stornoFiles[i]);
            }
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("TICKET Stornierer Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
    }

    /**
     * Example: "reqstorno_12_345_6.txt" gives gfSeq "12", vorstNum "345" and platzSeq "6". A name
     * without the expected underscores or dot throws; the exception is logged and the fields keep
     * their earlier values.
     */
    protected void fillSeqs(String stornoFile){
        try {
            stornoFile = stornoFile.substring(stornoFile.indexOf("_") + 1);
            int ind = stornoFile.indexOf("_");
            gfSeq = stornoFile.substring(0, ind);
            stornoFile = stornoFile.substring(ind + 1);
            ind = stornoFile.indexOf("_");
            vorstNum = stornoFile.substring(0, ind);
            platzSeq = stornoFile.substring(ind + 1);
            ind = platzSeq.indexOf(".");
            platzSeq = platzSeq.substring(0, ind);
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("TICKET Stornierer Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
    }

    protected void stornoTicket(String zipName){
        // App-ID aus den Preferences holen
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);

        CultDbHelper dbh = new CultDbHelper(mPushService);
        // The task gets the archive name, the three sequences, the cookie and user agent held by
        // MainActivity, two message strings, the app id preference defaulting to "StaatsoperAPP",
        // and whether the database reports the ticket as received.
        st = new StornoTask(this, mContext, zipName, gfSeq, vorstNum, platzSeq, null, MainActivity.cookie, MainActivity.userAgentStr
                , mContext.getString(R.string.leitungUnterbrochen), mContext.getString(R.string.Gutschrift)
                , SP.getString("appId", "StaatsoperAPP"), dbh.isTicketErhalten(zipName));
        st.execute("");
    }

    /**
     * Callback from StornoTask; status "ok" means cancelled, and the connection-lost message means
     * the request should be retried.
     */
    public void onStornoTaskCompleted(String status, String zipName) {
        try {
            String stornoFileName = "reqstorno" + zipName.substring(zipName.indexOf("_"));
            CultDbHelper dbh = new CultDbHelper(mContext);
            // On success the ticket is marked cancelled in the database, its pending flag is
            // cleared, and both the archive and the request file are deleted.
            if (status.equals("ok")) {
                dbh.stornoTicket(zipName);
                dbh.setStornoInit(zipName, false);
                // ZIP und Storno-File löschen
                fileLoeschen(zipName);
                fileLoeschen(stornoFileName);
            } else if (!status.equals(mContext.getString(R.string.leitungUnterbrochen))) {
                dbh.addCompletedTicket(zipName);
                dbh.setStornoInit(zipName, false);
                dbh.resetStornoTicket(zipName);
                // storno-File löschen
                fileLoeschen(stornoFileName);
                // Notification fehlgeschlagene Stornierung
                Intent openList = new Intent(mContext, TicketlisteActivity.class);
                // The notification opens the ticket list, with the caller marked as mainactivity.
                openList.putExtra("CALLER", "mainactivity");
                NotifyUtil.makeNotification(mContext, openList, mContext.getString(R.string.StornierenFehlergeschlagen), mContext.getString(R.string.KarteNichtStorniert));
            }
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("TICKET Stornierer Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
    }

    /**
     * The return value of delete is not checked, so a file that is already missing just leaves
     * nothing to remove.
     */
    protected void fileLoeschen(String fName){
        try {
            File path = mContext.getFilesDir();
            File f = new File(path.getAbsolutePath() + "/" + fName);
            f.delete();
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("TICKET Stornierer Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
    }
}
