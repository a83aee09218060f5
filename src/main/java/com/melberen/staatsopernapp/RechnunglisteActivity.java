/*
 * Lists the invoice JSON files in the app's private files directory, filters them by month and by
 * a venue or search term, and opens one in RechnungAnzeigeActivity with its amounts totalled. Each
 * onResume runs PrepareFilterTask. That task collects the distinct invoice months into the static
 * RechnungFilter lists on a background thread, picks a start month on the UI thread, then starts
 * PrepareListeTask to build the rows. Filter changes and the month arrows run HandleFilterTask
 * instead. Background loads fill backgroundliste under the activity lock, and onPostExecute copies
 * it into liste, the list the adapter shows.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.RechnungDetail;
import com.melberen.culturalllibrary.RechnungFilter;
import com.melberen.culturalllibrary.RechnungListViewAdapter;
import com.melberen.culturalllibrary.StringUtil;
import com.melberen.culturalllibrary.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on NavigationDrawerActivity, whose onCreateDrawer and aktAktion are used in onCreate. The
 * fields below are shared between the UI thread and AsyncTask background threads. The filter
 * choice itself lives in static RechnungFilter fields, not in this instance.
 */
public class RechnunglisteActivity extends NavigationDrawerActivity {

    ListView rechnungList;
    RechnungListViewAdapter adapter;
    /**
     * Key used by TicketListComparator: "nr", "datum" or "datumInt". The empty start value matches
     * no case, so every pair compares as 0 until a header is clicked or PrepareListeTask sets
     * "datumInt".
     */
    String sortCrit = "";
    /**
     * Replaced on each getRechnungFiles call with the matching names in the files directory, in
     * the order File.list returns them.
     */
    ArrayList<String> fileList;
    /**
     * File names of the rows that passed the filter, in the same order as backgroundliste; each
     * row's "id" value is its index here, and startRechnungAnzeige reads the file from this list
     * by index.
     */
    ArrayList<String> curFileList = new ArrayList<String>();
    TextView nrHead;
    TextView datumHead;
    /**
     * Rows the adapter shows, each a map with datum, nr, id, datumInt and color; changed only on
     * the UI thread, by copying backgroundliste after a load or by sorting.
     */
    ArrayList<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
    /**
     * Rows built by getRechnungListe on a background thread, kept apart from liste so the
     * adapter's list only changes on the UI thread.
     */
    ArrayList<HashMap<String, String>> backgroundliste = new ArrayList<HashMap<String, String>>();
    TextView monatView;
    TextView monatLinksView;
    TextView monatRechtsView;
    TextView suchbegriffView;
    ImageView lupeImage;
    /**
     * Month that setzeStartMonat chose when the filter was prepared; the dialog's reset button
     * returns to it.
     */
    String startMonatFuerFilterRuecksetzen = "";

    /**
     * Current filter dialog, kept in a field so its button listeners, created before the dialog
     * exists, can dismiss it.
     */
    AlertDialog burgDialog;
    /**
     * Shared by PrepareFilterTask, which shows a dialog and leaves it for PrepareListeTask to
     * dismiss, and by HandleFilterTask, which shows and dismisses its own; each new task
     * overwrites the reference.
     */
    ProgressDialog progress;
    DialogInterface.OnShowListener progressShowListener;

    /**
     * Gross and net price of the ticket entry being processed in startRechnungAnzeige; getNewRd
     * reads both fields, so they must be set before it is called.
     */
    Double preis;
    Double preisNetto;
    /**
     * Running totals of gross price, net price and VAT over all ticket entries of one invoice,
     * reset at the start of startRechnungAnzeige.
     */
    Double gPreis = new Double(0);
    Double gPreisNetto = new Double(0);
    Double gMwst = new Double(0);

    /**
     * The activity itself, kept for the inner listeners and tasks that need a Context.
     */
    Activity mActivity;

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Runs on every resume, including the first one after onCreate, so the month list and
            // the rows are rebuilt from the files each time the screen returns; the task then
            // chains PrepareListeTask.
            PrepareFilterTask prepFilterTask = new PrepareFilterTask();
            prepFilterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (Exception ex) {
            // Logs the exception with the class, method and line of stack frame 2 as the record's
            // origin; every catch block below logs the same way.
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rechnungliste);

            onCreateDrawer();

            aktAktion = getString(R.string.meineRechnungen);

            mActivity = this;
            rechnungList = (ListView) findViewById(R.id.rechnungListe);

