/*
 * Shows the user's tickets and orders one month at a time, reading them from the local database
 * and grouping them so each performance is one row with a count. onResume rebuilds the month index
 * in TicketFilter (prepareTicketFilter, then fillTicketFilter, which sorts it), picks a start
 * month and calls getTicketListeDb, which refills liste for the adapter. The filter dialog and the
 * month arrows change TicketFilter and reload through handleFilterResult. TicketFilter's static
 * lists and the static fields here are the state these steps share. Ticket and order detail
 * screens, a warning about files not yet loaded, and a queue of calendar-entry questions kept in
 * MainActivity are handled here as well.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.StringUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;
import com.melberen.culturalllibrary.UserUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Activity showing the ticket list screen
 */
public class TicketlisteActivity extends NavigationDrawerActivity {
    /**
     * Filled from liste through adapter; onCreate adds one non-selectable footer row below the
     * last entry.
     */
    ListView ticketList;
    TicketListViewAdapter adapter;

    /**
     * One map per displayed row, with keys such as datum, uhrzeit, anzahl, fileName and color. The
     * adapter holds this same list, so every getTicketListeDb call clears and refills it in place
     * instead of replacing it.
     */
    ArrayList<HashMap<String, String>> liste = new ArrayList();
    /**
     * Maps a performance key (vorstNum) to its row's position in liste plus one, e.g. the third
     * row added gets 3. The indices are only valid inside the loop of getTicketListeDb, because
     * liste is sorted after that loop.
     */
    HashMap<String, Integer> vorstNumListe = new HashMap();

    /**
     * Set as a side effect of handleZipInput from logo.png and background.png of a pass archive
     * and passed on by startTicketAnzeige. They keep the last decoded images until they are
     * overwritten or cleared.
     */
    Bitmap logo = null;
    Bitmap background = null;
    /**
     * CALLER extra of the starting intent; the value ticketanzeige changes what the back key does.
     */
    String caller = "";

    CultDbHelper db;
    /**
     * DATUM extra, a count of seconds since the epoch as text; when present, onResume opens the
     * month of that instant instead of the current month.
     */
    String datumIntent;
    boolean datumIntentSet = false;
    /**
     * Ticket file names from db.getTicketFiles, reloaded on each onResume and searched by
     * getConnectedFiles.
     */
    ArrayList<String> fileList;

    /**
     * Non-cancelable spinner shown in onCreate and again at the start of onResume, then dismissed
     * near the end of onResume after the list is loaded.
     */
    ProgressDialog progressTrans;
    AlertDialog burgDialog;
    AlertDialog kalenderDialog;
    AlertDialog bereichDialog;
    AlertDialog pendingDialog;

    TextView monatView;
    TextView monatLinksView;
    TextView monatRechtsView;

    /**
     * Month set by setzeStartMonat; the reset button of the filter dialog returns to it.
     */
    String startMonatFuerFilterRuecksetzen = "";

    Button naechsterMonatButton;

    TextView curSelectionView;

    /**
     * Wrapping length for the validity text in curSelectionView; onCreate lowers it to 17 for the
     * largest font preference.
     */
    int maxLenGueltigkeit = 20;

    /**
     * Static, so the menu choice outlives this activity instance; onCreate sets a default only
     * while it is still null.
     */
    static String ticketListeWahl;
    /**
     * Latest created instance, used where no instance is at hand: by the static
     * getVorstNumFromFileName, the spinner adapters, the calendar dialogs and the
     * calendarFromString calls.
     */
    static Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Assigned first, because later helpers log and convert through this static reference.
            mActivity = this;
            Intent callerIntent = getIntent();
            Bundle extras = callerIntent.getExtras();
            if (extras != null) {
                caller = extras.getString("CALLER");
                datumIntent = extras.getString("DATUM");
                // Only a non-empty DATUM switches onResume to the month of that date.
                if (datumIntent != null && datumIntent.length() > 0) datumIntentSet = true;
            }

            if (ticketListeWahl == null) ticketListeWahl = new String(getString(R.string.AktuelleTickets));       
            
            setContentView(R.layout.activity_ticketliste);
            onCreateDrawer();
            aktAktion = getString(R.string.Karten_Bestellungen); 
            progressTrans = new ProgressDialog(TicketlisteActivity.this, R.style.TransTheme);
            progressTrans.setCancelable(false);
            progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressTrans.show();
            db = new CultDbHelper(this);
            TicketFilter.init();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The font size preference defaults to standard; only amGroessten shortens the
            // wrapping length.
            if (preferences.getString("pref_schriftgroesse", "standard").equals("amGroessten")) {
                maxLenGueltigkeit = 17;
            }

