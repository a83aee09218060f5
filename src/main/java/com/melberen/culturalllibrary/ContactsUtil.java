/*
 * Builds an in-memory, sorted list of phone-contact display rows, with maps from each row to its
 * e-mail addresses, phone numbers and name parts, all held in static fields shared by every
 * caller. startBuilding registers a single content observer and launches a background task that
 * runs buildTargetContacts. That method first groups e-mail and phone rows by contact id and then
 * walks the structured-name rows to compose each display row. The observer calls startBuilding
 * again whenever contacts change. mActivity must be set, by the constructor or startBuilding,
 * before any build runs, because every query and log call goes through it.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactsUtil {

    /**
     * Source of the ContentResolver and the context passed to the logger; it is overwritten by
     * each startBuilding call.
     */
    static Activity mActivity;
    static String versionName;
    /**
     * Maps a 1-based row counter to the contact_id of each name row. It is cleared per build and
     * also gets entries for rows that nameList skips as duplicates.
     */
    static HashMap<Integer,String> cMap = new HashMap<Integer, String>();
    public static ArrayList<String> nameList = new ArrayList<String>();
    public static HashMap<String,String> nameToEmail = new HashMap<String, String>();
    public static HashMap<String,String> nameToPhone = new HashMap<String, String>();
    /**
     * Unlike the other name maps, this map and nameToPhoneList are not cleared by
     * buildTargetContacts; a build only overwrites the rows it produces.
     */
    public static HashMap<String,ArrayList<String>> nameToEmailList = new HashMap<String, ArrayList<String>>();
    public static HashMap<String,ArrayList<String>> nameToPhoneList = new HashMap<String, ArrayList<String>>();
    public static HashMap<String,String> nameToGiven = new HashMap<String, String>();
    public static HashMap<String,String> nameToFamily = new HashMap<String, String>();
    /**
     * Keyed by the contact_id string and rebuilt from scratch by buildEmailMap; idToPhone is the
     * same for buildPhoneMap.
     */
    static HashMap<String,ArrayList<String>> idToEmail = new HashMap<String, ArrayList<String>>();
    static HashMap<String,ArrayList<String>> idToPhone = new HashMap<String, ArrayList<String>>();
    /**
     * Starts true so callers see a usable (empty) list before any build. It is false from
     * startBuilding until the onPostExecute of the last build started.
     */
    public static volatile boolean contactListReady = true;
    /**
     * Count of builds started whose onPostExecute has not yet run.
     */
    static final AtomicInteger offeneBuilds = new AtomicInteger();
    /**
     * Created on the first startBuilding; the null check keeps it registered only once.
     */
    static CultContactsContentObserver ccco = null;

    /**
     * Only stores the statics; it neither registers the observer nor starts a build.
     */
    public ContactsUtil(Activity act, String vName) {
        mActivity = act;
        versionName = vName;
    }

    /**
     * Queries the Data table for structured-name rows only, with all columns, ordered by given
     * name. It returns null after logging if the query throws, and the caller must close the
     * cursor.
     */
    protected static Cursor readContacts() {
        Cursor cursor;
        try {
            ContentResolver crResolver = mActivity.getContentResolver();
            String where = ContactsContract.Data.MIMETYPE + " = ?";
            String[] parm = new String[] {"vnd.android.cursor.item/name"};
            cursor = crResolver.query(ContactsContract.Data.CONTENT_URI, null, where, parm, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        } catch (Exception e) {
            cursor = null;
            // Stack index 2 is the caller of readContacts, so the log names that caller's simple
            // class name, method and line.
            CultLogger.addRecordToLog("readContacts Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
        return cursor;
    }

    /**
     * Every call launches a new rebuild task, even if one is already running; the builds share
     * the same static collections, so buildTargetContacts runs them one at a time.
     */
    public static void startBuilding(Activity act, String vName) {
        mActivity = act;
        if (ccco == null) {
            ccco = new CultContactsContentObserver();
            // notifyForDescendants is true, so changes to any URI under Contacts.CONTENT_URI also
            // trigger a rebuild.
            mActivity.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, ccco);
        }
        // This must be set before the task starts, because onPostExecute sets it back to true
        // once no other build is open.
        offeneBuilds.incrementAndGet();
        contactListReady = false;
        versionName = vName;
        // On the thread pool several tasks may be running at once; each one blocks on
        // buildTargetContacts' class lock until the previous build finishes.
        new BuildContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class CultContactsContentObserver extends ContentObserver {

        public CultContactsContentObserver() {
            // With no Handler, onChange is not posted to any looper thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Uses whatever Activity and version the last call stored.
            startBuilding(mActivity, versionName);
        }
    }

    /**
     * The lock is the class itself. Both id maps must be built before the name pass, which reads
     * them. If readContacts returns null, the name collections keep the previous build's contents.
     * An exception part-way is logged and can leave the collections half rebuilt.
     */
    protected static synchronized void buildTargetContacts(){
        try{
            ContentResolver cr = mActivity.getContentResolver();
            buildEmailMap(cr);
            buildPhoneMap(cr);
            Cursor cur = readContacts();
            if (cur != null) {
                String id = "";
                String fName = "";
                String gName = "";
                String dispName = "";
                cMap.clear();
                nameList.clear();
                nameToEmail.clear();
                nameToPhone.clear();
                nameToGiven.clear();
                nameToFamily.clear();
                // Starts at 1, so the first name row is stored under key 1 in cMap.
                int count = 1;
                if (cur.getCount() > 0) { // if we have at least one result
                    cur.moveToFirst();
                    do {
                        String row = "";
                        id = cur.getString(cur.getColumnIndex("contact_id"));
                        cMap.put(new Integer(count), id);

                        fName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)) ;
                        if(fName == null) {
                            fName = "";
                        }

                        gName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        if(gName == null) {
                            gName = "";
                        }
                        // With family "Muster" and given "Anna" the name is "Muster Anna"; with no
                        // family name it is just "Anna". A contact with neither name yields "" and
                        // a row starting " (".
                        if (fName.equals("")) {
                            dispName = gName;
                        }
                        else {
                            dispName = fName + " " + gName;
                        }
                        ArrayList<String> emailIds = new ArrayList<String>();
                        ArrayList<String> phoneNums = new ArrayList<String>();
                        row = row + dispName + " (";
                        // emailIds becomes the same list object held in idToEmail, not a copy, and
                        // it goes into nameToEmailList unchanged, duplicates included.
                        if (idToEmail.containsKey(id)) {
                            emailIds = idToEmail.get(id);
                            for (String em : emailIds) {
                                if (!row.contains(em)) {
                                    if (!row.endsWith("(")) {
                                        row += ", ";
                                    }
                                    row += em;
                                }
                            }
                        }
                        if (idToPhone.containsKey(id)) {
                            phoneNums = idToPhone.get(id);
                            for (String ph : phoneNums) {
                                if (!row.endsWith("(")) {
                                    row += ", ";
                                }
                                row += ph;
                            }
                        }
                        row = row + ")";
                        // A row equal to an earlier one keeps the first contact's lists and name
                        // parts.
                        if (!nameList.contains(row)) {
                            nameToEmailList.put(row, emailIds);
                            nameToPhoneList.put(row, phoneNums);
                            nameList.add(row);
                            nameToGiven.put(row, gName);
                            nameToFamily.put(row, fName);
                        }
                        count++;
                    } while (cur.moveToNext());
                }
                cur.close();
                // String order, case-sensitive, so rows sort by display name, which puts family
                // names first.
                Collections.sort(nameList);
            }
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("buildTargetDialog Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Groups every e-mail row by its contact id, where Email.DATA holds the address. An id with
     * several addresses gets them in cursor order. A failed or null query is logged and leaves the
     * map cleared or partly filled.
     */
    protected static void buildEmailMap(ContentResolver cr) {
        try {
            idToEmail.clear();
            Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
            while (emails.moveToNext()) {
                String address = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                String idE = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                ArrayList<String> adrL;
                if (idToEmail.containsKey(idE)) {
                    adrL = idToEmail.get(idE);
                } else {
                    adrL = new ArrayList<String>();
                }
                adrL.add(address);
                idToEmail.put(idE, adrL);
            }
            emails.close();
        } catch (Exception e) {
            CultLogger.addRecordToLog("buildEmailMap Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Same grouping as buildEmailMap, for Phone.NUMBER values.
     */
    protected static void buildPhoneMap(ContentResolver cr) {
        try {
            idToPhone.clear();
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (phones.moveToNext()) {
                String num = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String idP = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                ArrayList<String> numL;
                if (idToPhone.containsKey(idP)) {
                    numL = idToPhone.get(idP);
                } else {
                    numL = new ArrayList<String>();
                }
                numL.add(num);
                idToPhone.put(idP, numL);
            }
            phones.close();
        } catch (Exception e) {
            CultLogger.addRecordToLog("buildPhoneMap Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    private static class BuildContactsTask extends AsyncTask<String, Void, String> {

        public BuildContactsTask() {

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // buildTargetContacts catches its own exceptions, so this catch only covers what
                // escapes it.
                buildTargetContacts();
            } catch (Exception e) {
            }
            // The result carries no data; onPostExecute only passes it to super.
            return "";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            try {
                // This runs on the UI thread after the build. It is the point at which readers may
                // rely on the rebuilt collections, unless another build is still open.
                contactListReady = offeneBuilds.decrementAndGet() == 0;
            } catch (Exception e) {
            }
        }

    }
}
