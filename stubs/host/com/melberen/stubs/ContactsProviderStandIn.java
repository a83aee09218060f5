package com.melberen.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric, the host, does not have. A small working ContentProvider on an in-memory
 * SQLite database holding only the data rows ContactsUtil reads: content://com.android.contacts/data
 * (names), /data/emails and /data/phones, with the columns contact_id, mimetype, data1 (address,
 * number, display name), data2 (given name), data3 (family name). It starts empty; the start and the
 * tests add contacts with addContact. Register with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").
 */
public class ContactsProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    /** /data/emails and /data/phones show only the rows of their kind, as on the device. */
    private static String mimetype(Uri uri) {
        String path = uri.getPath();
        if (path.equals("/data/emails")) return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        if (path.equals("/data/phones")) return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        if (path.equals("/data")) return null;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String type = mimetype(uri);
        if (type != null) {
            int n = selectionArgs == null ? 0 : selectionArgs.length;
            String[] a = new String[n + 1];
            a[0] = type;
            if (n > 0) System.arraycopy(selectionArgs, 0, a, 1, n);
            selection = "mimetype = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
            selectionArgs = a;
        }
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A row without contact_id starts a new contact whose id is the row's _id. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mimetype(uri);
        long id = db.insert("data", null, values);
        if (!values.containsKey("contact_id")) {
            ContentValues cv = new ContentValues();
            cv.put("contact_id", id);
            db.update("data", cv, "_id = ?", new String[]{"" + id});
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Adds one contact: a name row ("Given Family", split at the last space) and, when given, an
     * e-mail and a phone row. Returns the contact id.
     */
    public static long addContact(ContentResolver cr, String name, String email, String phone) {
        int pos = name.lastIndexOf(' ');
        ContentValues v = new ContentValues();
        v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put("data1", name);
        v.put("data2", pos > 0 ? name.substring(0, pos) : name);
        v.put("data3", pos > 0 ? name.substring(pos + 1) : null);
        long contactId = ContentUris.parseId(cr.insert(ContactsContract.Data.CONTENT_URI, v));
        if (email != null) addRow(cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, contactId, email);
        if (phone != null) addRow(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactId, phone);
        return contactId;
    }

    private static void addRow(ContentResolver cr, Uri uri, long contactId, String value) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("mimetype", mimetype(uri));
        v.put("data1", value);
        cr.insert(uri, v);
    }
}
