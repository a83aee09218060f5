package com.melberen.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (CalendarContract, authority "com.android.calendar"),
 * which Robolectric, the host, does not have. A small working ContentProvider on an in-memory
 * SQLite database with only the columns the app reads and writes: content://com.android.calendar/
 * calendars and /events, each also with /<id>. It starts empty; the start and the tests insert the
 * calendars. Register with Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 * Unlike the device, deleting an event removes its row (the device may only mark it DELETED).
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.calendar", "calendars", 0);
        MATCHER.addURI("com.android.calendar", "calendars/#", 1);
        MATCHER.addURI("com.android.calendar", "events", 2);
        MATCHER.addURI("com.android.calendar", "events/#", 3);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, ownerAccount TEXT, calendar_access_level INTEGER, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return m;
    }

    private static String table(Uri uri) {
        return match(uri) < 2 ? "Calendars" : "Events";
    }

    /** For /<id> URIs the id becomes the first condition and the first argument. */
    private static String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) return selection;
        return "_id = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] a = new String[n + 1];
        a[0] = uri.getLastPathSegment();
        if (n > 0) System.arraycopy(selectionArgs, 0, a, 1, n);
        return a;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/" + table(uri).toLowerCase()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
