/*
 * Keeps the app's local records of tickets, performances, invoices, standby orders, messages,
 * vendors, organisers and pending downloads in SQLite, and answers the app's queries on them.
 * Public methods build column/value pairs with cv and SQL fragments. They then pass through the
 * readers first, column, has and rows, or the writers insert, update and delete, so every read
 * arrives as string maps that l, d and s convert back. Performances tie tickets and orders
 * together through their row id. Invoices link to tickets and performances through the invoice
 * file name. A helper must be constructed before any statement runs, because the constructor sets
 * the shared connection that the static helpers use.
 */
package com.melberen.culturalllibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melberen.culturalllibrary.CultDbContract.BurgColors;
import com.melberen.culturalllibrary.CultDbContract.CalendarEntries;
import com.melberen.culturalllibrary.CultDbContract.CompleteTicket;
import com.melberen.culturalllibrary.CultDbContract.CompletedGf;
import com.melberen.culturalllibrary.CultDbContract.IssueVorstellungen;
import com.melberen.culturalllibrary.CultDbContract.MitteilungRead;
import com.melberen.culturalllibrary.CultDbContract.Mitteilungen;
import com.melberen.culturalllibrary.CultDbContract.PendingGf;
import com.melberen.culturalllibrary.CultDbContract.PendingGfCookie;
import com.melberen.culturalllibrary.CultDbContract.PendingInAppProduct;
import com.melberen.culturalllibrary.CultDbContract.PendingPushTicket;
import com.melberen.culturalllibrary.CultDbContract.PlatzartBestellung;
import com.melberen.culturalllibrary.CultDbContract.RechnungInfo;
import com.melberen.culturalllibrary.CultDbContract.RechnungTicket;
import com.melberen.culturalllibrary.CultDbContract.RechnungVorstellung;
import com.melberen.culturalllibrary.CultDbContract.ServerInAppProduct;
import com.melberen.culturalllibrary.CultDbContract.TicketInfo;
import com.melberen.culturalllibrary.CultDbContract.Vendor;
import com.melberen.culturalllibrary.CultDbContract.VeranstalterInfo;
import com.melberen.culturalllibrary.CultDbContract.VorstellungInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * SQLite storage over the tables of CultDbContract. Every instance shares one static database
 * connection, and every statement runs inside the static synchronized helpers at the end of this
 * class, so parallel tasks can each create their own helper. Booleans are stored as 0/1, dates as
 * millis (vorstellungInfo.datumStr is the pkpass date string). Getters return "", 0, -1 or empty
 * lists and maps instead of null.
 */
