/*
 * Creates, updates and queues device-calendar entries for performances, and supplies localized
 * weekday and month names. setKalendarFromJson reads a performance's JSON, builds the entry title
 * and GMT start and end strings, then acts on its setKalender argument: "immer" goes straight to
 * macheKalenderEintragLautEinstellungen, and "fragen" queues the entry in MainActivity's six
 * parallel kal* lists. macheKalenderEintragLautEinstellungen needs both calendar permissions and
 * at least one selected calendar; without a selection it queues into the same lists.
 * checkCalendarPrefs and the static burgDialog handle the case where no calendar has been chosen,
 * and checkCalendar with showKollisionAlert warns about an overlapping event.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Inherits the calendar helpers called unqualified below, such as calendarFromString,
 * vorstIsInCalendar, the set and update entry writers, getAvailableCalendars,
 * getCheckCalendarCursor and formatCalendar.
 */
public class CalendarUtil extends com.melberen.culturalllibrary.CalendarUtil {

    /**
     * Held statically so the click listeners in checkCalendarPrefs, which are built before the
     * dialog exists, can dismiss it; each call that shows the dialog replaces the reference.
     */
    static AlertDialog burgDialog;
    /**
     * Result of the latest macheKalenderEintragLautEinstellungen call that had both permissions:
     * true when the selected-calendar set was empty and the entry was queued instead of written.
     */
    public static boolean noKalenderSelected;

