/*
 * Shows the user settings screen and handles logging out. The activity binds to PushService, sets
 * up the close and logout header views, and places a PreferenceFragment in the container; the
 * fragment builds its screen from R.xml.settings and attaches a listener to each preference. Edits
 * to personal data, the subscription toggle, the bonus points query and the SafetyNet check all
 * run through confirmation dialogs and AsyncTasks, and the UI is updated from their callbacks.
 * Activity and fragment share state through static fields: preference widgets, dialogs, the
 * SharedPreferences handle, calendarAvailable and setUserDataRetval. The fragment also reads and
 * drains MainActivity's static lists of pending calendar entries. onAttach must set mActivity
 * before the fragment's onCreate runs init.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.culturalllibrary.FingerprintAuth;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.SafetyNetUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.UserUtils;
import com.google.android.gms.safetynet.HarmfulAppsData;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity for the settings drawer entry. It owns the service binding, the logout flow and the
 * fragment instance; most widget and dialog references live in the static fields at the end of the
 * class so the static nested fragment can reach them.
 */
public class BenutzerEinstellungen extends NavigationDrawerActivity {
    /**
     * Holds this activity once onCreate has run. The exception handlers in the logout dialogs and
     * the service callbacks check it for null before logging with it as context.
     */
    Activity mActivity;
    /**
     * Non-cancelable small spinner that abmeldenLogout creates and shows, then hands to LogoutTask
     * together with this activity and the bound service.
     */
    ProgressDialog progressTrans;
    /**
     * True only when the launching intent carries the extra "KALENDER" with the exact value "1";
     * startFragment passes it to the fragment so the list scrolls to the calendar part.
     */
    boolean scrollToKalender = false;