public class CultDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "cult.db";
    /**
     * Raising this calls onUpgrade, which changes nothing, so columns added to onCreate reach only
     * databases created fresh.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Set only inside the constructor under the class lock; rows, insert, update and delete read
     * it, so calling them before any constructor has run fails with a NullPointerException.
     */
    private static SQLiteDatabase sDb;

    /**
     * Column type suffixes with defaults: a column left out of an insert holds '' or 0, never
     * NULL, which the string and number getters rely on.
     */
    private static final String T = " TEXT DEFAULT ''", I = " INTEGER DEFAULT 0", R = " REAL DEFAULT 0";
    private static final String ID = BaseColumns._ID;
    /**
     * WHERE fragment selecting ticket rows by file name; the file name is the ticket's key in
     * every ticket getter and setter.
     */
    private static final String TICKET = TicketInfo.COLUMN_NAME_DATEI_NAME + "=?";
    /**
     * Positional: onCreate makes these the TEXT columns after num, and vendorValues maps the i-th
     * felder argument of addVendor/updateVendor to the i-th entry, so reordering changes which
     * value lands where.
     */
    private static final String[] VENDOR_COLS = {Vendor.COLUMN_NAME_DURCHWAHL_TEL1, Vendor.COLUMN_NAME_DURCHWAHL_TEL2,
            Vendor.COLUMN_NAME_EMAIL_ADRESSE, Vendor.COLUMN_NAME_KARTEN_WWW_ADRESSE, Vendor.COLUMN_NAME_KUNDEN_NNAME,
            Vendor.COLUMN_NAME_LAND, Vendor.COLUMN_NAME_ORT, Vendor.COLUMN_NAME_PLZ, Vendor.COLUMN_NAME_POSTFACH,
            Vendor.COLUMN_NAME_STRASSE, Vendor.COLUMN_NAME_LAND_VORWAHL_TEL1, Vendor.COLUMN_NAME_LAND_VORWAHL_TEL2,
            Vendor.COLUMN_NAME_TEL_1, Vendor.COLUMN_NAME_TEL_2, Vendor.COLUMN_NAME_UID, Vendor.COLUMN_NAME_VORWAHL,
            Vendor.COLUMN_NAME_VORWAHL_TEL2, Vendor.COLUMN_NAME_ZHANDEN};
    /**
     * Both the SELECT list and the key set of getAnzeigeInfosFuerTicket, including its fallback
     * map for unknown tickets.
     */
    private static final String[] ANZEIGE_COLS = {TicketInfo.COLUMN_NAME_BEREICH, TicketInfo.COLUMN_NAME_SONDERKOND,
            TicketInfo.COLUMN_NAME_LOGE, TicketInfo.COLUMN_NAME_REIHE, TicketInfo.COLUMN_NAME_PLATZ,
            TicketInfo.COLUMN_NAME_KARTENPREIS, TicketInfo.COLUMN_NAME_BARCODE, TicketInfo.COLUMN_NAME_IST_PSEUDO,
            TicketInfo.COLUMN_NAME_UNTERDRUECKE_ZEIT, TicketInfo.COLUMN_NAME_HAUS_BEZ, TicketInfo.COLUMN_NAME_VERANST_ORT,
            TicketInfo.COLUMN_NAME_WARENKORB_TEXT, TicketInfo.COLUMN_NAME_REPRINT_NUM, TicketInfo.COLUMN_NAME_SECURITY_CODE,
            TicketInfo.COLUMN_NAME_COMM_BLOCKED_TEXT, TicketInfo.COLUMN_NAME_BACKGROUND_ID};
    /**
     * clearAllUserData empties exactly these tables, so a table added to onCreate but not listed
     * here keeps its rows after logout.
     */
    private static final String[] ALL_TABLES = {ServerInAppProduct.TABLE_NAME, PendingInAppProduct.TABLE_NAME,
            Vendor.TABLE_NAME, IssueVorstellungen.TABLE_NAME, CultDbContract.BestellungEigenschaften.TABLE_NAME,
            PlatzartBestellung.TABLE_NAME, CultDbContract.Bestellung.TABLE_NAME, RechnungVorstellung.TABLE_NAME,
            PendingPushTicket.TABLE_NAME, MitteilungRead.TABLE_NAME, CompleteTicket.TABLE_NAME, VeranstalterInfo.TABLE_NAME,
            BurgColors.TABLE_NAME, CompletedGf.TABLE_NAME, CalendarEntries.TABLE_NAME, VorstellungInfo.TABLE_NAME,
            PendingGfCookie.TABLE_NAME, PendingGf.TABLE_NAME, Mitteilungen.TABLE_NAME, RechnungInfo.TABLE_NAME,
            RechnungTicket.TABLE_NAME, TicketInfo.TABLE_NAME};

    public CultDbHelper(Context context) {
        // Opens under the application context, so helpers built from different activities still
        // point at the same database file.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // The check and the assignment run under the same monitor as the static statement helpers,
        // so no statement sees a half-replaced connection.
        synchronized (CultDbHelper.class) {
            // Reopened when the app's database file changed (a new test application).
            if (sDb == null || !sDb.isOpen()
                    || !sDb.getPath().equals(context.getApplicationContext().getDatabasePath(DATABASE_NAME).getPath()))
                sDb = getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each create call adds an _id INTEGER PRIMARY KEY AUTOINCREMENT column in front of the
        // listed ones; the row ids returned by insert and used in the joins come from it.
        create(db, ServerInAppProduct.TABLE_NAME, ServerInAppProduct.COLUMN_NAME_PRODUCT_ID + T);
        create(db, PendingInAppProduct.TABLE_NAME, PendingInAppProduct.COLUMN_NAME_PRODUCT_ID + T,
                PendingInAppProduct.COLUMN_NAME_DATE + I);
        // One extra slot for num. With the 18 entries of VENDOR_COLS this gives 19 columns: num as
        // INTEGER, then the 18 texts.
        String[] vendorCols = new String[VENDOR_COLS.length + 1];
        vendorCols[0] = Vendor.COLUMN_NAME_NUM + I;
        for (int i = 0; i < VENDOR_COLS.length; i++) vendorCols[i + 1] = VENDOR_COLS[i] + T;
        create(db, Vendor.TABLE_NAME, vendorCols);
        create(db, IssueVorstellungen.TABLE_NAME, IssueVorstellungen.COLUMN_NAME_ISSUE_ID + I,
                IssueVorstellungen.COLUMN_NAME_VORST_DATE + T);
        create(db, CultDbContract.BestellungEigenschaften.TABLE_NAME,
                CultDbContract.BestellungEigenschaften.COLUMN_NAME_BESTELLUNG_ID + I,
                CultDbContract.BestellungEigenschaften.COLUMN_NAME_BEZEICHNUNG + T,
                CultDbContract.BestellungEigenschaften.COLUMN_NAME_PRAEFIX + T,
                CultDbContract.BestellungEigenschaften.COLUMN_NAME_FUER_ALLE + I);
        create(db, PlatzartBestellung.TABLE_NAME, PlatzartBestellung.COLUMN_NAME_BESTELLUNG_ID + I,
                PlatzartBestellung.COLUMN_NAME_BEZEICHNUNG + T, PlatzartBestellung.COLUMN_NAME_SEITE + T);
        create(db, CultDbContract.Bestellung.TABLE_NAME, CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID + I,
                CultDbContract.Bestellung.COLUMN_NAME_MIN_REQUESTED_CARDS + I,
                CultDbContract.Bestellung.COLUMN_NAME_MAX_REQUESTED_CARDS + I,
                CultDbContract.Bestellung.COLUMN_NAME_IST_ABGELEHNT + I, CultDbContract.Bestellung.COLUMN_NAME_DATUM + I,
                CultDbContract.Bestellung.COLUMN_NAME_PRICE_MIN + R, CultDbContract.Bestellung.COLUMN_NAME_PRICE_MAX + R,
                CultDbContract.Bestellung.COLUMN_NAME_REIHE_1 + I, CultDbContract.Bestellung.COLUMN_NAME_STEHPLAETZE + I,
                CultDbContract.Bestellung.COLUMN_NAME_AKTIONSCODE + T,
                CultDbContract.Bestellung.COLUMN_NAME_ANZAHL_ZUGESAGT + I,
                CultDbContract.Bestellung.COLUMN_NAME_ACCEPT_COMMISSION_RATE + R,
                CultDbContract.Bestellung.COLUMN_NAME_ACCEPT_UNTIL + I, CultDbContract.Bestellung.COLUMN_NAME_BONUSPUNKTE + I,
                CultDbContract.Bestellung.COLUMN_NAME_ABHOL_CODE + T, CultDbContract.Bestellung.COLUMN_NAME_ZAHLART_BEZ + T,
                CultDbContract.Bestellung.COLUMN_NAME_FAVORITE_PRICE_MIN + R,
                CultDbContract.Bestellung.COLUMN_NAME_FAVORITE_PRICE_MAX + R,
                CultDbContract.Bestellung.COLUMN_NAME_RESTRICTED_VIEW + I,
                CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_ZEIT + I,
                CultDbContract.Bestellung.COLUMN_NAME_STORNO_INIT + I, CultDbContract.Bestellung.COLUMN_NAME_FUSSFREI + I,
                CultDbContract.Bestellung.COLUMN_NAME_AUCH_NO_OK + I, CultDbContract.Bestellung.COLUMN_NAME_PREMIERE + T,
                CultDbContract.Bestellung.COLUMN_NAME_SINGLE_PLACE + I, CultDbContract.Bestellung.COLUMN_NAME_EDGE_PLACE + T,
                CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_DATUM + I,
                CultDbContract.Bestellung.COLUMN_NAME_ABLAUF_DATUM + T, CultDbContract.Bestellung.COLUMN_NAME_STANDBY_ID + I);
        create(db, RechnungVorstellung.TABLE_NAME, RechnungVorstellung.COLUMN_NAME_VORSTELLUNG_ID + I,
                RechnungVorstellung.COLUMN_NAME_RECHNUNG_DATEI + T);
        create(db, PendingPushTicket.TABLE_NAME, PendingPushTicket.COLUMN_NAME_MESSAGE + T);
        create(db, MitteilungRead.TABLE_NAME, MitteilungRead.COLUMN_NAME_ID + I, MitteilungRead.COLUMN_NAME_TIMESTAMP + I);
        create(db, CompleteTicket.TABLE_NAME, CompleteTicket.COLUMN_NAME_FILE + T);
        create(db, VeranstalterInfo.TABLE_NAME, VeranstalterInfo.COLUMN_NAME_NNAME + T, VeranstalterInfo.COLUMN_NAME_VNAME + T,
                VeranstalterInfo.COLUMN_NAME_STRASSE + T, VeranstalterInfo.COLUMN_NAME_NUM + I,
                VeranstalterInfo.COLUMN_NAME_PLZ + T, VeranstalterInfo.COLUMN_NAME_ORT + T, VeranstalterInfo.COLUMN_NAME_TEXT + T,
                VeranstalterInfo.COLUMN_NAME_UID + T, VeranstalterInfo.COLUMN_NAME_IST_GEMEINN + I);
        create(db, BurgColors.TABLE_NAME, BurgColors.COLUMN_NAME_COLOR + T, BurgColors.COLUMN_NAME_VALID_FROM + I,
                BurgColors.COLUMN_NAME_VALID_UNTIL + I);
        create(db, CompletedGf.TABLE_NAME, CompletedGf.COLUMN_NAME_NR + I);
        // Records the device calendar events that CalendarUtil inserted, one row per (calendar id,
        // event id) pair.
        create(db, CalendarEntries.TABLE_NAME, CalendarEntries.COLUMN_NAME_CALENDAR_ID + I,
                CalendarEntries.COLUMN_NAME_EVENT_ID + I);
        create(db, VorstellungInfo.TABLE_NAME, VorstellungInfo.COLUMN_NAME_DATUM + T, VorstellungInfo.COLUMN_NAME_ORT + T,
                VorstellungInfo.COLUMN_NAME_VORSTELLUNG + T, VorstellungInfo.COLUMN_NAME_BESCHREIBUNG + T,
                VorstellungInfo.COLUMN_NAME_AUTOR + T, VorstellungInfo.COLUMN_NAME_HAUS + T,
                VorstellungInfo.COLUMN_NAME_VERANSTALTER_NUM + I, VorstellungInfo.COLUMN_NAME_VORST_NUM + I,
                VorstellungInfo.COLUMN_NAME_COMPARE_DATE + I);
        create(db, PendingGfCookie.TABLE_NAME, PendingGfCookie.COLUMN_NAME_NR + I, PendingGfCookie.COLUMN_NAME_COOKIE + T);
        create(db, PendingGf.TABLE_NAME, PendingGf.COLUMN_NAME_NR + I, PendingGf.COLUMN_NAME_PASSURL + T,
                PendingGf.COLUMN_NAME_FILE + T, PendingGf.COLUMN_NAME_MIT_RECHNUNG + I);
        create(db, Mitteilungen.TABLE_NAME, Mitteilungen.COLUMN_NAME_REMOTE_ID + I, Mitteilungen.COLUMN_NAME_TITEL + T,
                Mitteilungen.COLUMN_NAME_TEXT + T, Mitteilungen.COLUMN_NAME_TYP + I, Mitteilungen.COLUMN_NAME_GUELTIG_AB + I,
                Mitteilungen.COLUMN_NAME_GUELTIG_BIS + I, Mitteilungen.COLUMN_NAME_ZEIT + I,
                Mitteilungen.COLUMN_NAME_GELESEN + I);
        create(db, RechnungInfo.TABLE_NAME, RechnungInfo.COLUMN_NAME_NAME + T, RechnungInfo.COLUMN_NAME_VERANST_NAME + T,
                RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + T, RechnungInfo.COLUMN_NAME_ZAHLART + T,
                RechnungInfo.COLUMN_NAME_ZAHLART_KZ + I, RechnungInfo.COLUMN_NAME_GF_NR + I,
                RechnungInfo.COLUMN_NAME_KUNDEN_NUM + I, RechnungInfo.COLUMN_NAME_VERANST_IST_GEMEINN + I,
                RechnungInfo.COLUMN_NAME_ANREDE + T, RechnungInfo.COLUMN_NAME_TITEL + T, RechnungInfo.COLUMN_NAME_VENDOR_NUM + I);
        create(db, RechnungTicket.TABLE_NAME, RechnungTicket.COLUMN_NAME_RECHNUNG_DATEI + T,
                RechnungTicket.COLUMN_NAME_TICKET_DATEI + T);
        // Flags such as ist_storniert or ist_benutzt default to 0, so a freshly added ticket
        // counts as valid and unconfirmed until a setter marks it.
        create(db, TicketInfo.TABLE_NAME, TicketInfo.COLUMN_NAME_IST_ERHALTEN + I, TicketInfo.COLUMN_NAME_IST_DOWNLOADED + I,
                TicketInfo.COLUMN_NAME_VORSTELLUNG_ID + I, TicketInfo.COLUMN_NAME_BARCODE + T,
                TicketInfo.COLUMN_NAME_DATEI_NAME + T, TicketInfo.COLUMN_NAME_ZUSATZINFO + T,
                TicketInfo.COLUMN_NAME_KARTENTYP + T, TicketInfo.COLUMN_NAME_SONDERKOND + T,
                TicketInfo.COLUMN_NAME_REPRINT_NUM + I, TicketInfo.COLUMN_NAME_KARTENPREIS + R,
                TicketInfo.COLUMN_NAME_BACKGROUND_ID + I, TicketInfo.COLUMN_NAME_WARENKORB_TEXT + T,
                TicketInfo.COLUMN_NAME_PLATZ + T, TicketInfo.COLUMN_NAME_REIHE + T, TicketInfo.COLUMN_NAME_BEREICH + T,
                TicketInfo.COLUMN_NAME_HAUS_BEZ + T, TicketInfo.COLUMN_NAME_SECURITY_CODE + T,
                TicketInfo.COLUMN_NAME_IST_BENUTZT + I, TicketInfo.COLUMN_NAME_IST_UNGUELTIG + I,
                TicketInfo.COLUMN_NAME_IST_WEITERGELEITET + I, TicketInfo.COLUMN_NAME_VERANST_ORT + T,
                TicketInfo.COLUMN_NAME_LOGE + T, TicketInfo.COLUMN_NAME_UNTERDRUECKE_ZEIT + I,
                TicketInfo.COLUMN_NAME_IST_STORNIERT + I, TicketInfo.COLUMN_NAME_IST_CONFIRMED + I,
                TicketInfo.COLUMN_NAME_IN_KOMMISSION + I, TicketInfo.COLUMN_NAME_IST_PSEUDO + I,
                TicketInfo.COLUMN_NAME_VERANSTALTER_NUM + I, TicketInfo.COLUMN_NAME_COMM_BLOCKED_TEXT + T,
                TicketInfo.COLUMN_NAME_STORNO_INIT + I, TicketInfo.COLUMN_NAME_WEITER_INIT + I);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    // ---------------------------------------------------------------- pending / completed GF

    /**
     * One row per index up to the longer vector; a missing entry (shorter or null vector) is "".
     */
    public void addPendingGf(int nr, Vector<String> passUrls, Vector<String> files, boolean mitRechnung) {
        // The count follows the longer vector. Example: 2 pass URLs and 3 files give 3 rows, and
        // the third row's pass URL is "". Two null vectors give 0 rows, so isGfPending stays
        // false.
        int n = Math.max(passUrls == null ? 0 : passUrls.size(), files == null ? 0 : files.size());
        for (int i = 0; i < n; i++)
            insert(PendingGf.TABLE_NAME, cv(PendingGf.COLUMN_NAME_NR, nr,
                    PendingGf.COLUMN_NAME_PASSURL, (passUrls != null && i < passUrls.size()) ? passUrls.get(i) : "",
                    PendingGf.COLUMN_NAME_FILE, (files != null && i < files.size()) ? files.get(i) : "",
                    PendingGf.COLUMN_NAME_MIT_RECHNUNG, mitRechnung));
    }

    public void addPendingGfCookie(int nr, String cookie) {
        // Adds a row on every call; deletePendingGfCookie removes all cookies of that nr at once.
        insert(PendingGfCookie.TABLE_NAME, cv(PendingGfCookie.COLUMN_NAME_NR, nr, PendingGfCookie.COLUMN_NAME_COOKIE, cookie));
    }

    public void deletePendingGf(int nr) {
        delete(PendingGf.TABLE_NAME, PendingGf.COLUMN_NAME_NR + "=?", nr);
    }

    public void deletePendingGfCookie(int nr) {
        delete(PendingGfCookie.TABLE_NAME, PendingGfCookie.COLUMN_NAME_NR + "=?", nr);
    }

    public void deletePendingGfTicket(int nr, String file) {
        // Removes only the rows of one file. Once the last file of nr is gone, isGfPending(nr)
        // turns false and nr drops out of getAllPendingGf.
        delete(PendingGf.TABLE_NAME, PendingGf.COLUMN_NAME_NR + "=? AND " + PendingGf.COLUMN_NAME_FILE + "=?", nr, file);
    }

    public boolean isGfPending(int nr) {
        return has(PendingGf.TABLE_NAME, PendingGf.COLUMN_NAME_NR + "=?", nr);
    }

    public boolean isAnyGfPending() {
        return has(PendingGf.TABLE_NAME, "1=1");
    }

    public boolean isPendingGfMitRechnung(int nr) {
        // Reads the flag of the first matching row. An unknown nr yields "", which l turns into 0,
        // so the answer is false.
        return l(first(PendingGf.TABLE_NAME, PendingGf.COLUMN_NAME_MIT_RECHNUNG, PendingGf.COLUMN_NAME_NR + "=?", nr)) != 0;
    }

    public ArrayList<Integer> getAllPendingGf() {
        ArrayList<Integer> list = new ArrayList<>();
        // DISTINCT because addPendingGf writes one row per file under the same nr.
        for (HashMap<String, String> r : rows("SELECT DISTINCT " + PendingGf.COLUMN_NAME_NR + " FROM " + PendingGf.TABLE_NAME))
            list.add((int) l(r.get(PendingGf.COLUMN_NAME_NR)));
        return list;
    }

    public boolean isFilePending(String file, Context context) {
        return has(PendingGf.TABLE_NAME, PendingGf.COLUMN_NAME_FILE + "=?", file);
    }

    public void addCompletedGf(int nr) {
        // Adds a row on each call; isGfCompleted only asks whether at least one row exists.
        insert(CompletedGf.TABLE_NAME, cv(CompletedGf.COLUMN_NAME_NR, nr));
    }

    public boolean isGfCompleted(int nr) {
        return has(CompletedGf.TABLE_NAME, CompletedGf.COLUMN_NAME_NR + "=?", nr);
    }

    public void deleteCompletedGf(int nr) {
        delete(CompletedGf.TABLE_NAME, CompletedGf.COLUMN_NAME_NR + "=?", nr);
    }

    public void addCompletedTicket(String file) {
        insert(CompleteTicket.TABLE_NAME, cv(CompleteTicket.COLUMN_NAME_FILE, file));
    }

    public boolean isTicketCompleted(String file) {
        // Exact match on the stored file string; no LIKE wildcards apply.
        return has(CompleteTicket.TABLE_NAME, CompleteTicket.COLUMN_NAME_FILE + "=?", file);
    }

    public void deleteCompletedTicket(String file) {
        delete(CompleteTicket.TABLE_NAME, CompleteTicket.COLUMN_NAME_FILE + "=?", file);
    }

    // ---------------------------------------------------------------- ticketInfo

    public void addTicketInfo(String file, String kartentyp, String zusatzinfo, Double kartenpreis, long veranstNum,
                              String sonderkond, boolean istErhalten, Context context) {
        // Inserts a new row on every call without looking for an existing one, so a second call
        // for the same file adds a second row. vorstellung_id stays at its default 0 until
        // updateTicketAnzeigeInfos sets it. A null kartenpreis is left out and stored as 0.
        insert(TicketInfo.TABLE_NAME, cv(TicketInfo.COLUMN_NAME_DATEI_NAME, file, TicketInfo.COLUMN_NAME_KARTENTYP, kartentyp,
                TicketInfo.COLUMN_NAME_ZUSATZINFO, zusatzinfo, TicketInfo.COLUMN_NAME_KARTENPREIS, kartenpreis,
                TicketInfo.COLUMN_NAME_VERANSTALTER_NUM, veranstNum, TicketInfo.COLUMN_NAME_SONDERKOND, sonderkond,
                TicketInfo.COLUMN_NAME_IST_ERHALTEN, istErhalten, TicketInfo.COLUMN_NAME_IST_PSEUDO, false));
    }

    public void addPseudoTicketInfo(String file, String kartentyp, String zusatzinfo, Double kartenpreis, long veranstNum,
                                    String sonderkond, Long vorstellungId, Context context) {
        // Same as addTicketInfo, but it sets the performance id right away and marks the row as
        // pseudo. getTicketsToConfirm and getTicketFiles leave pseudo rows out.
        insert(TicketInfo.TABLE_NAME, cv(TicketInfo.COLUMN_NAME_DATEI_NAME, file, TicketInfo.COLUMN_NAME_KARTENTYP, kartentyp,
                TicketInfo.COLUMN_NAME_ZUSATZINFO, zusatzinfo, TicketInfo.COLUMN_NAME_KARTENPREIS, kartenpreis,
                TicketInfo.COLUMN_NAME_VERANSTALTER_NUM, veranstNum, TicketInfo.COLUMN_NAME_SONDERKOND, sonderkond,
                TicketInfo.COLUMN_NAME_VORSTELLUNG_ID, vorstellungId, TicketInfo.COLUMN_NAME_IST_PSEUDO, true));
    }

    public boolean isTicketStored(String file) {
        return has(TicketInfo.TABLE_NAME, TICKET, file);
    }

    /**
     * The 6th argument is the performance id (vorstellungInfo._id) of the ticket.
     */
    public void updateTicketAnzeigeInfos(String file, String bereich, String loge, String reihe, String platz,
                                         Long vorstellungId, String warenkorbtext, Integer reprintnum, Long backgroundId,
                                         String hausBez, String veranstOrt, String commBlockedText, String securityCode,
                                         String barcode, boolean unterdrueckeZeit, Context context) {
        // Null arguments are dropped by cv, so the stored value of that column stays. Booleans are
        // written as 0/1. Every row with this file name is updated, and an unknown file updates
        // nothing without any error.
        update(TicketInfo.TABLE_NAME, cv(TicketInfo.COLUMN_NAME_BEREICH, bereich, TicketInfo.COLUMN_NAME_LOGE, loge,
                TicketInfo.COLUMN_NAME_REIHE, reihe, TicketInfo.COLUMN_NAME_PLATZ, platz,
                TicketInfo.COLUMN_NAME_VORSTELLUNG_ID, vorstellungId, TicketInfo.COLUMN_NAME_WARENKORB_TEXT, warenkorbtext,
                TicketInfo.COLUMN_NAME_REPRINT_NUM, reprintnum, TicketInfo.COLUMN_NAME_BACKGROUND_ID, backgroundId,
                TicketInfo.COLUMN_NAME_HAUS_BEZ, hausBez, TicketInfo.COLUMN_NAME_VERANST_ORT, veranstOrt,
                TicketInfo.COLUMN_NAME_COMM_BLOCKED_TEXT, commBlockedText, TicketInfo.COLUMN_NAME_SECURITY_CODE, securityCode,
                TicketInfo.COLUMN_NAME_BARCODE, barcode, TicketInfo.COLUMN_NAME_UNTERDRUECKE_ZEIT, unterdrueckeZeit),
                TICKET, file);
    }

    public void ticketIstDownloaded(String file) {
        // setTicket writes a single column. If the value were null, the ContentValues would be
        // empty and update would return 0 without touching the row.
        setTicket(file, TicketInfo.COLUMN_NAME_IST_DOWNLOADED, true);
    }

    public void ticketIstConfirmed(String file) {
        setTicket(file, TicketInfo.COLUMN_NAME_IST_CONFIRMED, true);
    }

    public void ticketIstWeitergeleitet(String file) {
        setTicket(file, TicketInfo.COLUMN_NAME_IST_WEITERGELEITET, true);
    }

    public void resetTicketIstWeitergeleitet(String file) {
        setTicket(file, TicketInfo.COLUMN_NAME_IST_WEITERGELEITET, false);
    }

    public void stornoTicket(String file) {
        setTicket(file, TicketInfo.COLUMN_NAME_IST_STORNIERT, true);
    }

    public void resetStornoTicket(String file) {
        setTicket(file, TicketInfo.COLUMN_NAME_IST_STORNIERT, false);
    }

    public void setStornoInit(String file, boolean init) {
        setTicket(file, TicketInfo.COLUMN_NAME_STORNO_INIT, init);
    }

    public void setTicketWeiterInit(String file, boolean init) {
        setTicket(file, TicketInfo.COLUMN_NAME_WEITER_INIT, init);
    }

    public void setInKommission(String file, boolean inKommission) {
        setTicket(file, TicketInfo.COLUMN_NAME_IN_KOMMISSION, inKommission);
    }

    public void updateTicketInfo(String file, String zusatzinfo) {
        setTicket(file, TicketInfo.COLUMN_NAME_ZUSATZINFO, zusatzinfo);
    }

    public boolean isTicketErhalten(String file) {
        // An unknown ticket reads as "", which l turns into 0, so every is... flag getter answers
        // false for it.
        return l(ticketValue(file, TicketInfo.COLUMN_NAME_IST_ERHALTEN)) != 0;
    }

    public boolean isTicketStornoInit(String file) {
        return l(ticketValue(file, TicketInfo.COLUMN_NAME_STORNO_INIT)) != 0;
    }

    public boolean isTicketWeiterInit(String file) {
        return l(ticketValue(file, TicketInfo.COLUMN_NAME_WEITER_INIT)) != 0;
    }

    public boolean isTicketInKommission(String file) {
        return l(ticketValue(file, TicketInfo.COLUMN_NAME_IN_KOMMISSION)) != 0;
    }

    public boolean isAnyTicketToConfirm() {
        // Runs the full query and tests the list for emptiness; it never returns null.
        return !getTicketsToConfirm().isEmpty();
    }

    /**
     * Downloaded, not yet confirmed, real (non-pseudo) tickets.
     */
    public ArrayList<String> getTicketsToConfirm() {
        // The flags are stored as 0/1 and default to 0, so a new ticket matches as soon as it is
        // marked downloaded.
        return column(TicketInfo.COLUMN_NAME_DATEI_NAME, TicketInfo.TABLE_NAME, TicketInfo.COLUMN_NAME_IST_DOWNLOADED + "=1 AND "
                + TicketInfo.COLUMN_NAME_IST_CONFIRMED + "=0 AND " + TicketInfo.COLUMN_NAME_IST_PSEUDO + "=0");
    }

    public String getKartentypFromTicket(String file) {
        return ticketValue(file, TicketInfo.COLUMN_NAME_KARTENTYP);
    }

    public String getSonderkondFromTicket(String file) {
        return ticketValue(file, TicketInfo.COLUMN_NAME_SONDERKOND);
    }

    public String getBereichFromTicket(String file) {
        return ticketValue(file, TicketInfo.COLUMN_NAME_BEREICH);
    }

    public String getTicketZusatzinfo(String file) {
        return ticketValue(file, TicketInfo.COLUMN_NAME_ZUSATZINFO);
    }

    public double getKartenpreisFromTicket(String file) {
        // The REAL column comes back as text such as "12.5", which d parses back. An unknown
        // ticket gives "" and then 0.0.
        return d(ticketValue(file, TicketInfo.COLUMN_NAME_KARTENPREIS));
    }

    public Long getVeranstNumFromTicket(String file) {
        // Autoboxed; an unknown ticket or one without an organiser gives 0, never null.
        return l(ticketValue(file, TicketInfo.COLUMN_NAME_VERANSTALTER_NUM));
    }

    /**
     * The performance id of the ticket, -1 when the ticket is unknown (0 when it has none).
     */
    public Long getVorstellungIdFromTicket(String file) {
        // Two queries, because ticketValue alone cannot tell an unknown ticket ("" turned into 0)
        // from a stored ticket whose id is still the default 0.
        return isTicketStored(file) ? l(ticketValue(file, TicketInfo.COLUMN_NAME_VORSTELLUNG_ID)) : -1L;
    }

    /**
     * Display values of a ticket, keyed by their column names; never null ("0" for numbers of an
     * unknown ticket).
     */
    public HashMap<String, String> getAnzeigeInfosFuerTicket(String file) {
        // The row maps are keyed by the selected names, so the found map has exactly the
        // ANZEIGE_COLS keys, the same keys as the fallback below.
        ArrayList<HashMap<String, String>> r = rows("SELECT " + join(ANZEIGE_COLS) + " FROM " + TicketInfo.TABLE_NAME
                + " WHERE " + TICKET, file);
        if (!r.isEmpty()) return r.get(0);
        HashMap<String, String> map = new HashMap<>();
        for (String c : ANZEIGE_COLS) map.put(c, "");
        // These are the numeric display columns. They get "0" rather than "" so callers that parse
        // them as numbers get zero for an unknown ticket.
        for (String c : new String[]{TicketInfo.COLUMN_NAME_KARTENPREIS, TicketInfo.COLUMN_NAME_IST_PSEUDO,
                TicketInfo.COLUMN_NAME_UNTERDRUECKE_ZEIT, TicketInfo.COLUMN_NAME_REPRINT_NUM,
                TicketInfo.COLUMN_NAME_BACKGROUND_ID}) map.put(c, "0");
        return map;
    }

    public void deleteTicketsZuGf(int gf) {
        // In LIKE, "_" is a wildcard, so it is escaped with a backslash. For gf 12 the pattern
        // matches "ticket_12_..." but not "ticket_123_..." or "ticketX12Y...".
        delete(TicketInfo.TABLE_NAME, TicketInfo.COLUMN_NAME_DATEI_NAME + " LIKE ? ESCAPE '\\'", "ticket\\_" + gf + "\\_%");
    }

    public ArrayList<String> getTicketFiles() {
        // Pseudo tickets are excluded; confirmed, used or cancelled real tickets are included.
        return column(TicketInfo.COLUMN_NAME_DATEI_NAME, TicketInfo.TABLE_NAME, TicketInfo.COLUMN_NAME_IST_PSEUDO + "=0");
    }

    /**
     * Tickets of a performance, matched by vorstellungInfo.vorstNum or the 3rd part of the file
     * name. all=false: only valid tickets; all=true: all, or only the invalid ones with onlyInvalid.
     */
    public ArrayList<String> getTicketFilesForVorst(String vorstNum, boolean all, boolean onlyInvalid) {
        ArrayList<String> list = new ArrayList<>();
        // LEFT JOIN keeps tickets without a matching performance row. Their v column is NULL,
        // which rows turns into "", so only the file-name test can match them. The INVALID
        // expression comes back as 0 or 1 in inv.
        for (HashMap<String, String> r : rows("SELECT t." + TicketInfo.COLUMN_NAME_DATEI_NAME + " AS f, v."
                + VorstellungInfo.COLUMN_NAME_VORST_NUM + " AS v, (" + INVALID + ") AS inv FROM " + TicketInfo.TABLE_NAME
                + " t LEFT JOIN " + VorstellungInfo.TABLE_NAME + " v ON t." + TicketInfo.COLUMN_NAME_VORSTELLUNG_ID + "=v." + ID
                + " ORDER BY t." + TicketInfo.COLUMN_NAME_DATEI_NAME)) {
            // File names are split on "_". In "ticket_12_4711_1", parts[2] is "4711". Names with
            // fewer than three parts can match only through the join.
            String[] parts = r.get("f").split("_");
            boolean match = r.get("v").equals(vorstNum) || (parts.length > 2 && parts[2].equals(vorstNum));
            boolean invalid = l(r.get("inv")) != 0;
            // all=false keeps the valid tickets. all=true with onlyInvalid=false keeps every
            // match. all=true with onlyInvalid=true keeps only the invalid ones.
            if (match && (all ? (!onlyInvalid || invalid) : !invalid)) list.add(r.get("f"));
        }
        return list;
    }

    /**
     * Ticket rows joined with their performance. sel 0 all, 1 valid tickets of today or later,
     * 6 tickets in commission. haus equal to alleText or empty and an empty search mean no filter.
     */
    public ArrayList<HashMap<String, String>> getFilteredTicketList(GregorianCalendar month, String haus, String search,
                                                                    int sel, String alleText, Context context) {
        // Any sel other than 1 or 6 adds no condition, which is the same as 0. TODAY contains a
        // placeholder, which filtered detects and fills.
        String where = sel == 1 ? " AND NOT (" + INVALID + ")" + TODAY
                : sel == 6 ? " AND t." + TicketInfo.COLUMN_NAME_IN_KOMMISSION + "=1" : "";
        // Inner JOIN, so tickets whose performance row is missing, or whose id is still 0, never
        // appear here. The constant -1 as bestellungId gives ticket rows the same keys as
        // getFilteredBestellungList.
        return filtered("t." + TicketInfo.COLUMN_NAME_DATEI_NAME + " AS filename, t." + TicketInfo.COLUMN_NAME_UNTERDRUECKE_ZEIT
                + " AS unterdrueckeZeit, -1 AS bestellungId FROM " + TicketInfo.TABLE_NAME + " t JOIN " + VorstellungInfo.TABLE_NAME
                + " v ON t." + TicketInfo.COLUMN_NAME_VORSTELLUNG_ID + "=v." + ID, where, month, haus, search, alleText);
    }

    // ---------------------------------------------------------------- vorstellungInfo

    public long getVorstellungId(String datumStr, String vorstellung) {
        // The lookup needs both the exact date string and the exact title; -1 means no match.
        String id = first(VorstellungInfo.TABLE_NAME, ID, VorstellungInfo.COLUMN_NAME_DATUM + "=? AND "
                + VorstellungInfo.COLUMN_NAME_VORSTELLUNG + "=?", datumStr, vorstellung);
        return id.isEmpty() ? -1L : l(id);
    }

    public long addVorstellungInfo(String datumStr, String vorstellung, String haus, String autor, GregorianCalendar datzt,
                                   Long vorstNum, String ort, String beschreibung, Long veranstNum, Context context) {
        // Always inserts, even for an existing date and title, so a lookup with getVorstellungId
        // first avoids a duplicate. It returns the new row id, or -1 if the insert fails. A null
        // datzt leaves compare_date at 0, which sorts first and fails every TODAY or month filter.
        return insert(VorstellungInfo.TABLE_NAME, cv(VorstellungInfo.COLUMN_NAME_DATUM, datumStr,
                VorstellungInfo.COLUMN_NAME_VORSTELLUNG, vorstellung, VorstellungInfo.COLUMN_NAME_HAUS, haus,
                VorstellungInfo.COLUMN_NAME_AUTOR, autor,
                VorstellungInfo.COLUMN_NAME_COMPARE_DATE, datzt == null ? null : datzt.getTimeInMillis(),
                VorstellungInfo.COLUMN_NAME_VORST_NUM, vorstNum, VorstellungInfo.COLUMN_NAME_ORT, ort,
                VorstellungInfo.COLUMN_NAME_BESCHREIBUNG, beschreibung, VorstellungInfo.COLUMN_NAME_VERANSTALTER_NUM, veranstNum));
    }

    /**
     * Gives the performances with number vorstNum a new date; returns their former date strings.
     */
    public ArrayList<String> verschiebeVorstellung(Long vorstNum, String datumStr, Long compareDatum) {
        // The old date strings must be read before the update, otherwise the list would hold the
        // new date. A null vorstNum is bound as the text "null" and matches no row.
        ArrayList<String> alt = column(VorstellungInfo.COLUMN_NAME_DATUM, VorstellungInfo.TABLE_NAME, VorstellungInfo.COLUMN_NAME_VORST_NUM + "=?", vorstNum);
        // A null compareDatum is dropped by cv, so only the date string changes and sorting keeps
        // the old compare date.
        update(VorstellungInfo.TABLE_NAME, cv(VorstellungInfo.COLUMN_NAME_DATUM, datumStr, VorstellungInfo.COLUMN_NAME_COMPARE_DATE, compareDatum),
                VorstellungInfo.COLUMN_NAME_VORST_NUM + "=?", vorstNum);
        return alt;
    }

    /**
     * Keys datum (pkpass string), vorstellung, haus, autor, ort, beschreibung, veranstNum, vorstNum;
     * an empty map for an unknown id.
     */
    public HashMap<String, String> getVorstellungInfoFromId(Long id, Context context) {
        // A null id is replaced by -1, which no AUTOINCREMENT id (starting at 1) matches. The
        // columns listed through join keep their column names as map keys; only datum, veranstNum
        // and vorstNum are aliased.
        ArrayList<HashMap<String, String>> r = rows("SELECT " + VorstellungInfo.COLUMN_NAME_DATUM + " AS datum, "
                + join(VorstellungInfo.COLUMN_NAME_VORSTELLUNG, VorstellungInfo.COLUMN_NAME_HAUS, VorstellungInfo.COLUMN_NAME_AUTOR,
                VorstellungInfo.COLUMN_NAME_ORT, VorstellungInfo.COLUMN_NAME_BESCHREIBUNG)
                + ", " + VorstellungInfo.COLUMN_NAME_VERANSTALTER_NUM + " AS veranstNum, " + VorstellungInfo.COLUMN_NAME_VORST_NUM
                + " AS vorstNum FROM " + VorstellungInfo.TABLE_NAME + " WHERE " + ID + "=?", id == null ? -1L : id);
        return r.isEmpty() ? new HashMap<String, String>() : r.get(0);
    }

    /**
     * Distinct date strings of the performances that have tickets or orders, earliest first.
     */
    public ArrayList<String> getVorstellungenDates(Context context) {
        ArrayList<String> list = new ArrayList<>();
        // GROUP BY merges performances that share a date string, and each group is ordered by its
        // earliest compare_date. A performance counts if any ticket or order points at its id.
        for (HashMap<String, String> r : rows("SELECT " + VorstellungInfo.COLUMN_NAME_DATUM + " AS d FROM "
                + VorstellungInfo.TABLE_NAME + " WHERE " + ID + " IN (SELECT " + TicketInfo.COLUMN_NAME_VORSTELLUNG_ID + " FROM "
                + TicketInfo.TABLE_NAME + ") OR " + ID + " IN (SELECT " + CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID
                + " FROM " + CultDbContract.Bestellung.TABLE_NAME + ") GROUP BY " + VorstellungInfo.COLUMN_NAME_DATUM
                + " ORDER BY MIN(" + VorstellungInfo.COLUMN_NAME_COMPARE_DATE + ")"))
            list.add(r.get("d"));
        return list;
    }

    public void clearVorstellungInfo() {
        // Tickets and orders keep their vorstellung_id. Until matching performance rows are added
        // again, the inner joins of the filtered lists drop them and the ticket lookups return an
        // empty map.
        delete(VorstellungInfo.TABLE_NAME, null);
    }

    // ---------------------------------------------------------------- rechnungInfo / rechnungTicket / rechnungVorstellung

    /**
     * Stores (replaces) the invoice record of the file r.
     */
    public void addRechnungInfo(String r, String zahlart, Integer zahlartKz, String titel, String anrede, String name,
                                int gfNr, Long kundenNr, Long vendorNr) {
        // delete and insert each take the class lock themselves. Holding it across both keeps
        // another helper from reading or writing between them, so at most one invoice record per
        // file results from this method. The lock is reentrant, so the nested synchronized calls
        // do not block.
        synchronized (CultDbHelper.class) {
            deleteRechnungInfo(r);
            insert(RechnungInfo.TABLE_NAME, cv(RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI, r, RechnungInfo.COLUMN_NAME_ZAHLART, zahlart,
                    RechnungInfo.COLUMN_NAME_ZAHLART_KZ, zahlartKz, RechnungInfo.COLUMN_NAME_TITEL, titel,
                    RechnungInfo.COLUMN_NAME_ANREDE, anrede, RechnungInfo.COLUMN_NAME_NAME, name, RechnungInfo.COLUMN_NAME_GF_NR, gfNr,
                    RechnungInfo.COLUMN_NAME_KUNDEN_NUM, kundenNr, RechnungInfo.COLUMN_NAME_VENDOR_NUM, vendorNr));
        }
    }

    public boolean isRechnungStored(String r) {
        return has(RechnungInfo.TABLE_NAME, RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + "=?", r);
    }

    public void deleteRechnungInfo(String r) {
        delete(RechnungInfo.TABLE_NAME, RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + "=?", r);
    }

    public String getTitelFromRechnung(String r) {
        return first(RechnungInfo.TABLE_NAME, RechnungInfo.COLUMN_NAME_TITEL, RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + "=?", r);
    }

    public Integer getZahlartKzFromRechnung(String r) {
        // An unknown invoice gives "", so the result is 0 rather than null.
        return (int) l(first(RechnungInfo.TABLE_NAME, RechnungInfo.COLUMN_NAME_ZAHLART_KZ,
                RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + "=?", r));
    }

    public Long getVendorNumFromRechnung(String r) {
        return l(first(RechnungInfo.TABLE_NAME, RechnungInfo.COLUMN_NAME_VENDOR_NUM, RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + "=?", r));
    }

    /**
     * Keys anrede, name, kundenNr, gfNr; an empty map for an unknown file.
     */
    public HashMap<String, String> getRechnungInfoFuerTicketAnzeige(String r) {
        ArrayList<HashMap<String, String>> list = rows("SELECT " + RechnungInfo.COLUMN_NAME_ANREDE + " AS anrede, "
                + RechnungInfo.COLUMN_NAME_NAME + " AS name, " + RechnungInfo.COLUMN_NAME_KUNDEN_NUM + " AS kundenNr, "
                + RechnungInfo.COLUMN_NAME_GF_NR + " AS gfNr FROM " + RechnungInfo.TABLE_NAME + " WHERE "
                + RechnungInfo.COLUMN_NAME_RECHNUNG_DATEI + "=?", r);
        return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
    }

    public String getRechnungfileForTicket(String file) {
        // Returns "" when the ticket has no invoice; with several links, which one LIMIT 1 picks
        // is not fixed.
        return first(RechnungTicket.TABLE_NAME, RechnungTicket.COLUMN_NAME_RECHNUNG_DATEI, RechnungTicket.COLUMN_NAME_TICKET_DATEI + "=?", file);
    }

    public ArrayList<String> getTicketnamesForRechnung(String r) {
        return column(RechnungTicket.COLUMN_NAME_TICKET_DATEI, RechnungTicket.TABLE_NAME, RechnungTicket.COLUMN_NAME_RECHNUNG_DATEI + "=?", r);
    }

    public boolean isRechnungTicketStored(String r, String file) {
        return has(RechnungTicket.TABLE_NAME, RechnungTicket.COLUMN_NAME_RECHNUNG_DATEI + "=? AND "
                + RechnungTicket.COLUMN_NAME_TICKET_DATEI + "=?", r, file);
    }

    public void addRechnungTicket(String r, String file) {
        // No duplicate check here; isRechnungTicketStored answers whether the pair is already
        // stored.
        insert(RechnungTicket.TABLE_NAME, cv(RechnungTicket.COLUMN_NAME_RECHNUNG_DATEI, r, RechnungTicket.COLUMN_NAME_TICKET_DATEI, file));
    }

    public boolean isRechnungVorstellungStored(String r, Long vorstellungId) {
        return has(RechnungVorstellung.TABLE_NAME, RechnungVorstellung.COLUMN_NAME_RECHNUNG_DATEI + "=? AND "
                + RechnungVorstellung.COLUMN_NAME_VORSTELLUNG_ID + "=?", r, vorstellungId);
    }

    public void addRechnungVorstellung(String r, Long vorstellungId, Context context) {
        // Inserts even if the pair exists; isRechnungVorstellungStored answers that.
        insert(RechnungVorstellung.TABLE_NAME, cv(RechnungVorstellung.COLUMN_NAME_RECHNUNG_DATEI, r,
                RechnungVorstellung.COLUMN_NAME_VORSTELLUNG_ID, vorstellungId));
    }

    public void deleteRechnungVorstellung(String r) {
        delete(RechnungVorstellung.TABLE_NAME, RechnungVorstellung.COLUMN_NAME_RECHNUNG_DATEI + "=?", r);
    }

    public ArrayList<Long> getVorstellungIdsZuRechnung(String r, Context context) {
        ArrayList<Long> list = new ArrayList<>();
        // Ids come back as text and are parsed with l; the order follows whatever SQLite returns.
        for (String id : column(RechnungVorstellung.COLUMN_NAME_VORSTELLUNG_ID, RechnungVorstellung.TABLE_NAME,
                RechnungVorstellung.COLUMN_NAME_RECHNUNG_DATEI + "=?", r)) list.add(l(id));
        return list;
    }

    // ---------------------------------------------------------------- vendor / veranstalterInfo

    public boolean vendorExists(long num) {
        return has(Vendor.TABLE_NAME, Vendor.COLUMN_NAME_NUM + "=?", num);
    }

    /**
     * felder: durchwahl1, durchwahl2, email, wwwAdr, nName, land, ort, plz, postfach, str,
     * landVorwahl1, landVorwahl2, tel1, tel2, uid, vorwahl, vorwahl2, zhanden.
     */
    public void addVendor(long num, String... felder) {
        // felder is positional as in VENDOR_COLS. Null entries and missing trailing entries are
        // left out, so their columns get ''. Entries beyond the 18 columns are ignored.
        insert(Vendor.TABLE_NAME, vendorValues(num, felder));
    }

    public void updateVendor(long num, String... felder) {
        // Null or missing felder keep the stored values, because vendorValues leaves them out. num
        // is rewritten with the same value.
        update(Vendor.TABLE_NAME, vendorValues(num, felder), Vendor.COLUMN_NAME_NUM + "=?", num);
    }

    /**
     * The vendor row keyed by its column names (nName, str, plz, ...); an empty map if unknown.
     */
    public HashMap<String, String> getVendor(Long num) {
        // SELECT * also puts _id and num into the map, next to the text columns.
        ArrayList<HashMap<String, String>> r = rows("SELECT * FROM " + Vendor.TABLE_NAME + " WHERE "
                + Vendor.COLUMN_NAME_NUM + "=?", num);
        return r.isEmpty() ? new HashMap<String, String>() : r.get(0);
    }

    public boolean veranstalterExists(long num) {
        return has(VeranstalterInfo.TABLE_NAME, VeranstalterInfo.COLUMN_NAME_NUM + "=?", num);
    }

    public void addVeranstalterInfo(String vname, String nname, long num, String plz, String ort, String strasse, String text,
                                    String uid, boolean istGemeinn) {
        // Always inserts; veranstalterExists answers whether num is already stored. istGemeinn is
        // written as 0/1.
        insert(VeranstalterInfo.TABLE_NAME, cv(VeranstalterInfo.COLUMN_NAME_VNAME, vname, VeranstalterInfo.COLUMN_NAME_NNAME, nname,
                VeranstalterInfo.COLUMN_NAME_NUM, num, VeranstalterInfo.COLUMN_NAME_PLZ, plz, VeranstalterInfo.COLUMN_NAME_ORT, ort,
                VeranstalterInfo.COLUMN_NAME_STRASSE, strasse, VeranstalterInfo.COLUMN_NAME_TEXT, text,
                VeranstalterInfo.COLUMN_NAME_UID, uid, VeranstalterInfo.COLUMN_NAME_IST_GEMEINN, istGemeinn));
    }

    public boolean getVeranstIstGemeinn(Long num) {
        // An unknown organiser reads as 0, so the answer is false.
        return l(first(VeranstalterInfo.TABLE_NAME, VeranstalterInfo.COLUMN_NAME_IST_GEMEINN,
                VeranstalterInfo.COLUMN_NAME_NUM + "=?", num)) != 0;
    }

    /**
     * The organiser's footnote: its text when set, else name, address and UID.
     */
    public String getVeranstTextFuerRechnung(Long num) {
        // SELECT * brings every column as a map key, and NULLs come back as "", so the v.get calls
        // below never return null.
        ArrayList<HashMap<String, String>> r = rows("SELECT * FROM " + VeranstalterInfo.TABLE_NAME + " WHERE "
                + VeranstalterInfo.COLUMN_NAME_NUM + "=?", num);
        if (r.isEmpty()) return "";
        HashMap<String, String> v = r.get(0);
        // A text of only whitespace counts as empty and falls through to the composed address.
        if (!v.get(VeranstalterInfo.COLUMN_NAME_TEXT).trim().isEmpty()) return v.get(VeranstalterInfo.COLUMN_NAME_TEXT);
        // Example: vname "", nname "X", strasse "S 1", plz "1000", ort "O", uid "U" give "X, S 1,
        // 1000 O, UID: U". The trim removes the space left by an empty first name.
        String text = (v.get(VeranstalterInfo.COLUMN_NAME_VNAME) + " " + v.get(VeranstalterInfo.COLUMN_NAME_NNAME)).trim()
                + ", " + v.get(VeranstalterInfo.COLUMN_NAME_STRASSE) + ", " + v.get(VeranstalterInfo.COLUMN_NAME_PLZ) + " "
                + v.get(VeranstalterInfo.COLUMN_NAME_ORT);
        if (!v.get(VeranstalterInfo.COLUMN_NAME_UID).isEmpty()) text += ", UID: " + v.get(VeranstalterInfo.COLUMN_NAME_UID);
        return text;
    }

    // ---------------------------------------------------------------- bestellung (standby orders)

    public Long getStoredBestellungId(Long standbyId) {
        // A null standbyId is bound as "null" and matches nothing, so the result is -1, just as
        // for an unknown id.
        String id = first(CultDbContract.Bestellung.TABLE_NAME, ID, CultDbContract.Bestellung.COLUMN_NAME_STANDBY_ID + "=?", standbyId);
        return id.isEmpty() ? -1L : l(id);
    }

    public ArrayList<Long> getStoredStandbyIds() {
        ArrayList<Long> list = new ArrayList<>();
        // "1=1" selects every order. Orders stored without a standby id read as 0 here, because of
        // the column default.
        for (String s : column(CultDbContract.Bestellung.COLUMN_NAME_STANDBY_ID, CultDbContract.Bestellung.TABLE_NAME, "1=1")) list.add(l(s));
        return list;
    }

    public void addBestellung(Bestellung b, ArrayList<Platzart> platzarten, ArrayList<BestellungEigenschaften> eigenschaften,
                              Context context) {
        synchronized (CultDbHelper.class) {
            // b.id is overwritten with the new row id, or -1 if the insert fails. The details are
            // then filed under that id. The class lock keeps the order row and its details
            // together against other helpers.
            b.id = insert(CultDbContract.Bestellung.TABLE_NAME, bestellungValues(b));
            addBestellungDetails(b.id, platzarten, eigenschaften);
        }
    }

    /**
     * Updates the order b.id and replaces its seat types and properties; null fields (istAbgelehnt,
     * istStornoInit from the server) keep their stored values.
     */
    public void updateBestellung(Bestellung b, ArrayList<Platzart> platzarten, ArrayList<BestellungEigenschaften> eigenschaften,
                                 Context context) {
        synchronized (CultDbHelper.class) {
            // Null fields of b are left out by bestellungValues, so their stored values stay. The
            // seat types and properties are then deleted and written again in the given order, so
            // a null list leaves the order without any of that kind.
            update(CultDbContract.Bestellung.TABLE_NAME, bestellungValues(b), ID + "=?", b.id);
            deleteBestellungDetails(b.id);
            addBestellungDetails(b.id, platzarten, eigenschaften);
        }
    }

    public void deleteBestellung(Long id) {
        synchronized (CultDbHelper.class) {
            // The details are removed before the order row, all under one lock, so no reader sees
            // details whose order is already gone.
            deleteBestellungDetails(id);
            delete(CultDbContract.Bestellung.TABLE_NAME, ID + "=?", id);
        }
    }

    /**
     * The stored order with every field set (defaults for an unknown id).
     */
    public Bestellung getBestellungZuId(Long id) {
        ArrayList<HashMap<String, String>> list = rows("SELECT * FROM " + CultDbContract.Bestellung.TABLE_NAME
                + " WHERE " + ID + "=?", id);
        // For an unknown id the map is empty and each r.get returns null. l(null) and d(null) fall
        // back to 0 and s(null) to "", so every field gets a default instead of throwing.
        HashMap<String, String> r = list.isEmpty() ? new HashMap<String, String>() : list.get(0);
        Bestellung b = new Bestellung();
        b.id = id;
        b.vorstellungId = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID));
        b.minReqKarten = (int) l(r.get(CultDbContract.Bestellung.COLUMN_NAME_MIN_REQUESTED_CARDS));
        b.maxReqKarten = (int) l(r.get(CultDbContract.Bestellung.COLUMN_NAME_MAX_REQUESTED_CARDS));
        b.istAbgelehnt = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_IST_ABGELEHNT)) != 0;
        // cal never returns null: an unset or unknown date (0) becomes 1970-01-01 00:00 GMT, and a
        // null b.datum saved earlier reads back the same way.
        b.datum = cal(l(r.get(CultDbContract.Bestellung.COLUMN_NAME_DATUM)));
        b.preisMin = d(r.get(CultDbContract.Bestellung.COLUMN_NAME_PRICE_MIN));
        b.preisMax = d(r.get(CultDbContract.Bestellung.COLUMN_NAME_PRICE_MAX));
        b.reihe1 = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_REIHE_1)) != 0;
        b.stehplaetze = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_STEHPLAETZE)) != 0;
        b.aktionscode = s(r.get(CultDbContract.Bestellung.COLUMN_NAME_AKTIONSCODE));
        b.anzahlZugesagt = (int) l(r.get(CultDbContract.Bestellung.COLUMN_NAME_ANZAHL_ZUGESAGT));
        b.acceptCommissionRate = d(r.get(CultDbContract.Bestellung.COLUMN_NAME_ACCEPT_COMMISSION_RATE));
        b.acceptUntil = cal(l(r.get(CultDbContract.Bestellung.COLUMN_NAME_ACCEPT_UNTIL)));
        b.bonuspunkte = (int) l(r.get(CultDbContract.Bestellung.COLUMN_NAME_BONUSPUNKTE));
        b.abholCode = s(r.get(CultDbContract.Bestellung.COLUMN_NAME_ABHOL_CODE));
        b.zahlart = s(r.get(CultDbContract.Bestellung.COLUMN_NAME_ZAHLART_BEZ));
        b.favPreisMin = d(r.get(CultDbContract.Bestellung.COLUMN_NAME_FAVORITE_PRICE_MIN));
        b.favPreisMax = d(r.get(CultDbContract.Bestellung.COLUMN_NAME_FAVORITE_PRICE_MAX));
        b.restrictedView = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_RESTRICTED_VIEW)) != 0;
        b.unterdrueckeZeit = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_ZEIT)) != 0;
        b.istStornoInit = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_STORNO_INIT)) != 0;
        b.fussfrei = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_FUSSFREI)) != 0;
        b.auchNoOk = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_AUCH_NO_OK)) != 0;
        b.premiere = s(r.get(CultDbContract.Bestellung.COLUMN_NAME_PREMIERE));
        b.singlePlace = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_SINGLE_PLACE)) != 0;
        b.randplatz = s(r.get(CultDbContract.Bestellung.COLUMN_NAME_EDGE_PLACE));
        b.unterdrueckeDatum = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_DATUM)) != 0;
        b.ablaufDatumKreditKarte = s(r.get(CultDbContract.Bestellung.COLUMN_NAME_ABLAUF_DATUM));
        b.standbyId = l(r.get(CultDbContract.Bestellung.COLUMN_NAME_STANDBY_ID));
        return b;
    }

    public ArrayList<BestellungEigenschaften> getEigenschaftenZuBestellung(Long id) {
        ArrayList<BestellungEigenschaften> list = new ArrayList<>();
        for (HashMap<String, String> r : rows("SELECT * FROM " + CultDbContract.BestellungEigenschaften.TABLE_NAME + " WHERE "
                + CultDbContract.BestellungEigenschaften.COLUMN_NAME_BESTELLUNG_ID + "=? ORDER BY " + ID, id)) {
            BestellungEigenschaften e = new BestellungEigenschaften();
            e.bezeichnung = r.get(CultDbContract.BestellungEigenschaften.COLUMN_NAME_BEZEICHNUNG);
            e.praefix = r.get(CultDbContract.BestellungEigenschaften.COLUMN_NAME_PRAEFIX);
            e.fuerAlle = l(r.get(CultDbContract.BestellungEigenschaften.COLUMN_NAME_FUER_ALLE)) != 0;
            list.add(e);
        }
        return list;
    }

    public ArrayList<Platzart> getPlatzartenZuBestellung(Long id) {
        ArrayList<Platzart> list = new ArrayList<>();
        for (HashMap<String, String> r : rows("SELECT * FROM " + PlatzartBestellung.TABLE_NAME + " WHERE "
                + PlatzartBestellung.COLUMN_NAME_BESTELLUNG_ID + "=? ORDER BY " + ID, id)) {
            Platzart p = new Platzart();
            p.bezeichnung = r.get(PlatzartBestellung.COLUMN_NAME_BEZEICHNUNG);
            p.seite = r.get(PlatzartBestellung.COLUMN_NAME_SEITE);
            list.add(p);
        }
        return list;
    }

    public void setStornoBestellungInit(Long id, boolean init) {
        // Writes only this flag as 0/1; the seat types and properties stay as they are.
        update(CultDbContract.Bestellung.TABLE_NAME, cv(CultDbContract.Bestellung.COLUMN_NAME_STORNO_INIT, init), ID + "=?", id);
    }

    /**
     * Ids of all orders of the same performance as the order id (itself included), in id order.
     */
    public ArrayList<Long> getConnectedIdsZuBestellung(long id) {
        ArrayList<Long> list = new ArrayList<>();
        // For an unknown id the subquery yields NULL, and "= NULL" is never true in SQL, so the
        // list is empty rather than holding the id itself.
        for (String s : column(ID, CultDbContract.Bestellung.TABLE_NAME, CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID
                + "=(SELECT " + CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID + " FROM " + CultDbContract.Bestellung.TABLE_NAME
                + " WHERE " + ID + "=?) ORDER BY " + ID, id)) list.add(l(s));
        return list;
    }

    /**
     * Order rows with the keys of getFilteredTicketList (filename "", bestellungId the row id) and
     * bestellungAbgelehnt. sel 0 all, 1 open orders of today or later, 5 declined orders.
     */
    public ArrayList<HashMap<String, String>> getFilteredBestellungList(GregorianCalendar month, String haus, String search,
                                                                       int sel, String alleText, Context context) {
        String abgelehnt = "b." + CultDbContract.Bestellung.COLUMN_NAME_IST_ABGELEHNT;
        // sel 1 keeps orders that are not declined, plus TODAY; sel 5 keeps declined orders. Any
        // other sel adds no condition.
        String where = sel == 1 ? " AND " + abgelehnt + "=0" + TODAY : sel == 5 ? " AND " + abgelehnt + "=1" : "";
        // The constant '' as filename and the real row id as bestellungId tell these rows apart
        // from ticket rows, which carry a file name and -1.
        return filtered("'' AS filename, b." + CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_ZEIT + " AS unterdrueckeZeit, b."
                + ID + " AS bestellungId, " + abgelehnt + " AS bestellungAbgelehnt FROM " + CultDbContract.Bestellung.TABLE_NAME
                + " b JOIN " + VorstellungInfo.TABLE_NAME + " v ON b." + CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID
                + "=v." + ID, where, month, haus, search, alleText);
    }

    // ---------------------------------------------------------------- mitteilungen / mitteilungRead

    /**
     * Inserts a message (unread); returns its row id, or -1 when that remote id is already stored.
     */
    public long addMitteilung(long remoteId, String titel, String text, int typ, long gueltigAb, long gueltigBis, long zeit) {
        synchronized (CultDbHelper.class) {
            // Check and insert run under one lock, so two threads delivering the same remote id
            // cannot both insert it. Note that insert also returns -1 when it fails.
            if (has(Mitteilungen.TABLE_NAME, Mitteilungen.COLUMN_NAME_REMOTE_ID + "=?", remoteId)) return -1;
            return insert(Mitteilungen.TABLE_NAME, cv(Mitteilungen.COLUMN_NAME_REMOTE_ID, remoteId, Mitteilungen.COLUMN_NAME_TITEL,
                    titel, Mitteilungen.COLUMN_NAME_TEXT, text, Mitteilungen.COLUMN_NAME_TYP, typ,
                    Mitteilungen.COLUMN_NAME_GUELTIG_AB, gueltigAb, Mitteilungen.COLUMN_NAME_GUELTIG_BIS, gueltigBis,
                    Mitteilungen.COLUMN_NAME_ZEIT, zeit, Mitteilungen.COLUMN_NAME_GELESEN, false));
        }
    }

    /**
     * Messages of one typ, newest first.
     */
    public ArrayList<Mitteilung> getMitteilungen(int typ) {
        ArrayList<Mitteilung> list = new ArrayList<>();
        // typ is bound as text; the INTEGER column affinity still makes the comparison numeric.
        // Newest means the highest zeit value.
        for (HashMap<String, String> r : rows("SELECT * FROM " + Mitteilungen.TABLE_NAME + " WHERE " + Mitteilungen.COLUMN_NAME_TYP
                + "=? ORDER BY " + Mitteilungen.COLUMN_NAME_ZEIT + " DESC", typ)) {
            Mitteilung m = new Mitteilung();
            m.dbId = l(r.get(ID));
            m.remoteId = l(r.get(Mitteilungen.COLUMN_NAME_REMOTE_ID));
            m.titel = r.get(Mitteilungen.COLUMN_NAME_TITEL);
            m.text = r.get(Mitteilungen.COLUMN_NAME_TEXT);
            m.gueltigAb = l(r.get(Mitteilungen.COLUMN_NAME_GUELTIG_AB));
            m.gueltigBis = l(r.get(Mitteilungen.COLUMN_NAME_GUELTIG_BIS));
            m.zeitMilis = l(r.get(Mitteilungen.COLUMN_NAME_ZEIT));
            m.gelesen = l(r.get(Mitteilungen.COLUMN_NAME_GELESEN)) != 0;
            list.add(m);
        }
        return list;
    }

    public int getAnzUngelesen(int typ) {
        // Counts by fetching the matching ids and taking the list size.
        return rows("SELECT " + ID + " FROM " + Mitteilungen.TABLE_NAME + " WHERE " + Mitteilungen.COLUMN_NAME_TYP + "=? AND "
                + Mitteilungen.COLUMN_NAME_GELESEN + "=0", typ).size();
    }

    public String getMitteilungZuId(long dbId) {
        return first(Mitteilungen.TABLE_NAME, Mitteilungen.COLUMN_NAME_TEXT, ID + "=?", dbId);
    }

    public void setMitteilungGelesen(long dbId) {
        // gelesen stays 1 from now on; nothing in this class resets it.
        update(Mitteilungen.TABLE_NAME, cv(Mitteilungen.COLUMN_NAME_GELESEN, true), ID + "=?", dbId);
    }

    /**
     * Deletes the messages whose gueltigBis (millis, 0 = unlimited) has passed.
     */
    public void loescheAbgelaufeneMitteilungen() {
        // Example: with now = 5000, gueltigBis 0 is kept (unlimited), 4000 is deleted, and 6000 is
        // kept until it has passed.
        delete(Mitteilungen.TABLE_NAME, Mitteilungen.COLUMN_NAME_GUELTIG_BIS + ">0 AND " + Mitteilungen.COLUMN_NAME_GUELTIG_BIS
                + "<?", System.currentTimeMillis());
    }

    public boolean isAnyMessageReadStored() {
        return has(MitteilungRead.TABLE_NAME, "1=1");
    }

    /**
     * Stored read receipts as timestamp -> message id.
     */
    public HashMap<Long, Long> getMessagesReadStored() {
        HashMap<Long, Long> map = new HashMap<>();
        // Keyed by timestamp, so two receipts with the same timestamp collapse into one entry and
        // the one read last wins.
        for (HashMap<String, String> r : rows("SELECT * FROM " + MitteilungRead.TABLE_NAME))
            map.put(l(r.get(MitteilungRead.COLUMN_NAME_TIMESTAMP)), l(r.get(MitteilungRead.COLUMN_NAME_ID)));
        return map;
    }

    public void deleteMessageRead(long timestamp) {
        // Removes every receipt with this timestamp, matching the key used by
        // getMessagesReadStored.
        delete(MitteilungRead.TABLE_NAME, MitteilungRead.COLUMN_NAME_TIMESTAMP + "=?", timestamp);
    }

    public boolean isMessageReadStored(long msgId) {
        return has(MitteilungRead.TABLE_NAME, MitteilungRead.COLUMN_NAME_ID + "=?", msgId);
    }

    public void addMessageRead(long msgId, long timestamp) {
        insert(MitteilungRead.TABLE_NAME, cv(MitteilungRead.COLUMN_NAME_ID, msgId, MitteilungRead.COLUMN_NAME_TIMESTAMP, timestamp));
    }

    // ---------------------------------------------------------------- burgColors / pendingPushTicket

    public void addBurgColor(String color, long validFrom, long validUntil) {
        insert(BurgColors.TABLE_NAME, cv(BurgColors.COLUMN_NAME_COLOR, color, BurgColors.COLUMN_NAME_VALID_FROM, validFrom,
                BurgColors.COLUMN_NAME_VALID_UNTIL, validUntil));
    }

    /**
     * The colour added last that is valid at now (validUntil 0 = unlimited), or null.
     */
    public String getValidBurgColor(long now) {
        // Example: the rows (red, from 100, until 0) and then (blue, 150, 200). At now 180 both
        // are valid and blue has the higher id, so blue is returned. At now 250 only red is valid.
        // Before 100, null is returned.
        ArrayList<HashMap<String, String>> r = rows("SELECT " + BurgColors.COLUMN_NAME_COLOR + " FROM " + BurgColors.TABLE_NAME
                + " WHERE " + BurgColors.COLUMN_NAME_VALID_FROM + "<=? AND (" + BurgColors.COLUMN_NAME_VALID_UNTIL + "=0 OR "
                + BurgColors.COLUMN_NAME_VALID_UNTIL + ">=?) ORDER BY " + ID + " DESC LIMIT 1", now, now);
        return r.isEmpty() ? null : r.get(0).get(BurgColors.COLUMN_NAME_COLOR);
    }

    public long addPendingPushTicket(String message) {
        return insert(PendingPushTicket.TABLE_NAME, cv(PendingPushTicket.COLUMN_NAME_MESSAGE, message));
    }

    public ArrayList<String> getPendingPushTickets() {
        // The ordering is appended to the WHERE text, so messages come back in insertion order.
        return column(PendingPushTicket.COLUMN_NAME_MESSAGE, PendingPushTicket.TABLE_NAME, "1=1 ORDER BY " + ID);
    }

    public void deletePendingPushTicket(String message) {
        // Deletes every row with exactly this text, so duplicates of the same message go together.
        delete(PendingPushTicket.TABLE_NAME, PendingPushTicket.COLUMN_NAME_MESSAGE + "=?", message);
    }

    // ---------------------------------------------------------------- calendarEntries / pendinginAppProduct

    public void addCalendarEntry(long calendarId, long eventId) {
        // CalendarUtil.insertEvent calls this with the id of the event it just inserted, so this
        // table lists the device events the app created.
        insert(CalendarEntries.TABLE_NAME, cv(CalendarEntries.COLUMN_NAME_CALENDAR_ID, calendarId,
                CalendarEntries.COLUMN_NAME_EVENT_ID, eventId));
    }

    /**
     * Each entry as {calendarId, eventId}.
     */
    public ArrayList<long[]> getCalendarEntries() {
        ArrayList<long[]> list = new ArrayList<>();
        // Ordered by _id, which is the order the events were recorded.
        for (HashMap<String, String> r : rows("SELECT * FROM " + CalendarEntries.TABLE_NAME + " ORDER BY " + ID))
            list.add(new long[]{l(r.get(CalendarEntries.COLUMN_NAME_CALENDAR_ID)), l(r.get(CalendarEntries.COLUMN_NAME_EVENT_ID))});
        return list;
    }

    public ArrayList<String> getCalendarEntryIds() {
        // Event ids as text, in insertion order, without their calendar ids.
        return column(CalendarEntries.COLUMN_NAME_EVENT_ID, CalendarEntries.TABLE_NAME, "1=1 ORDER BY " + ID);
    }

    public void deleteCalendarEntries() {
        // Clears only this table; the events in the device calendar stay.
        delete(CalendarEntries.TABLE_NAME, null);
    }

    public boolean isInAppProductPending(String productId) {
        return has(PendingInAppProduct.TABLE_NAME, PendingInAppProduct.COLUMN_NAME_PRODUCT_ID + "=?", productId);
    }

    public void addPendingInAppProduct(String productId, Context context) {
        // Stamps the current time in millis as the pending date; the context argument is not used.
        insert(PendingInAppProduct.TABLE_NAME, cv(PendingInAppProduct.COLUMN_NAME_PRODUCT_ID, productId,
                PendingInAppProduct.COLUMN_NAME_DATE, System.currentTimeMillis()));
    }

    public void deletePendingInAppProduct(String productId) {
        delete(PendingInAppProduct.TABLE_NAME, PendingInAppProduct.COLUMN_NAME_PRODUCT_ID + "=?", productId);
    }

    /**
     * Deletes all rows of all tables (logout).
     */
    public void clearAllUserData() {
        synchronized (CultDbHelper.class) {
            // The lock is held across all tables, so no other helper's statement runs between
            // them. Deleting rows does not reset the AUTOINCREMENT counters, so new row ids
            // continue above the old ones.
            for (String table : ALL_TABLES) delete(table, null);
        }
    }

    // ---------------------------------------------------------------- internals

    /** A ticket counts as invalid when cancelled, forwarded, invalid or used (ticketInfo alias t). */
    private static final String INVALID = "t." + TicketInfo.COLUMN_NAME_IST_STORNIERT + "=1 OR t."
            + TicketInfo.COLUMN_NAME_IST_WEITERGELEITET + "=1 OR t." + TicketInfo.COLUMN_NAME_IST_UNGUELTIG + "=1 OR t."
            + TicketInfo.COLUMN_NAME_IST_BENUTZT + "=1";
    /** Performance (alias v) today or later; takes the start of today as its parameter. */
    private static final String TODAY = " AND v." + VorstellungInfo.COLUMN_NAME_COMPARE_DATE + ">=?";

    /**
     * Runs "SELECT v.datumStr AS datum, ... , <select>" with the month, haus and search filters.
     * Times are wall-clock times stored as GMT millis, so the bounds are built the same way.
     */
    private ArrayList<HashMap<String, String>> filtered(String select, String where, GregorianCalendar month, String haus,
                                                        String search, String alleText) {
        ArrayList<Object> args = new ArrayList<>();
        // TODAY is detected by its text. It must come first in where, so its argument is added
        // before the month, haus and search arguments, matching the order of the placeholders.
        if (where.contains(TODAY)) {
            Calendar now = Calendar.getInstance();
            // The device's local calendar date is rebuilt as GMT midnight, because stored times
            // are wall-clock values kept as GMT millis.
            args.add(gmtDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
        }
        String date = "v." + VorstellungInfo.COLUMN_NAME_COMPARE_DATE;
        if (month != null) {
            // The lower bound is GMT midnight on the 1st of month's month. add rolls month 11 over
            // to month 0 of the next year, and the upper bound stays exclusive.
            GregorianCalendar from = gmtDay(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
            args.add(from.getTimeInMillis());
            from.add(Calendar.MONTH, 1);
            args.add(from.getTimeInMillis());
            where += " AND " + date + ">=? AND " + date + "<?";
        }
        // alleText is the entry that means every house; a blank or null haus also means no filter.
        // The match is a substring LIKE, which ignores case for ASCII letters.
        if (haus != null && !haus.trim().isEmpty() && !haus.equals(alleText)) {
            where += " AND v." + VorstellungInfo.COLUMN_NAME_HAUS + " LIKE ?";
            args.add("%" + haus.trim() + "%");
        }
        if (search != null && !search.trim().isEmpty()) {
            where += " AND (v." + VorstellungInfo.COLUMN_NAME_VORSTELLUNG + " LIKE ? OR v." + VorstellungInfo.COLUMN_NAME_AUTOR + " LIKE ?)";
            // The same pattern is bound twice, once for the title placeholder and once for the
            // author placeholder.
            args.add("%" + search.trim() + "%");
            args.add("%" + search.trim() + "%");
        }
        // "WHERE 1=1" lets every filter fragment start with " AND". The rows are sorted by
        // compare_date, so performances without one (0) come first.
        return rows("SELECT v." + VorstellungInfo.COLUMN_NAME_DATUM + " AS datum, v." + VorstellungInfo.COLUMN_NAME_VORST_NUM
                + " AS vorstNum, v." + VorstellungInfo.COLUMN_NAME_VORSTELLUNG + " AS vorstellung, v." + VorstellungInfo.COLUMN_NAME_HAUS
                + " AS haus, v." + VorstellungInfo.COLUMN_NAME_AUTOR + " AS autor, v." + VorstellungInfo.COLUMN_NAME_ORT + " AS ort, v."
                + VorstellungInfo.COLUMN_NAME_BESCHREIBUNG + " AS beschreibung, " + select + " WHERE 1=1" + where + " ORDER BY "
                + date, args.toArray());
    }

    private static GregorianCalendar gmtDay(int year, int month, int day) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the hour, minute, second and millisecond fields, so the result is exactly
        // midnight GMT of that day.
        c.clear();
        c.set(year, month, day);
        return c;
    }

    private static GregorianCalendar cal(long millis) {
        // Read back in GMT so that the fields show the same wall-clock time that was stored as GMT
        // millis.
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(millis);
        return c;
    }

    private ContentValues bestellungValues(Bestellung b) {
        // Null fields, including a null datum or acceptUntil, are left out: on insert the column
        // defaults apply, and on update the stored values stay. Booleans are turned into 0/1 by
        // cv.
        return cv(CultDbContract.Bestellung.COLUMN_NAME_VORSTELLUNG_ID, b.vorstellungId,
                CultDbContract.Bestellung.COLUMN_NAME_MIN_REQUESTED_CARDS, b.minReqKarten,
                CultDbContract.Bestellung.COLUMN_NAME_MAX_REQUESTED_CARDS, b.maxReqKarten,
                CultDbContract.Bestellung.COLUMN_NAME_IST_ABGELEHNT, b.istAbgelehnt,
                CultDbContract.Bestellung.COLUMN_NAME_DATUM, b.datum == null ? null : b.datum.getTimeInMillis(),
                CultDbContract.Bestellung.COLUMN_NAME_PRICE_MIN, b.preisMin, CultDbContract.Bestellung.COLUMN_NAME_PRICE_MAX, b.preisMax,
                CultDbContract.Bestellung.COLUMN_NAME_REIHE_1, b.reihe1, CultDbContract.Bestellung.COLUMN_NAME_STEHPLAETZE, b.stehplaetze,
                CultDbContract.Bestellung.COLUMN_NAME_AKTIONSCODE, b.aktionscode,
                CultDbContract.Bestellung.COLUMN_NAME_ANZAHL_ZUGESAGT, b.anzahlZugesagt,
                CultDbContract.Bestellung.COLUMN_NAME_ACCEPT_COMMISSION_RATE, b.acceptCommissionRate,
                CultDbContract.Bestellung.COLUMN_NAME_ACCEPT_UNTIL, b.acceptUntil == null ? null : b.acceptUntil.getTimeInMillis(),
                CultDbContract.Bestellung.COLUMN_NAME_BONUSPUNKTE, b.bonuspunkte,
                CultDbContract.Bestellung.COLUMN_NAME_ABHOL_CODE, b.abholCode, CultDbContract.Bestellung.COLUMN_NAME_ZAHLART_BEZ, b.zahlart,
                CultDbContract.Bestellung.COLUMN_NAME_FAVORITE_PRICE_MIN, b.favPreisMin,
                CultDbContract.Bestellung.COLUMN_NAME_FAVORITE_PRICE_MAX, b.favPreisMax,
                CultDbContract.Bestellung.COLUMN_NAME_RESTRICTED_VIEW, b.restrictedView,
                CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_ZEIT, b.unterdrueckeZeit,
                CultDbContract.Bestellung.COLUMN_NAME_STORNO_INIT, b.istStornoInit,
                CultDbContract.Bestellung.COLUMN_NAME_FUSSFREI, b.fussfrei, CultDbContract.Bestellung.COLUMN_NAME_AUCH_NO_OK, b.auchNoOk,
                CultDbContract.Bestellung.COLUMN_NAME_PREMIERE, b.premiere,
                CultDbContract.Bestellung.COLUMN_NAME_SINGLE_PLACE, b.singlePlace,
                CultDbContract.Bestellung.COLUMN_NAME_EDGE_PLACE, b.randplatz,
                CultDbContract.Bestellung.COLUMN_NAME_UNTERDRUECKE_DATUM, b.unterdrueckeDatum,
                CultDbContract.Bestellung.COLUMN_NAME_ABLAUF_DATUM, b.ablaufDatumKreditKarte,
                CultDbContract.Bestellung.COLUMN_NAME_STANDBY_ID, b.standbyId);
    }

    private void addBestellungDetails(Long id, ArrayList<Platzart> platzarten, ArrayList<BestellungEigenschaften> eigenschaften) {
        // A null list adds nothing; each entry becomes one row under the order id in list order,
        // and that order is what the getters read back.
        if (platzarten != null) for (Platzart p : platzarten)
            insert(PlatzartBestellung.TABLE_NAME, cv(PlatzartBestellung.COLUMN_NAME_BESTELLUNG_ID, id,
                    PlatzartBestellung.COLUMN_NAME_BEZEICHNUNG, p.bezeichnung, PlatzartBestellung.COLUMN_NAME_SEITE, p.seite));
        if (eigenschaften != null) for (BestellungEigenschaften e : eigenschaften)
            insert(CultDbContract.BestellungEigenschaften.TABLE_NAME, cv(CultDbContract.BestellungEigenschaften.COLUMN_NAME_BESTELLUNG_ID,
                    id, CultDbContract.BestellungEigenschaften.COLUMN_NAME_BEZEICHNUNG, e.bezeichnung,
                    CultDbContract.BestellungEigenschaften.COLUMN_NAME_PRAEFIX, e.praefix,
                    CultDbContract.BestellungEigenschaften.COLUMN_NAME_FUER_ALLE, e.fuerAlle));
    }

    private void deleteBestellungDetails(Long id) {
        delete(PlatzartBestellung.TABLE_NAME, PlatzartBestellung.COLUMN_NAME_BESTELLUNG_ID + "=?", id);
        delete(CultDbContract.BestellungEigenschaften.TABLE_NAME, CultDbContract.BestellungEigenschaften.COLUMN_NAME_BESTELLUNG_ID
                + "=?", id);
    }

    private ContentValues vendorValues(long num, String... felder) {
        ContentValues v = cv(Vendor.COLUMN_NAME_NUM, num);
        // Example: 3 felder fill only the first three VENDOR_COLS, and a null among them is
        // skipped, so the columns keep the default '' or the stored value.
        for (int i = 0; i < VENDOR_COLS.length && i < felder.length; i++) if (felder[i] != null) v.put(VENDOR_COLS[i], felder[i]);
        return v;
    }

    private void setTicket(String file, String column, Object value) {
        update(TicketInfo.TABLE_NAME, cv(column, value), TICKET, file);
    }

    private String ticketValue(String file, String column) {
        return first(TicketInfo.TABLE_NAME, column, TICKET, file);
    }

    /** Value of column in the first matching row, "" if none. */
    private String first(String table, String column, String where, Object... args) {
        // " LIMIT 1" is appended to where, so where may end in an ORDER BY but not in its own
        // LIMIT. Without an ORDER BY, which matching row counts as first is up to SQLite.
        ArrayList<String> c = column(column, table, where + " LIMIT 1", args);
        return c.isEmpty() ? "" : c.get(0);
    }

    private ArrayList<String> column(String column, String table, String where, Object... args) {
        ArrayList<String> list = new ArrayList<>();
        // The alias c lets column be any expression or column name and still be read under a fixed
        // key.
        for (HashMap<String, String> r : rows("SELECT " + column + " AS c FROM " + table + " WHERE " + where, args))
            list.add(r.get("c"));
        return list;
    }

    private boolean has(String table, String where, Object... args) {
        // Stops at the first hit and fetches only a constant, so no column values are read.
        return !rows("SELECT 1 FROM " + table + " WHERE " + where + " LIMIT 1", args).isEmpty();
    }

    private static String join(String... cols) {
        StringBuilder sb = new StringBuilder();
        for (String c : cols) sb.append(sb.length() > 0 ? ", " : "").append(c);
        return sb.toString();
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    private static long l(String v) {
        try {
            // "12" parses directly; "12.7" fails and goes through d to give 12. "" or null end up
            // as 0.
            return Long.parseLong(v);
        } catch (Exception e) {
            return (long) d(v);
        }
    }

    private static double d(String v) {
        try {
            // Both a null and a non-numeric text throw here and end up as 0.
            return Double.parseDouble(v);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Column/value pairs; null values are left out (table defaults, or kept on update). */
    private static ContentValues cv(Object... kv) {
        ContentValues v = new ContentValues();
        // kv must alternate String key and value with even length. An odd length throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object o = kv[i + 1];
            if (o instanceof Boolean) v.put(k, ((Boolean) o) ? 1 : 0);
            else if (o instanceof Integer) v.put(k, (Integer) o);
            else if (o instanceof Long) v.put(k, (Long) o);
            else if (o instanceof Double) v.put(k, (Double) o);
            else if (o != null) v.put(k, o.toString());
        }
        return v;
    }

    private static void create(SQLiteDatabase db, String table, String... cols) {
        db.execSQL("CREATE TABLE " + table + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + join(cols) + ")");
    }

    private static String[] strings(Object[] args) {
        String[] s = new String[args.length];
        // Every argument is bound as text, and null becomes "null". Comparisons against INTEGER or
        // REAL columns stay numeric, because SQLite applies the column's affinity to the bound
        // text.
        for (int i = 0; i < args.length; i++) s[i] = String.valueOf(args[i]);
        return s;
    }

    /** All rows of a query as column -> value (null as ""), read under the class lock. */
    private static synchronized ArrayList<HashMap<String, String>> rows(String sql, Object... args) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor c = sDb.rawQuery(sql, strings(args));
        try {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                // getString returns REAL and INTEGER values as text and NULL as null, which s
                // turns into "", so callers never receive null values.
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), s(c.getString(i)));
                list.add(row);
            }
        } finally {
            // The cursor is closed even when reading a row throws, so failed reads do not leave
            // cursors open.
            c.close();
        }
        return list;
    }

    private static synchronized long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and callers pass that
        // value on.
        return sDb.insert(table, null, values);
    }

    private static synchronized int update(String table, ContentValues values, String where, Object... args) {
        // SQLiteDatabase.update throws on empty values, so an update whose fields were all null is
        // turned into 0 changed rows instead.
        return values.size() == 0 ? 0 : sDb.update(table, values, where, strings(args));
    }

    private static synchronized int delete(String table, String where, Object... args) {
        // A null where deletes every row of the table, which clearAllUserData,
        // clearVorstellungInfo and deleteCalendarEntries use.
        return sDb.delete(table, where, strings(args));
    }
}
