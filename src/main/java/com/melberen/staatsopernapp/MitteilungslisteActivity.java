/*
 * Shows the stored messages of one kind (typ, taken from the start intent) as a sortable list. The
 * list is reloaded from the database on every resume. A tap opens the detail screen, marks the
 * message read and reports that read to the push service. The rows are string maps in liste, which
 * the adapter, the comparator and the click handler all share, so each change to liste is followed
 * by notifyDataSetChanged. The service is bound in onCreate and unbound in onDestroy, and any read
 * the service does not confirm with "ok" is stored in the database by handleServiceAntwort.
 */
package com.melberen.staatsopernapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.Mitteilung;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MitteilungslisteActivity extends NavigationDrawerActivity {

    /**
     * Rows with the keys datum, titel, gueltigBis, gelesen ("true" or "false"), dbid, id and
     * remoteid. The adapter is built on this same list object, so the list is cleared and refilled
     * in place and never replaced.
     */
    ArrayList<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
    ListView mitteilungList;
    MitteilungListViewAdapter adapter;

    /**
     * Read by MitteilungListComparator at sort time: "titel", "datum" or "gueltigBis". Any other
     * value makes every pair compare as equal.
     */
    String sortCrit = "";
    private PushService mPushService = null;
    boolean mIsBound = false;

    /**
     * Set just before each handleServiceAntwort call: the task's result when online, "not avail"
     * when offline. Any value other than "ok" stores the read for later sending.
     */
    String serviceAntwort = "";
    /**
     * Drives the database query and the adapter, and picks the detail label: 2 gives Angebot, and
     * any other value gives Mitteilung. It stays 1 without extras, but becomes 0 if extras exist
     * without "typ", because Bundle.getInt defaults to 0.
     */
    int typ = 1;

    TextView titelHead;
    TextView datumHead;
    TextView gueltigBisHead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_mitteilungsliste);
            this.onCreateDrawer();
            String aktion = "";
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Bundle.getString returns null for a missing key, so aktAktion can end up null
                // even when extras exist.
                aktion = extras.getString("aktion");
                typ = extras.getInt("typ");
            }
            this.aktAktion = aktion;
            mitteilungList = (ListView) findViewById(R.id.mitteilungsListe);
            // Created after the extras are read, so the adapter receives the typ from the intent
            // rather than the default 1.
            adapter = new MitteilungListViewAdapter(this,liste,typ);

            mitteilungList.setAdapter(adapter);

            mitteilungList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    startMitteilungAnzeige(position);
                }
            });

            titelHead = (TextView) findViewById(R.id.titelHead);
            titelHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortCrit = "titel";
                    onHeaderClicked();
                }
            });
            titelHead.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.georgia);
            titelHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,
                    titelHead.getTextSize()));

            datumHead = (TextView) findViewById(R.id.datumHead);
            datumHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortCrit = "datum";
                    onHeaderClicked();
                }
            });
            datumHead.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.georgia);
            datumHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,
                    datumHead.getTextSize()));


            gueltigBisHead = (TextView) findViewById(R.id.gueltigBisHead);
            gueltigBisHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortCrit = "gueltigBis";
                    onHeaderClicked();
                }
            });
            gueltigBisHead.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.georgia);
            gueltigBisHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,
                    gueltigBisHead.getTextSize()));

            // Date is the starting criterion. liste is still empty at this point, because onResume
            // fills it after onCreate, so this call only sorts an empty list.
            sortCrit = "datum";
            onHeaderClicked();

            //Statt this.bindService(...) muss doBindService() aufgerufen werden.
            if (!mIsBound) {
                // doBindService also sets mIsBound, which doUnbindService checks in onDestroy.
                doBindService();
            }
        }
        catch (
                Exception e)

        {
            // Setup failures are only logged. Frame 2 of the current stack trace supplies the
            // caller's class (the simple name after the last dot), method and line number; every
            // catch block in these files logs the same way.
            CultLogger.addRecordToLog("MitteilungListe Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so rows reflect the database as it is now, including the read
        // mark set when the detail screen was opened.
        getMitteilungListe();
        updateDrawerTitles();

    }

    /**
     * Rebuilds liste from the database rows of kind typ without sorting them. A row whose
     * conversion throws is logged and skipped while the loop continues. Expired messages are
     * deleted only after the adapter has been notified, so they still show in this pass but are
     * gone on the next reload.
     */
    protected void getMitteilungListe() {
        try {
            CultDbHelper dbHelper = new CultDbHelper(this);
            liste.clear();
            ArrayList<Mitteilung> mitteilung = dbHelper.getMitteilungen(typ);
            // Counts only the rows actually added, so the "id" values run 0 to n-1 even when a row
            // is skipped.
            int i = 0;
            for (int count = 0; count < mitteilung.size(); count++) {

                HashMap<String, String> values = new HashMap<String, String>();
                try {
                    Mitteilung mitteilungVal = mitteilung.get(count);
                    String datum;
                    String gueltigBis;
                    // A single calendar is reused for all three dates. This works because each
                    // value is formatted right after setTimeInMillis.
                    GregorianCalendar time = new GregorianCalendar();
                    time.setTimeInMillis(mitteilungVal.zeitMilis);
                    datum = CalendarUtil.formatCalendar(time, this);
                    time.setTimeInMillis(mitteilungVal.gueltigBis);
                    gueltigBis = CalendarUtil.formatCalendar(time, this);
                    // The shown date is the creation time, unless the validity start is later.
                    // Example: zeitMilis 1000 and gueltigAb 5000 show the date of 5000, while
                    // gueltigAb 500 keeps the date of 1000.
                    if (mitteilungVal.gueltigAb > mitteilungVal.zeitMilis) {
                        time.setTimeInMillis(mitteilungVal.gueltigAb);
                        datum = CalendarUtil.formatCalendar(time, this);
                    }

                    values.put("datum", datum);
                    values.put("titel", mitteilungVal.titel);
                    values.put("gueltigBis", gueltigBis);
                    if (mitteilungVal.gelesen) {
                        values.put("gelesen", "true");
                    } else {
                        values.put("gelesen", "false");
                    }
                    values.put("dbid", new String(Long.toString(mitteilungVal.dbId)));
                    values.put("id", new String(Integer.toString(i)));
                    i++;
                    // Neues Feld in values, durch das die remote id mitgegeben wird
                    values.put("remoteid", new String(Long.toString(mitteilungVal.remoteId)));
                    liste.add(values);
                }
                catch (Exception e) {
                    CultLogger.addRecordToLog("MitteilungListe Exception = "+e, "INFO",
                            Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                            Thread.currentThread().getStackTrace()[2].getMethodName(),
                            Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                }

            }
            adapter.notifyDataSetChanged();

            // Runs after the list is built and the adapter notified.
            dbHelper.loescheAbgelaufeneMitteilungen();

        }catch (Exception e) {
            CultLogger.addRecordToLog("MitteilungListe Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

    }


    /**
     * i is a position in liste, which matches the ListView position because the adapter shows
     * liste directly. The detail screen is started last, after the read has been marked and, for
     * an unread row, reported or stored.
     */
    public void startMitteilungAnzeige(int i) {

        try {
            HashMap<String, String> hashMap = liste.get(i);

            Intent intent = new Intent(this, MitteilungActivity.class);
            intent.putExtra("TITEL", hashMap.get("titel"));
            intent.putExtra("DATUM", hashMap.get("datum"));
            intent.putExtra("GUELTIG_BIS", hashMap.get("gueltigBis"));
            if (typ == 2) {
                intent.putExtra("aktion", getString(R.string.Angebot));
            } else {
                intent.putExtra("aktion", getString(R.string.Mitteilung));
            }
            intent.putExtra("dbid", hashMap.get("dbid"));
            CultDbHelper dbHelper = new CultDbHelper(this);
            // The read mark is written to the database on every tap. The server report below only
            // happens when this row still showed gelesen "false".
            dbHelper.setMitteilungGelesen(Long.parseLong(hashMap.get("dbid")));
            updateDrawerTitles();
            if (hashMap.get("gelesen").equals("false")) {
                hashMap.remove("gelesen");
                hashMap.put("gelesen", "true");
                // Puts the map back at the same index i, so the current sort order is unchanged.
                liste.remove(i);
                liste.add(i, hashMap);
                adapter.notifyDataSetChanged();
                if (NetworkUtil.isConnectionAvailable(this)) {
                    // Online: the report is sent in the background, and onPostExecute judges the
                    // answer.
                    MitteilungGelesenTask mitteilungGelesenTask = new MitteilungGelesenTask(this, Long.parseLong(hashMap.get("remoteid")));
                    mitteilungGelesenTask.execute("");

                } else {
                    // Offline: a value other than "ok" makes handleServiceAntwort store the read
                    // with the current time.
                    serviceAntwort = "not avail";
                    Calendar existingDate = Calendar.getInstance();
                    // Umwandeln in long
                    long existingMillis = existingDate.getTime().getTime();
                    handleServiceAntwort(Long.parseLong(hashMap.get("remoteid")), existingMillis);
                }
            }


            startActivity(intent);
        }catch (Exception e) {
            CultLogger.addRecordToLog("MitteilungListe Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

    }

    /**
     * Sends "messageRead|<remoteId>|<millis>" to the bound push service in the background. For
     * example, remote id 42 tapped at time T gives "messageRead|42|T". The time is captured when
     * the task is constructed, so both the report and any stored retry carry the time of the tap,
     * not the time of sending.
     */
    private class MitteilungGelesenTask extends AsyncTask<String, Void, String> {

        Calendar now;
        private Context mContext;
        long id;

        public MitteilungGelesenTask(Context context, long id) {

            mContext = context;
            this.id = id;
            now = Calendar.getInstance();
        }

        @Override
        protected String doInBackground(String... params) {

            // If the service is not bound yet, nothing is sent and the empty answer makes
            // onPostExecute store the read for a retry.
            String antwort = "";
            if (mPushService != null) {
                String doSendText = new String("messageRead");

                //add parameters; fields separated by '|'
                doSendText += "|" + id;
                // Umwandeln in long
                long existingMillis = now.getTime().getTime();
                doSendText += "|" + existingMillis;


                antwort = mPushService.doSend(doSendText, true);
            }

            return antwort;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Each task's own answer, set on the UI thread right before it is judged.
            serviceAntwort = result;
            handleServiceAntwort(id, now.getTime().getTime());
        }

    }

    /**
     * Every comparison reads sortCrit, so the criterion must be set before Collections.sort.
     * Titles compare with String.compareTo, which is case-sensitive, so "Zeit" sorts before
     * "abend". A null title throws, and onHeaderClicked logs the exception. Dates are compared as
     * their formatted strings through DateUtil.compareDateStr.
     */
    private class MitteilungListComparator implements Comparator<HashMap<String,String>> {


        @Override
        public int compare(HashMap<String,String> lhs, HashMap<String,String> rhs) {
            switch(sortCrit){
                case "titel":
                    return lhs.get("titel").compareTo(rhs.get("titel"));
                case "datum":
                    return DateUtil.compareDateStr(lhs.get("datum"),rhs.get("datum"));
                case "gueltigBis":
                    return DateUtil.compareDateStr(lhs.get("gueltigBis"),rhs.get("gueltigBis"));

            }
            return 0;
        }
    }




    /**
     * Always sorts ascending in place and refreshes the list. Tapping the same header again gives
     * the same order.
     */
    protected void onHeaderClicked(){
        try {
            Collections.sort(liste, new MitteilungListComparator());
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            CultLogger.addRecordToLog("MitteilungListe Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Any answer other than "ok" (ignoring case), including "" and "not avail", stores the read.
     * isMessageReadStored keeps at most one stored entry per remote message id.
     */
    public void handleServiceAntwort(long remoteMessageId, long timeRead){
        // Nur wenn der Server keine gültige Antwort zurückliefert wird diese Mitteilung temporär gespeichert, um später erneut
        // an den Server geschickt zu werden
        if(!"ok".equalsIgnoreCase(serviceAntwort)) {
            CultDbHelper dbHelper = new CultDbHelper(this);
            if(!dbHelper.isMessageReadStored(remoteMessageId)){
                dbHelper.addMessageRead(remoteMessageId,timeRead);
            }

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if a bind was requested, so a failed onCreate before doBindService does not
        // cause a second unbind error.
        doUnbindService();
    }

    /**
     * mPushService is null until the binding connects and again after a disconnect.
     * MitteilungGelesenTask checks for that null and sends nothing.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder
                binder) {
            mPushService = ((PushService.PushBinder)binder).getService();



        }

        public void onServiceDisconnected(ComponentName className) {

            mPushService = null;

        }

    };

    /**
     * Binding is asynchronous, so mIsBound only records that a bind was requested; mPushService is
     * set later in onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(this,
                PushService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The guard keeps unbindService to one call per bind, because unbinding a connection that is
     * not bound throws IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }


}