            curSelectionView = (TextView) findViewById(R.id.suchKriterien);
            // The screen always starts with valid tickets plus open orders, which getTicketListeDb
            // maps to tickets and orders with selection code 1.
            TicketFilter.gueltigkeitSelected = getString(R.string.gueltigeKartenOffeneBestellungen);
            curSelectionView.setText(StringUtil.formatMaxLen(TicketFilter.gueltigkeitSelected,maxLenGueltigkeit,"\n"));
            curSelectionView.setTypeface(TypefaceUtil.openSans);
            ImageView lupe = (ImageView) findViewById(R.id.lupe_icon);
            lupe.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The lens opens the filter dialog preset with the current TicketFilter
                    // values.
                    showFilterDialog(TicketFilter.gueltigkeitSelected, TicketFilter.monatSelected, TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff);
                }
            });
            lupe.setScaleX(TextUtil.getViewScaleByPref(TicketlisteActivity.this));
            lupe.setScaleY(TextUtil.getViewScaleByPref(TicketlisteActivity.this));

            ticketList = (ListView) findViewById(R.id.ticketListe);

            // warn if not all files present
            checkPendingDownloads();

            // The adapter works on liste itself, so later clear/add calls followed by
            // notifyDataSetChanged refresh the view.
            adapter = new TicketListViewAdapter(this, liste);
            ticketList.setAdapter(adapter);
            monatView = (TextView)findViewById(R.id.gewaehlterMonat);
            monatView.setTypeface(TypefaceUtil.openSans);
            monatView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, monatView.getTextSize()));
            // The two arrow views and the next-month button step through TicketFilter.monat;
            // setMonatLinksRechts decides which of them are visible and clickable.
            monatLinksView = (TextView)findViewById(R.id.monatLinks);
            monatLinksView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoPreviousMonat();
                }
            });
            monatLinksView.setTypeface(TypefaceUtil.openSans);
            monatLinksView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, monatLinksView.getTextSize()));
            monatRechtsView = (TextView)findViewById(R.id.monatRechts);
            monatRechtsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoNextMonat();
                }
            });
            monatRechtsView.setTypeface(TypefaceUtil.openSans);
            monatRechtsView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, monatRechtsView.getTextSize()));

            // footer below the last row
            ViewGroup footerView = (ViewGroup) getLayoutInflater().inflate(R.layout.ticketrow_footer, ticketList, false);
            // Added with isSelectable false, so taps on the footer are not reported as item
            // clicks.
            ticketList.addFooterView(footerView, null, false);
            footerView.findViewById(R.id.fehlendeKartenNachladen).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fehlendeTicketsNachladen();
                }
            });

            naechsterMonatButton = (Button)findViewById(R.id.naechsterMonatButton);
            naechsterMonatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoNextMonat();
                }
            });
            naechsterMonatButton.setTextColor(getResources().getColor(R.color.white));
            naechsterMonatButton.setBackgroundColor(MainActivity.burgfarbe);
            naechsterMonatButton.setTypeface(TypefaceUtil.openSans);
            naechsterMonatButton.setAllCaps(false);
            naechsterMonatButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, naechsterMonatButton.getTextSize()));

            // The only call with checkBereiche true, so the warning about one performance in
            // several areas appears once per creation, not on every resume.
            getTicketListeDb(true);

            // Both calendar permissions are checked. If either is missing, the code below shows a
            // rationale or sends requests, all with request code 102, which
            // onRequestPermissionsResult handles.
            int checkWritePermission = ContextCompat.checkSelfPermission(TicketlisteActivity.this, Manifest.permission.WRITE_CALENDAR);
            int checkReadPermission = ContextCompat.checkSelfPermission(TicketlisteActivity.this, Manifest.permission.READ_CALENDAR);

            // if permissions are not granted ...
            if (checkWritePermission != PackageManager.PERMISSION_GRANTED || checkReadPermission != PackageManager.PERMISSION_GRANTED) {
                // ... if an explanation is needed or it was not shown before -> show it
                if (ActivityCompat.shouldShowRequestPermissionRationale(TicketlisteActivity.this, Manifest.permission.WRITE_CALENDAR) || !preferences.getBoolean("calendarReasonShown", false)) {
                    // The flag makes the explanation appear at least once even when the system
                    // would not ask for it; after that it only appears when
                    // shouldShowRequestPermissionRationale returns true.
                    preferences.edit().putBoolean("calendarReasonShown", true).apply();
                    final int requestCode = 102;
                    PermissionUtil.showPermissonReason(getString(R.string.writeCalendarReason), this, Manifest.permission.WRITE_CALENDAR, requestCode, true);
                } else {
                    // ... request missing permissions
                    if(checkWritePermission != PackageManager.PERMISSION_GRANTED) {
                        // Each missing permission is requested on its own with the same code 102.
                        PermissionUtil.requestPermission(this, Manifest.permission.WRITE_CALENDAR, 102);
                    }
                    if(checkReadPermission != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtil.requestPermission(this, Manifest.permission.READ_CALENDAR, 102);
                    }
                }
            } else if (UserUtils.kundennummer > 0) {
                // With both permissions granted, calendar preferences are only checked for a known
                // customer, meaning kundennummer above zero.
                CalendarUtil.checkCalendarPrefs(this);
            }
        } catch (Exception e) {
            // Every method here logs its exception with the calling class and method name taken
            // from stack frame 2 and then carries on. If onCreate fails midway, the screen stays
            // only partly set up.
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Hides the month header, both arrows and the next-month button and clears their texts.
     * onResume calls it when TicketFilter.monat is empty or when no month after the current one
     * has entries.
     */
    protected void keinAktuellerMonatVorhanden() {
        try {
            monatView.setText("");
            monatLinksView.setText("");
            monatRechtsView.setText("");
            monatView.setVisibility(View.GONE);
            monatLinksView.setVisibility(View.GONE);
            monatRechtsView.setVisibility(View.GONE);
            naechsterMonatButton.setVisibility(View.GONE);
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Makes startMonat the selected month and the reset target of the filter dialog, shows it and
     * updates the arrows. It does not reload the list, so callers run getTicketListeDb afterwards.
     */
    protected void setzeStartMonat(String startMonat) {
        try {
            TicketFilter.monatSelected= startMonat;
            // month used when the filter is reset
            startMonatFuerFilterRuecksetzen = startMonat;
            monatView.setText(TicketFilter.monatSelected);
            monatView.setVisibility(View.VISIBLE);
            setMonatLinksRechts();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // With the drawer closed, the action bar is restored and true is returned without the
            // superclass menu. With the drawer open, the action text is removed and the superclass
            // decides.
            if (!mNavigationDrawerFragment.isDrawerOpen()) {
                restoreActionBar();
                return true;
            } else {
                DrawerUtil.removeAktionTextFromActionBar(this);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.ticketlisteWahl) {
                // Only the ticketlisteWahl item opens a dialog; every item still goes on to the
                // superclass afterwards.
                AlertDialog.Builder builder = new AlertDialog.Builder(TicketlisteActivity.this);
                builder.setTitle(getString(R.string.AngezeigteTicketsWaehlen));
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(TicketlisteActivity.this, android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add(getString(R.string.AktuelleTickets));
                arrayAdapter.add(getString(R.string.AbgelaufeneTickets));
                arrayAdapter.add(getString(R.string.AlleTickets));
                builder.setNegativeButton(getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The preselected row follows ticketListeWahl: 0 for current, 1 for expired and 2
                // for all tickets. Any other text falls back to 0.
                int checkedItem = 0;
                if (ticketListeWahl.equals(getString(R.string.AbgelaufeneTickets))) checkedItem = 1;
                if (ticketListeWahl.equals(getString(R.string.AlleTickets))) checkedItem = 2;
                builder.setSingleChoiceItems(arrayAdapter,
                                        checkedItem,
                                        new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The chosen label is stored and the list reloaded
                                            // before the dialog closes.
                                            String strName = arrayAdapter.getItem(which);
                                            setTicketListeWahl(strName);
                                            dialog.dismiss();
                            }
                        });
                builder.show();
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // The dialog built in onCreate is reused; a new one is only built if the field is
            // null.
            if (progressTrans != null) progressTrans.show(); else {
                progressTrans = new ProgressDialog(this, R.style.TransTheme);
                progressTrans.setCancelable(false);
                progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progressTrans.show();
            }
            // prepareTicketFilter must run before fillTicketFilter. The first collects jahrmonat
            // keys from the database; the second sorts them and builds TicketFilter.monat, which
            // every month lookup below depends on.
            prepareTicketFilter();
            fillTicketFilter();

            // Without a DATUM extra, the current month is opened if it has entries; otherwise the
            // first later month that has entries is opened.
            if (!datumIntentSet) {
                if (TicketFilter.monat.size() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    // Built like the month labels in prepareTicketFilter (localized month name, a
                    // space, the year), so contains() can match them.
                    String aktMonat = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
                    if (TicketFilter.monat.contains(aktMonat)) {
                        setzeStartMonat(aktMonat);
                    } else {
                        // Key with the zero-based Calendar.MONTH padded to two digits, e.g. month
                        // index 3 of year Y gives Y followed by 03. It uses the same format as
                        // prepareTicketFilter, so comparing the keys as integers orders months.
                        String aktJahrMonat = "" + calendar.get(Calendar.YEAR);
                        if (calendar.get(Calendar.MONTH) < 10) aktJahrMonat += "0";
                        aktJahrMonat += calendar.get(Calendar.MONTH);
                        boolean insertionPointFound = false;
                        int i = 0;
                        // Scans the sorted keys for the first month after the current one. Because
                        // i is incremented after the match, jahrmonat.get(i - 1) is that month.
                        // Example: keys Y01 and Y05 with current Y03 stop with i = 2, which
                        // selects Y05.
                        while (i < TicketFilter.jahrmonat.size() && !insertionPointFound) {
                            if (Integer.parseInt(aktJahrMonat) < Integer.parseInt(TicketFilter.jahrmonat.get(i))) insertionPointFound = true; else insertionPointFound = false;
                            i++;
                        }
                        // If no key is later, the month controls are hidden and monatSelected
                        // keeps its earlier value.
                        if (insertionPointFound) {
                            setzeStartMonat(TicketFilter.jahrmonatMonatMap.get(TicketFilter.jahrmonat.get(i - 1)));
                        } else keinAktuellerMonatVorhanden();
                    }
                } else keinAktuellerMonatVorhanden();
            } else {
                // The DATUM extra counts seconds since the epoch, so it is multiplied by 1000 and
                // read in GMT. The month label is then built like the labels in
                // TicketFilter.monat.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(Long.parseLong(datumIntent)*1000);
                String monat = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
                // If that month has no entries, only the next-month button is hidden and the
                // earlier month selection stays in place.
                if (TicketFilter.monat.contains(monat)) {
                    setzeStartMonat(monat);
                } else naechsterMonatButton.setVisibility(View.GONE);
            }
            // Loads rows for the chosen month. When no start month was set above, the query runs
            // with whatever monatSelected already holds.
            getTicketListeDb(false);
            if (!datumIntentSet && liste.size() <= 0) {
                // no entry found for current month -> search for the next later month
                Calendar calendar = Calendar.getInstance();
                int aktMonth = calendar.get(Calendar.MONTH);
                String aktJahrMonat = "" + calendar.get(Calendar.YEAR);
                if (aktMonth < 10) aktJahrMonat += "0";
                aktJahrMonat += aktMonth;
                boolean insertionPointFound = false;
                int i = 0;
                while (i < TicketFilter.jahrmonat.size() && !insertionPointFound) {
                    if (Integer.parseInt(aktJahrMonat) < Integer.parseInt(TicketFilter.jahrmonat.get(i))) insertionPointFound = true; else insertionPointFound = false;
                    i++;
                }
                // The second load only happens when a later month exists; otherwise the empty list
                // stays on screen.
                if (insertionPointFound) {
                    setzeStartMonat(TicketFilter.jahrmonatMonatMap.get(TicketFilter.jahrmonat.get(i - 1)));
                    getTicketListeDb(false);
                }
            }

            // Refreshed on each resume for getConnectedFiles.
            fileList = db.getTicketFiles();
            if (progressTrans != null) progressTrans.dismiss();

            // Calendar questions are only asked while MainActivity has one open and CalendarUtil
            // reports at least one selected calendar.
            if (MainActivity.kalenderFrageOffen && CalendarUtil.getAnzSelectedCalendar(this)>0) kalenderEintragFragen();
            updateDrawerTitles();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // Takes CALLER and DATUM of the new intent, then re-runs the full onResume to rebuild
            // the filter and the list.
            setIntent(intent);
            if (intent.getExtras() != null) {
                caller = intent.getExtras().getString("CALLER", "");
                datumIntent = intent.getExtras().getString("DATUM");
                datumIntentSet = datumIntent != null && datumIntent.length() > 0;
            }
            onResume();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   {
        try {
            if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN))   {
                // Coming from the ticket display, back starts MainActivity instead of returning to
                // the caller; otherwise the activity finishes. In both cases the key event counts
                // as handled.
                if (caller.equalsIgnoreCase("ticketanzeige")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else finish();
                return true;
            }
        } catch(Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Rebuilds the month index from every performance date in the database. jahrmonat holds unique
     * keys in database order, jahrmonatMonatMap maps each key to its label, and jahrmonatCalMap
     * maps each label to the calendar of the first date seen in that month, which getTicketListeDb
     * hands to its queries.
     */
    protected void prepareTicketFilter() {
        // Cleared outside the try, so the old index is gone even if reading the dates fails.
        TicketFilter.jahrmonat.clear();
        TicketFilter.jahrmonatMonatMap.clear();
        TicketFilter.jahrmonatCalMap.clear();
        try {

            ArrayList<String> datesList = db.getVorstellungenDates(this);
            Iterator<String> iterator = datesList.iterator();
            while (iterator.hasNext()) {
                String datum = iterator.next();
                if (datum != null) {
                    // Dates are converted from the pkpass format before they are parsed into a
                    // calendar.
                    GregorianCalendar calendar = CalendarUtil.calendarFromString(DateUtil.convertPkPassDatum(datum, TicketlisteActivity.this), mActivity);
                    String monatStr = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
                    int monthOfYear = calendar.get(Calendar.MONTH);
                    String yearOfJahrMonat = "" + calendar.get(Calendar.YEAR);
                    if (monthOfYear < 10) yearOfJahrMonat += "0";
                    // Example: month index 0 of year Y gives Y followed by 00, and months 10 and
                    // 11 need no padding. Every key therefore has six digits for four-digit years.
                    String jahrmonat = yearOfJahrMonat + monthOfYear;
                    // Only the first date of each month creates entries, so several performances
                    // in one month add a single label.
                    if (!TicketFilter.jahrmonat.contains(jahrmonat)) {
                        TicketFilter.jahrmonat.add(jahrmonat);
                        TicketFilter.jahrmonatMonatMap.put(jahrmonat, monatStr);
                        TicketFilter.jahrmonatCalMap.put(monatStr, calendar);
                    }
                }
            }

        } catch(Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Rebuilds liste for the current TicketFilter selection. It picks tickets and/or orders and a
     * selection code from the validity text and the menu choice, queries both, skips rows whose
     * file is pending, merges rows of one performance into one row with a count, and sorts by date
     * and time. With checkBereiche it also warns about performances whose current tickets lie in
     * different areas.
     */
    protected void getTicketListeDb(boolean checkBereiche) {
        liste.clear();
        vorstNumListe.clear();
        // bereichVorstMap keeps the first area seen for each performance. diffBereicheVorst
        // collects "title (date)" labels of performances that show a second area; being a set, it
        // lists each label once.
        HashMap<String, String> bereichVorstMap = new HashMap<>();
        HashSet<String> diffBereicheVorst = new HashSet<>();
        HashMap<String, String[]> vorstellungsStringsMap = new HashMap<>();
        try {

            ArrayList<HashMap<String,String>> ticketListe = new ArrayList<>();
            ArrayList<HashMap<String,String>> bestellungListe = new ArrayList<>();
            boolean getTicket = false;
            boolean getBestellungen = false;
            int ticketSelection = 1;
            // The validity text must equal one of the resource strings added in fillTicketFilter;
            // any other text falls back to tickets and orders with code 1. The codes 0, 1, 5 and 6
            // are passed unchanged to the database queries.
            if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.gueltigeKarten))) {
                getTicket = true;
                ticketSelection = 1;    // current Tickets
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.alleKarten))) {
                getTicket = true;
                ticketSelection = 0;    // alle Tickets
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.alleBestellungen))) {
                getBestellungen = true;
                ticketSelection = 0;    // alle Bestellungen
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.nochNichtZugesagteBestellungen))) {
                getBestellungen = true;
                ticketSelection = 1;    // aktive Bestellungen
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.BestellungenNichtMehrZugesagt))) {
                getBestellungen = true;
                ticketSelection = 5;    // Bestellungen done, but not ok
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.alleKartenAlleBestellungen))) {
                getTicket = true;
                getBestellungen = true;
                ticketSelection = 0;    // alle Tickets and Bestellungen
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.gueltigeKartenOffeneBestellungen))) {
                getTicket = true;
                getBestellungen = true;
                ticketSelection = 1;    // active Tickets and offene Bestellungen
            } else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.KartenInKommission))) {
                getTicket = true;
                ticketSelection = 6;    // unconfirmed Tickets
            } else {
                getTicket = true;
                getBestellungen = true;
                ticketSelection = 1;
            }
            // The menu choice of expired or all tickets widens a current selection; expired rows
            // are picked below.
            if (ticketSelection == 1 && !ticketListeWahl.equals(getString(R.string.AktuelleTickets))) ticketSelection = 0;

            if (getTicket) {
                // Both queries receive the calendar for the selected month label; a label missing
                // from jahrmonatCalMap yields null here.
                ticketListe = db.getFilteredTicketList(TicketFilter.jahrmonatCalMap.get(TicketFilter.monatSelected), TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff, ticketSelection, getString(R.string.Alle), this);
            }
            if (getBestellungen) {
                bestellungListe = db.getFilteredBestellungList(TicketFilter.jahrmonatCalMap.get(TicketFilter.monatSelected), TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff, ticketSelection, getString(R.string.Alle), this);
            }

            // Tickets come before orders, which only matters until the sort below.
            ArrayList<HashMap<String,String>> selListe = new ArrayList<>();
            selListe.addAll(ticketListe);
            selListe.addAll(bestellungListe);

            int nextLayId = 0;
            for (int i = 0; i < selListe.size(); i++) {
                HashMap<String, String> listElem = selListe.get(i);
                String datum = listElem.get("datum");
                String filename = listElem.get("filename");
                // check if a filename is given and it is pending if so
                if (filename.equals("") || !db.isFilePending(filename, TicketlisteActivity.this)) {
                    // Rows with an empty file name skip the pending check; rows whose file is
                    // still pending are left out entirely.
                    datum = DateUtil.convertPkPassDatum(datum, TicketlisteActivity.this);
                    if (ticketListeWahl.equals(getString(R.string.AbgelaufeneTickets)) && isCurrent(datum)) continue;

                    boolean unterdrueckeZeit = false;
                    if (listElem.containsKey("unterdrueckeZeit")) unterdrueckeZeit = (listElem.get("unterdrueckeZeit")).equals("1");
                    String uhrzeit = "";
                    // The time is read from the raw datum value, not the converted one, and stays
                    // empty when unterdrueckeZeit is 1.
                    if (!unterdrueckeZeit) uhrzeit = DateUtil.convertPkPassUhrzeit(listElem.get("datum"), TicketlisteActivity.this);

                    GregorianCalendar calendar = CalendarUtil.calendarFromString(datum, mActivity);
                    String wochentag = CalendarUtil.getWochentagZuCalendar(calendar, this);
                    String monat = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    // vorstNum is the grouping key: all entries with the same key end up in one
                    // row. Orders (no file) get their own key, so they do not join the tickets' row.
                    String key = listElem.get("vorstNum") + (filename.equals("") ? "B" : "");
                    if (!filename.equals("")) {
                        // set bereich warning if necessary
                        boolean istAktuell = isCurrent(datum);
                        if (key.equals("0"))
                            key = getVorstNumFromFileName(filename);  // for tickets without vorstNum in DB
                        // The area check only covers performances dated today or later and only
                        // runs with checkBereiche. Example: two tickets of one performance in
                        // areas A and B; the first stores A, the second adds the performance to
                        // the warning.
                        if (istAktuell && checkBereiche) {
                            String bereich = db.getBereichFromTicket(filename);
                            if (bereichVorstMap.containsKey(key)) {
                                String bereichMap = bereichVorstMap.get(key);
                                if (!bereich.equals(bereichMap)) {
                                    String vorstNachDatum = listElem.get("vorstellung") + " (" + datum + ")";
                                    if (!diffBereicheVorst.contains(vorstNachDatum))
                                        diffBereicheVorst.add(vorstNachDatum);
                                }
                            } else
                                bereichVorstMap.put(key, bereich);
                        }
                    }
                    // A known key only increments the anzahl of its existing row; the fields of
                    // the first row, including fileName and color, are kept.
                    if (vorstNumListe.containsKey(key)) {
                        int index = vorstNumListe.get(key) - 1; //'0' not allowed; start with '1'
                        HashMap<String, String> addMap = liste.get(index);

                        // anzahl is stored as text, so it is parsed, incremented and written back;
                        // e.g. "2" becomes "3".
                        int anzahl = Integer.parseInt(addMap.get("anzahl")) + 1;
                        String anzahlStr = Integer.toString(anzahl);

                        addMap.remove("anzahl");
                        addMap.put("anzahl", anzahlStr);
                    } else {
                        HashMap<String, String> map = new HashMap();
                        map.put("datum", datum);
                        map.put("uhrzeit", uhrzeit);
                        map.put("wochentag", wochentag);
                        map.put("monat", monat);
                        map.put("anzahl", "1");
                        map.put("haus", listElem.get("haus"));
                        map.put("vorstellung", listElem.get("vorstellung"));

                        // id is a running number in insertion order, not the position after
                        // sorting.
                        map.put("id", new String(Integer.toString(nextLayId)));
                        map.put("fileName", filename);
                        if (isFileNew(filename))
                            map.put("color", "new");
                        else
                            map.put("color", "standard");
                        map.put("autor", listElem.get("autor"));
                        map.put("ort", listElem.get("ort"));
                        map.put("beschreibung", listElem.get("beschreibung"));
                        map.put("bestellungId", listElem.get("bestellungId"));
                        map.put("isPseudo", "0");
                        // bestellungAbgelehnt is copied only for orders, recognized by a
                        // bestellungId other than -1.
                        if (!listElem.get("bestellungId").equals("-1"))
                            map.put("bestellungAbgelehnt", listElem.get("bestellungAbgelehnt"));
                        nextLayId++;

                        liste.add(map);
                        // Stores the list size after adding, which is the new row's index plus
                        // one, matching the minus one used above.
                        vorstNumListe.put(key, new Integer(liste.size()));
                    }
                }
            }
            CultLogger.addRecordToLog("TICKETLISTE getTicketListeDb size = " + liste.size(), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
            // The sort has to come after the loop, because the indices in vorstNumListe refer to
            // insertion order.
            Collections.sort(liste, new TicketListComparator());
            if (adapter!=null) adapter.notifyDataSetChanged();
            // The collected labels are joined with ", " into a single warning text.
            if (checkBereiche && diffBereicheVorst.size() > 0) {
                Iterator<String> listIterator = diffBereicheVorst.iterator();
                String vorstStr = "";
                while (listIterator.hasNext()) {
                    if (!vorstStr.equals("")) vorstStr += ", ";
                    vorstStr += listIterator.next();
                }
                showVorstBereichWarnung(vorstStr);
            }
        } catch(Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * True when the file in the app's files directory was modified within the last two hours (120
     * × 60 × 1000 = 7,200,000 ms). A missing file reports a modification time of 0 and therefore
     * counts as not new.
     */
    public boolean isFileNew(String fname) {
        boolean result = false;
        try {
            long interval = 120*60*1000;
            File file;
            File path = getFilesDir();
            file = new File(path.getAbsolutePath() + "/" + fname);
            Date lastModDate=new Date(file.lastModified());
            Date actDate = new Date();
            if (lastModDate.getTime() + interval > actDate.getTime()) result = true;
        } catch(Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return result;
    }

    /**
     * Reads a pass archive from the app's files. pass.json is parsed into the returned JSONObject,
     * while logo.png and background.png are decoded into the logo and background fields. Returns
     * null when there is no pass.json or reading fails; images decoded before a failure stay in
     * the fields.
     */
    public JSONObject handleZipInput(String fname) {
        JSONObject json = null;
        try (FileInputStream fileInputStream = openFileInput(fname);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
            // raw bytes, so a character split between two chunks is decoded whole
            ByteArrayOutputStream jsonStr = new ByteArrayOutputStream();

            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String newFname = zipEntry.getName();
                if (newFname.equals("pass.json")) {
                    byte[] buffer = new byte[1024];
                    int count;

                    // Reads the entry in chunks of 1024 bytes until the zip stream signals the end
                    // of the current entry.
                    while ((count = zipInputStream.read(buffer, 0, 1024)) >= 0) {
                        jsonStr.write(buffer, 0, count);
                    }
                    json = new JSONObject(jsonStr.toString());
                } else if (newFname.equals("logo.png")) {
                    // decodeStream only reads the current entry, because the zip stream ends at
                    // each entry's boundary.
                    logo = BitmapFactory.decodeStream(zipInputStream);
                } else if (newFname.equals("background.png")) {
                    background = BitmapFactory.decodeStream(zipInputStream);
                }
            }
        } catch(Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return json;
    }

    protected boolean isCurrent(String datum) {
        // datum as TT.MM.JJJJ => check if it is todays date or later
        boolean result = true;
        // A date that cannot be split or parsed counts as current, since result starts as true.
        try {
            int pos = datum.indexOf(".");
            String tagStr = datum.substring(0, pos);
            datum = datum.substring(pos + 1);
            pos = datum.indexOf(".");
            String monatStr = datum.substring(0, pos);
            String jahrStr = datum.substring(pos + 1);

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the + 1. Example: if today is day 10 of month 5,
            // day 9 of month 5 in this year is past, while day 10 is current.
            if (Integer.parseInt(jahrStr) < year
                    || (Integer.parseInt(jahrStr) == year && Integer.parseInt(monatStr) < calendar.get(Calendar.MONTH) + 1)
                    || (Integer.parseInt(jahrStr) == year && Integer.parseInt(monatStr) == calendar.get(Calendar.MONTH) + 1 && Integer.parseInt(tagStr) < calendar.get(Calendar.DATE))) {
                result = false;
            }
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return result;
    }

    /**
     * Opens the ticket display for fname and hands over the pass data together with the "|"-joined
     * names of all files of the same performance.
     */
    public void startTicketAnzeige(String fname, String vorstellung, String haus, String datum, String uhrzeit, String autor, String ort, String bemerkung) {
        Intent intent = new Intent(this, TicketanzeigeActivity.class);
        String path = getFilesDir().getAbsolutePath() + "/" + fname;

        File f = new File(path);
        JSONObject json = null;
        // handleZipInput fills logo and background. Without the file they are cleared, so images
        // of a previously opened pass are not passed on.
        if (f.exists()) {
            json = handleZipInput(fname);
        } else {
            logo = null;
            background = null;
        }
        try {
            // allSelected holds for the validity choices that list expired tickets too, so the
            // connected files include them; ungueltigeSelected is never offered.
            boolean allSelected = TicketFilter.gueltigkeitSelected.equals(getString(R.string.alleKarten))
                    || TicketFilter.gueltigkeitSelected.equals(getString(R.string.alleKartenAlleBestellungen));
            boolean ungueltigeSelected = false;
            String vorstNum = getVorstNumFromFileName(fname);
            ArrayList<String> fnameList = db.getTicketFilesForVorst(vorstNum, allSelected, ungueltigeSelected);
            Iterator<String> iterator = fnameList.iterator();
            String fileNameStr = "";
            // Example: files a, b and c for the performance give "a|b|c".
            while (iterator.hasNext()) {
                String fnameElem = iterator.next();
                if (!fileNameStr.equals("")) fileNameStr += "|";
                fileNameStr += fnameElem;
            }
            intent = TicketAnzeigeIntentExtras.makeExtras(intent, json, logo, background, fname, "ticketliste", fileNameStr, vorstellung, haus, datum, uhrzeit, autor, ort, bemerkung, this, false);
            startActivity(intent);
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Opens the order screen with the order's database id and the ids the database links to it;
     * any exception is ignored.
     */
    public void startBestellungAnzeige(long dbid) {
        try {
            Intent intent = new Intent(this, BestellungActivity.class);
            intent.putExtra("dbid", dbid);
            ArrayList<Long> connectedIds = db.getConnectedIdsZuBestellung(dbid);
            // BestellungActivity reads the ids as one String joined with "|"
            intent.putExtra("connectedIdList", android.text.TextUtils.join("|", connectedIds));
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Joins with "|" every file in fileList that has the same performance number as curFname, then
     * appends curFname itself last. Example: fileList a, b, c, where a and c share b's number,
     * gives "a|c|b". fileList must already have been loaded by onResume.
     */
    protected String getConnectedFiles(String curFname) {
        String connectedFiles = "";
        try {
            String curVorstNum = getVorstNumFromFileName(curFname);
            for (int i = 0; i < fileList.size(); i++) {
                String fname = fileList.get(i);
                if (!curFname.equals(fname)) {
                    String vorstNum = getVorstNumFromFileName(fname);
                    if (curVorstNum.equals(vorstNum)) {
                        if (!connectedFiles.equals("")) connectedFiles += "|";
                        connectedFiles += fname;
                    }
                }
            }
            if (!connectedFiles.equals("")) connectedFiles += "|";
            connectedFiles += curFname;
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
        return connectedFiles;
    }

    /**
     * Static, so it logs through mActivity. Returns an empty string when too few underscores make
     * a substring call fail.
     */
    protected static String getVorstNumFromFileName(String fname) {
        String vorstNum="";
        try {
            // vorstNum is the part between the second and the third '_' of the file name
            int pos = fname.indexOf("_");
            // Example: "x_y_17_z.pkpass" becomes "y_17_z.pkpass" after the first "_", then
            // "17_z.pkpass" after the second, and the text up to the next "_" gives "17".
            String vorstNumTemp = fname.substring(pos + 1);
            pos = vorstNumTemp.indexOf("_");
            vorstNumTemp = vorstNumTemp.substring(pos + 1);
            vorstNum = vorstNumTemp.substring(0, vorstNumTemp.indexOf("_"));
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e + "; fname = " + fname, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
        return vorstNum;
    }

    /**
     * fill fileList with all ticket files that are not pending and contain a pass.json
     */
    protected void getTicketFiles() {
        try {
            fileList = new ArrayList<String>();
            // A local helper is created here and captured by the filter; it shadows the db field.
            CultDbHelper db = new CultDbHelper(this);
            FilenameFilter filter = new FilenameFilter() {
                File f;
                public boolean accept(File dir, String name) {
                    boolean result = false;
                    // Names of six characters or fewer are rejected before the pending lookup.
                    if (name.length() > 6) {
                        if (!db.isFilePending(name, mActivity)) {
                            if (name.toLowerCase().endsWith(".pkpass")) result = true;
                        }
                    }
                    // Directories pass the filter as well, but handleZipInput cannot open them as
                    // files and returns null, so they are dropped below.
                    if (!result) {
                        f = new File(dir.getAbsolutePath() + "/" + name);
                        result = f.isDirectory();
                    }
                    return result;
                }
            };
            String[] fileStrList = getFilesDir().list(filter);
            for (int i = 0; i < fileStrList.length; i++) {
                // Each accepted name is opened as a pass archive, which also overwrites logo and
                // background. An exception ends the loop and leaves fileList with the names added
                // so far.
                if (handleZipInput(fileStrList[i]) != null) {
                    fileList.add(fileStrList[i]);
                }
            }
        } catch(Exception e) {
            
        }
    }

    /**
     * Reads a file from the app's files directory line by line into a Vector; an unreadable file
     * gives an empty or partial result.
     */
    private Vector<String> readFromFile(String fileName) {
        Vector<String> ret = new Vector<String>();
        try {
            InputStream inputStream = openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    ret.add(receiveString);
                }
                inputStream.close();
            }
        }
        catch (Exception e) {

        }
        return ret;
    }

    /**
     * Stores the menu choice in the static ticketListeWahl, reloads liste from the current
     * TicketFilter state and that choice and refreshes the adapter.
     */
    public void setTicketListeWahl(String wahl) {
        try {
            ticketListeWahl = wahl;
            getTicketListeDb(false);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Builds the filter dialog with a validity spinner, a month spinner and a search field,
     * preselected from the arguments. Search applies the dialog values, reset returns to the
     * default validity, the start month and an empty search, and the X only closes the dialog.
     * Search and reset both go through handleFilterResult, which reloads only on a change.
     */
    public void showFilterDialog(String gueltigkeit, String monat, String spielstaette, String suchbegriff) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(TicketlisteActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.ticket_filter_dialog, null);

            TextView suchenTitle = (TextView) alertLayout.findViewById(R.id.suchenLabelText);
            suchenTitle.setTypeface(TypefaceUtil.georgia);
            suchenTitle.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, suchenTitle.getTextSize()));
            TextView gueltigkeitTitle = (TextView) alertLayout.findViewById(R.id.gueltigkeitLabelText);
            gueltigkeitTitle.setTypeface(TypefaceUtil.georgia);
            gueltigkeitTitle.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, gueltigkeitTitle.getTextSize()));
            final Spinner gueltigkeitFilterSpinner = (Spinner) alertLayout.findViewById(R.id.gueltigkeitFilterSpinner);
            // Both spinner adapters wrap the shared TicketFilter lists, so they show what
            // fillTicketFilter built. The closed view uses 18 sp plus the user's text increase;
            // the drop-down only sets the typeface.
            ArrayAdapter<String> gueltigkeitAdapter = new ArrayAdapter<String>(TicketlisteActivity.this, android.R.layout.simple_spinner_item, TicketFilter.gueligkeitList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    return v;
                }
            };
            gueltigkeitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gueltigkeitFilterSpinner.setAdapter(gueltigkeitAdapter);
            // Preselection matches the given text exactly against the list entries.
            int pos = gueltigkeitAdapter.getPosition(gueltigkeit);
            gueltigkeitFilterSpinner.setSelection(pos);
            TextView monatTitle = (TextView) alertLayout.findViewById(R.id.monatLabelText);
            monatTitle.setTypeface(TypefaceUtil.georgia);
            monatTitle.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, monatTitle.getTextSize()));
            final Spinner monatFilterSpinner = (Spinner) alertLayout.findViewById(R.id.monatSpinner);
            ArrayAdapter<String> monatAdapter = new ArrayAdapter<String>(TicketlisteActivity.this, android.R.layout.simple_spinner_item, TicketFilter.monat) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    return v;
                }
            };
            monatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monatFilterSpinner.setAdapter(monatAdapter);
            pos = monatAdapter.getPosition(monat);
            monatFilterSpinner.setSelection(pos);
            TextView suchbegriffTitle = (TextView) alertLayout.findViewById(R.id.suchbegriffLabelText);
            suchbegriffTitle.setTypeface(TypefaceUtil.georgia);
            suchbegriffTitle.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, suchbegriffTitle.getTextSize()));
            EditText suchbegriffInput = (EditText)alertLayout.findViewById(R.id.suchbegriffText);
            suchbegriffInput.setText(suchbegriff);
            suchbegriffInput.setTypeface(TypefaceUtil.georgia);
            suchbegriffInput.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, suchbegriffInput.getTextSize()));

            View.OnClickListener jaListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes the dialog first, then reads the spinners. An empty month spinner
                    // gives an empty month, and the venue is always "Alle" because the dialog
                    // offers no venue choice.
                    burgDialog.dismiss();
                    try {
                        String monat = "";
                        if (monatFilterSpinner.getSelectedItem() != null) monat = monatFilterSpinner.getSelectedItem().toString();
                        handleFilterResult(gueltigkeitFilterSpinner.getSelectedItem().toString(), monat, getString(R.string.Alle), suchbegriffInput.getText().toString());
                    } catch (Exception e) {

                    }
                }
            };

            TextView okButton = (TextView) alertLayout.findViewById(R.id.okButton);
            okButton.setText(getString(R.string.suchen));
            okButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            okButton.setBackgroundColor(MainActivity.burgfarbe);
            okButton.setTypeface(TypefaceUtil.openSans);
            okButton.setOnClickListener(jaListener);
            okButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, okButton.getTextSize()));

            View.OnClickListener neinListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                    // Reset uses startMonatFuerFilterRuecksetzen, the month last set by
                    // setzeStartMonat.
                    handleFilterResult(getString(R.string.gueltigeKartenOffeneBestellungen), startMonatFuerFilterRuecksetzen, getString(R.string.Alle), "");
                }
            };

            TextView cancelButton = (TextView) alertLayout.findViewById(R.id.cancelButton);
            cancelButton.setText(getString(R.string.zuruecksetzen));
            cancelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            cancelButton.setBackgroundColor(MainActivity.burgfarbe);
            cancelButton.setTypeface(TypefaceUtil.openSans);
            cancelButton.setOnClickListener(neinListener);
            cancelButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, cancelButton.getTextSize()));
            LinearLayout.LayoutParams layoutSelect = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Left margin of 10 pixels between the two buttons.
            layoutSelect.setMargins(10, 0, 0, 0);
            cancelButton.setLayoutParams(layoutSelect);

            builder.setCancelable(true);
            builder.setView(alertLayout);

            // The dialog is stored in burgDialog before it is shown, so the listeners above can
            // dismiss it.
            burgDialog = builder.create();
            // close button
            TextView closeX = (TextView) alertLayout.findViewById(R.id.closeX);
            closeX.setTypeface(TypefaceUtil.helveticaBold);
            closeX.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(TicketlisteActivity.this, closeX.getTextSize()));
            closeX.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            });
            burgDialog.show();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Refills the validity choices in a fixed order and rebuilds the month labels; it must run
     * after prepareTicketFilter has collected the keys.
     */
    public void fillTicketFilter() {
        try {
            TicketFilter.gueligkeitList.clear();
            TicketFilter.monat.clear();
            TicketFilter.gueligkeitList.add(getString(R.string.gueltigeKarten));
            TicketFilter.gueligkeitList.add(getString(R.string.alleKarten));
            TicketFilter.gueligkeitList.add(getString(R.string.alleBestellungen));
            TicketFilter.gueligkeitList.add(getString(R.string.nochNichtZugesagteBestellungen));
            TicketFilter.gueligkeitList.add(getString(R.string.BestellungenNichtMehrZugesagt));
            TicketFilter.gueligkeitList.add(getString(R.string.alleKartenAlleBestellungen));
            TicketFilter.gueligkeitList.add(getString(R.string.gueltigeKartenOffeneBestellungen));
            TicketFilter.gueligkeitList.add(getString(R.string.KartenInKommission));
            // Keys are six-digit strings for four-digit years, so sorting them as strings is
            // chronological, e.g. Y09 before Y10. monat is built in that order, which
            // gotoPreviousMonat and gotoNextMonat rely on.
            Collections.sort(TicketFilter.jahrmonat);
            for (int i = 0; i < TicketFilter.jahrmonat.size(); i++) {
                TicketFilter.monat.add(TicketFilter.jahrmonatMonatMap.get(TicketFilter.jahrmonat.get(i)));
            }
            // Venues are copied from MainFilter only while the list is empty, but the venue
            // selection is reset to "Alle" on every call.
            if (TicketFilter.spielstaetten.isEmpty()) TicketFilter.spielstaetten.addAll(MainFilter.spielstaetten);
            TicketFilter.spielstaetteSelected = getString(R.string.Alle);
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Applies the four filter values to TicketFilter only when at least one differs; otherwise
     * nothing changes and no reload happens.
     */
    public void handleFilterResult(String gueltigkeit, String monat, String spielstaette, String suchbegriff) {
        try {
            boolean diffs = !(TicketFilter.gueltigkeitSelected.equals(gueltigkeit) &&
                    TicketFilter.monatSelected.equals(monat) &&
                    TicketFilter.spielstaetteSelected.equals(spielstaette) &&
                    TicketFilter.suchbegriff.equals(suchbegriff));
            if (diffs) {
                TicketFilter.gueltigkeitSelected = gueltigkeit;
                TicketFilter.monatSelected = monat;
                TicketFilter.spielstaetteSelected = spielstaette;
                TicketFilter.suchbegriff = suchbegriff;
                monatView.setText(monat);
                monatView.setContentDescription(monat);
                setMonatLinksRechts();
                // Summary text: the wrapped validity unless it is "Alle", then a space, the
                // wrapped venue unless it is "Alle", and after a line break (only for a non-empty
                // term) the search term formatted by formatMaxLenMarquee with 25.
                String suchKriterienStr = "";
                if (!gueltigkeit.equals(getString(R.string.Alle)))
                    suchKriterienStr = StringUtil.formatMaxLen(gueltigkeit, maxLenGueltigkeit, "\n");
                if (!suchKriterienStr.equals("")) suchKriterienStr += " ";
                if (!spielstaette.equals(getString(R.string.Alle))) suchKriterienStr += StringUtil.formatMaxLen(spielstaette, 20, "\n");
                if (!suchbegriff.equals("")) suchKriterienStr += "\n";
                suchKriterienStr += StringUtil.formatMaxLenMarquee(suchbegriff, 25);
                curSelectionView.setText(suchKriterienStr);
                curSelectionView.setContentDescription(suchKriterienStr);
                // Reloads with checkBereiche false, so filter changes never show the area warning.
                getTicketListeDb(false);
            }
        } catch(Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Derives arrow visibility from the month shown in monatView. The left arrow collapses (GONE)
     * when there is no previous month, while the right arrow only turns INVISIBLE and keeps its
     * space. The next-month button shows the next month's name under the same condition as the
     * right arrow.
     */
    public void setMonatLinksRechts() {
        try {
            if (TicketFilter.hasPreviousMonat(monatView.getText().toString())) {
                monatLinksView.setText("<");
                monatLinksView.setClickable(true);
                monatLinksView.setVisibility(View.VISIBLE);
            } else {
                monatLinksView.setVisibility(View.GONE);
                monatLinksView.setClickable(false);
            }
            if (TicketFilter.hasNextMonat(monatView.getText().toString())) {
                monatRechtsView.setText(">");
                monatRechtsView.setClickable(true);
                monatRechtsView.setVisibility(View.VISIBLE);
                naechsterMonatButton.setText(TicketFilter.getNextMonatName(monatView.getText().toString()));
                naechsterMonatButton.setVisibility(View.VISIBLE);
            } else {
                monatRechtsView.setVisibility(View.INVISIBLE);
                monatRechtsView.setClickable(false);
                naechsterMonatButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Steps to the earlier neighbour of the displayed month in TicketFilter.monat. At the first
     * month the index becomes -1, get throws and the step is only logged; setMonatLinksRechts
     * hides this arrow in that case.
     */
    public void gotoPreviousMonat() {
        try {
            int index = TicketFilter.monat.indexOf(monatView.getText());
            String neuMonat = TicketFilter.monat.get(index - 1);
            // monatView is set before handleFilterResult, which sets it again and reloads because
            // the month differs.
            monatView.setText(neuMonat);
            monatView.setContentDescription(neuMonat);
            setMonatLinksRechts();
            handleFilterResult(TicketFilter.gueltigkeitSelected, neuMonat, TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff);
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Mirror of gotoPreviousMonat using index + 1; both the right arrow and the next-month button
     * call it.
     */
    public void gotoNextMonat() {
        try {
            int index = TicketFilter.monat.indexOf(monatView.getText());
            String neuMonat = TicketFilter.monat.get(index + 1);
            monatView.setText(neuMonat);
            monatView.setContentDescription(neuMonat);
            setMonatLinksRechts();
            handleFilterResult(TicketFilter.gueltigkeitSelected, neuMonat, TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff);
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Asks about the head of MainActivity's calendar queue, the parallel lists kalVorstellungList,
     * kalBeginnStrList and others. Each answer removes the head and calls this method again, so
     * the questions appear one by one until the lists are empty.
     */
    protected void kalenderEintragFragen() {
        try {

        View.OnClickListener jaListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    handleKalenderFrageAntwort(true);
                    kalenderDialog.dismiss();
                    kalenderEintragFragen();
                } catch (Exception e) {
                    CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        };

        View.OnClickListener neinListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    handleKalenderFrageAntwort(false);
                    kalenderDialog.dismiss();
                    kalenderEintragFragen();
                } catch (Exception e) {
                    CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        };

            if (MainActivity.kalVorstellungList.size()>0) {
                String datum = "";
                String uhrzeit = "";
                // The beginning text is split at its first space into date and time. Without a
                // space the whole text is the date and the time stays empty.
                int pos = MainActivity.kalBeginnStrList.get(0).indexOf(" ");
                if (pos > 0) {
                    datum = MainActivity.kalBeginnStrList.get(0).substring(0, pos);
                    uhrzeit = MainActivity.kalBeginnStrList.get(0).substring(pos + 1);
                } else datum = MainActivity.kalBeginnStrList.get(0);
                // When unterdrueckeZeit is set for the entry, the question text without a time is
                // used.
                if (!MainActivity.kalUnterdrueckeZeitList.get(0)) {
                    kalenderDialog = BurgAlertDialog.create(TicketlisteActivity.this, null, String.format(getString(R.string.InKalenderEintragenFrage), MainActivity.kalVorstellungList.get(0), datum, uhrzeit), getString(R.string.ja), jaListener, getString(R.string.nein), neinListener, null, false);
                } else {
                    kalenderDialog = BurgAlertDialog.create(TicketlisteActivity.this, null, String.format(getString(R.string.InKalenderEintragenFrageOhneUhrzeit), MainActivity.kalVorstellungList.get(0), datum), getString(R.string.ja), jaListener, getString(R.string.nein), neinListener, null, false);
                }
                kalenderDialog.show();
            }

        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }

    }

    /**
     * Clears the open-question flag and, if wahl is true, creates an entry for the head item. It
     * then removes index 0 from all six lists together so they stay aligned; on an empty list
     * remove throws and the remaining removals are skipped.
     */
    protected void handleKalenderFrageAntwort(boolean wahl) {
        try {
            MainActivity.kalenderFrageOffen = false;
            if (wahl) {
                // Each argument falls back to an empty value when its list is empty.
                CalendarUtil.macheKalenderEintragLautEinstellungen(this,
                        MainActivity.kalVorstellungList.size()>0?MainActivity.kalVorstellungList.get(0):"",
                        MainActivity.kalHausList.size()>0?MainActivity.kalHausList.get(0):"",
                        MainActivity.kalBeginnStrList.size()>0?MainActivity.kalBeginnStrList.get(0):"",
                        MainActivity.kalEndeStrList.size()>0?MainActivity.kalEndeStrList.get(0):"",
                        MainActivity.kalZeitzoneList.size()>0?MainActivity.kalZeitzoneList.get(0):"",
                        this,
                        MainActivity.kalUnterdrueckeZeitList.size()>0 ? MainActivity.kalUnterdrueckeZeitList.get(0) : false);
            }
            MainActivity.kalVorstellungList.remove(0);
            MainActivity.kalHausList.remove(0);
            MainActivity.kalBeginnStrList.remove(0);
            MainActivity.kalEndeStrList.remove(0);
            MainActivity.kalZeitzoneList.remove(0);
            MainActivity.kalUnterdrueckeZeitList.remove(0);
        } catch (Exception e) {
            CultLogger.addRecordToLog("handleKalenderFrageAntwort Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Shows the area warning with vorstStr inserted into the resource text, e.g. "Title
     * (DD.MM.YYYY), Other (DD.MM.YYYY)".
     */
    protected void showVorstBereichWarnung(String vorstStr) {
        try {
            String texte = String.format(this.getString(R.string.MehrBereicheWarnung), vorstStr);
            View.OnClickListener okListener = new View.OnClickListener() {
                public void onClick(View v) {
                    bereichDialog.dismiss();
                }
            };
            bereichDialog = BurgAlertDialog.create(TicketlisteActivity.this, null, texte, getString(R.string.ok), okListener, null, null);
            bereichDialog.show();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Shows a hint when the database has pending files or tickets to confirm. When online it also
     * calls checkPendingGf and starts a TicketConfirmer run; offline only the hint appears.
     */
    protected void checkPendingDownloads() {
        try {
            boolean pendingGf = db.isAnyGfPending();
            boolean pendingTicket = db.isAnyTicketToConfirm();
            if (pendingGf || pendingTicket) {
                View.OnClickListener okListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        pendingDialog.dismiss();
                    }
                };
                pendingDialog = BurgAlertDialog.create(TicketlisteActivity.this, null, this.getString(R.string.nochNichtAlleKartenGeladen), getString(R.string.ok), okListener, null, null);
                pendingDialog.show();
                if (NetworkUtil.isConnectionAvailable(getBaseContext())) {
                    if (pendingGf) checkPendingGf();
                    if (pendingTicket) {
                        TicketConfirmer ticketConfirmer = new TicketConfirmer(this, this);
                        ticketConfirmer.checkForFilesToConfirm();
                    }
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    /**
     * Starts FehlendeTicketsTask only when online and the preference fehlendeTicketsNachladen is
     * still false. The flag is set before the task starts, so a second call reports that the
     * search is still running; each GfTask of the reload clears it when it ends.
     */
    public void fehlendeTicketsNachladen() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(TicketlisteActivity.this);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (NetworkUtil.isConnectionAvailable(getBaseContext())) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (!preferences.getBoolean("fehlendeTicketsNachladen", false)) {
                    preferences.edit().putBoolean("fehlendeTicketsNachladen", true).apply();
                    FehlendeTicketsTask fehlendeTicketsTask = new FehlendeTicketsTask(TicketlisteActivity.this, TicketlisteActivity.this);
                    fehlendeTicketsTask.execute("");
                    builder.setMessage(this.getString(R.string.fehlendeKartenWerdenGeladen));
                } else builder.setMessage(this.getString(R.string.aktuelleSucheLaeuftNoch));
            } else {
                builder.setMessage(this.getString(R.string.nachladenNurBeiInternet));
            }

            final AlertDialog dialog = builder.create();
            // Button colours are set in onShow because getButton only returns the button once the
            // dialog is shown.
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(MainActivity.burgfarbe);
                }
            });
            dialog.show();
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 102 matches the calendar requests from onCreate. The rationale path asks
        // only for WRITE_CALENDAR and a second request in flight gets an empty answer, so once
        // WRITE is granted a missing READ_CALENDAR (same group, no prompt) is asked for here.
        if (grantResults == null) return;
        switch (requestCode) {
            case 102: {
                try {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            if (!java.util.Arrays.asList(permissions).contains(Manifest.permission.READ_CALENDAR))
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, 102);
                        } else if (UserUtils.kundennummer > 0) CalendarUtil.checkCalendarPrefs(this);
                    }
                    return;
                } catch (Exception e) {
                    CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketlisteActivity.this);
                }
            }
        }
    }

    public void checkPendingGf() {
        new PendingGfsTask(this).execute("");
    }

    /**
     * Orders rows by "datum uhrzeit" through DateUtil.compareDateStr. A row without a time
     * compares as its date followed by a trailing space, and any exception makes the pair compare
     * as equal.
     */
    private class TicketListComparator implements Comparator<HashMap<String,String>> {
        public int compare(HashMap<String,String> map1, HashMap<String,String> map2) {
            int result = 0;
            try {
                result = DateUtil.compareDateStr(map1.get("datum") + " " + map1.get("uhrzeit"), map2.get("datum") + " " + map2.get("uhrzeit"));
            } catch (Exception e) {
                CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
            return result;
        }
    }

    @Override
    protected int getNavDrawerPos() {
        return 1;
    }

}
