package com.melberen.culturalllibrary;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions and the entries in the device calendar (CalendarContract). A calendar is
 * identified by "kalname", the String _ID given in column 2 of getAvailableCalendars and stored in
 * the preference "kalender_wahl_list".
 */
public class CalendarUtil {

    /**
     * Parses "dd.MM.yyyy HH:mm" (or "dd.MM.yyyy", also with an empty time) as wall-clock time in
     * the zone tzId; the result carries that zone. On a parse error the current time is returned.
     */
    public static GregorianCalendar calendarFromString(String s, String tzId, Context context) {
        TimeZone tz = TimeZone.getTimeZone(tzId);
        GregorianCalendar cal = new GregorianCalendar(tz);
        try {
            String str = s.trim();
            SimpleDateFormat sdf = new SimpleDateFormat(str.contains(" ") ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", Locale.GERMAN);
            sdf.setTimeZone(tz);
            cal.setTime(sdf.parse(str));
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
        return cal;
    }

    /** Parses "dd.MM.yyyy" in the default time zone. */
    public static GregorianCalendar calendarFromString(String s, Context context) {
        return calendarFromString(s, TimeZone.getDefault().getID(), context);
    }

    /** "dd.MM.yyyy HH:mm" from the calendar's own zone fields. */
    public static String formatCalendar(GregorianCalendar cal, Context context) {
        return format(cal, "dd.MM.yyyy HH:mm");
    }

    /** "yyyy-MM-ddTHH:mm:ss" from the calendar's own zone fields, the key of VorstellungInfo.datumStr. */
    public static String getPkpassDatumFromCalendar(GregorianCalendar cal) {
        return format(cal, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /** Inverse of getPkpassDatumFromCalendar, read as Vienna wall-clock time; the current time if unreadable. */
    public static GregorianCalendar convertPkpassDatum(String datum) {
        TimeZone tz = TimeZone.getTimeZone("Europe/Vienna");
        GregorianCalendar cal = new GregorianCalendar(tz);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);
            sdf.setTimeZone(tz);
            cal.setTime(sdf.parse(datum.substring(0, Math.min(19, datum.length()))));
        } catch (Exception e) {
            // no context to log with; the caller gets the current time
        }
        return cal;
    }

    /** "dd.MM.yyyy" of epoch seconds, read with GMT fields like every server time. */
    public static String getHumandateFromUnixDate(long unixDate, Context context) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(unixDate * 1000);
        return format(cal, "dd.MM.yyyy");
    }

    private static String format(GregorianCalendar cal, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.GERMAN);
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(cal.getTime());
    }

    /** Number of calendars chosen in the preference "kalender_wahl_list". */
    public static int getAnzSelectedCalendar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("kalender_wahl_list", new HashSet<String>()).size();
    }

    /**
     * Writable calendars: column 0 _ID, 1 display name, 2 _ID again (the value kept as kalname).
     * Null when the calendar cannot be read (e.g. no permission).
     */
    public static Cursor getAvailableCalendars(Context context) {
        try {
            return context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{"" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
            return null;
        }
    }

    /** Events of calendar kalname overlapping [startCal, endCal]: column 0 _ID, 1 DTSTART, 2 TITLE. */
    public static Cursor getCheckCalendarCursor(Context context, GregorianCalendar startCal, GregorianCalendar endCal, String kalname) {
        try {
            return context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID, CalendarContract.Events.DTSTART, CalendarContract.Events.TITLE},
                    CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DELETED + " = 0 AND "
                            + CalendarContract.Events.DTSTART + " <= ? AND " + CalendarContract.Events.DTEND + " >= ?",
                    new String[]{kalname, "" + endCal.getTimeInMillis(), "" + startCal.getTimeInMillis()}, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
            return null;
        }
    }

    /**
     * Ids of the events of calendar kalname that start in [von, bis] and whose title starts with
     * titel ("%" inside titel is a wildcard), so "Bestellung für <titel>" entries are not found.
     */
    public static ArrayList<Integer> vorstIsInCalendar(Context context, GregorianCalendar von, GregorianCalendar bis, String titel, String kalname) {
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            Cursor cur = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DELETED + " = 0 AND "
                            + CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTSTART + " <= ? AND "
                            + CalendarContract.Events.TITLE + " LIKE ?",
                    new String[]{kalname, "" + von.getTimeInMillis(), "" + bis.getTimeInMillis(), titel + "%"}, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    ids.add(cur.getInt(0));
                }
                cur.close();
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
        return ids;
    }

    /** Inserts an event into calendar kalname and records it in calendarEntries. */
    public static void setCalendarEntry(Context context, String titel, String ort, GregorianCalendar startCal, GregorianCalendar endCal, String timezone, String kalname, String beschreibung) {
        insertEvent(context, kalname, eventValues(titel, ort, startCal.getTimeInMillis(), endCal.getTimeInMillis(), timezone, false, beschreibung));
    }

    /** Inserts an all-day event on the date of startCal into calendar kalname and records it. */
    public static void setCalendarEntryAllDay(Context context, String titel, String ort, GregorianCalendar startCal, String kalname, String beschreibung) {
        long tag = utcMitternacht(startCal);
        insertEvent(context, kalname, eventValues(titel, ort, tag, tag + 24 * 60 * 60 * 1000L, "UTC", true, beschreibung));
    }

    public static void updateCalendarEntry(Context context, String titel, String ort, GregorianCalendar startCal, GregorianCalendar endCal, String timezone, String kalname, int eventId, String beschreibung) {
        updateEvent(context, eventId, eventValues(titel, ort, startCal.getTimeInMillis(), endCal.getTimeInMillis(), timezone, false, beschreibung));
    }

    public static void updateCalendarEntryAllDay(Context context, String titel, String ort, GregorianCalendar startCal, String kalname, int eventId, String beschreibung) {
        long tag = utcMitternacht(startCal);
        updateEvent(context, eventId, eventValues(titel, ort, tag, tag + 24 * 60 * 60 * 1000L, "UTC", true, beschreibung));
    }

    public static void deleteCalendarEntry(Context context, int eventId) {
        try {
            context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
    }

    /** UTC midnight of the date startCal shows in its own zone (all-day events need it). */
    private static long utcMitternacht(GregorianCalendar startCal) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    private static ContentValues eventValues(String titel, String ort, long start, long ende, String timezone, boolean allDay, String beschreibung) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, titel);
        values.put(CalendarContract.Events.EVENT_LOCATION, ort);
        values.put(CalendarContract.Events.DESCRIPTION, beschreibung);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, ende);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        return values;
    }

    private static void insertEvent(Context context, String kalname, ContentValues values) {
        try {
            long calendarId = Long.parseLong(kalname);
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                new CultDbHelper(context).addCalendarEntry(calendarId, ContentUris.parseId(uri));
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
    }

    /** Writes the given columns into event eventId; the others stay. */
    public static void updateEvent(Context context, int eventId, ContentValues values) {
        try {
            context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }
    }
}