            // Each label's size is recomputed from its current pixel size by TextUtil according to
            // the user's text size preference; the same step repeats for every label below.
            monatView = (TextView) findViewById(R.id.gewaehlterMonat);
            monatView.setTypeface(TypefaceUtil.openSans);
            monatView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, monatView.getTextSize()));

            monatLinksView = (TextView) findViewById(R.id.monatLinks);
            // The arrows step through RechnungFilter.monat, the date-ordered list of invoice month
            // labels, and reload the rows for the new month.
            monatLinksView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoPreviousMonat();
                }
            });
            monatLinksView.setTypeface(TypefaceUtil.openSans);
            monatLinksView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, monatLinksView.getTextSize()));

            monatRechtsView = (TextView) findViewById(R.id.monatRechts);
            monatRechtsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoNextMonat();
                }
            });
            monatRechtsView.setTypeface(TypefaceUtil.openSans);
            monatRechtsView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, monatRechtsView.getTextSize()));

            suchbegriffView = (TextView) findViewById(R.id.suchKriterien);
            suchbegriffView.setTypeface(TypefaceUtil.openSans);
            suchbegriffView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, suchbegriffView.getTextSize()));

            lupeImage = (ImageView) findViewById(R.id.lupe_icon);
            // Opens the filter dialog preset with the current static filter values.
            lupeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterDialog(RechnungFilter.monatSelected, RechnungFilter.spielstaetteSelected, RechnungFilter.suchbegriff);
                }
            });
            lupeImage.setScaleX(TextUtil.getViewScaleByPref(this));
            lupeImage.setScaleY(TextUtil.getViewScaleByPref(this));

            nrHead = (TextView) findViewById(R.id.nrHead);
            nrHead.setTypeface(TypefaceUtil.openSans);
            nrHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, nrHead.getTextSize()));
            // Both headers only re-sort the already loaded liste in ascending order; a second
            // click sorts the same way again, and no file is reread.
            nrHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sortCrit = "nr";
                    onHeaderClicked();
                }
            });

            datumHead = (TextView) findViewById(R.id.datumHead);
            datumHead.setTypeface(TypefaceUtil.openSans);
            datumHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, datumHead.getTextSize()));
            datumHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // datumInt holds the invoice timestamp in seconds as a string, so this orders
                    // rows by invoice date and time rather than by the day string.
                    sortCrit = "datumInt";
                    onHeaderClicked();
                }
            });
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Holds the activity's lock, as prepareRechnungFilter and the copies into liste do, since a
     * filter change or month arrow may start a load while another still runs on the thread pool.
     */
    protected synchronized void getRechnungListe() {
        try {
            int i;
            int nr = 0;
            // Both lists are cleared together so each row's "id", counted by nr, stays the index
            // of its file in curFileList.
            backgroundliste.clear();
            curFileList.clear();
            CultDbHelper dbHelper = new CultDbHelper(this);
            // Refreshes fileList; a directory that passes the name filter fails to open below and
            // falls into the IOException catch.
            getRechnungFiles();
            for (i = 0; i < fileList.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                ByteArrayOutputStream sb = new ByteArrayOutputStream(); // raw bytes, so a character split between two chunks is decoded whole
                // Only IOException and JSONException skip a single file. Any other exception, such
                // as a missing haus, autor or vorstellung value from a lookup, leaves the whole
                // loop, so later files get no rows.
                try {
                    String filename = fileList.get(i);
                    InputStream inputStream = openFileInput(filename);
                    byte buf[] = new byte[1024];
                    int anzahl;
                    while ((anzahl = inputStream.read(buf, 0, buf.length)) >= 0) {
                        sb.write(buf, 0, anzahl);
                    }
                    inputStream.close();

                    // A file that is not valid JSON or lacks case_details throws JSONException and
                    // is left out of the list.
                    JSONObject json = new JSONObject(sb.toString());
                    JSONObject caseDetailsJson = json.getJSONObject("case_details");
                    // A missing RECH_NUM gives an empty number and a missing DATUM gives 0, so
                    // such a file still forms a row dated 1.1.1970, which passes the month check
                    // only when no month is selected or that month is.
                    String rechnungnr = JSONUtil.getString(caseDetailsJson, "RECH_NUM", "");
                    Integer datum = JSONUtil.getInt(caseDetailsJson, "DATUM", 0);
                    Calendar calendar = Calendar.getInstance();
                    // DATUM is in seconds. Setting the zone after the time keeps the instant and
                    // makes the fields below read in GMT: DATUM 1700000000 gives the day string
                    // 14.11.2023 whatever the device's zone.
                    calendar.setTimeInMillis(((long) datum) * 1000);
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String datumse = calendar.get(Calendar.DAY_OF_MONTH) + "." + (1 + calendar.get(Calendar.MONTH)) + "." + calendar.get(Calendar.YEAR);
                    // The month label uses the device locale, just as prepareRechnungFilter builds
                    // the labels in RechnungFilter.monat, so the equality test below compares
                    // labels of the same form.
                    String aktMonat = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    String aktJahr = calendar.get(Calendar.YEAR) + "";
                    String aktMonatJahr = aktMonat + " " + aktJahr;
                    // An empty monatSelected matches every month.
                    boolean matchesMonat = (aktMonatJahr.equals(RechnungFilter.monatSelected) || RechnungFilter.monatSelected.equals(""));
                    boolean passtSonstige;
                    if (matchesMonat) {
                        passtSonstige = true;
                        // Performance lookups happen only when a venue other than the Alle entry
                        // or a non-blank search term is set; otherwise the month check alone
                        // decides.
                        if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle)) ||
                                !RechnungFilter.suchbegriff.trim().equals("")) {
                            // Each flag starts true when its criterion is unused. Once a
                            // performance matches, the flag stays true, because the test ORs in
                            // its own value. So one matching performance of the invoice satisfies
                            // a criterion, and the two criteria may be met by different
                            // performances.
                            boolean hausTemp = RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle));
                            boolean autorTemp = RechnungFilter.suchbegriff.trim().equals("");
                            // Performances linked to the invoice file in the database are used
                            // first; the invoice's tickets are only examined when none are linked.
                            ArrayList<Long> vostellungIds = dbHelper.getVorstellungIdsZuRechnung(filename, this);
                            if (vostellungIds.size() > 0) {
                                for (int gi = 0; gi < vostellungIds.size(); gi++) {
                                    HashMap<String, String> vorstellungMap = dbHelper.getVorstellungInfoFromId(vostellungIds.get(gi), this);
                                    if (vorstellungMap != null && !vorstellungMap.isEmpty()) {
                                        if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle))) {
                                            // Venue matching is a case-insensitive substring test
                                            // on the performance's haus value.
                                            if (vorstellungMap.get("haus").toLowerCase().contains(RechnungFilter.spielstaetteSelected.toLowerCase()) ||
                                                    hausTemp) {
                                                hausTemp = true;
                                            } else {
                                                hausTemp = false;
                                            }
                                        }
                                        if (!RechnungFilter.suchbegriff.trim().equals("")) {
                                            // The trimmed search term matches case-insensitively
                                            // as a substring of either the author or the
                                            // performance title.
                                            if (vorstellungMap.get("autor").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()) ||
                                                    (vorstellungMap.get("vorstellung").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()) ||
                                                            autorTemp)) {
                                                autorTemp = true;
                                            } else {
                                                autorTemp = false;
                                            }
                                        }
                                    }
                                }
                                // If no performance yields a non-empty map, the flags keep their
                                // start values, so any active criterion excludes the invoice.
                                passtSonstige = (hausTemp && autorTemp);
                            } else {
                                // Without linked performances, each ticket is resolved on its own:
                                // through its stored performance id, or, when that id is 0 or
                                // less, by reading the ticket's pkpass file with PkpassUtil.
                                ArrayList<String> ticketList = dbHelper.getTicketnamesForRechnung(filename);
                                for (int gi = 0; gi < ticketList.size(); gi++) {
                                    Long vorstellungId = dbHelper.getVorstellungIdFromTicket(ticketList.get(gi));
                                    HashMap<String, String> vorstellungMap;
                                    if (vorstellungId <= 0) {
                                        JSONObject pkpassJson = PkpassUtil.handleZipInput(this, ticketList.get(gi));
                                        vorstellungMap = PkpassUtil.getVorstellungInfoFromJSON(pkpassJson);
                                    } else {
                                        vorstellungMap = dbHelper.getVorstellungInfoFromId(vorstellungId, this);
                                    }
                                    if (vorstellungMap != null && !vorstellungMap.isEmpty()) {
                                        if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle))) {
                                            if (vorstellungMap.get("haus").toLowerCase().contains(RechnungFilter.spielstaetteSelected.toLowerCase()) ||
                                                    hausTemp) {
                                                hausTemp = true;
                                            } else {
                                                hausTemp = false;
                                            }
                                        }
                                        if (!RechnungFilter.suchbegriff.trim().equals("")) {
                                            if (vorstellungMap.get("autor").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()) ||
                                                    (vorstellungMap.get("vorstellung").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()) ||
                                                            autorTemp)) {
                                                autorTemp = true;
                                            } else {
                                                autorTemp = false;
                                            }
                                        }
                                    }
                                }
                                passtSonstige = (hausTemp && autorTemp);
                            }
                        } else {
                            passtSonstige = true;
                        }
                    } else {
                        passtSonstige = false;
                    }
                    if (passtSonstige) {
                        map.put("datum", datumse);
                        map.put("nr", rechnungnr);
                        // id is the row's position among the kept rows, which is also its index in
                        // curFileList.
                        map.put("id", new String(Integer.toString(nr)));
                        map.put("datumInt", new String(Integer.toString(datum)));
                        // Invoices dated less than two hours ago, or after now, get the "new"
                        // color value for the adapter.
                        if (isDatumIntNew(datum)) {
                            map.put("color", "new");
                        } else {
                            map.put("color", "standard");
                        }
                        nr++;
                        backgroundliste.add(map);
                        curFileList.add(fileList.get(i));
                    }
                } catch (IOException e) {
                } catch (JSONException e) {
                }
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Collects the distinct months of all invoice files into RechnungFilter.jahrmonat, as sortable
     * keys, and into RechnungFilter.jahrmonatMonatMap, mapping each key to its label;
     * fillRechnungFilter later turns these into the ordered label list.
     */
    protected synchronized void prepareRechnungFilter() {
        try {
            int i;
            // The static month lists are rebuilt from scratch on each call, on the background
            // thread of PrepareFilterTask.
            RechnungFilter.jahrmonat.clear();
            RechnungFilter.jahrmonatMonatMap.clear();
            getRechnungFiles();
            for (i = 0; i < fileList.size(); i++) {
                ByteArrayOutputStream sb = new ByteArrayOutputStream(); // raw bytes, so a character split between two chunks is decoded whole
                try {
                    String filename = fileList.get(i);
                    InputStream inputStream = openFileInput(filename);
                    byte buf[] = new byte[1024];
                    int anzahl;
                    while ((anzahl = inputStream.read(buf, 0, buf.length)) >= 0) {
                        sb.write(buf, 0, anzahl);
                    }
                    inputStream.close();

                    JSONObject json = new JSONObject(sb.toString());
                    JSONObject caseDetailsJson = json.getJSONObject("case_details");
                    // Unlike getRechnungListe, this reads DATUM with getInt, so a file without
                    // DATUM throws JSONException and contributes no month. The month label is read
                    // in GMT, as in getRechnungListe.
                    Integer datum = caseDetailsJson.getInt("DATUM");

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(((long) datum) * 1000);
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

                    String monatDetail = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
                    // The key is the year followed by the zero-based month padded to two digits:
                    // November 2023 has MONTH 10 and gives 202310, March 2023 gives 202302. Every
                    // key has six characters, so sorting the keys as strings orders them by date.
                    Integer monatIndex = calendar.get(Calendar.MONTH);
                    String jahrMonatIndex = calendar.get(Calendar.YEAR) + "";
                    if (monatIndex < 10) {
                        jahrMonatIndex += "0";
                    }
                    jahrMonatIndex += monatIndex + "";
                    // Only the first file of a month adds its key and label; later files of the
                    // same month change nothing.
                    if (!RechnungFilter.jahrmonat.contains(jahrMonatIndex)) {
                        RechnungFilter.jahrmonat.add(jahrMonatIndex);
                        RechnungFilter.jahrmonatMonatMap.put(jahrMonatIndex, monatDetail);
                    }
                } catch (IOException e) {
                } catch (JSONException e) {
                }
            }

            // notifyDataSetChanged must run on the UI thread, so it is posted there; liste itself
            // is not changed by this method.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                    }

                }
            });
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Reads one invoice file, totals its ticket prices and VAT per performance and price, sums the
     * payments per payment type, and passes everything as extras to RechnungAnzeigeActivity.
     */
    public void startRechnungAnzeige(long position) {
        try {
            Intent startActivityIntent;
            startActivityIntent = new Intent(this, RechnungAnzeigeActivity.class);

            ByteArrayOutputStream sb = new ByteArrayOutputStream(); // raw bytes, so a character split between two chunks is decoded whole
            Integer gesamtanzahl = 0;
            gPreis = new Double(0);
            gPreisNetto = new Double(0);
            gMwst = new Double(0);
            // position is used as an index into curFileList; the list's click listener passes the
            // row id it receives. An index out of range throws, is logged, and nothing opens.
            String filename = curFileList.get((int) position);
            InputStream inputStream = openFileInput(filename);
            byte buf[] = new byte[1024];
            int anzahl;
            while ((anzahl = inputStream.read(buf, 0, buf.length)) >= 0) {
                sb.write(buf, 0, anzahl);
            }
            inputStream.close();

            JSONObject json = new JSONObject(sb.toString());
            JSONObject caseDetailsJson = json.getJSONObject("case_details");
            String nummer = JSONUtil.getString(caseDetailsJson, "RECH_NUM", "");
            Integer datum = JSONUtil.getInt(caseDetailsJson, "DATUM", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((long) datum) * 1000);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            String datumString = calendar.get(Calendar.DAY_OF_MONTH) + "." + (1 + calendar.get(Calendar.MONTH)) + "." + calendar.get(Calendar.YEAR);

            String nameReal = "";

            // Without user_data, the address and login extras are empty strings and NAME stays
            // empty.
            if (json.has("user_data")) {
                JSONObject nutzerJSON = json.getJSONObject("user_data");
                startActivityIntent.putExtra("ANREDE", JSONUtil.getString(nutzerJSON, "ANREDE", ""));
                String nameTitel = "";
                nameTitel += JSONUtil.getString(nutzerJSON, "TITEL", "");
                nameTitel = nameTitel.trim();
                if (!nameTitel.equals("")) {
                    nameTitel += " ";
                }
                // A non-blank title gets one space after it, so title "Dr" with first name "A" and
                // last name "B" gives "Dr A B"; with no title the name starts directly with the
                // first name.
                nameReal = nameTitel + JSONUtil.getString(nutzerJSON, "VORNAME", "") + " " + JSONUtil.getString(nutzerJSON, "NACHNAME", "");
                startActivityIntent.putExtra("ADR1", JSONUtil.getString(nutzerJSON, "STRASSE", ""));
                startActivityIntent.putExtra("ADR2", JSONUtil.getString(nutzerJSON, "LAND_KZ", "") + " " + JSONUtil.getString(nutzerJSON, "PLZ", "") + " " + JSONUtil.getString(nutzerJSON, "ORT", ""));
                startActivityIntent.putExtra("BENUTZERNAME", JSONUtil.getString(nutzerJSON, "LOGIN_NAME", ""));
            } else {
                startActivityIntent.putExtra("ANREDE", "");
                startActivityIntent.putExtra("ADR1", "");
                startActivityIntent.putExtra("ADR2", "");
                startActivityIntent.putExtra("BENUTZERNAME", "");
            }

            startActivityIntent.putExtra("NAME", nameReal);
            startActivityIntent.putExtra("KUNDENNUMMER", JSONUtil.getString(caseDetailsJson, "FKUS_KUNDEN_NUM", ""));
            startActivityIntent.putExtra("RECHNUNGSNUMMER", nummer);
            startActivityIntent.putExtra("GESCHAEFTSFALL", JSONUtil.getString(caseDetailsJson, "GF_SEQ", ""));
            startActivityIntent.putExtra("BUCHUNGSCODE", JSONUtil.getString(caseDetailsJson, "ABHOL_CODE", ""));
            startActivityIntent.putExtra("RDATUM", datumString);
            startActivityIntent.putExtra("ZUSTELLART", JSONUtil.getString(caseDetailsJson, "DELIVERY_NAME", ""));
            startActivityIntent.putExtra("FILENAME", filename);
            ArrayList<String> rdList = new ArrayList<String>();
            HashMap<String, HashMap<Double, RechnungDetail>> hausmap = new HashMap<String, HashMap<Double, RechnungDetail>>();
            ArrayList<String> zArtList = new ArrayList<String>();
            ArrayList<String> sArtList = new ArrayList<String>();
            HashMap<String, Double> zArtMap = new HashMap<String, Double>();
            if (json.has("hausPreisInfo")) {
                JSONObject orderDetailsJson = json.getJSONObject("hausPreisInfo");
                Iterator<String> pkeysIterator = orderDetailsJson.keys();
                while (pkeysIterator.hasNext()) {
                    JSONObject preisJson = orderDetailsJson.getJSONObject(pkeysIterator.next());
                    preis = JSONUtil.getDouble(preisJson, "KARTENPREIS", 0.0);
                    double mwstProzent = JSONUtil.getDouble(preisJson, "MWST_SATZ", 0.0);
                    // VAT is taken out of the gross price and rounded to whole cents: price 50.00
                    // at 13 percent gives 50 / 113 * 13 * 100 = 575.22, rounded to 575 cents, so
                    // 5.75 VAT and a net price of 44.25.
                    long centMwst = Math.round(preis / (100 + mwstProzent) * mwstProzent * 100);
                    double euroMwst = centMwst;
                    euroMwst = euroMwst / 100;
                    preisNetto = preis - euroMwst;
                    // The invoice totals add every entry, independent of the grouping below.
                    gPreis = new Double(preis + gPreis);
                    gPreisNetto = new Double(preisNetto + gPreisNetto);
                    gMwst = new Double(gMwst + euroMwst);
                    // Entries are grouped first by venue name, performance name and performance
                    // timestamp joined without separators, then by gross price; each group becomes
                    // one RechnungDetail.
                    String hausStr = "";
                    hausStr += JSONUtil.getString(preisJson, "HAUS_BEZ", "");
                    hausStr += JSONUtil.getString(preisJson, "VORST_BEZ", "");
                    Integer vdatzt = JSONUtil.getInt(preisJson, "VORST_DATZT", 0);
                    hausStr += vdatzt;
                    if (!hausmap.containsKey(hausStr)) {
                        HashMap<Double, RechnungDetail> preisMap = new HashMap<Double, RechnungDetail>();
                        double cmwst = centMwst;
                        // preis and preisNetto already hold this entry's values, which getNewRd
                        // reads from the fields.
                        preisMap.put(preis, getNewRd(preisJson, cmwst / 100, mwstProzent));
                        hausmap.put(hausStr, preisMap);
                    } else {
                        HashMap<Double, RechnungDetail> preisMap = hausmap.get(hausStr);
                        if (!preisMap.containsKey(preis)) {
                            double cmwst = centMwst;
                            preisMap.put(preis, getNewRd(preisJson, cmwst / 100, mwstProzent));
                        } else {
                            // Another ticket at the same price raises the count by one and adds
                            // this entry's net, VAT and gross amounts to the group; the sums stay
                            // plain number strings until they are formatted below.
                            RechnungDetail rd = preisMap.get(preis);
                            int anz = Integer.parseInt(rd.getAnzahl()) + 1;
                            rd.setAnzahl(anz + "");
                            // preisNetto is overwritten with the group's running sum here; the
                            // invoice totals were already updated with the single entry's value.
                            preisNetto = Double.parseDouble(rd.getSummeNetto()) + preisNetto;
                            rd.setSummeNetto(preisNetto + "");
                            double cmwst = centMwst;
                            double mwst = Double.parseDouble(rd.getMwst()) + (cmwst / 100);
                            rd.setMwst(mwst + "");
                            double summe = Double.parseDouble(rd.getSumme()) + preis;
                            rd.setSumme(summe + "");
                            preisMap.remove(preis);
                            preisMap.put(preis, rd);
                        }
                        hausmap.remove(hausStr);
                        hausmap.put(hausStr, preisMap);
                    }
                    gesamtanzahl += 1;
                }
                // Format the summed amounts and collect each detail for the display list
                Iterator<Map.Entry<String, HashMap<Double, RechnungDetail>>> hausIter = hausmap.entrySet().iterator();
                // HashMap iteration has no defined order, so the detail rows reach the display
                // activity in an order unrelated to the file.
                while (hausIter.hasNext()) {
                    Iterator<Map.Entry<Double, RechnungDetail>> preisIter = hausIter.next().getValue().entrySet().iterator();
                    while (preisIter.hasNext()) {
                        RechnungDetail rd = preisIter.next().getValue();
                        // Each sum is formatted only after all entries are added, because the
                        // additions above parse the unformatted strings.
                        rd.setSummeNetto(formatDecimal(Double.parseDouble(rd.getSummeNetto())) + " €");
                        rd.setMwst(formatDecimal(Double.parseDouble(rd.getMwst())) + " €");
                        rd.setSumme(formatDecimal(Double.parseDouble(rd.getSumme())) + " €");
                        rdList.add(rd.stringyfy());
                    }
                }
            }
            startActivityIntent.putStringArrayListExtra("RDLISTE", rdList);
            // GESAMT_ANZAHL counts ticket entries, not groups.
            startActivityIntent.putExtra("GESAMT_ANZAHL", gesamtanzahl + "");
            startActivityIntent.putExtra("GESAMT_SUMME_NETTO", formatDecimal(gPreisNetto) + " €");
            startActivityIntent.putExtra("GESAMT_MWST", formatDecimal(gMwst) + " €");
            startActivityIntent.putExtra("GESAMT_SUMME", formatDecimal(gPreis) + " €");

            // case_details must contain a payment object; if it is absent, getJSONObject throws
            // and no activity is started.
            JSONObject orderDetailsJson = caseDetailsJson.getJSONObject("payment");
            Iterator<String> keysIterator = orderDetailsJson.keys();
            while (keysIterator.hasNext()) {
                JSONObject payment = orderDetailsJson.getJSONObject(keysIterator.next());
                Double zpreis = JSONUtil.getDouble(payment, "PREIS", 0.0);
                String zahlart = JSONUtil.getString(payment, "ZAHLART_BEZ", "");
                // Payments of the same type are added up: two entries of 20.0 and 15.5 with the
                // same ZAHLART_BEZ give one amount of 35.5.
                if (!zArtMap.containsKey(zahlart)) {
                    zArtMap.put(zahlart, zpreis);
                } else {
                    Double gleichart = zArtMap.get(zahlart);
                    gleichart = gleichart + zpreis;
                    zArtMap.remove(zahlart);
                    zArtMap.put(zahlart, gleichart);
                }
            }
            // Type names and formatted amounts go into two parallel lists filled in the same pass,
            // so index i of one matches index i of the other.
            Iterator zahlungIter = zArtMap.entrySet().iterator();
            while (zahlungIter.hasNext()) {
                Map.Entry entry = (Map.Entry) zahlungIter.next();
                zArtList.add((String) entry.getKey());
                sArtList.add(formatDecimal((double) entry.getValue()) + " €");
            }
            startActivityIntent.putStringArrayListExtra("ZAHLARTLISTE", zArtList);
            startActivityIntent.putStringArrayListExtra("ZAHLARTPREISLISTE", sArtList);

            String zusatzinfo = "";
            CultDbHelper dbHelper = new CultDbHelper(this);
            // The extra texts of all tickets of this invoice are joined without separators.
            ArrayList<String> ticketList = dbHelper.getTicketnamesForRechnung(filename);
            Iterator<String> titer = ticketList.iterator();
            while (titer.hasNext()) {
                String ticketName = titer.next();
                zusatzinfo += dbHelper.getTicketZusatzinfo(ticketName);
            }
            startActivityIntent.putExtra("ZUSATZINFO", zusatzinfo);
            // DUPLIKAT defaults to "0" when absent.
            startActivityIntent.putExtra("DUPLIKAT", (caseDetailsJson.has("DUPLIKAT")) ? JSONUtil.getString(caseDetailsJson, "DUPLIKAT", "0") : "0");
            startActivity(startActivityIntent);
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Builds the detail for the first ticket of a group with count 1. Net and gross price come
     * from the preisNetto and preis fields, the VAT amount and rate from the arguments. If any
     * step throws, the exception is logged and the partly filled detail is still returned.
     */
    public RechnungDetail getNewRd(JSONObject preisJson, double mwst, double prozent) {
        RechnungDetail rd = new RechnungDetail();
        try {
            String bezeichnung = "";
            bezeichnung += JSONUtil.getString(preisJson, "HAUS_BEZ", "");
            rd.setHaus(bezeichnung);
            rd.setVorstellung(JSONUtil.getString(preisJson, "VORST_BEZ", ""));
            Integer datum = JSONUtil.getInt(preisJson, "VORST_DATZT", 0);
            rd.setDatzt(datum);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((long) datum) * 1000);
            // The performance time is moved back by Vienna's UTC offset at that instant, two hours
            // in summer time and one hour otherwise, before the fields are read in the device's
            // default zone. On a device set to Vienna time, VORST_DATZT 1700000000 reads 23:13
            // local; minus one hour gives date 14.11.2023 and time 22:13.
            if (TimeZone.getTimeZone("Europe/Vienna").inDaylightTime(calendar.getTime())) {
                calendar.add(Calendar.HOUR_OF_DAY, -2);
            } else {
                calendar.add(Calendar.HOUR_OF_DAY, -1);
            }
            String datumString = calendar.get(Calendar.DAY_OF_MONTH) + "." + (1 + calendar.get(Calendar.MONTH)) + "." + calendar.get(Calendar.YEAR);
            rd.setVdatum(datumString);
            // Only the minute is padded, so 9 hours and 5 minutes gives "9:05".
            String uhrzeitString = "" + calendar.get(Calendar.MINUTE);
            if (calendar.get(Calendar.MINUTE) < 10) {
                uhrzeitString = "0" + uhrzeitString;
            }
            uhrzeitString = calendar.get(Calendar.HOUR_OF_DAY) + ":" + uhrzeitString;
            rd.setUhrzeit(uhrzeitString);
            rd.setAnzahl("1");
            rd.setSummeNetto(preisNetto + "");
            // The rate goes through formatDecimal, so 13.0 becomes "13" and 10.5 becomes "10.50",
            // each right-aligned to width 10.
            rd.setProzent(formatDecimal(prozent));
            rd.setMwst(mwst + "");
            rd.setSumme(preis + "");
            CultDbHelper dbHelper = new CultDbHelper(this);
            // The performance is looked up by a pkpass-style date string built from VORST_DATZT in
            // GMT, together with the performance name.
            GregorianCalendar dat = new GregorianCalendar();
            dat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dat.setTimeInMillis(JSONUtil.getLong(preisJson, "VORST_DATZT", 0L) * 1000);
            String dateString = CalendarUtil.getPkpassDatumFromCalendar(dat);
            HashMap<String, String> vorstellungMap = dbHelper.getVorstellungInfoFromId(dbHelper.getVorstellungId(dateString, JSONUtil.getString(preisJson, "VORST_BEZ", "")), this);
            // When the looked-up performance has veranstNum 0 (or is unknown), the number is taken from
            // the ticket file named in DATEI_NAME if the entry has one, and otherwise set to 0.
            Long veranstNum = Long.parseLong(vorstellungMap.containsKey("veranstNum") ? vorstellungMap.get("veranstNum") : "0");
            if (veranstNum != 0) {
                rd.setVeranstNum(veranstNum);
            } else {
                if (preisJson.has("DATEI_NAME")) {
                    veranstNum = dbHelper.getVeranstNumFromTicket(JSONUtil.getString(preisJson, "DATEI_NAME", ""));
                    rd.setVeranstNum(veranstNum);
                } else {
                    rd.setVeranstNum(0L);
                }
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        return rd;
    }

    /**
     * Formats an amount right-aligned to width 10 and drops decimals when it lies within 0.004 of
     * a whole number: 44.0 and 44.003 give "44", while 44.25 gives "44.25". String.format without
     * a Locale uses the default locale, so the decimal separator follows the device.
     */
    public String formatDecimal(double wert) {
        long wertGerundet = Math.round(wert);
        if (Math.abs(wertGerundet - wert) < 0.004f) {
            return String.format("%10.0f", wert);
        } else {
            return String.format("%10.2f", wert);
        }
    }

    protected void onHeaderClicked() {
        try {
            // Sorts liste in place by sortCrit; if adapter is still null, the resulting
            // NullPointerException is swallowed here.
            Collections.sort(liste, new TicketListComparator());
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    protected void getRechnungFiles() {
        try {
            fileList = new ArrayList<String>();
            FilenameFilter filenameFilter = new FilenameFilter() {
                File f;

                public boolean accept(File dir, String filename) {
                    // Accepts names longer than eight characters that start with "rechnung" in any
                    // case, so "rechnung" alone is rejected and "Rechnung1.json" passes; any
                    // directory also passes.
                    if (filename.length() > 8) {
                        if (filename.toLowerCase().startsWith("rechnung")) {
                            return true;
                        }
                    }
                    f = new File(dir.getAbsolutePath() + "/" + filename);
                    return f.isDirectory();
                }
            };
            // File.list returns null when the directory cannot be listed; the exception that
            // follows is logged and fileList stays empty.
            String[] dateien = getFilesDir().list(filenameFilter);
            for (int i = 0; i < dateien.length; i++) {
                fileList.add(dateien[i]);
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public boolean isFileNew(String filename) {
        boolean retVal = false;
        try {
            java.io.File privatesVerzeichnis;
            privatesVerzeichnis = getFilesDir();
            File neuesFile = new File(privatesVerzeichnis.getAbsolutePath() + "/" + filename);
            Date fileDatum = new Date(neuesFile.lastModified());
            Date momentan = new Date();
            // A file counts as new when it was modified less than two hours (7,200,000 ms) ago; a
            // missing file has lastModified 0 and is not new.
            if (fileDatum.getTime() + (2 * 60 * 60 * 1000) > momentan.getTime()) {
                retVal = true;
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        return retVal;
    }

    public boolean isDatumIntNew(int datum) {
        boolean retVal = false;
        try {
            // datum is in seconds. The result is true when datum lies less than two hours before
            // now, or any time after now: with now at 1700007200, datum 1700000001 is new and
            // 1700000000 is not.
            long fileDatum = ((long) datum) * 1000;
            long momentan = Calendar.getInstance().getTimeInMillis();
            if (fileDatum + (2 * 60 * 60 * 1000) > momentan) {
                retVal = true;
            }
        } catch (Exception ex) {
        }
        return retVal;
    }

    /**
     * Builds and shows the filter dialog with a month spinner over RechnungFilter.monat and a
     * search field; the buttons pass the choice to handleFilterResult, which reloads only when
     * something changed.
     */
    public void showFilterDialog(String aktivMonatAuswahl, String aktivSpielstaette, String aktivSuche) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup parent = null;
            View dialogView = inflater.inflate(R.layout.rechnung_filter_dialog, parent);
            TextView suchenLabelText = (TextView) dialogView.findViewById(R.id.suchenLabelText);
            suchenLabelText.setTypeface(TypefaceUtil.georgia);
            suchenLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, suchenLabelText.getTextSize()));
            TextView monatLabelText = (TextView) dialogView.findViewById(R.id.monatLabelText);
            monatLabelText.setTypeface(TypefaceUtil.georgia);
            monatLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, monatLabelText.getTextSize()));
            final Spinner monatFilterSpinner = (Spinner) dialogView.findViewById(R.id.monatSpinner);
            // This local adapter hides the field of the same name and serves only the spinner; its
            // closed view uses 18 sp plus the user's text increase, while the drop-down keeps the
            // default size.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RechnungFilter.monat) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));
                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    return v;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monatFilterSpinner.setAdapter(adapter);
            // getPosition gives the index of the current month label, or -1 when the label is not
            // in the list.
            int spinnerPosition = adapter.getPosition(aktivMonatAuswahl);
            monatFilterSpinner.setSelection(spinnerPosition);
            TextView suchbegriffLabelText = (TextView) dialogView.findViewById(R.id.suchbegriffLabelText);
            suchbegriffLabelText.setTypeface(TypefaceUtil.georgia);
            suchbegriffLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, suchbegriffLabelText.getTextSize()));
            final EditText inputSuchbegriff = (EditText) dialogView.findViewById(R.id.suchbegriffText);
            inputSuchbegriff.setText(aktivSuche);
            inputSuchbegriff.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, inputSuchbegriff.getTextSize()));
            View.OnClickListener okOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                    try {
                        String selMonat = "";
                        if (monatFilterSpinner.getSelectedItem() != null) {
                            selMonat = monatFilterSpinner.getSelectedItem().toString();
                        }
                        // OK always passes the Alle entry as venue, so confirming the dialog
                        // clears any venue filter. The month is the spinner's item, or empty if
                        // none is selected, and an empty month matches every invoice.
                        handleFilterResult(selMonat, getString(R.string.Alle),
                                inputSuchbegriff.getText().toString());
                    } catch (Exception ex) {
                    }
                }
            };
            TextView okButton = (TextView) dialogView.findViewById(R.id.okButton);
            okButton.setText(getString(R.string.suchen));
            okButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            okButton.setBackgroundColor(MainActivity.burgfarbe);
            okButton.setTypeface(TypefaceUtil.openSans);
            okButton.setOnClickListener(okOnClickListener);
            okButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, okButton.getTextSize()));
            View.OnClickListener resetOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                    // Reset returns to the start month and clears the venue and the search term;
                    // like OK, it reloads only when this differs from the current filter.
                    handleFilterResult(startMonatFuerFilterRuecksetzen, getString(R.string.Alle), "");
                }
            };
            TextView resetButton = (TextView) dialogView.findViewById(R.id.cancelButton);
            resetButton.setText(getString(R.string.zuruecksetzen));
            resetButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            resetButton.setBackgroundColor(MainActivity.burgfarbe);
            resetButton.setTypeface(TypefaceUtil.openSans);
            resetButton.setOnClickListener(resetOnClickListener);
            resetButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, resetButton.getTextSize()));
            android.widget.LinearLayout.LayoutParams parameter = new android.widget.LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parameter.setMargins(10, 0, 0, 0);
            resetButton.setLayoutParams(parameter);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setView(dialogView);
            // burgDialog is assigned before show, so every listener above finds it set when
            // clicked.
            burgDialog = dialogBuilder.create();
            TextView closeButton = (TextView) dialogView.findViewById(R.id.closeX);
            closeButton.setTypeface(TypefaceUtil.helveticaBold);
            closeButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, closeButton.getTextSize()));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    burgDialog.dismiss();
                }
            });
            burgDialog.show();
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void fillRechnungFilter() {
        try {
            RechnungFilter.monat.clear();
            // Sorting the six-character keys orders the months oldest first, so
            // RechnungFilter.monat lists the labels by date and its index i matches jahrmonat
            // index i.
            Collections.sort(RechnungFilter.jahrmonat);
            for (int i = 0; i < RechnungFilter.jahrmonat.size(); i++) {
                RechnungFilter.monat.add(RechnungFilter.jahrmonatMonatMap.get(RechnungFilter.jahrmonat.get(i)));
            }

            // Venue names are copied from MainFilter only while the list is empty.
            if (RechnungFilter.spielstaetten.isEmpty()) {
                RechnungFilter.spielstaetten.addAll(MainFilter.spielstaetten);
            }
            // Each preparation resets the venue filter to the Alle entry.
            RechnungFilter.spielstaetteSelected = getString(R.string.Alle);
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void handleFilterResult(String monatSelected, String spielstaetteSelected, String suchbegriff) {
        try {
            // filterGeaendert is true when any of the three values differs; repeating the current
            // filter does nothing, not even a reload.
            boolean filterGeaendert = (RechnungFilter.monatSelected.equals(monatSelected) &&
                    RechnungFilter.spielstaetteSelected.equals(spielstaetteSelected) &&
                    RechnungFilter.suchbegriff.equals(suchbegriff)) ? false : true;
            if (filterGeaendert) {
                RechnungFilter.monatSelected = monatSelected;
                RechnungFilter.spielstaetteSelected = spielstaetteSelected;
                RechnungFilter.suchbegriff = suchbegriff;
                monatView.setText(monatSelected);
                monatView.setContentDescription(monatSelected);
                // Runs after monatView gets the new month, because the arrows are judged from the
                // view's text.
                setMonatLinksRechts();

                String suchKrit = "";

                String spielString = "";
                // The criteria line is the venue (unless it is the Alle entry), then a newline
                // only when both a venue and a search term are present, then the search term; the
                // two parts pass through StringUtil with limits 20 and 25.
                if (!spielstaetteSelected.equals(getString(R.string.Alle))) {
                    spielString = StringUtil.formatMaxLen(spielstaetteSelected, 20, "\n");
                }
                suchKrit += spielString;
                if (!suchKrit.equals("") && !suchbegriff.equals("")) {
                    suchKrit += "\n";
                }
                // suchbegriff is reassigned only after the filter fields were stored, so
                // RechnungFilter keeps the unformatted term.
                suchbegriff = StringUtil.formatMaxLenMarquee(suchbegriff, 25);
                suchKrit += suchbegriff;
                suchbegriffView.setText(suchKrit);
                suchbegriffView.setContentDescription(suchKrit);

                // The reload reads every file again on a thread-pool thread, with its own progress
                // dialog.
                HandleFilterTask handleFilterTask = new HandleFilterTask();
                handleFilterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void setMonatLinksRechts() {
        try {
            if (RechnungFilter.hasPreviousMonat(monatView.getText().toString())) {
                monatLinksView.setText("<");
                monatLinksView.setClickable(true);
                monatLinksView.setVisibility(View.VISIBLE);
            } else {
                // The left arrow becomes GONE and frees its space, while the right one becomes
                // INVISIBLE and keeps its place; both are also made unclickable.
                monatLinksView.setVisibility(View.GONE);
                monatLinksView.setClickable(false);
            }
            if (RechnungFilter.hasNextMonat(monatView.getText().toString())) {
                monatRechtsView.setText(">");
                monatRechtsView.setClickable(true);
                monatRechtsView.setVisibility(View.VISIBLE);
            } else {
                monatRechtsView.setVisibility(View.INVISIBLE);
                monatRechtsView.setClickable(false);
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void gotoPreviousMonat() {
        try {
            // The neighbour is found by the label's position in RechnungFilter.monat. At the first
            // month, index 0 - 1 makes get throw; a label not in the list gives indexOf -1, and
            // get throws as well. In both cases the exception is only logged.
            int monatIndex = RechnungFilter.monat.indexOf(monatView.getText());
            String neuerMonat = RechnungFilter.monat.get(monatIndex - 1);
            // monatView is set before setMonatLinksRechts so the arrows are judged from the new
            // month; handleFilterResult sets it again only if the filter changed.
            monatView.setText(neuerMonat);
            monatView.setContentDescription(neuerMonat);
            setMonatLinksRechts();
            handleFilterResult(neuerMonat, RechnungFilter.spielstaetteSelected, RechnungFilter.suchbegriff);
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void gotoNextMonat() {
        try {
            // A label not in the list gives indexOf -1, so the step lands on the first month; at
            // the last month get throws and the exception is only logged.
            int monatIndex = RechnungFilter.monat.indexOf(monatView.getText());
            String neuerMonat = RechnungFilter.monat.get(monatIndex + 1);
            monatView.setText(neuerMonat);
            monatView.setContentDescription(neuerMonat);
            setMonatLinksRechts();
            handleFilterResult(neuerMonat, RechnungFilter.spielstaetteSelected, RechnungFilter.suchbegriff);
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Only the texts are cleared; the arrows keep their click listeners, visibility and clickable
     * state.
     */
    protected void keinAktuellerMonatVorhanden() {
        try {
            monatView.setText("");
            monatLinksView.setText("");
            monatRechtsView.setText("");
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Makes the month both the active filter and the reset target and clears the criteria text;
     * the search term in RechnungFilter is left as it is.
     */
    protected void setzeStartMonat(String startMonat) {
        try {
            RechnungFilter.monatSelected = startMonat;
            startMonatFuerFilterRuecksetzen = startMonat;
            monatView.setText(RechnungFilter.monatSelected);
            suchbegriffView.setText("");
            setMonatLinksRechts();
        } catch (Exception ex) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected int getNavDrawerPos() {
        return 10;
    }

    /**
     * Reloads the rows after a filter change: it shows a progress dialog on the UI thread, runs
     * getRechnungListe in the background, then copies the result into liste.
     */
    private class HandleFilterTask extends AsyncTask<String, Void, String> {

        public HandleFilterTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                progress = new ProgressDialog(mActivity);
                progressShowListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            // Looks up the platform's alertTitle view id by name to set the title
                            // font; ProgressDialog is an AlertDialog subclass, and when no such
                            // view is found the title keeps its font.
                            int titleId = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
                            TextView mTitle = (TextView) ((AlertDialog)dialog).findViewById(titleId);
                            if (mTitle != null) {
                                mTitle.setTypeface(TypefaceUtil.openSans);
                            }
                        } catch (Exception ex) {
                        }
                    }
                };
                progress.setOnShowListener(progressShowListener);
                progress.setTitle(TextUtil.getSpannableStringBySizePref(getString(R.string.Lade_Rechnungen), mActivity));
                progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.Rechnungen_Werden_geladen), mActivity));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                // A cancelable dialog can be closed with back, but closing it does not stop the
                // load.
                progress.show();
            } catch (Exception ex) {
                CultLogger.addRecordToLog("RECHNUNGLIST = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // getRechnungListe catches its own exceptions; this catch only guards the call.
                getRechnungListe();
            } catch (Exception ex) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // The copy takes the same lock as getRechnungListe, so a load started by another
                // filter change cannot clear backgroundliste during the copy; the row maps
                // themselves are shared, not copied.
                synchronized (RechnunglisteActivity.this) {
                    liste.clear();
                    for (int i = 0; i < backgroundliste.size(); i++) {
                        liste.add(backgroundliste.get(i));
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Dismisses whatever dialog the progress field holds at this moment, which a later
                // task may have replaced.
                progress.dismiss();
            } catch (Exception ex) {
                CultLogger.addRecordToLog("Main Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Second step after PrepareFilterTask: builds the rows for the start month without a dialog of
     * its own and dismisses the one PrepareFilterTask showed.
     */
    private class PrepareListeTask extends AsyncTask<String, Void, String> {

        public PrepareListeTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                getRechnungListe();
            } catch (Exception ex) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                synchronized (RechnunglisteActivity.this) {
                    liste.clear();
                    for (int i = 0; i < backgroundliste.size(); i++) {
                        liste.add(backgroundliste.get(i));
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The click listener passes the row id to startRechnungAnzeige, which uses it as
                // an index into curFileList.
                rechnungList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        startRechnungAnzeige(id);
                    }
                });
                // The first display is sorted by invoice timestamp, ascending.
                sortCrit = "datumInt";
                onHeaderClicked();
                progress.dismiss();
            } catch (Exception ex) {
                CultLogger.addRecordToLog("Main Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * First step on each resume: shows the progress dialog, rebuilds the month lists in the
     * background, chooses the start month on the UI thread, then starts PrepareListeTask.
     */
    private class PrepareFilterTask extends AsyncTask<String, Void, String> {

        public PrepareFilterTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                progress = new ProgressDialog(mActivity);
                progressShowListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            int titleId = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
                            TextView mTitle = (TextView) ((AlertDialog)dialog).findViewById(titleId);
                            if (mTitle != null) {
                                mTitle.setTypeface(TypefaceUtil.openSans);
                            }
                        } catch (Exception ex) {
                        }
                    }
                };
                progress.setOnShowListener(progressShowListener);
                progress.setTitle(TextUtil.getSpannableStringBySizePref(getString(R.string.Lade_Rechnungen), mActivity));
                progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.Rechnungen_Werden_geladen), mActivity));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                progress.show();
            } catch (Exception ex) {
                CultLogger.addRecordToLog("RECHNUNGLIST = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The order matters: RechnungFilter.init runs first, then the month keys are
                // collected, then fillRechnungFilter turns them into labels, which needs jahrmonat
                // already filled.
                RechnungFilter.init();
                prepareRechnungFilter();
                fillRechnungFilter();
            } catch (Exception ex) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);

                try {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // The adapter is created on the first resume, over liste; later loads only
                        // change the content of liste and notify it.
                        adapter = new RechnungListViewAdapter(mActivity, liste);
                        rechnungList.setAdapter(adapter);
                    }
                } catch (Exception ex2) {
                }
                // Start month rule: the current month if some invoice falls in it, otherwise the
                // oldest invoice month, since fillRechnungFilter sorted jahrmonat ascending.
                if (RechnungFilter.monat.size() > 0) {
                    Calendar curCal = Calendar.getInstance();
                    // curMon is built like the labels, as the locale's long month name, a space
                    // and the year, so it can be found in RechnungFilter.monat.
                    String curMon = curCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + curCal.get(Calendar.YEAR);
                    if (RechnungFilter.monat.contains(curMon)) {
                        setzeStartMonat(curMon);
                    } else {
                        boolean vorstJahrMonatVorhanden = (RechnungFilter.jahrmonat.size() > 0) ? true : false;
                        if (vorstJahrMonatVorhanden) {
                            setzeStartMonat(RechnungFilter.jahrmonatMonatMap.get(RechnungFilter.jahrmonat.get(0)));
                        } else {
                            keinAktuellerMonatVorhanden();
                        }
                    }
                } else {
                    keinAktuellerMonatVorhanden();
                }
                // Started only after the start month is set, so getRechnungListe filters by that
                // month.
                PrepareListeTask prepListTask = new PrepareListeTask();
                prepListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } catch (Exception ex) {
                CultLogger.addRecordToLog("Main Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Compares rows by the key named in sortCrit, read at each comparison. nr and datumInt are
     * compared as strings, so values of different lengths follow character order, for example "10"
     * before "9". An unknown key or any exception gives 0, and Collections.sort, being stable,
     * then keeps that pair in its current order.
     */
    private class TicketListComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> t1, HashMap<String, String> t2) {
            int retVal = 0;
            try {
                switch (sortCrit) {
                    case "nr":
                        retVal = t1.get("nr").compareTo(t2.get("nr"));
                        break;
                    case "datum":
                        // The datum case compares the day strings through DateUtil; neither header
                        // in this activity sets sortCrit to it.
                        retVal = DateUtil.compareDateStrWithoutTime(t1.get("datum"),
                                t2.get("datum"));
                        break;
                    case "datumInt":
                        retVal = t1.get("datumInt").compareTo(t2.get("datumInt"));
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }

            return retVal;
        }
    }
}