    /**
     * Writes one entry into each calendar named in the "kalender_wahl_list" preference, updating
     * instead of adding when matching entries already exist there. start and ende are strings
     * parsed together with timezone by calendarFromString. mActivity may be null, as
     * setKalendarFromJson passes it; then missing permissions are not requested and the call ends
     * without writing. Any exception is logged and swallowed.
     */
    public static void macheKalenderEintragLautEinstellungen (Activity mActivity, String titel, String ort, String start, String ende, String timezone, Context context, boolean bUnterdrueckeZeit) {
        try {
            // READ_CALENDAR and WRITE_CALENDAR must both be granted; if either one is missing,
            // nothing is written or queued in this call.
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
            int permissionRCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
            // only add to kalender if permission granted
            if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionRCheck == PackageManager.PERMISSION_GRANTED) {
                GregorianCalendar startCal = calendarFromString(start, timezone, context);
                GregorianCalendar endCal = calendarFromString(ende, timezone, context);
                Set<String> kalender_wahl_set = new HashSet<>();
                // The stored set is only read here; the empty HashSet is the default when the
                // preference was never saved.
                kalender_wahl_set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("kalender_wahl_list", kalender_wahl_set);
                if (kalender_wahl_set.size() > 0) {
                    noKalenderSelected = false;
                    // iterate through the (one or) more kalender selected
                    Iterator itr = kalender_wahl_set.iterator();
                    while (itr.hasNext()) {
                        String kalname = (String) itr.next();
                        // Matches are looked up per calendar by title and the start/end range;
                        // each returned Integer is later passed as the entry identifier to the
                        // update calls.
                        ArrayList<Integer> foundEntries = vorstIsInCalendar(context, startCal, endCal, titel, kalname);
                        // An empty result adds exactly one new entry; otherwise every match is
                        // updated, so duplicates already in the calendar remain and are all
                        // rewritten.
                        if (foundEntries.size() <= 0) {
                            if (!bUnterdrueckeZeit) {
                                // entry not already in calendar, add it
                                setCalendarEntry(context, titel, ort, startCal, endCal, timezone, kalname, "");
                            } else {
                                // The all-day variant takes only startCal;
                                // R.string.BeginnzeitNochNichtBekannt goes in the last argument,
                                // where the timed call passes an empty string.
                                setCalendarEntryAllDay(context, titel, ort, startCal, kalname, context.getString(R.string.BeginnzeitNochNichtBekannt));
                            }
                        } else {
                            // Update alle found entries!
                            for (int x = 0; x < foundEntries.size(); x++) {
                                // entry is already in calendar, update it
                                if (!bUnterdrueckeZeit) {
                                    // Each found identifier is updated with the same title, place
                                    // and times, so all duplicates end up identical.
                                    updateCalendarEntry(context, titel, ort, startCal, endCal, timezone, kalname, foundEntries.get(x), "");
                                } else {
                                    updateCalendarEntryAllDay(context, titel, ort, startCal, kalname, foundEntries.get(x), context.getString(R.string.BeginnzeitNochNichtBekannt));
                                }
                            }
                        }
                    }
                } else {
                    // The six kal* lists are parallel: one index describes one entry, so every
                    // path that queues must add to all six in the same order, as
                    // setKalendarFromJson also does.
                    noKalenderSelected = true;
                    // add this entry to the array of entries to check after calendar is selected
                    MainActivity.kalVorstellungList.add(titel);
                    MainActivity.kalHausList.add(ort);
                    MainActivity.kalBeginnStrList.add(start);
                    MainActivity.kalEndeStrList.add(ende);
                    MainActivity.kalZeitzoneList.add(timezone);
                    MainActivity.kalUnterdrueckeZeitList.add(bUnterdrueckeZeit);
                }
            } else {
                // ask for calendar permissions if not already there - and if necessary give activity rationale about it!
                if (mActivity != null) {
                    // When a rationale should be shown for writing, only that explanation is shown
                    // and neither permission is requested directly here; otherwise each missing
                    // permission is requested on its own, all under request code 102.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_CALENDAR)) {
                        PermissionUtil.showPermissonReason(mActivity.getString(R.string.writeCalendarReason), mActivity, Manifest.permission.WRITE_CALENDAR, 102, true);
                    } else {
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // No explanation needed, we can request the permission.
                            PermissionUtil.requestPermission(mActivity, Manifest.permission.WRITE_CALENDAR, 102);
                        }
                        if (permissionRCheck != PackageManager.PERMISSION_GRANTED) {
                            // No explanation needed, we can request the permission.
                            PermissionUtil.requestPermission(mActivity, Manifest.permission.READ_CALENDAR, 102);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs the exception with the simple class name (the text after the last dot), method
            // name and line number taken from stack frame 2.
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
    }

    /**
     * Maps DAY_OF_WEEK to the matching short weekday resource, e.g. a Wednesday gives R.string.Mi.
     * A null cal throws inside the try, is logged, and the empty string is returned.
     */
    public static String getWochentagZuCalendar (GregorianCalendar cal, Context context) {
        String wochentag = "";

        try {
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    wochentag = context.getString(R.string.Mo);
                    break;
                case Calendar.TUESDAY:
                    wochentag = context.getString(R.string.Di);
                    break;
                case Calendar.WEDNESDAY:
                    wochentag = context.getString(R.string.Mi);
                    break;
                case Calendar.THURSDAY:
                    wochentag = context.getString(R.string.Do);
                    break;
                case Calendar.FRIDAY:
                    wochentag = context.getString(R.string.Fr);
                    break;
                case Calendar.SATURDAY:
                    wochentag = context.getString(R.string.Sa);
                    break;
                case Calendar.SUNDAY:
                    wochentag = context.getString(R.string.So);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
        return wochentag;
    }

    /**
     * Expects a 1-based month, unlike Calendar.MONTH: for a March date Calendar.MONTH returns 2,
     * so the caller must pass 3 to get R.string.Maerz. Any value outside 1 to 12 returns the empty
     * string.
     */
    public static String getMonatNameFromNr (int iMonat, Context context) {
        String monatStr = "";
        switch (iMonat) {
            case 1:
                monatStr = context.getString(R.string.Jaenner);
                break;
            case 2:
                monatStr = context.getString(R.string.Februar);
                break;
            case 3:
                monatStr = context.getString(R.string.Maerz);
                break;
            case 4:
                monatStr = context.getString(R.string.April);
                break;
            case 5:
                monatStr = context.getString(R.string.Mai);
                break;
            case 6:
                monatStr = context.getString(R.string.Juni);
                break;
            case 7:
                monatStr = context.getString(R.string.Juli);
                break;
            case 8:
                monatStr = context.getString(R.string.August);
                break;
            case 9:
                monatStr = context.getString(R.string.September);
                break;
            case 10:
                monatStr = context.getString(R.string.Oktober);
                break;
            case 11:
                monatStr = context.getString(R.string.November);
                break;
            case 12:
                monatStr = context.getString(R.string.Dezember);
                break;
            default:
                break;
        }
        return monatStr;
    }

    /**
     * If the device offers no calendars, forces "pref_kalender" to "nie" so no dialog appears;
     * otherwise, unless "nie" is already stored, asks whether to open BenutzerEinstellungen when
     * no calendar is selected.
     */
    protected static void checkCalendarPrefs (final Activity mActivity) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // try-with-resources closes the cursor; a null cursor and a cursor with no rows are
            // treated alike.
            try (Cursor cur = getAvailableCalendars(mActivity)) {
                if (cur != null) {
                    boolean res = cur.moveToNext();
                    if (!res) {
                        prefs.edit().putString("pref_kalender", "nie").apply();
                    }
                } else {
                    prefs.edit().putString("pref_kalender", "nie").apply();
                }
            }
            // An unset preference counts as "immer", so with calendars available and none selected
            // the question is shown.
            if (!prefs.getString("pref_kalender", "immer").equals("nie")) {
                Set<String> kalender_wahl_set = new HashSet<>();
                kalender_wahl_set = prefs.getStringSet("kalender_wahl_list", kalender_wahl_set);
                if (!kalender_wahl_set.iterator().hasNext()) {
                    // show alertDialog that allows to go to preferences
                    View.OnClickListener dismissListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The settings screen is started with the extra KALENDER set to "1".
                            Intent intent = new Intent(mActivity, BenutzerEinstellungen.class);
                            intent.putExtra("KALENDER", "1");
                            mActivity.startActivity(intent);
                            burgDialog.dismiss();
                        }
                    };

                    View.OnClickListener cancelListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Answering no stores "nie", so later calls to this method no longer
                            // ask.
                            prefs.edit().putString("pref_kalender", "nie").apply();
                            burgDialog.dismiss();
                        }
                    };

                    // Assigned before show, so the listeners above, which read the static field at
                    // click time, dismiss this dialog.
                    burgDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.KeinKalenderGewaehltFrage), mActivity.getString(R.string.ja), dismissListener, mActivity.getString(R.string.nein), cancelListener, null, false, true);
                    burgDialog.show();
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Returns true and shows an alert when any event already exists in kalname between startCal
     * and endCal. buchungsnr is not used.
     */
    public static boolean checkCalendar(Activity mActivity, GregorianCalendar startCal, GregorianCalendar endCal, String buchungsnr, String kalname, String alertDialogTitle, String alertDialogMessage) {
        boolean bIsCollision = false;

        // Only the first matching row is shown, with the text of cursor column 2 appended to the
        // message. The cursor is closed on return; exceptions from the lookup are not caught here
        // and reach the caller.
        try (Cursor cur = getCheckCalendarCursor(mActivity, startCal, endCal, kalname)) {
            if (cur != null) {
                boolean res = cur.moveToNext();
                if (res) {
                    // show an alert that a collision has occurred
                    showKollisionAlert(mActivity, alertDialogTitle, alertDialogMessage, cur, 2);
                    bIsCollision = true;
                }
            }
        }
        return bIsCollision;
    }

    /**
     * The cursor must already sit on a row, as checkCalendar's moveToNext ensures, because column
     * iIndex is read from the current row and joined to the message with a single space. The
     * dialog cannot be cancelled and closes only through its OK button.
     */
    public static void showKollisionAlert(Activity mActivity, String alertDialogTitle, String alertDialogMessage, Cursor cur, int iIndex) {
        // build an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(alertDialogTitle);
        alertDialogMessage = alertDialogMessage + " ";
        builder.setMessage(alertDialogMessage + cur.getString(iIndex));
        // set the possibility to click ok()
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        // now show the dialog
        builder.show();
    }

    /**
     * End of a performance in epoch seconds: AUSTRITTSZEITPUNKT, else start plus DAUER (minutes),
     * else start plus 3 hours.
     */
    public static Long getEndeZeit(JSONObject veranst) {
        Long startZeit = JSONUtil.getLong(veranst, "VORST_DATZT", 0L);
        Long endeZeit = new Long(startZeit);
        // check if there is an entry for the ende of the performance
        endeZeit = JSONUtil.getLong(veranst, "AUSTRITTSZEITPUNKT", 0L);
        // check if there was an entry - if it is 0, use beginnzeit+duration (if that is not 0)
        if (endeZeit <= 0) {
            Long dauer = JSONUtil.getLong(veranst, "DAUER", 0L);
            if (dauer > 0) {
                endeZeit = startZeit + (dauer * 60);
            } else {
                // use +3 hours
                endeZeit = startZeit + (3 * 60 * 60);
            }
        }
        return endeZeit;
    }

    /**
     * Builds the entry from HAUS_BEZ, VORST_BEZ, VORST_DATZT and UNTERDRUECKE_ZEIT and handles it
     * by setKalender: "nie" and any value other than "immer" or "fragen" do nothing. With
     * bNachbestellung the title gets the R.string.Bestellung_fuer prefix, and a non-blank
     * buchungscode is appended after R.string.buchungscode.
     */
    public static void setKalendarFromJson(JSONObject veranst,
                                           Context context, String setKalender, String buchungscode, boolean bNachbestellung) {
        // get the haus and titel for the display of the entry
        String haus = JSONUtil.getString(veranst, "HAUS_BEZ", "");
        String titel = JSONUtil.getString(veranst, "VORST_BEZ", "");
        String eintragTitel;
        if (bNachbestellung) {
            eintragTitel = context.getString(R.string.Bestellung_fuer) + " " + titel;
        } else {
            eintragTitel = titel;
        }
        if (buchungscode != null && !buchungscode.trim().equals("")) {
            eintragTitel += " " + context.getString(R.string.buchungscode) + " " + buchungscode;
        }

        // Times are epoch seconds and are multiplied by 1000 for setTimeInMillis.
        Long startZeit = JSONUtil.getLong(veranst, "VORST_DATZT", 0L);
        Long endeZeit = getEndeZeit(veranst);


        GregorianCalendar startCal = new GregorianCalendar();
        startCal.setTimeInMillis(startZeit * 1000);
        // Setting GMT after the instant keeps the same moment but makes formatCalendar render its
        // fields in GMT; "Europe/Vienna" is the timezone string passed along with these strings.
        startCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        String beginnStr = formatCalendar(startCal, context);
        GregorianCalendar endCal = new GregorianCalendar();
        endCal.setTimeInMillis(endeZeit * 1000);
        endCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        String endeStr = formatCalendar(endCal, context);

        // Only the exact value "J" hides the time; a missing field or any other value counts as
        // "N".
        String sUnterdrueckeZeit = JSONUtil.getString(veranst, "UNTERDRUECKE_ZEIT", "N");
        boolean bUnterdrueckeZeit = false;
        if (sUnterdrueckeZeit.equals("J")) {
            bUnterdrueckeZeit = true;
        }

        if (!setKalender.equals("nie")) {
            // check what the user wanted (from benutzerEinstellungen)
            if (setKalender.equals("immer")) {
                // make calendar entry ==> checks if user selected calendars
                macheKalenderEintragLautEinstellungen(null, eintragTitel, haus, beginnStr, endeStr, "Europe/Vienna", context,
                                bUnterdrueckeZeit);
            } else if (setKalender.equals("fragen")) {
                // ask user for every performance (and check if the entry is already in entry frage-list - if it is in list - don't ask)
                boolean schonGefragt = false;
                // A performance counts as already asked only when title and begin string match at
                // the same index, so the same title on another date is queued again.
                for (int i = 0; i < MainActivity.kalVorstellungList.size(); i++) {
                    if (MainActivity.kalVorstellungList.get(i).equals(eintragTitel) && MainActivity.kalBeginnStrList.get(i).equals(beginnStr)) schonGefragt = true;
                }
                if (!schonGefragt) {
                    // Marks that a question is pending, together with queuing the entry in all six
                    // lists.
                    MainActivity.kalenderFrageOffen = true;
                    // not in list ==> add to list and ask user
                    MainActivity.kalVorstellungList.add(eintragTitel);
                    MainActivity.kalHausList.add(haus);
                    MainActivity.kalBeginnStrList.add(beginnStr);
                    MainActivity.kalEndeStrList.add(endeStr);
                    MainActivity.kalZeitzoneList.add("Europe/Vienna");
                    MainActivity.kalUnterdrueckeZeitList.add(bUnterdrueckeZeit);
                }
            }
            // else do nothing
        }
    }
}