    /**
     * Sets up the screen in a fixed order: layout, drawer, service binding, header views, intent
     * extras, then the fragment, and finally the secure window flag. Any exception is caught and
     * only logged, so a failure part way leaves the rest of the screen unset.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Local handle, separate from the static prefs field; the static one is assigned later
            // by the fragment's onCreate.
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);

            setContentView(R.layout.einstellungen);
            onCreateDrawer();
            mActivity = this;

            // Binding starts here and doUnbindService releases it in onDestroy; mIsBound keeps a
            // second bind from being made for the same activity.
            if (!mIsBound) { doBindService(); }

            beendenView = (TextView) findViewById(R.id.beenden);
            beendenView.setText("<");
            // The view's current pixel size is passed to TextUtil, which returns an sp size
            // adjusted by the user's text size preference.
            beendenView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,beendenView.getTextSize()));
            beendenView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            abmeldenButton = (TextView) findViewById(R.id.abmeldenButton);
            abmeldenButton.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.neutraBurgDemi);
            abmeldenButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,abmeldenButton.getTextSize()));
            // In maintenance mode ("WartungAktiv") the button gets black text and the maintenance
            // label and no click listener, so logout cannot be started from it.
            if (prefs.getBoolean("WartungAktiv",false)) {
                abmeldenButton.setTextColor(ContextCompat.getColor(this,R.color.black));
                abmeldenButton.setText(getString(R.string.AbmeldenWartung));
            } else {
                // Normal mode: the button gets the app's accent colour and starts the logout flow
                // through abmelden.
                abmeldenButton.setBackgroundColor(MainActivity.burgfarbe);
                abmeldenButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        abmelden();
                    }
                });
            }
            // Hidden when no customer number above zero is known; this check runs after the
            // maintenance branch, so it hides the button in both modes.
            if (UserUtils.kundennummer <= 0) { abmeldenButton.setVisibility(View.GONE); }

            // Reset before reading the extras, so an intent without the extra always yields false.
            scrollToKalender = false;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String kalender = extras.getString("KALENDER");
                // Only the exact string "1" turns scrolling on; any other value, or a missing
                // extra, leaves it false.
                if (kalender != null) { scrollToKalender = kalender.equals("1"); }
            }
            // Display the fragment as the main content.
            startFragment();
            // FLAG_SECURE keeps the window out of screenshots and hides it in the recent apps
            // view; the flag is applied only from API level 11 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // nur fuer Versionen ab 3.x Honeycomb
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            // Logging pattern used throughout: the message and level "INFO", then the simple class
            // name (text after the last dot), method name and line number of stack frame index 2
            // of the current thread, and a context.
            CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),BenutzerEinstellungen.this);
        }
    }

    /**
     * The binding made in onCreate is released here; doUnbindService does nothing if no binding
     * was recorded.
     */
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Refreshes the drawer titles each time the options menu is prepared; returning true lets the
     * menu be shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateDrawerTitles();
        return true;
    }

    // Ergebnis der Anfrage nach Kalender-Berechtigung
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Guard against a null result array before the length checks below.
        if (grantResults == null) { return; }
        switch (requestCode) {
            // Request code 102 is the one setCalendarListPreferenceData and its permission reason
            // dialog use for the calendar permissions.
            case 102: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Uses the static prefs set by the fragment. A grant sets the calendar
                        // behaviour to "immer" and makes the fragment reload the calendar list and
                        // re-enable the calendar preferences.
                        prefs.edit().putString("pref_kalender","immer").apply();
                        if (bef != null) { bef.enableCalendar(); }
                    } else {
                        // A denial is only logged; no preference or UI state changes.
                        CultLogger.addRecordToLog("Benutzereinstellungen Kalender Zugriff verweigert ! ","INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),BenutzerEinstellungen.this);
                    }
                } catch (Exception e) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),BenutzerEinstellungen.this);
                }
                return;
            }

            // Any other request code, including 107 from the fingerprint permission request, is
            // ignored here.
            default: {
                return;
            }
        }
    }

    /**
     * Creates a new fragment on each call and replaces whatever is in R.id.container. The instance
     * is stored in bef so onRequestPermissionsResult can forward a calendar permission grant to
     * it.
     */
    protected void startFragment() {
        bef = new BenutzerEinstellungenFrag();
        Bundle args = new Bundle();
        // The key "scrollToKalendar" must match the key the fragment's onCreate reads.
        args.putBoolean("scrollToKalendar",scrollToKalender);
        bef.setArguments(args);
        getFragmentManager().beginTransaction()
            .replace(R.id.container, bef)
            .commit();
    }

    /**
     * Entry point of the logout button. Logout goes on to the confirmation only when NetworkUtil
     * reports a connection; otherwise a dialog says that logging out is not possible now.
     */
    protected void abmelden() {
        if (NetworkUtil.isConnectionAvailable(BenutzerEinstellungen.this)) {
            showConfirmAbmelden();
        } else {
            showNoInternetDialog(getString(R.string.AbmeldenNichtMoeglich));
        }
    }

    /**
     * Last step of every logout path. It shows a blocking spinner and starts LogoutTask with
     * mPushService, which is null if the service is not yet connected or has disconnected.
     */
    protected void abmeldenLogout() {
        progressTrans = new ProgressDialog(this, R.style.TransTheme);
        progressTrans.setCancelable(false);
        progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressTrans.show();
        new LogoutTask(this,progressTrans,BenutzerEinstellungen.this,mPushService).execute("");
    }

    /**
     * One-button info dialog; it is stored in the shared burgDialog field so the OK listener can
     * dismiss it.
     */
    protected void showNoInternetDialog(String text) {
        View.OnClickListener bokListener = new View.OnClickListener() {
            public void onClick(View v) {
                burgDialog.dismiss();
            }
        };
        burgDialog = BurgAlertDialog.create(BenutzerEinstellungen.this,null,text, getString(R.string.ok),bokListener,null,null);
        burgDialog.show();
    }

    /**
     * Asks whether the app's calendar entries should be deleted before logging out. Both answers
     * log the choice and then call abmeldenLogout, so logout goes ahead either way.
     */
    protected void showDeleteCalendarEntries(final ArrayList<String> calList) {
        try {
            View.OnClickListener bBehaltenListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (burgDialog != null) { burgDialog.dismiss(); }
                    CultLogger.addRecordToLog("Abmelden: Benutzer möchte die Kalendereinträge NICHT löschen !",
                                              "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                              Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    abmeldenLogout();
                }
            };
            View.OnClickListener bLoeschenListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (burgDialog != null) { burgDialog.dismiss(); }
                    CultLogger.addRecordToLog("Abmelden: Benutzer möchte die Kalendereinträge löschen !",
                                             "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()
                                             [2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                                             Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    // Deletion runs before abmeldenLogout, so the entries are gone before
                    // LogoutTask starts.
                    deleteCalendarEntries(calList);
                    abmeldenLogout();
                }
            };
            // The positive button ("ja") deletes the entries and the negative button ("nein")
            // keeps them.
            burgDialog = BurgAlertDialog.create(BenutzerEinstellungen.this, null, getString(R.string.kalenderEintraegeLoeschenFrage), getString(R.string.ja), bLoeschenListener, getString(R.string.nein), bBehaltenListener, null, false, true);
            burgDialog.show();
        } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity); } }
    }

    /**
     * Deletes each calendar entry by id through CalendarUtil. Every list element must be a decimal
     * integer string, because Integer.parseInt throws for anything else, and that exception is not
     * caught in this method.
     */
    protected void deleteCalendarEntries(ArrayList<String>calList) {
        if (calList.size() > 0) {
            for (int i=0; i < calList.size(); i++) {
                CalendarUtil.deleteCalendarEntry(BenutzerEinstellungen.this,Integer.parseInt(calList.get(i)));
            }
        }
    }

    /**
     * Reads the stored calendar entry ids from CultDbHelper. With none stored, logout starts at
     * once; otherwise the user is asked first whether to delete them.
     */
    protected void checkExistingCalendarEntries() {
        CultDbHelper help = new CultDbHelper(BenutzerEinstellungen.this);
        ArrayList<String> calList = help.getCalendarEntryIds();
        if (calList.size() > 0) {
            showDeleteCalendarEntries(calList);
        } else {
            abmeldenLogout();
        }
    }

    /**
     * First dialog of the logout flow: OK goes on to the calendar entry check, cancel only closes
     * the dialog. An exception while building the dialog is logged and no dialog appears.
     */
    protected void showConfirmAbmelden() {
        try {
            View.OnClickListener bokListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (burgDialog != null) { burgDialog.dismiss(); }
                    checkExistingCalendarEntries();
                }
            };
            View.OnClickListener canListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (burgDialog != null) { burgDialog.dismiss(); }
                }
            };
            String info = getString(R.string.abmeldenInfo);
            // falls Kreditkartendaten vorhanden
            if (prefs.getBoolean("kkAvail",false)) { info = info+"\n"+getString(R.string.abmeldenKKInfo); }
            burgDialog = BurgAlertDialog.create(BenutzerEinstellungen.this,null,info, getString(R.string.ok),bokListener,getString(R.string.abbrechen),canListener,null,false,true);
            burgDialog.show();
        } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity); } }
    }

    // ----------------------------------------------Push-Service---------------------------------------------------

    // fuer Verbindung mit Service
    private PushService mPushService = null;

    // true, wenn Verbindung mit Service besteht
    boolean mIsBound = false;

    BenutzerEinstellungenFrag bef = null; // global, um von onRequestPermissionsResult nutzbar zu sein

    /**
     * Objekt fuer Verbindung zum Service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Receives the binder once bindService has connected. If the cast fails, the exception is
        // logged and mPushService stays null, so LogoutTask would get null.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            try {
                PushService.PushBinder binder = (PushService.PushBinder) service;
                mPushService = binder.getService();
            } catch (Exception e) {
                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            try {
                // After an unexpected disconnect the service reference is cleared so logout does
                // not use a dead service; mIsBound stays true because the binding itself still
                // exists.
                mPushService = null;
            } catch (Exception e) {
                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }
    };

    /**
     * Verbindung zum Service aufbauen
     */
    void doBindService() {
        // mIsBound is set right after bindService returns, before onServiceConnected has run; if
        // bindService throws, the flag stays false and the error is logged.
        try {
            // Establish a connection with the service.  We use an explicit
            // class name because we want a specific service implementation.
            bindService(new Intent(BenutzerEinstellungen.this,PushService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound= true;
        } catch (Exception e) {
            if (mActivity != null) {
                CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Verbindung zum Service trennen
     */
    void doUnbindService() {
        try {
            // Unbinding only when a binding was recorded; unbindService with a connection that is
            // not registered throws IllegalArgumentException.
            if (mIsBound) {
                // Detach our existing connection.
                unbindService(mConnection);
                mIsBound= false;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("Main Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Overrides the drawer position hook with the fixed index 4 for this screen.
     */
    @Override
    protected int getNavDrawerPos() {
        return 4;
    }

    /**
     * Settings fragment built from R.xml.settings. Being a static nested class, it reaches the
     * activity's widgets and state only through the outer class's static fields and through
     * mActivity, which onAttach sets.
     */
    public static class BenutzerEinstellungenFrag extends PreferenceFragment {
        /**
         * Multi-select preference "kalender_wahl_list"; its entries are the device calendars and
         * its values the calendar owner strings.
         */
        BurgMultiSelectListPreference listPreference = null;
        /**
         * List preference "pref_kalender" with the calendar behaviour; the value "nie" disables
         * the calendar selection unless presale dates are turned on.
         */
        BurgListPreference kalenderVerhalten = null;
        /**
         * The host activity from onAttach. It serves as context for permission checks, dialogs and
         * logging, and the catch blocks check it for null.
         */
        Activity mActivity = null;
        /**
         * Copied from the "scrollToKalendar" argument; onCreateView reads it to scroll the list.
         */
        boolean scrollToKalender = false;

        /**
         * Order matters: the arguments are read first, the preference XML must be inflated before
         * init can find any preference, and the static prefs must be set before init reads values
         * from it.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Bundle args = getArguments();
                if (args != null) { scrollToKalender = args.getBoolean("scrollToKalendar"); }

                addPreferencesFromResource(R.xml.settings);
                // Assigns the static prefs shared with the activity; the activity's permission
                // callback and logout dialog depend on this assignment having run.
                prefs = PreferenceManager.getDefaultSharedPreferences(
                        BenutzerEinstellungenFrag.this.getActivity().getApplicationContext());

                // true means that, if the dial code map is still empty, the user also gets a
                // dialog saying it is not loaded yet.
                init(true);
            } catch (Exception e) {
                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Looks up every preference and attaches its listeners and initial values. It runs again
         * with setDefault false when WaitLandesvorwahlTask finishes, which registers the listeners
         * again and reloads the values. The whole body shares one try, so an exception at any step
         * skips all later setup and is only logged.
         */
        public void init(final boolean setDefault) {
            try {
                listPreference = (BurgMultiSelectListPreference) findPreference("kalender_wahl_list");
                if (listPreference != null) {
                    // Fills the calendar choices if both calendar permissions are granted, which
                    // also sets calendarAvailable; otherwise it asks for the permissions.
                    setCalendarListPreferenceData(listPreference, mActivity);

                    listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // The calendar list is reloaded on each click so calendars added since
                            // are offered; returning false lets the default selection dialog open.
                            setCalendarListPreferenceData(listPreference, mActivity);
                            return false;
                        }
                    });

                    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            // The new value is the set of selected calendar owner strings. It is
                            // written to prefs at once so the CalendarUtil calls below see it, and
                            // returning true lets the framework store it as well.
                            Set<String> kalVal = (Set<String>) arg1;
                            prefs.edit().putStringSet("kalender_wahl_list", kalVal).apply();
                            // Runs only on the switch from no calendar selected to at least one:
                            // the pending entries in MainActivity are written out, unless a
                            // per-entry question is still open.
                            if (CalendarUtil.noKalenderSelected && kalVal.size() > 0) { // jetzt ist mindestens 1 Kalender gewaehlt
                                CalendarUtil.noKalenderSelected = false;
                                // pruefe ob schon naechste Frage offen
                                if (!MainActivity.kalenderFrageOffen) { // falls Eintraege nachgetragen werden
                                    // The six MainActivity lists are parallel: index i of each
                                    // describes the same performance, so they must have equal
                                    // lengths.
                                    for (int i = 0; i < MainActivity.kalVorstellungList.size(); i++) {
                                        CalendarUtil.macheKalenderEintragLautEinstellungen(mActivity, MainActivity.kalVorstellungList.get(i), MainActivity.kalHausList.get(i), MainActivity.kalBeginnStrList.get(i), MainActivity.kalEndeStrList.get(i), MainActivity.kalZeitzoneList.get(i), mActivity, MainActivity.kalUnterdrueckeZeitList.get(i).booleanValue());
                                    }
                                    // All six lists are cleared together right after being written
                                    // out, so the same entries are not added twice and the lists
                                    // stay aligned.
                                    MainActivity.kalVorstellungList.clear();
                                    MainActivity.kalHausList.clear();
                                    MainActivity.kalBeginnStrList.clear();
                                    MainActivity.kalEndeStrList.clear();
                                    MainActivity.kalZeitzoneList.clear();
                                    MainActivity.kalUnterdrueckeZeitList.clear();
                                }
                            }
                            // nochmal neu fragen, falls noch Kalenderfragen offen
                            if (MainActivity.kalenderFrageOffen && CalendarUtil.getAnzSelectedCalendar(mActivity) > 0) { kalenderEintragFragen(); }
                            return true;
                        }
                    });
                }

                kalenderVerhalten = (BurgListPreference) findPreference("pref_kalender");
                vorverkaufKalender = (BurgCheckBoxPreference) findPreference("pref_vorverkauf_termine");
                if (vorverkaufKalender != null) {
                    vorverkaufKalender.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            // The calendar selection is enabled when the behaviour is not "nie" or
                            // presale dates are being turned on, and only if calendars are
                            // available. Example: behaviour "nie" with the checkbox switching to
                            // true enables it, provided calendarAvailable is true.
                            listPreference.setEnabled((!kalenderVerhalten.getValue().equals("nie") || arg1.toString().equals("true")) && (calendarAvailable));
                            return true;
                        }
                    });
                }
                if (kalenderVerhalten != null) {
                    kalenderVerhalten.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            String sNewValue = (String) arg1;
                            // Same enable rule as for the presale checkbox, evaluated with the
                            // newly chosen behaviour value.
                            listPreference.setEnabled((!sNewValue.equals("nie") || vorverkaufKalender.isChecked()) && calendarAvailable);
                            // While this listener runs, prefs still hold the old value. So the
                            // existing tickets are checked only on a switch from "nie" to any
                            // other behaviour.
                            if (PreferenceManager.getDefaultSharedPreferences(mActivity).getString("pref_kalender", "").equals("nie") && !sNewValue.equals("nie")) {
                                checkExistingTicketsForCalendar();
                            }
                            return true;
                        }
                    });
                }
                // Initial enabled state, using the same rule as the two listeners above.
                listPreference.setEnabled((!kalenderVerhalten.getValue().equals("nie") || vorverkaufKalender.isChecked()) && (calendarAvailable));
                vorverkaufKalender.setEnabled(calendarAvailable);
                // Without usable calendars, presale dates and calendar behaviour are both forced
                // off and written to prefs, so code reading "pref_kalender" and
                // "pref_vorverkauf_termine" also sees the calendar as off.
                if (!calendarAvailable) {
                    vorverkaufKalender.setChecked(false);
                    prefs.edit().putBoolean("pref_vorverkauf_termine",false).apply();
                    kalenderVerhalten.setValue("nie");
                    kalenderVerhalten.setEnabled(false);
                    prefs.edit().putString("pref_kalender","nie").apply();
                }
                kreditkarteSpeichern = (BurgCheckBoxPreference) findPreference("pref_kreditkarte");
                if (kreditkarteSpeichern != null) {
                    kreditkarteSpeichern.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            boolean b = ((Boolean) arg1).booleanValue();
                            // Only unchecking starts the dialog about deleting stored card data;
                            // the change is accepted in both cases, and the dialog's "No" checks
                            // the box again.
                            if (!b) { checkKKDatenLoeschen(); }
                            return true;
                        }
                    });
                }

                // The category references are kept so the text size listener can rescale their
                // titles.
                benutzerdatenCategory = (BurgPreferenceCategory) findPreference("user_data_settings");
                kalenderCategory = (BurgPreferenceCategory) findPreference("pref_key_storage_settings");
                benachrichtigungenCategory = (BurgPreferenceCategory) findPreference("pref_key_notif_settings");
                schriftCategory = (BurgPreferenceCategory) findPreference("pref_key_schrift_settings");

                einzieher = (BurgPreference) findPreference("pref_einzieher");
                kkEinzCategory = (BurgPreferenceCategory) findPreference("pref_key_kreditkarte_settings");
                if (kkEinzCategory != null) {
                    // Exactly one of the two entries stays in this category: with a direct debit
                    // mandate the credit card checkbox is removed and the category retitled,
                    // otherwise the direct debit entry is removed.
                    if (UserUtils.hatEinzieher) {
                        if (kreditkarteSpeichern != null) { kkEinzCategory.removePreference(kreditkarteSpeichern); }
                        kkEinzCategory.setTitle(getString(R.string.Einziehungsauftrag));
                    } else {
                        if (einzieher != null) { kkEinzCategory.removePreference(einzieher); }
                    }
                }

                tonAbspielen = (BurgCheckBoxPreference) findPreference("pref_notif_sound");
                if (tonAbspielen != null) {
                    // Accepts every change, so the framework stores the sound setting itself.
                    tonAbspielen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            return true;
                        }
                    });
                }

                vibrieren = (BurgCheckBoxPreference) findPreference("pref_notif_vibrate");
                if (vibrieren != null) {
                    // Accepts every change, so the framework stores the vibration setting itself.
                    vibrieren.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            return true;
                        }
                    });
                }

                sicherheitCategory = (BurgPreferenceCategory) findPreference("pref_key_sicherheit_settings");
                sicherheit = (BurgPreference) findPreference("pref_virencheck");
                if (sicherheit != null) {
                    sicherheit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Each click starts a new SafetynetTask on the thread pool; the task
                            // shows a spinner until the SafetyNet result arrives.
                            SafetynetTask stask = new SafetynetTask(BenutzerEinstellungenFrag.this.getActivity().getApplicationContext(),BenutzerEinstellungenFrag.this.getActivity());
                            stask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                            return true;
                        }
                    });
                }
                bonuspunkte = (BurgPreference) findPreference("pref_bonuspunkte");
                if (bonuspunkte != null) {
                    bonuspunkte.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Each click starts a new BonuspunkteTask on the thread pool; it
                            // queries the server and then shows the points dialog.
                            BonuspunkteTask bpt = new BonuspunkteTask(BenutzerEinstellungenFrag.this.getActivity().getApplicationContext(),BenutzerEinstellungenFrag.this.getActivity());
                            bpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                            return true;
                        }
                    });
                }
                aboCategory = (BurgPreferenceCategory) findPreference("pref_key_abos_zyklen");
                abokartenInApp = (BurgCheckBoxPreference) findPreference("pref_abos_zyklen");
                if (abokartenInApp != null) {
                    // The subscription checkbox stays disabled until AboCheckTask or AboChangeTask
                    // finds that the server allows the user to change it.
                    abokartenInApp.setEnabled(false);
                    String lText = prefs.getString("aboMenuText","");
                    // A non-empty "aboMenuText" from prefs replaces the XML summary.
                    if (!lText.equals("")) { abokartenInApp.setSummary(lText); }
                    boolean handleTickets = prefs.getBoolean("handleTickets",false);
                    // Without "handleTickets" there is no server check and no listener, so the
                    // checkbox stays disabled.
                    if (handleTickets)  {
                        // Test ob Berechtigung zum Umschalten besteht
                        AboCheckTask actask = new AboCheckTask();
                        actask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                        abokartenInApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                                boolean bNewValue = ((Boolean) arg1).booleanValue();
                                setAboChange(bNewValue);
                                // setAboChange resets setUserDataRetval to false and only the
                                // dialog's OK sets it true, so at this point the value is false
                                // and the framework does not store the change;
                                // AboChangeTask.onPostExecute sets the checkbox state later.
                                return setUserDataRetval;
                            }
                        });
                    }
                }

                // Decides which lock option remains: fingerprint when it is usable, otherwise the
                // code lock.
                boolean fpNotAvail = false;
                fingerabdruckVerwenden = (BurgCheckBoxPreference) findPreference("pref_fingerprint");
                if (fingerabdruckVerwenden != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FingerprintManager fingerprintManager = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                        // Without the fingerprint permission, the reason dialog is shown if the
                        // platform asks for a rationale or if it was never shown (the flag
                        // "fingerprintReasonShown" is stored); otherwise the permission is
                        // requested directly with code 107.
                        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.USE_FINGERPRINT) || !prefs.getBoolean("fingerprintReasonShown",false)) {
                                prefs.edit().putBoolean("fingerprintReasonShown",true).apply();
                                PermissionUtil.showPermissonReason(mActivity.getString(R.string.useFingerprintReason),mActivity,Manifest.permission.USE_FINGERPRINT,107,true);
                            } else {
                                PermissionUtil.requestPermission(mActivity,Manifest.permission.USE_FINGERPRINT,107);
                            }
                        } else {
                            // With the permission granted but no sensor present, fingerprint
                            // counts as unavailable; when the permission is missing, the option is
                            // kept.
                            if (!fingerprintManager.isHardwareDetected()) { fpNotAvail = true; }
                        }
                        fingerabdruckVerwenden.setChecked(prefs.getBoolean("checkFingerprint",false));
                        // This listener always returns false, so the framework never stores the
                        // change; the code sets the checkbox and "checkFingerprint" itself in each
                        // branch.
                        fingerabdruckVerwenden.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Without the permission the click has no effect and the box
                                    // keeps its state.
                                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                                        boolean bNewValue = ((Boolean) arg1).booleanValue();
                                        if (bNewValue) {
                                            // Turning on needs at least one enrolled fingerprint;
                                            // otherwise an info dialog appears and the option
                                            // stays off.
                                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                                prefs.edit().putBoolean("checkFingerprint", bNewValue).apply();
                                                fingerabdruckVerwenden.setChecked(true);
                                            } else {
                                                View.OnClickListener bOKListener = new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        virenschutzDialog.dismiss();
                                                    }
                                                };
                                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.keineFingerabdruecke), getString(R.string.ok), bOKListener, null, null);
                                                virenschutzDialog.show();
                                                prefs.edit().putBoolean("checkFingerprint", false).apply();
                                                fingerabdruckVerwenden.setChecked(false);
                                            }
                                        } else {
                                            // Turning off needs a successful authentication, and
                                            // getFarListener applies the result. With no enrolled
                                            // fingerprints left, the option is simply switched
                                            // off.
                                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                                // One CancellationSignal is shared by the cancel
                                                // button, the dialog's cancel listener and the auth
                                                // listener, so any of them can stop the running
                                                // authentication.
                                                final CancellationSignal cancelSignal = new CancellationSignal();
                                                // Der Benutzer muss den alten Fingerabdruck nochmal identifizieren
                                                View.OnClickListener bCancelListener = new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                            cancelSignal.cancel();
                                                        }
                                                        virenschutzDialog.dismiss();
                                                    }
                                                };
                                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dismiss) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                            cancelSignal.cancel();
                                                        }
                                                        virenschutzDialog.dismiss();
                                                    }
                                                };

                                                // The dialog has only a cancel button;
                                                // cancelListener covers closing it without that
                                                // button, and it too cancels the authentication.
                                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.BitteIdentifizierenFingerabdruck), null, null, getString(R.string.abbrechen), bCancelListener, cancelListener, true, true);
                                                virenschutzDialog.show();
                                                FingerprintAuth fa = new FingerprintAuth();
                                                // The last argument is the message FingerprintAuth
                                                // uses on a key error.
                                                fa.startAuth(mActivity, fingerprintManager, cancelSignal, getFarListener(cancelSignal), mActivity.getString(R.string.schluesselFehler));
                                            } else { // keine Fingerabdruecke vorhanden
                                                prefs.edit().putBoolean("checkFingerprint", false).apply();
                                                fingerabdruckVerwenden.setChecked(false);
                                            }
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                    } else {
                        // Below API level 23 there is no fingerprint API, so the code lock is
                        // offered instead.
                        fpNotAvail = true;
                    }
                    codeVerifizieren = (BurgCheckBoxPreference) findPreference("pref_code");
                    // Fingerprint unavailable: its checkbox is removed and "checkFingerprint"
                    // forced to false, and the code lock checkbox is set up instead.
                    if (fpNotAvail) {
                        sicherheitCategory.removePreference(fingerabdruckVerwenden);
                        prefs.edit().putBoolean("checkFingerprint",false).apply();
                        if (codeVerifizieren != null) {
                            codeVerifizieren.setChecked(prefs.getBoolean("checkCode",false));
                            codeVerifizieren.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                                    // The stored "checkCode" at click time picks the dialog: when
                                    // on, the existing code is asked for to turn it off; when off,
                                    // a new code is asked for twice.
                                    final boolean checkIsOn = prefs.getBoolean("checkCode", false);
                                    View.OnClickListener bOKListener = new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                if (burgDialog != null) {
                                                    burgDialog.dismiss();
                                                }
                                                if (checkIsOn) {
                                                    BurgAlertDialog.hideKeyboard();
                                                    // The entered code is hashed with SHA-1 and compared
                                                    // with the stored hash "checkCodeStr"; on a match
                                                    // both keys are cleared and the box unchecked.
                                                    String sha1code = EncryptUtil.getSha1(BurgAlertDialog.getEditText().getText().toString());
                                                    if (sha1code.equals(prefs.getString("checkCodeStr", ""))) {
                                                        prefs.edit().putBoolean("checkCode", false).apply();
                                                        prefs.edit().putString("checkCodeStr", "").apply();
                                                        codeVerifizieren.setChecked(false);
                                                    } else {
                                                        showCodeUngueltig(getString(R.string.CodeUngueltig));
                                                    }
                                                } else {
                                                    String s1 = CodeAlertDialog.getEditText().getText().toString();
                                                    String s2 = CodeAlertDialog.getEdit2Text().getText().toString();
                                                    // Both entries must be identical; only the SHA-1
                                                    // hash of the code is stored, never the plain code.
                                                    if (s1.equals(s2)) {
                                                        prefs.edit().putBoolean("checkCode", true).apply();
                                                        String sha1code = EncryptUtil.getSha1(s1);
                                                        prefs.edit().putString("checkCodeStr", sha1code).apply();
                                                        codeVerifizieren.setChecked(true);
                                                    } else {
                                                        showCodeUngueltig(getString(R.string.CodesStimmenNichtUeberein));
                                                    }
                                                }
                                            } catch (Exception e1) {
                                            }
                                        }
                                    };
                                    View.OnClickListener bCancelListener = new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (burgDialog != null) {
                                                burgDialog.dismiss();
                                            }
                                            if (checkIsOn) {
                                                BurgAlertDialog.hideKeyboard();
                                            }
                                        }
                                    };
                                    if (checkIsOn) {
                                        burgDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.CodeEingebenUmAuszuschalten), getString(R.string.ok), bOKListener, getString(R.string.abbrechen), bCancelListener, null, false, true, true);
                                    } else {
                                        burgDialog = CodeAlertDialog.create(mActivity, getString(R.string.CodeFuerVerifizierenEingeben), getString(R.string.CodeWiederholen), getString(R.string.ok), bOKListener, getString(R.string.abbrechen), bCancelListener, null, false, true);
                                    }
                                    burgDialog.show();
                                    // Returning false leaves the checkbox as it is; only the OK
                                    // handler above changes it after the code check.
                                    return false;
                                }
                            });
                        }
                    } else {
                        prefs.edit().putBoolean("checkCode",false).apply();
                        if (codeVerifizieren != null) { sicherheitCategory.removePreference(codeVerifizieren); }
                    }
                }

                // Personal data fields all follow one pattern: the value stored in prefs is shown
                // through Html.fromHtml, and a change goes to setUserData with the server field
                // name, the new text and a label for the confirmation dialog.
                vornameETP = (BurgEditTextPreference) findPreference("pref_vorname");
                if (vornameETP != null) {
                    vorname = prefs.getString("vorname", "");
                    vornameETP.setText(Html.fromHtml(vorname).toString());
                    vornameETP.setSummary(Html.fromHtml(vorname));
                    vornameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("vorname", (String) arg1, getString(R.string.vorname));
                            // The value is false when this returns, because the dialog is not
                            // answered yet; the field shows the new value only after
                            // getSudrListener reports that the server call succeeded.
                            return setUserDataRetval;
                        }
                    });
                }
                nachnameETP = (BurgEditTextPreference) findPreference("pref_nachname");
                if (nachnameETP != null) {
                    nachname = prefs.getString("nachname", "");
                    nachnameETP.setText(Html.fromHtml(nachname).toString());
                    nachnameETP.setSummary(Html.fromHtml(nachname));
                    nachnameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("nachname", (String) arg1, getString(R.string.nachname));
                            return setUserDataRetval;
                        }
                    });
                }
                kundennummerETP = (BurgEditTextPreference) findPreference("pref_knr");
                if (kundennummerETP != null) {
                    // Loads the static customer number; the fields below use it for their enabled
                    // state, so this block must stay before them. Editing is allowed only for a
                    // number above zero.
                    kundennummer = prefs.getLong("kundennummer", 0);
                    kundennummerETP.setSummary(Long.toString(kundennummer));
                    // The customer number is shown but can never be edited.
                    kundennummerETP.setEnabled(false);
                    vornameETP.setEnabled(kundennummer > 0);
                    nachnameETP.setEnabled(kundennummer > 0);
                }
                emailETP = (BurgEditTextPreference) findPreference("pref_email");
                if (emailETP != null) {
                    email = prefs.getString("email", "");
                    emailETP.setText(Html.fromHtml(email).toString());
                    emailETP.setSummary(Html.fromHtml(email));
                    emailETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("email", (String) arg1, getString(R.string.e_mail));
                            return setUserDataRetval;
                        }
                    });
                    emailETP.setEnabled(kundennummer > 0);
                }
                loginnameETP = (BurgEditTextPreference) findPreference("pref_loginname");
                if (loginnameETP != null) {
                    loginname = prefs.getString("loginname", "");
                    loginnameETP.setText(Html.fromHtml(loginname).toString());
                    loginnameETP.setSummary(Html.fromHtml(loginname));
                    loginnameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("loginname", (String) arg1, getString(R.string.loginname));
                            return setUserDataRetval;
                        }
                    });
                    loginnameETP.setEnabled(kundennummer > 0);
                }
                plzETP = (BurgEditTextPreference) findPreference("pref_plz");
                if (plzETP != null) {
                    plz = prefs.getString("plz", "");
                    plzETP.setText(Html.fromHtml(plz).toString());
                    plzETP.setSummary(Html.fromHtml(plz));
                    plzETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("plz", (String) arg1, getString(R.string.plz));
                            return setUserDataRetval;
                        }
                    });
                    plzETP.setEnabled(kundennummer > 0);
                }
                ortETP = (BurgEditTextPreference) findPreference("pref_ort");
                if (ortETP != null) {
                    ort = prefs.getString("ort", "");
                    ortETP.setText(Html.fromHtml(ort).toString());
                    ortETP.setSummary(Html.fromHtml(ort));
                    ortETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("ort", (String) arg1, getString(R.string.Ort));
                            return setUserDataRetval;
                        }
                    });
                    ortETP.setEnabled(kundennummer > 0);
                }
                strasseETP = (BurgEditTextPreference) findPreference("pref_str");
                if (strasseETP != null) {
                    strasse = prefs.getString("strasse", "");
                    strasseETP.setText(Html.fromHtml(strasse).toString());
                    strasseETP.setSummary(Html.fromHtml(strasse));
                    strasseETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("strasse", (String) arg1, getString(R.string.strasse));
                            return setUserDataRetval;
                        }
                    });
                    strasseETP.setEnabled(kundennummer > 0);
                }
                gebDatumETP = (BurgEditTextPreference) findPreference("pref_gebdat");
                if (gebDatumETP != null) {
                    gebDatum = prefs.getString("gebDatum", "");
                    gebDatumETP.setText(gebDatum);
                    gebDatumETP.setSummary(gebDatum);
                    gebDatumETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            setUserData("gebDatum", (String) arg1, getString(R.string.Geburtsdatum));
                            return setUserDataRetval;
                        }
                    });
                    gebDatumETP.setEnabled(kundennummer > 0);
                }
                // Country dial code list. Its entries are the keys of UserUtils.landVorwahlKzMap,
                // which are shown as they are.
                landVorwahl1LP = (BurgListPreference) findPreference("pref_landVorwahl1");
                if (landVorwahl1LP != null) {
                    setLandVorwahlPreferenceData(landVorwahl1LP, setDefault);
                    landVorwahl1LP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            // The selected key is kept in a static field so getSudrListener can
                            // later build the "+"-prefixed summary from it; the server receives
                            // the code found for the key in landVorwahlKzMap.
                            landVorwahlSelection = (String) arg1;
                            String sVorwahlKz = UserUtils.landVorwahlKzMap.get(landVorwahlSelection);
                            setUserData("landVorwahlTel1", sVorwahlKz, getString(R.string.Land_Vorwahl));
                            return setUserDataRetval;
                        }
                    });
                    landVorwahl1LP.setEnabled(kundennummer > 0);
                }
                vorwahl1ETP = (BurgEditTextPreference) findPreference("pref_vorwahl1");
                if (vorwahl1ETP != null) {
                    // Numeric fields are stored as longs and shown with Long.toString, so a
                    // missing value appears as "0".
                    vorwahl1 = prefs.getLong("vorwahlTel1", 0);
                    vorwahl1ETP.setText(Long.toString(vorwahl1));
                    vorwahl1ETP.setSummary(Long.toString(vorwahl1));
                    vorwahl1ETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            try {
                                // A NumberFormatException from this call is swallowed, and
                                // setUserDataRetval keeps whatever value it had.
                                setUserData("vorwahlTel1", (String) arg1, getString(R.string.Vorwahl));
                            } catch (NumberFormatException n) {
                            }
                            return setUserDataRetval;
                        }
                    });
                    vorwahl1ETP.setEnabled(kundennummer > 0);
                }
                tel1ETP = (BurgEditTextPreference) findPreference("pref_tel1");
                if (tel1ETP != null) {
                    tel1 = prefs.getLong("tel1", 0);
                    tel1ETP.setText(Long.toString(tel1));
                    tel1ETP.setSummary(Long.toString(tel1));
                    tel1ETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            try {
                                setUserData("tel1", (String) arg1, getString(R.string.telefonnummer));
                            } catch (NumberFormatException n) {
                            }
                            return setUserDataRetval;
                        }
                    });
                    tel1ETP.setEnabled(kundennummer > 0);
                }

                // Changing the text size rescales the two header views and every known preference
                // at once, without recreating the screen.
                textSizeLP = (BurgListPreference) findPreference("pref_schriftgroesse");
                if (textSizeLP != null) {
                    textSizeLP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference arg0, Object arg1) {
                            try {
                                // Header views use base sizes of 24 and 18 plus the increase
                                // TextUtil returns for the chosen value; for example an increase
                                // of 2 gives 26 and 20.
                                beendenView.setTextSize(TextUtil.getTextIncreaseByValue((String) arg1) + 24);
                                abmeldenButton.setTextSize(TextUtil.getTextIncreaseByValue((String) arg1) + 18);
                                beendenView.setTextSize(TextUtil.getTextIncreaseByValue((String) arg1) + 24);
                                abmeldenButton.setTextSize(TextUtil.getTextIncreaseByValue((String) arg1) + 18);
                                vornameETP.correctTextSize((String) arg1);
                                nachnameETP.correctTextSize((String) arg1);
                                emailETP.correctTextSize((String) arg1);
                                loginnameETP.correctTextSize((String) arg1);
                                plzETP.correctTextSize((String) arg1);
                                ortETP.correctTextSize((String) arg1);
                                strasseETP.correctTextSize((String) arg1);
                                kundennummerETP.correctTextSize((String) arg1);
                                gebDatumETP.correctTextSize((String) arg1);
                                vorwahl1ETP.correctTextSize((String) arg1);
                                tel1ETP.correctTextSize((String) arg1);

                                // If the value cannot be parsed, the NumberFormatException skips
                                // all remaining rescaling calls, and the new value is still
                                // accepted.
                                kreditkarteSpeichern.correctTextSize((String) arg1);
                                tonAbspielen.correctTextSize((String) arg1);
                                vibrieren.correctTextSize((String) arg1);
                                kkEinzCategory.correctTextSize((String) arg1);
                                einzieher.correctTextSize((String) arg1);
                                landVorwahl1LP.correctTextSize((String) arg1);
                                textSizeLP.correctTextSize((String) arg1);
                                kalenderVerhalten.correctTextSize((String) arg1);
                                listPreference.correctTextSize((String) arg1);
                                vorverkaufKalender.correctTextSize((String) arg1);
                                benutzerdatenCategory.correctTextSize((String) arg1);
                                kalenderCategory.correctTextSize((String) arg1);
                                benachrichtigungenCategory.correctTextSize((String) arg1);
                                schriftCategory.correctTextSize((String) arg1);
                            } catch (NumberFormatException n) {
                            }
                            return true;
                        }
                    });
                }
            } catch (Exception e) {  if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity); } }
        }

        /**
         * Calls the superclass to build the preference list; when scrolling to the calendar part
         * was requested, the list's selection is moved after the view is attached.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result = super.onCreateView(inflater, container, savedInstanceState);
            if (result != null) {
                ListView lv = (ListView) result.findViewById(android.R.id.list);
                if (lv != null) {
                    if (scrollToKalender) {
                        // The target row is fixed at list position 14; it depends on the order of
                        // preferences and categories in R.xml.settings, so adding or removing
                        // entries above it shifts the target.
                        final int SCROLL_BKGRD = 14;
                        // Posted to the list's message queue so it runs after the list has been
                        // laid out with its items.
                        lv.post(new Runnable() {
                            @Override
                            public void run() {
                                lv.requestFocusFromTouch();
                                lv.setSelection(SCROLL_BKGRD);
                                lv.requestFocus();
                            }
                        });
                    }
                }
            }
            return result;
        }

        /**
         * Turns a SafetyNet result into a dialog: status false asks the user to turn on virus
         * protection; null or empty means no harmful apps; otherwise the label is followed by one
         * package name per line.
         */
        public SafetyNetUtil.SafetyNetReadyListener getSfnListener() {
            return new SafetyNetUtil.SafetyNetReadyListener() {
                @Override
                public void onFinished(boolean status, List<HarmfulAppsData> apps) {
                    try {
                        View.OnClickListener bOKListener = new View.OnClickListener() {
                            public void onClick(View v) {
                                virenschutzDialog.dismiss();
                            }
                        };
                        if (!status) {
                            virenschutzDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.VirenschutzAktivieren), getString(R.string.ok), bOKListener, null, null);
                        } else {
                            if (apps == null || apps.isEmpty()) {
                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.KeineGefaehrlichenApps), getString(R.string.ok), bOKListener, null, null);
                            } else {
                                String gefAppsStr = getString(R.string.GefaehrlicheApps);
                                for (HarmfulAppsData app : apps) {
                                    gefAppsStr += "\n"+app.apkPackageName;
                                }
                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, gefAppsStr, getString(R.string.ok), bOKListener, null, null);
                            }
                        }
                        virenschutzDialog.show();
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("Main Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            };
        }

        /**
         * Called by the activity after a calendar permission is granted; it reloads the calendar
         * list, which sets calendarAvailable, and enables or disables the two calendar preferences
         * to match.
         */
        public void enableCalendar() {
            try {
                setCalendarListPreferenceData(listPreference,mActivity);
                kalenderVerhalten.setEnabled(calendarAvailable);
                vorverkaufKalender.setEnabled(calendarAvailable);
            } catch (Exception e) {
                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Asks for confirmation and then sends one personal data field to the server.
         * setUserDataRetval is set to false at the start and becomes true only on OK; with no
         * connection an info dialog appears and nothing is sent.
         */
        public void setUserData(final String feldname, final String feldwert, String feldtext) {
            setUserDataRetval = false;
            try {

                if (NetworkUtil.isConnectionAvailable(BenutzerEinstellungenFrag.this.getActivity().getApplicationContext())) {
                    // The resource string takes two format arguments: first the field label, then
                    // the new value.
                    String tString = String.format(getString(R.string.aendernAuf),feldtext,feldwert);
                    View.OnClickListener bOKListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            burgDialog.dismiss();
                            setUserDataRetval = true;

                            // The task gets the server field name and the value; its result goes
                            // to getSudrListener, which updates prefs and the UI only on success.
                            SendUserDataTask ad = new SendUserDataTask(feldname,feldwert,BenutzerEinstellungenFrag.this.getActivity().getApplicationContext(),BenutzerEinstellungenFrag.this.getActivity(),getSudrListener(),null);
                            ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                        }
                    };
                    View.OnClickListener bCancelListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            burgDialog.dismiss();
                        }
                    };
                    burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(), null, tString, getString(R.string.ok), bOKListener, getString(R.string.abbrechen), bCancelListener);
                    burgDialog.show();
                } else {
                    View.OnClickListener bOKListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            burgDialog.dismiss();
                        }
                    };
                    burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(),null,BenutzerEinstellungenFrag.this.getActivity().getString(R.string.BenutzerdatenAendernNichtMoeglich),getString(R.string.ok),bOKListener,null,null);
                    burgDialog.show();
                }
            } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity); } }
        }

        /**
         * Handles the server's reply: a non-empty result string is shown as an error; an empty one
         * means success, and the field name picks which pref key, UserUtils field and preference
         * widget are updated. Unknown field names change nothing.
         */
        public SendUserDataTask.SendUserDataReadyListener getSudrListener() {
            return new SendUserDataTask.SendUserDataReadyListener() {
                @Override
                public void onFinished(String result,String field,String value) {
                    try {
                        if (!result.equals("")) {
                            showUserDataFehler(result);
                        } else {
                        // Test, welches Feld gerade geaendert wurde ...
                            if (field.equals("vorname")) {
                                prefs.edit().putString("vorname",value).apply();
                                UserUtils.vorname = value;
                                vornameETP.setSummary(Html.fromHtml(value));
                                vornameETP.setText(Html.fromHtml(value).toString());
                            } else if (field.equals("nachname")) {
                                prefs.edit().putString("nachname",value).apply();
                                nachnameETP.setSummary(Html.fromHtml(value));
                                nachnameETP.setText(Html.fromHtml(value).toString());
                                UserUtils.nachname = value;
                            } else if (field.equals("email")) {
                                prefs.edit().putString("email", value).apply();
                                emailETP.setSummary(Html.fromHtml(value));
                                emailETP.setText(Html.fromHtml(value).toString());
                                UserUtils.email = value;
                            } else if (field.equals("loginname")) {
                                prefs.edit().putString("loginname", value).apply();
                                loginnameETP.setSummary(Html.fromHtml(value));
                                loginnameETP.setText(Html.fromHtml(value).toString());
                                UserUtils.loginname = value;
                            } else if (field.equals("ort")) {
                                prefs.edit().putString("ort", value).apply();
                                ortETP.setSummary(Html.fromHtml(value));
                                ortETP.setText(Html.fromHtml(value).toString());
                                UserUtils.ort = value;
                            } else if (field.equals("plz")) {
                                prefs.edit().putString("plz", value).apply();
                                plzETP.setSummary(Html.fromHtml(value));
                                plzETP.setText(Html.fromHtml(value).toString());
                                UserUtils.plz = value;
                            } else if (field.equals("strasse")) {
                                prefs.edit().putString("strasse", value).apply();
                                strasseETP.setSummary(Html.fromHtml(value));
                                strasseETP.setText(Html.fromHtml(value).toString());
                                UserUtils.strasse = value;
                            } else if (field.equals("gebDatum")) {
                                prefs.edit().putString("gebDatum", value).apply();
                                gebDatumETP.setSummary(Html.fromHtml(value));
                                gebDatumETP.setText(Html.fromHtml(value).toString());
                                UserUtils.gebDatum = value;
                            } else if (field.equals("landVorwahlTel1")) {
                                // Builds the "+"-prefixed dial code from the selected key: the
                                // text before the first "(" is prefixed with "+" and trimmed, so a
                                // key such as "49 (X)" gives "+49". A key without "(" makes
                                // substring throw, which is logged and no update follows.
                                String sVorwahl1 = ("+" + landVorwahlSelection.substring(0, landVorwahlSelection.indexOf("("))).trim();
                                prefs.edit().putString("landVorwahlTel1", sVorwahl1).apply();
                                UserUtils.landVorwahlTel1 = sVorwahl1;
                                landVorwahl1LP.setSummary(sVorwahl1);
                                landVorwahl1LP.setValue(landVorwahlSelection);
                                // UserUtils keeps two forms: the "+"-prefixed code for display and
                                // the raw code that was sent to the server.
                                UserUtils.landKzVorwahlTel1 = value;
                            } else if (field.equals("tel1")) {
                                try {
                                    // A value that is not a valid long leaves the stored value,
                                    // the widget and UserUtils unchanged.
                                    tel1 = Long.parseLong(value);
                                    prefs.edit().putLong("tel1", tel1).apply();
                                    tel1ETP.setSummary(value);
                                    tel1ETP.setText(value);
                                    UserUtils.tel1 = tel1;
                                } catch (NumberFormatException e) {
                                }
                            } else if (field.equals("vorwahlTel1")) {
                                try {
                                    vorwahl1 = Long.parseLong(value);
                                    prefs.edit().putLong("vorwahlTel1", vorwahl1).apply();
                                    vorwahl1ETP.setSummary(value);
                                    vorwahl1ETP.setText(value);
                                    UserUtils.vorwahlTel1 = vorwahl1;
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    } catch (Exception e) { CultLogger.addRecordToLog("Benutzereinstellungen Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity); }
                }
            };
        }

        /**
         * One-button dialog showing an error text from the server.
         */
        protected void showUserDataFehler(String errText) {
            View.OnClickListener bOKListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            };
            burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(),null,errText,getString(R.string.ok),bOKListener,null,null);
            burgDialog.show();
        }

        /**
         * Confirms and then requests a change of the subscription setting. The dialog text comes
         * from prefs ("aboActivationText" or "aboDeactivationText") and falls back to resource
         * strings when empty. Like setUserData, it resets setUserDataRetval to false and sets it
         * true only on OK.
         */
        protected void setAboChange(final boolean bNewValue) {
            setUserDataRetval = false;
            try {
                if (NetworkUtil.isConnectionAvailable(BenutzerEinstellungenFrag.this.getActivity().getApplicationContext())) {
                    // This local handle shadows the static prefs field for the rest of the method.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BenutzerEinstellungenFrag.this.getActivity());
                    String tString = "";
                    if (bNewValue) {
                        tString = prefs.getString("aboActivationText","");
                        if (tString.equals("")) { tString = getString(R.string.Meine_Abokarten_In_App_aktivieren); }
                    } else {
                        tString = prefs.getString("aboDeactivationText","");
                        if (tString.equals("")) { tString = getString(R.string.Meine_Abokarten_In_App_deaktivieren); }
                    }
                    View.OnClickListener bOKListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            burgDialog.dismiss();
                            setUserDataRetval = true;

                            AboChangeTask ad = new AboChangeTask(bNewValue);
                            ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                        }
                    };
                    View.OnClickListener bCancelListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            burgDialog.dismiss();
                        }
                    };
                    burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(), null, tString, getString(R.string.ok), bOKListener, getString(R.string.abbrechen), bCancelListener);
                    burgDialog.show();
                } else {
                    View.OnClickListener bOKListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            burgDialog.dismiss();
                        }
                    };
                    burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(),null,BenutzerEinstellungenFrag.this.getActivity().getString(R.string.EinstellungAendernNichtMoeglich),getString(R.string.ok),bOKListener,null,null);
                    burgDialog.show();
                }
            } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity); } }
        }

        /**
         * Shows the question for the first pending calendar entry. Yes and No each handle that
         * entry, which removes it, and then call this method again, so the questions go through
         * the list one by one and stop when it is empty.
         */
        protected void kalenderEintragFragen() {
            try {
                View.OnClickListener bJaListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            handleKalenderFrageAntwort(true);
                            // The answer must be handled before the next call, because handling
                            // removes index 0 and moves the next entry to the front.
                            kalenderDialog.dismiss();
                            kalenderEintragFragen();
                        } catch (Exception e) {
                            CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                        }
                    }
                };
                View.OnClickListener bNeinListener = new View.OnClickListener() {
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
                if (MainActivity.kalVorstellungList.size() > 0) {
                    String datum = "";
                    String uhrzeit = "";
                    // The start text is split at its first blank: the part before it is the date,
                    // the rest the time. A text without a blank, or starting with one, is used
                    // whole as the date with an empty time.
                    int blPos = MainActivity.kalBeginnStrList.get(0).indexOf(" ");
                    if (blPos > 0) {
                        datum = MainActivity.kalBeginnStrList.get(0).substring(0, blPos);
                        uhrzeit = MainActivity.kalBeginnStrList.get(0).substring(blPos + 1);
                    } else {
                        datum = MainActivity.kalBeginnStrList.get(0);
                    }
                    String tString = String.format(getString(R.string.InKalenderEintragenFrage), MainActivity.kalVorstellungList.get(0), datum, uhrzeit);
                    kalenderDialog = BurgAlertDialog.create(mActivity, null, tString, getString(R.string.ja), bJaListener, getString(R.string.nein), bNeinListener, null, false);
                    kalenderDialog.show();
                }
            } catch (Exception e) { CultLogger.addRecordToLog("TICKETLISTE Exception:"+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity); }
        }

        /**
         * Clears the open-question flag, optionally creates the calendar entry for index 0, and
         * then removes index 0 from all six parallel lists so they stay aligned. On empty lists,
         * get or remove throws, which is logged.
         */
        protected void handleKalenderFrageAntwort(boolean antwortJa) {
            try {
                MainActivity.kalenderFrageOffen = false;
                if (antwortJa) {
                    CalendarUtil.macheKalenderEintragLautEinstellungen(mActivity,MainActivity.kalVorstellungList.get(0),MainActivity.kalHausList.get(0),MainActivity.kalBeginnStrList.get(0),MainActivity.kalEndeStrList.get(0),MainActivity.kalZeitzoneList.get(0),mActivity,MainActivity.kalUnterdrueckeZeitList.get(0).booleanValue());
                }
                MainActivity.kalVorstellungList.remove(0);
                MainActivity.kalHausList.remove(0);
                MainActivity.kalBeginnStrList.remove(0);
                MainActivity.kalEndeStrList.remove(0);
                MainActivity.kalZeitzoneList.remove(0);
                MainActivity.kalUnterdrueckeZeitList.remove(0);
            } catch (Exception e) { CultLogger.addRecordToLog("handleKalenderFrageAntwort Exception:"+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity); }
        }

        /**
         * Decides whether to offer adding entries for existing tickets: it stops at the first
         * ticket that is not found in a selected calendar. With no calendar selected, any ticket
         * means entries are needed; with no tickets, nothing is offered.
         */
        protected void checkExistingTicketsForCalendar() {
            Set<String> calendarList = new HashSet<String>();
            calendarList = PreferenceManager.getDefaultSharedPreferences(mActivity).getStringSet("kalender_wahl_list", calendarList);
            CultDbHelper help = new CultDbHelper(mActivity);
            ArrayList<HashMap<String, String>> ticketList = help.getFilteredTicketList(null, "", "", 1, getString(R.string.Alle), mActivity);
            boolean calendarEntriesNeeded = false;
            for (int i = 0; i < ticketList.size() && !calendarEntriesNeeded; i++) {
                GregorianCalendar calendar = null;
                calendar = CalendarUtil.convertPkpassDatum(ticketList.get(i).get("datum"));
                // The start is cloned so it is not changed; the search window runs from the ticket
                // start to 6 hours later, so a start at 20:00 is searched up to 02:00.
                GregorianCalendar calendarNextDay = (GregorianCalendar) calendar.clone();
                calendarNextDay.add(GregorianCalendar.HOUR_OF_DAY, 6);
                if (calendarList.size() > 0) {
                    Iterator<String> it = calendarList.iterator();
                    while (it.hasNext() && !calendarEntriesNeeded) {
                        ArrayList<Integer> vorstList = CalendarUtil.vorstIsInCalendar(mActivity, calendar, calendarNextDay, ticketList.get(i).get("vorstellung"), it.next());
                        // An empty result means the performance was not found in this calendar,
                        // which is enough to offer adding entries.
                        if (vorstList.size() <= 0) {
                            calendarEntriesNeeded = true;
                        }
                    }
                } else {
                    calendarEntriesNeeded = true; // kein Kalender gewaehlt
                }
            }
            if (calendarEntriesNeeded) {
                showAddCalendarEntries();
            }
        }

        /**
         * Creates one calendar entry for every ticket in the list. The title is the performance
         * name, a label and the invoice's "gfNr", the location is the house, and the time zone is
         * fixed. Whether an entry already exists is not checked here.
         */
        protected void addCalendarEntries() {
            CultDbHelper help = new CultDbHelper(mActivity);
            ArrayList<HashMap<String, String>> ticketInfoList = help.getFilteredTicketList(null, "", "", 1, getString(R.string.Alle), mActivity);
            for (int i=0;i<ticketInfoList.size();i++) {
                HashMap<String,String> ticketInfo = help.getRechnungInfoFuerTicketAnzeige(help.getRechnungfileForTicket(ticketInfoList.get(i).get("filename")));
                GregorianCalendar calendar = null;
                calendar = CalendarUtil.convertPkpassDatum(ticketInfoList.get(i).get("datum"));
                String von = CalendarUtil.formatCalendar(calendar,mActivity);
                GregorianCalendar calendarNextDay = (GregorianCalendar) calendar.clone();
                // Entries last 3 hours from the ticket start, so 19:30 gives an end of 22:30.
                calendarNextDay.add(GregorianCalendar.HOUR_OF_DAY, 3);
                String bis = CalendarUtil.formatCalendar(calendarNextDay,mActivity);
                String zeitzone = "Europe/Vienna";
                CalendarUtil.macheKalenderEintragLautEinstellungen(null,ticketInfoList.get(i).get("vorstellung")+" "+getString(R.string.Geschaeftsfall)+" "+ticketInfo.get("gfNr"),ticketInfoList.get(i).get("haus"),von,bis,zeitzone,mActivity,false);
            }
        }

        /**
         * Asks whether entries for existing tickets should be added; the text depends on whether
         * any calendar is selected yet, and Yes runs addCalendarEntries.
         */
        protected void showAddCalendarEntries() {
            try {
                View.OnClickListener bNeinListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (burgDialog != null) { burgDialog.dismiss(); }
                    }
                };
                View.OnClickListener bJaListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (burgDialog != null) {
                            burgDialog.dismiss();
                        }
                        addCalendarEntries();
                    }
                };
                Set<String> calSet = new HashSet<String>();
                calSet = prefs.getStringSet("kalender_wahl_list", calSet);
                String addText = "";
                if (calSet.size() > 0) {
                    addText = getString(R.string.moechtenSieKalendereintraegeNachtragen);
                } else {
                    addText = getString(R.string.moechtenSieKalendereintraegeNachtragenOhneGewaehlte);
                }

                burgDialog = BurgAlertDialog.create(mActivity, null, addText, getString(R.string.ja), bJaListener, getString(R.string.nein), bNeinListener, null, false, true);
                burgDialog.show();
            } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity); } }
        }

        /**
         * Runs the SafetyNet harmful apps check. The spinner from onPreExecute is dismissed only
         * by this task's own listener, not by onPostExecute, so it stays up until the result
         * arrives.
         */
        public class SafetynetTask extends AsyncTask<String, Void, String> {
            ProgressDialog progressTrans;
            Context ctx;
            Activity mActivity;

            public SafetynetTask(Context ctx, Activity mActivity) {
                this.ctx = ctx;
                this.mActivity = mActivity;
            }

            protected void onPreExecute() {
                try {
                    progressTrans = new ProgressDialog(mActivity, R.style.TransTheme);
                    progressTrans.setCancelable(false);
                    progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressTrans.show();
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }

            @Override
            protected String doInBackground(String... param) {
                try {
                    // The result arrives through the listener rather than the return value.
                    SafetyNetUtil.safetyNetCheck(mActivity, getSfnListener());
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
                return "";
            }

            /**
             * Same dialogs as the fragment-level listener, with the spinner dismissed first.
             */
            public SafetyNetUtil.SafetyNetReadyListener getSfnListener() {
                return new SafetyNetUtil.SafetyNetReadyListener() {
                    @Override
                    public void onFinished(boolean status, List<HarmfulAppsData> apps) {
                        try {
                            progressTrans.dismiss();
                            View.OnClickListener bOKListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                    virenschutzDialog.dismiss();
                                }
                            };
                            if (!status) {
                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.VirenschutzAktivieren), getString(R.string.ok), bOKListener, null, null);
                            } else {
                                if (apps == null || apps.isEmpty()) {
                                    virenschutzDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.KeineGefaehrlichenApps), getString(R.string.ok), bOKListener, null, null);
                                } else {
                                    String gefAppsStr = getString(R.string.GefaehrlicheApps);
                                    for (HarmfulAppsData app : apps) {
                                        gefAppsStr += "\n" + app.apkPackageName;
                                    }
                                    virenschutzDialog = BurgAlertDialog.create(mActivity, null, gefAppsStr, getString(R.string.ok), bOKListener, null, null);
                                }
                            }
                            virenschutzDialog.show();
                        } catch (Exception e) {
                            CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                        }
                    }
                };
            }

            protected void onPostExecute(String message) {
                super.onPostExecute(message);
            }
        }

        /**
         * Fetches the current bonus points from the server and shows them. hasCard and
         * aktBonuspunkte start as false and 0, so any failure, null response or missing key shows
         * the "no card" message.
         */
        public class BonuspunkteTask extends AsyncTask<String, Void, String> {
            ProgressDialog progressTrans;
            Context ctx;
            Activity mActivity;
            int aktBonuspunkte;
            boolean hasCard;

            public BonuspunkteTask(Context ctx, Activity mActivity) {
                this.ctx = ctx;
                this.mActivity = mActivity;
                aktBonuspunkte = 0;
                hasCard = false;
            }

            protected void onPreExecute() {
                try {
                    progressTrans = new ProgressDialog(mActivity, R.style.TransTheme);
                    progressTrans.setCancelable(false);
                    progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressTrans.show();
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }

            @Override
            protected String doInBackground(String... param) {
                try {
                    String appBaseUrl = PushService.appBase+"app_api/";
                    // Builds a URL of the form appBase +
                    // "app_api/get_bonuspoints_v1.mc?kunden_num=…&user_code=…&app_id=…"; the app
                    // id is taken from prefs with a default when absent.
                    String urlString = appBaseUrl+"get_bonuspoints_v"+1+".mc?"+
                            "kunden_num="+UserUtils.kundennummer+
                            "&user_code="+UserUtils.userCode+
                            "&app_id="+prefs.getString("appId","StaatsoperAPP");
                    String strResponse = ApiUtils.makeApiCall(urlString, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mActivity);
                    if (strResponse != null) {
                        JSONObject json = new JSONObject(strResponse);
                        // The "bonuspoints" object marks a card holder; "current_bonuspoints"
                        // defaults to 0 if it is absent.
                        if (json.has("bonuspoints")) {
                            hasCard = true;
                            JSONObject bpoints = json.getJSONObject("bonuspoints");
                            aktBonuspunkte = JSONUtil.getInt(bpoints,"current_bonuspoints",0);
                        }
                    }
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
                return "";
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    progressTrans.dismiss();
                    // The spinner is dismissed before the result dialog opens on the UI thread.
                    showBonuspunkte(aktBonuspunkte,hasCard);
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            }
        }

        /**
         * Shows either the formatted points or the no-card text, together with the static customer
         * number.
         */
        protected void showBonuspunkte(int bonuspunkte,boolean hasCard) {
            View.OnClickListener bOKListener = new View.OnClickListener() {
                public void onClick(View v) {
                    bonuspunkteAlertDialog.dismiss();
                }
            };
            String bPointStr = "";
            if (hasCard) {
                bPointStr = String.format(mActivity.getString(R.string.AktuellerBonuspunktestand),bonuspunkte);
            } else {
                bPointStr = mActivity.getString(R.string.NochKeineBundestheaterCard);
            }
            bonuspunkteAlertDialog = BonuspunkteAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(),bPointStr,Long.toString(kundennummer),getString(R.string.ok),bOKListener,false);
            bonuspunkteAlertDialog.show();
        }

        /**
         * Sends the requested subscription state and applies the server's answer to the checkbox.
         * iActivate is 1 to turn on and 0 to turn off and is appended as "&set=…".
         */
        public class AboChangeTask extends AsyncTask<String, Void, String> {
            ProgressDialog progressTrans;
            int iActivate;
            boolean serverIsAllowing;

            public AboChangeTask(boolean activate) {
                iActivate = 0;
                if (activate) { iActivate = 1; }
                serverIsAllowing = false;
            }

            protected void onPreExecute() {
                try {
                    progressTrans = new ProgressDialog(mActivity, R.style.TransTheme);
                    progressTrans.setCancelable(false);
                    progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressTrans.show();
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }

            @Override
            protected String doInBackground(String...param) {
                try {
                    String appBaseUrl = PushService.appBase+"app_api/";
                    String urlString = appBaseUrl+"set_subscription_fixed_for_app_v"+1+".mc?"+
                            "kunden_num="+UserUtils.kundennummer+
                            "&user_code="+UserUtils.userCode+
                            "&app_id="+prefs.getString("appId","StaatsoperAPP");
                    urlString += "&set="+iActivate;
                    String strResponse = ApiUtils.makeApiCall(urlString, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mActivity);
                    // The full server response is logged.
                    CultLogger.addRecordToLog("AboChange result = "+strResponse, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    if (strResponse != null) {
                        JSONObject json = new JSONObject(strResponse);
                        if (json.has("user_allowed_to_set")) {
                            int uA = JSONUtil.getInt(json, "user_allowed_to_set", 0);
                            // Only user_allowed_to_set equal to 1 counts as allowed; a missing
                            // key, another value or an exception leaves it false.
                            if (uA == 1) { serverIsAllowing = true; }
                        }
                    }
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
                return "";
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // Allowed: the checkbox is enabled and set to the requested state. The first
                    // successful activation also starts FehlendeTicketsTask once, guarded by
                    // "fehlendeTicketsNachladen".
                    if (serverIsAllowing) {
                        abokartenInApp.setEnabled(true);
                        abokartenInApp.setChecked(iActivate == 1);
                        if (iActivate == 1) {
                            boolean dieTageWurdenGeholt = prefs.getBoolean("fehlendeTicketsNachladen", false);
                            if (!dieTageWurdenGeholt) {
                                prefs.edit().putBoolean("fehlendeTicketsNachladen", true).apply();
                                FehlendeTicketsTask ftt = new FehlendeTicketsTask(mActivity,null);
                                ftt.execute("");
                            }
                        }
                    } else {
                        // Not allowed: the checkbox is disabled and unchecked; the failure message
                        // appears only when activation was requested.
                        abokartenInApp.setEnabled(false);
                        abokartenInApp.setChecked(false);
                        if (iActivate == 1) {
                            // zeige Meldung, dass das Aktivieren fehlgeschlagen ist
                            View.OnClickListener bOKListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                    burgDialog.dismiss();
                                }
                            };
                            String tString = getString(R.string.Meine_Abokarten_In_App_aktivieren_fehlgeschlagen);
                            burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(), null, tString, getString(R.string.ok), bOKListener, null, null);
                            burgDialog.show();
                        }
                    }
                    progressTrans.dismiss();
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            }
        }

        /**
         * Asks the server whether the user may change the subscription setting. It can only enable
         * the checkbox and never disables it.
         */
        public class AboCheckTask extends AsyncTask<String, Void, String> {
            ProgressDialog progressTrans;
            boolean doEnable;

            public AboCheckTask() {
                doEnable = false;
            }

            protected void onPreExecute() {
                try {
                    progressTrans = new ProgressDialog(mActivity, R.style.TransTheme);
                    progressTrans.setCancelable(false);
                    progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressTrans.show();
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }

            @Override
            protected String doInBackground(String... param) {
                try {
                    String appBaseUrl = PushService.appBase+"app_api/";
                    String urlString = appBaseUrl+"get_subscription_fixed_for_app_v"+1+".mc?"+
                            "kunden_num="+UserUtils.kundennummer+
                            "&user_code="+UserUtils.userCode+
                            "&app_id="+prefs.getString("appId","StaatsoperAPP");
                    // user_code nicht ins Log schreiben
                    CultLogger.addRecordToLog("AboCheckTask apiUrl = "+urlString.substring(0, urlString.indexOf("&user_code=")), "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    String strResponse = ApiUtils.makeApiCall(urlString, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mActivity);
                    CultLogger.addRecordToLog("AboCheckTask result = "+strResponse, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    if (strResponse != null) {
                        JSONObject json = new JSONObject(strResponse);
                        if (json.has("user_allowed_to_set")) {
                            int uA = JSONUtil.getInt(json, "user_allowed_to_set", 0);
                            if (uA == 1) { doEnable = true; }
                        }
                    }
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
                return "";
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // Enabled only when the server answered user_allowed_to_set equal to 1.
                    if (doEnable) {
                        abokartenInApp.setEnabled(true);
                    }
                    progressTrans.dismiss();
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = "+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            }
        }

        /**
         * Applies the result of the authentication that must pass before fingerprint checking can
         * be turned off. Any failure restores "checkFingerprint" and the checkbox to true; only
         * success stores false and unchecks it.
         */
        public FingerprintAuth.FingerprintAuthReadyListener getFarListener(final CancellationSignal cancelSignal) {
            return new FingerprintAuth.FingerprintAuthReadyListener() {
                @Override
                public void onFinished(boolean success, int errorCode, String errorText) {
                    try {
                        if (!success) {
                            // Abbruch durch den Benutzer wird nicht als Fehler angezeigt
                            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    cancelSignal.cancel();
                                }
                                virenschutzDialog.dismiss();
                                View.OnClickListener bOKListener = new View.OnClickListener() {
                                    public void onClick(View v) {
                                        virenschutzDialog.dismiss();
                                    }
                                };
                                // An empty error text is replaced by the generic identification
                                // failed message.
                                if (errorText.equals("")) {
                                    errorText = mActivity.getString(R.string.IdentifizierungFehlgeschlagen);
                                }
                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, errorText, getString(R.string.ok), bOKListener, null, null);
                                virenschutzDialog.show();
                                CultLogger.addRecordToLog("Fingerprint Fehler Anzeige = "+errorText, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                            }
                            // den bisherigen Wert wieder zuweisen
                            prefs.edit().putBoolean("checkFingerprint", true).apply();
                            fingerabdruckVerwenden.setChecked(true);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                cancelSignal.cancel();
                            }
                            virenschutzDialog.dismiss();
                            prefs.edit().putBoolean("checkFingerprint", false).apply();
                            fingerabdruckVerwenden.setChecked(false);
                        }
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            };
        }

        /**
         * Runs before onCreate, so mActivity is set before init uses it for permission checks and
         * the fingerprint service.
         */
        @Override
        public void onAttach(Activity act) {
            super.onAttach(act);
            mActivity = act;
        }

        /**
         * Fills the calendar multi-select from the device calendars, but only when both
         * WRITE_CALENDAR and READ_CALENDAR are granted; otherwise it requests them or explains
         * why. calendarAvailable is updated only in the granted branch.
         */
        protected void setCalendarListPreferenceData(MultiSelectListPreference lPreference, Context ctx) {
            try {
                boolean bRetval = false;
                String calName = "";
                String calOwner = "";
                List<CharSequence> entries = new ArrayList<CharSequence>();
                List<CharSequence> entryValues = new ArrayList<CharSequence>();

                int permissionCheck = ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.WRITE_CALENDAR);
                int permissionCheck2 = ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.READ_CALENDAR);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED &&
                        permissionCheck2 == PackageManager.PERMISSION_GRANTED) {

                    Cursor cur = CalendarUtil.getAvailableCalendars(ctx);

                    if (cur != null) {
                        while (cur.moveToNext()) {
                            // Cursor column 0 is read but not used; column 1 supplies the visible
                            // name and column 2 the owner stored as the selection value.
                            cur.getString(0);
                            calName = cur.getString(1);
                            calOwner = cur.getString(2);
                            entries.add(calName);
                            entryValues.add(calOwner);
                            bRetval = true;
                        }
                        CultLogger.addRecordToLog("Benutzereinstellungen Anzahl Kalender = " + cur.getCount(), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }

                    // At least one calendar row gives the list its entries; with none the list is
                    // disabled and calendarAvailable becomes false.
                    if (bRetval) {
                        //Transform the two lists to charSequence Arrays
                        CharSequence[] csequence = entries.toArray(new CharSequence[entries.size()]);
                        lPreference.setEntries(csequence);
                        CharSequence[] csequenceValues = entryValues.toArray(new CharSequence[entryValues.size()]);
                        lPreference.setEntryValues(csequenceValues);
                    } else {
                        lPreference.setEnabled(false);
                    }
                    calendarAvailable = bRetval;
                } else {
                    // If the platform asks for no rationale and the reason was already shown, each
                    // missing permission is requested directly with code 102; otherwise the reason
                    // dialog is shown and "calendarReasonShown" is stored so later calls request
                    // directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                            Manifest.permission.WRITE_CALENDAR) && prefs.getBoolean("calendarReasonShown", false)) {
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            PermissionUtil.requestPermission(mActivity, Manifest.permission.WRITE_CALENDAR, 102);
                        }
                        if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                            PermissionUtil.requestPermission(mActivity, Manifest.permission.READ_CALENDAR, 102);
                        }
                    } else {
                        prefs.edit().putBoolean("calendarReasonShown",true).apply();
                        PermissionUtil.showPermissonReason(mActivity.getString(R.string.writeCalendarReason),mActivity,Manifest.permission.WRITE_CALENDAR,102,true);
                    }

                }
            } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity); } }
        }

        /**
         * Fills the dial code list with the keys of UserUtils.landVorwahlKzMap as both labels and
         * values, then selects the stored code. An empty map still leaves an empty list and starts
         * WaitLandesvorwahlTask to try again later.
         */
        protected void setLandVorwahlPreferenceData(ListPreference lPreference, boolean setDefault) {
            try {
                List<CharSequence> entries = new ArrayList<CharSequence>();
                List<CharSequence> entryValues = new ArrayList<CharSequence>();

                Iterator<String> it = UserUtils.landVorwahlKzMap.keySet().iterator();
                if (!it.hasNext()) {
                    // The "not loaded" dialog appears only on the first setup; later retries use
                    // setDefault false and stay silent.
                    if (setDefault) { showLandesvorwahlNichtGeladen(); }
                    WaitLandesvorwahlTask wtask = new WaitLandesvorwahlTask();
                    wtask.execute("");
                }
                String key = "";
                while (it.hasNext()) {
                    key = it.next();
                    entries.add(key);
                    entryValues.add(key);
                }
                //Transform the two lists to charSequence Arrays
                CharSequence[] csequence = entries.toArray(new CharSequence[entries.size()]);
                lPreference.setEntries(csequence);
                CharSequence[] csequenceValues = entryValues.toArray(new CharSequence[entryValues.size()]);
                lPreference.setEntryValues(csequenceValues);
                // setValue
                String tString1 = UserUtils.landVorwahlTel1.trim();
                lPreference.setSummary(tString1);
                // weil nur die Zahl uebrigbleiben muss:
                while (tString1.startsWith("+")) { tString1 = tString1.substring(1); }
                // If the lookup finds no key, a null value is passed to setValue.
                String entryValue = UserUtils.landVorwahlSelectionMap.get(tString1);
                lPreference.setValue(entryValue);
            } catch (Exception e) { if (mActivity != null) { CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity); } }
        }

        // wartet auf die Inhalte von landVorwahlKzMap
        private class WaitLandesvorwahlTask extends AsyncTask<String, String, String> {

            /**
             * Waits 5 seconds off the UI thread. onPostExecute then runs init(false), which runs
             * setLandVorwahlPreferenceData again; while the map stays empty this starts a new
             * wait, so it retries every 5 seconds until codes are present.
             */
            @Override
            protected String doInBackground(String... params) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    super.onPostExecute(result);
                    // init runs again only if the dial code preference was found.
                    if (landVorwahl1LP != null) {
                        init(false);
                    }
                } catch (Exception e) {
                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }
        }

        /**
         * Confirms deleting the stored credit card data after the save option was unchecked. Yes
         * clears "kkAvail" and "kkJsonStr"; No checks the box again and writes true under
         * "pref_key_kreditkarte_settings".
         */
        protected void checkKKDatenLoeschen() {
            View.OnClickListener bJaListener = new View.OnClickListener() {
                public void onClick(View v) {
                    prefs.edit().putBoolean("kkAvail", false).apply();
                    prefs.edit().putString("kkJsonStr", "").apply();
                    burgDialog.dismiss();
                }
            };
            View.OnClickListener bNeinListener = new View.OnClickListener() {
                public void onClick(View v) {
                    prefs.edit().putBoolean("pref_key_kreditkarte_settings", true).apply();
                    kreditkarteSpeichern.setChecked(true);
                    burgDialog.dismiss();
                }
            };
            burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(), null, getString(R.string.KreditkartendatenLoeschen), getString(R.string.ja), bJaListener, getString(R.string.nein), bNeinListener);
            burgDialog.show();
        }

        /**
         * Tells the user that the country dial codes have not been loaded yet.
         */
        protected void showLandesvorwahlNichtGeladen() {
            View.OnClickListener bOKListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            };
            String tString = getString(R.string.LandesvorwahlNochNichtGeladen);
            burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(), null, tString, getString(R.string.ok), bOKListener, null, null);
            burgDialog.show();
        }

        /**
         * One-button dialog for a wrong or mismatched code during the code lock setup.
         */
        protected void showCodeUngueltig(String errText) {
            View.OnClickListener bOKListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            };
            burgDialog = BurgAlertDialog.create(BenutzerEinstellungenFrag.this.getActivity(),null,errText,getString(R.string.ok),bOKListener,null,null);
            burgDialog.show();
        }
    }

    // fuer Einstellungen relevante Textfelder
    static BurgPreferenceCategory benutzerdatenCategory;
    /**
     * Static references shared by the activity and the static nested fragment; init assigns them
     * again each time it runs, and the text size listener rescales all of them.
     */
    static BurgPreferenceCategory kalenderCategory;
    static BurgPreferenceCategory kkEinzCategory;
    static BurgPreferenceCategory benachrichtigungenCategory;
    static BurgPreferenceCategory schriftCategory;

    static BurgEditTextPreference vornameETP;
    static BurgEditTextPreference nachnameETP;
    static BurgEditTextPreference kundennummerETP;
    static BurgEditTextPreference emailETP;
    static BurgEditTextPreference loginnameETP;
    static BurgEditTextPreference plzETP;
    static BurgEditTextPreference ortETP;
    static BurgEditTextPreference strasseETP;
    static BurgEditTextPreference gebDatumETP;
    static BurgEditTextPreference vorwahl1ETP;
    static BurgEditTextPreference tel1ETP;
    static BurgCheckBoxPreference kreditkarteSpeichern;
    static BurgCheckBoxPreference tonAbspielen;
    static BurgCheckBoxPreference vibrieren;

    static BurgPreference einzieher;
    static BurgListPreference landVorwahl1LP;
    static BurgListPreference textSizeLP;
    static BurgCheckBoxPreference fingerabdruckVerwenden;
    static BurgCheckBoxPreference codeVerifizieren;

    static BurgCheckBoxPreference vorverkaufKalender;
    static BurgCheckBoxPreference abokartenInApp;

    /**
     * Header views of the activity; the fragment's text size listener resizes them directly.
     */
    static TextView beendenView;
    static TextView abmeldenButton;

    /**
     * Holds the current per-entry calendar question, so its Yes and No listeners dismiss the right
     * dialog.
     */
    static AlertDialog kalenderDialog;
    /**
     * Shared by the SafetyNet result dialogs and the fingerprint dialogs; each new dialog replaces
     * the reference its listeners dismiss.
     */
    static AlertDialog virenschutzDialog;
    static AlertDialog bonuspunkteAlertDialog;

    /**
     * Shared by most confirmation and info dialogs in both classes; creating a new one overwrites
     * the reference, so each listener dismisses the most recently created dialog.
     */
    static AlertDialog burgDialog;

    // fuer akt. Userdaten (Stammdaten)
    static String vorname;
    /**
     * Boxed Long loaded by init; the enabled checks compare it with zero, and the bonus points
     * dialog shows it.
     */
    static Long kundennummer;
    static String nachname;
    static String email;
	static String loginname;
	static String plz;
	static String ort;
	static String strasse;
	static String gebDatum;
	static String landVorwahl1;
	static Long vorwahl1;
	static Long tel1;
    /**
     * The dial code list's last selected key; getSudrListener builds the "+"-prefixed code from
     * it.
     */
    static String landVorwahlSelection = "";

    static BurgPreference bonuspunkte;
    static BurgPreference sicherheit;

    static BurgPreferenceCategory sicherheitCategory;

    /**
     * Assigned in the fragment's onCreate. The activity reads it in its permission callback and
     * logout confirmation, which therefore rely on the fragment having been created.
     */
    static SharedPreferences prefs;

    static BurgPreferenceCategory aboCategory;

    /**
     * Return value for the change listeners that go through a confirmation dialog; the dialog code
     * resets it to false and sets it true only when OK is pressed.
     */
    static boolean setUserDataRetval;

    /**
     * Set by setCalendarListPreferenceData when both calendar permissions are granted: true if at
     * least one calendar was found.
     */
    static boolean calendarAvailable;
}
