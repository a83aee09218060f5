/*
 * Turns JSON objects from a server into local data: performances, standby orders, ticket display
 * fields, invoices and vendors go through CultDbHelper, and maintenance windows go to the default
 * SharedPreferences. The methods are static, keep no state and each builds its own CultDbHelper. A
 * performance is keyed by its pass date string plus its name, so createOrUpdateBestellungFromJSON
 * first calls addOrGetVorstellungFromJSON to find or create that row and links the order to the
 * returned id. Most methods catch exceptions, log them through CultLogger and then return a
 * default value or nothing instead of throwing.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CultUtils {

    /**
     * Maps the device's current language to a numeric code string from a fixed table of ten
     * languages, where "ja" gives "10" and no language gives "9"; any other language gives an
     * empty string.
     */
    public static String getLanguageNumber(Context context) {
        
        String retNum = "";

        // The language comes from the primary locale of the resources' configuration, not from the
        // default JVM locale, so it follows the app's resource configuration.
        Locale l = context.getResources().getConfiguration().locale;
        String lan;
        lan = l.getLanguage();
        // Only the first two letters are compared, so a three-letter code such as "fil" becomes
        // "fi", which matches nothing and yields "".
        if (lan.length() > 2)
            lan = lan.substring(0, 2);

        if (lan.equals("de"))
            retNum = "1";
        else if (lan.equals("en"))
            retNum = "2";
        else if (lan.equals("fr"))
            retNum = "3";
        else if (lan.equals("it"))
            retNum = "4";
        else if (lan.equals("zh"))
            retNum = "5";
        else if (lan.equals("hr"))
            retNum = "6";
        else if (lan.equals("tr"))
            retNum = "7";
        else if (lan.equals("ko"))
            retNum = "8";
        else if (lan.equals("ja"))
            retNum = "10";
        else if (lan.equals("ru"))
            retNum = "11";

        // Callers get "" rather than null for an unlisted language such as "es", so a string check
        // for empty is enough.
        return retNum;
    }

    /**
     * Returns the local id of the performance described by the JSON. It looks the row up by pass
     * date string and VORST_BEZ and inserts it only when the lookup gives a negative id, so
     * repeated calls with the same date and name reuse one row.
     */
    public static Long addOrGetVorstellungFromJSON(Context context, JSONObject o) {

        // Stays -1 if the helper or the date conversion throws before any lookup has run.
        Long vorstellungId = -1L;

        String pkpassDatum;

        String autorName, vorst_name, haus_bez, ort, werk_besch;
        Long veranstalter_num, vorstellungNum;

        try {

            CultDbHelper appDbHelper = new CultDbHelper(context);

            GregorianCalendar vorst_datzt = new GregorianCalendar();
            vorst_datzt.setTimeZone(TimeZone.getTimeZone("GMT"));
            // VORST_DATZT holds seconds and the calendar takes milliseconds, so 3600 becomes
            // 3,600,000 ms, one hour after the epoch in GMT; a missing value gives 0, the epoch
            // itself.
            vorst_datzt.setTimeInMillis(JSONUtil.getLong(o, "VORST_DATZT", 0L) * 1000);
            // This string is half of the lookup key, and getPkpassdatumZuVorstellungFromJSON
            // derives it the same way so both methods agree for the same JSON.
            pkpassDatum = CalendarUtil.getPkpassDatumFromCalendar(vorst_datzt);

            vorstellungId = appDbHelper.getVorstellungId(pkpassDatum, JSONUtil.getString(o, "VORST_BEZ", ""));

            // The log line carries the raw seconds next to the formatted date, and the caller's
            // simple class name (the text after the last dot), method name and line number taken
            // from stack element 2.
            CultLogger.addRecordToLog("Vorstellung von JSON: " + JSONUtil.getString(o, "VORST_BEZ", "") + " "
                    + pkpassDatum + "(" + JSONUtil.getLong(o, "VORST_DATZT", 0L) + ")", "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

            // A negative id means no stored row matches this date and name.
            if (vorstellungId < 0) {

                // The author is shown unless the flag is exactly "N", and a missing flag counts as
                // "J"; first name "A" and last name "B" give "A B", and two missing names give a
                // single space.
                if (!JSONUtil.getString(o, "AUTOR_INTERNET_ANZEIGE_JN", "J").equals("N"))
                    autorName =  JSONUtil.getString(o, "AUTOR_VNAME", "") + " "
                            + JSONUtil.getString(o, "AUTOR_NNAME", "");
                else
                    autorName = "";

                vorst_name = JSONUtil.getString(o, "VORST_BEZ", "");

                haus_bez = JSONUtil.getString(o, "HAUS_BEZ", "");

                ort = JSONUtil.getString(o, "ORT", "");

                vorstellungNum = JSONUtil.getLong(o, "VORST_NUM", 0L);

                werk_besch = JSONUtil.getString(o, "WERK_BESCH", "");

                veranstalter_num = JSONUtil.getLong(o, "VERANSTALTER_NUM", 0L);

                // The id returned by the insert becomes the method's result.
                vorstellungId = appDbHelper.addVorstellungInfo(pkpassDatum, vorst_name, haus_bez, autorName,
                        vorst_datzt, vorstellungNum, ort, werk_besch, veranstalter_num, context);

            }

        } catch (Exception e) {

            // After an exception the result keeps whatever value it last held: -1, or the id from
            // the lookup if that already ran.
            CultLogger.addRecordToLog("CULT-UTILS addOrGetVorstellungFromJSON exc = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

        }

        return vorstellungId;

    }

    /**
     * Gives only the pass date string for the performance's VORST_DATZT, with no database access;
     * it returns "" if the conversion throws.
     */
    public static String getPkpassdatumZuVorstellungFromJSON(Context context, JSONObject o) {

        String retDatum = "";

        try {

            GregorianCalendar vorst_datzt = new GregorianCalendar();
            vorst_datzt.setTimeZone(TimeZone.getTimeZone("GMT"));
            vorst_datzt.setTimeInMillis(JSONUtil.getLong(o, "VORST_DATZT", 0L) * 1000);

            retDatum = CalendarUtil.getPkpassDatumFromCalendar(vorst_datzt);

        } catch (Exception e) {

            CultLogger.addRecordToLog("CULT-UTILS getPkpassdatumZuVorstellungFromJSON exc = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

        }

        return retDatum;

    }

    /**
     * Builds an order from the JSON and then adds, updates or deletes its stored row, keyed by
     * SBTC_ID. The performance row is found or created first, so even an order that is later
     * deleted or skipped can leave a performance row behind.
     */
    public static void createOrUpdateBestellungFromJSON(JSONObject o, Context context) {

        Bestellung b;

        Long bestellungId;

        CultDbHelper appDbHelper;

        boolean delete = false;

        ArrayList<Platzart> platzarten;
        ArrayList<BestellungEigenschaften> bestellungEigenschaften;

        try {

            b = new Bestellung();

            // This can be -1 when the performance could be neither found nor inserted; the order
            // is still built and stored with that value.
            b.vorstellungId = CultUtils.addOrGetVorstellungFromJSON(context, o);

            b.abholCode = JSONUtil.getString(o, "ABHOL_CODE", "");

            b.ablaufDatumKreditKarte = JSONUtil.getString(o, "ABLAUF_DATUM", "");

            try {
                // Double.parseDouble throws on the empty default, so a missing or non-numeric rate
                // falls back to 0.0, while "1.5" gives 1.5.
                b.acceptCommissionRate = Double.parseDouble(JSONUtil.getString(o, "ACCEPT_COMMISSION_RATE", ""));
            } catch (NumberFormatException e) {
                b.acceptCommissionRate = 0.0;
            }

            b.acceptUntil = new GregorianCalendar();
            b.acceptUntil.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Like the performance date, ACCEPT_UNTIL is in seconds and is multiplied by 1000 into
            // a GMT calendar.
            b.acceptUntil.setTimeInMillis(JSONUtil.getLong(o, "ACCEPT_UNTIL", 0L) * 1000);

            b.aktionscode = JSONUtil.getString(o, "AKTIONSCODE", "");

            b.anzahlZugesagt = JSONUtil.getInt(o, "ANZAHL_ZUGESAGT", 0);

            // Each yes/no field here and below is true only for exactly "J"; "j", "N", any other
            // text or a missing key all give false.
            b.auchNoOk = JSONUtil.getString(o, "AUCH_NO_OK", "").equals("J");

            // Starts at 0 so that an empty or missing GEBOTENE_BONUSPUNKTE leaves the points at
            // zero.
            b.bonuspunkte = 0;

            String gebBonpunkte = JSONUtil.getString(o, "GEBOTENE_BONUSPUNKTE", "");

            // optInt also reads a decimal or padded value such as "50.0" or " 50".
            if (!gebBonpunkte.equals(""))
                b.bonuspunkte = JSONUtil.getInt(o, "GEBOTENE_BONUSPUNKTE", 0);

            b.datum = new GregorianCalendar();
            b.datum.setTimeZone(TimeZone.getTimeZone("GMT"));
            b.datum.setTimeInMillis(JSONUtil.getLong(o, "DATUM", 0L) * 1000);

            b.randplatz = JSONUtil.getString(o, "EDGE_PLACE", "");

            b.favPreisMax = JSONUtil.getDouble(o, "FAVORITE_PRICE_MAX", 0.0);

            b.favPreisMin = JSONUtil.getDouble(o, "FAVORITE_PRICE_MIN", 0.0);

            b.fussfrei = JSONUtil.getString(o, "FUSSFREI", "").equals("J");

            b.maxReqKarten = JSONUtil.getInt(o, "MAX_REQUESTED_CARDS", 0);

            b.minReqKarten = JSONUtil.getInt(o, "MIN_REQUESTED_CARDS", 0);

            b.preisMax = JSONUtil.getDouble(o, "PRICE_MAX", 0.0);

            b.preisMin = JSONUtil.getDouble(o, "PRICE_MIN", 0.0);

            b.premiere = JSONUtil.getString(o, "PREMIERE", "");

            b.reihe1 = JSONUtil.getString(o, "REIHE_1", "").equals("J");

            b.restrictedView = JSONUtil.getString(o, "RESTRICTED_VIEW", "").equals("J");

            // The standby id is the key later used to find an existing stored order, so a missing
            // SBTC_ID (0) makes all such orders look alike.
            b.standbyId = JSONUtil.getLong(o, "SBTC_ID", 0L);

            b.singlePlace = JSONUtil.getString(o, "SINGLE_PLACE", "").equals("J");

            b.stehplaetze = JSONUtil.getString(o, "STEHPLAETZE", "").equals("J");

            b.unterdrueckeDatum = JSONUtil.getString(o, "UNTERDRUECKE_DATUM", "").equals("J");

            b.unterdrueckeZeit = JSONUtil.getString(o, "UNTERDRUECKE_ZEIT", "").equals("J");

            b.zahlart = JSONUtil.getString(o, "ZAHLART_BEZ", "");

            // Any positive FGSF_GF_SEQ marks the order for deletion; 0, a negative value or a
            // missing key keeps it.
            if (JSONUtil.getLong(o, "FGSF_GF_SEQ", 0L) > 0)
                delete = true;

            platzarten = new ArrayList<>();

            // optJSONObject returns null when the value is not an object, so a PLATZ_ART_NUM that
            // is an array or a string is skipped and no seat types are added; an entry that is
            // not an object is skipped the same way.
            if (o.has("PLATZ_ART_NUM")) {

                JSONObject pa = o.optJSONObject("PLATZ_ART_NUM");

                if (pa != null) {

                    Iterator<?> keys = pa.keys();

                    while (keys.hasNext()) {

                        // JSONObject keys are strings, so the cast holds; the iteration order of
                        // the keys sets the order of the list.
                        String k = (String) keys.next();

                        if (pa.optJSONObject(k) == null)
                            continue;
                        // This is reached only for object values, so getJSONObject does not throw
                        // here.
                        JSONObject a = pa.getJSONObject(k);

                        Platzart p = new Platzart();

                        p.bezeichnung = JSONUtil.getString(a, "PLATZ_ART_BEZ", "");

                        p.seite = JSONUtil.getString(a, "SEITE", "");

                        platzarten.add(p);

                    }
                }
            }

            // Standby properties are read with the same skip rules as the seat types above.
            bestellungEigenschaften = new ArrayList<>();

            if (o.has("STANDBY_PROPERTIES")) {

                JSONObject pa = o.optJSONObject("STANDBY_PROPERTIES");

                if (pa != null) {

                    Iterator<?> keys = pa.keys();

                    while (keys.hasNext()) {

                        String k = (String) keys.next();

                        if (pa.optJSONObject(k) == null)
                            continue;
                        JSONObject a = pa.getJSONObject(k);

                        BestellungEigenschaften p = new BestellungEigenschaften();

                        p.bezeichnung = JSONUtil.getString(a, "BEZEICHNUNG", "");

                        p.fuerAlle = JSONUtil.getString(a, "FUER_ALLE", "").equals("J");

                        p.praefix = JSONUtil.getString(a, "PRAEFIX", "");

                        bestellungEigenschaften.add(p);

                    }
                }
            }

            appDbHelper = new CultDbHelper(context);

            // A result of 0 or more means an order with this standby id is already stored.
            bestellungId =  appDbHelper.getStoredBestellungId(b.standbyId);

            // Stored and kept updates the row, stored and flagged deletes it, not stored and kept
            // inserts it, and not stored and flagged does nothing.
            if (bestellungId >= 0) {

                b.id = bestellungId;

                if (!delete)
                    appDbHelper.updateBestellung(b, platzarten, bestellungEigenschaften, context);
                 else
                    appDbHelper.deleteBestellung(bestellungId);

            } else if (!delete)
                appDbHelper.addBestellung(b, platzarten, bestellungEigenschaften, context);

        } catch (JSONException e) {

            // Only JSONException is caught here, so a runtime exception from the database helper
            // reaches the caller.
            CultLogger.addRecordToLog("CULT-UTILS createOrUpdateBestellungFromJSON exc = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

        }
    }

    /**
     * Builds the text shown on a ticket from the JSON, makes sure each referenced logo image
     * exists in internal storage, and writes all of it to the ticket's row in one update call.
     */
    public static void addTicketAnzeigeInfosFromJSON(JSONObject ticketPars, String ticketId, Long bestellungId,
                                                     Context context, String domainUrl) {

        Integer reprintNum;
        Long logoId;

        String reiheW, platzartW, logeW, eingangW, platznummerW, warenkorbtextW, hausBez,
                adresse, securityCode, commissionBlockedText, barcode;

        boolean unterdrueckeZeit;

        try {

            reiheW = "";
            platzartW = "";
            logeW = "";
            reprintNum = 0;
            logoId = 0L;

            // Each *_DRUCKEN flag hides its field only when it is exactly "N"; a missing flag
            // shows the field.
            if (!JSONUtil.getString(ticketPars, "REIHE_DRUCKEN", "").equals("N")) {

                reiheW = JSONUtil.getString(ticketPars, "REIHE", "");

            }


            if (!JSONUtil.getString(ticketPars, "PLATZART_DRUCKEN", "").equals("N")) {

                platzartW = JSONUtil.getString(ticketPars, "PLATZ_ART_BEZ", "");

                // The side is appended after one space only when it is shown and not empty, so
                // "Parkett" and "links" give "Parkett links".
                if (!JSONUtil.getString(ticketPars, "SEITE_DRUCKEN", "").equals("N")) {
                    String seiteW = JSONUtil.getString(ticketPars, "SEITENBEZEICHNUNG", "");

                    if (!seiteW.equals(""))
                        platzartW += " " + seiteW;

                }

                // The box is read only when the seat type is printed, so hiding the seat type
                // hides the box too.
                logeW = JSONUtil.getString(ticketPars, "LOGE", "");
            }

            eingangW = JSONUtil.getString(ticketPars, "EINGANGBEZ", "");

            // The entrance goes on a new line and only when a seat type exists: "Parkett links"
            // with entrance "Tor 2" gives "Parkett links\nTor 2", and with an empty seat type the
            // entrance is dropped.
            if ((!eingangW.equals("") && !platzartW.equals("")))
                platzartW = platzartW + "\n" + eingangW;

            platznummerW = "";

            if (!JSONUtil.getString(ticketPars, "PLATZNUM_DRUCKEN", "").equals("N"))
                platznummerW = JSONUtil.getString(ticketPars, "PLATZ", "");

            warenkorbtextW = JSONUtil.getString(ticketPars, "WARENKORB_TEXT", "");

            reprintNum = JSONUtil.getInt(ticketPars, "reprint_num", 0);

            if (ticketPars.has("www_logo")) {

                // getJSONObject throws when www_logo or one of its entries is not an object; the
                // catch below then ends the method before the database update.
                JSONObject l = ticketPars.getJSONObject("www_logo");

                Iterator<?> keys = l.keys();

                while (keys.hasNext()) {

                    String k = (String) keys.next();

                    JSONObject a = l.getJSONObject(k);

                    // With several logo entries, logoId ends as the id from the last key in
                    // iteration order, and only that id is stored.
                    logoId = JSONUtil.getLong(a, "LOGO_ID", 0L);

                    String fname = "background" + logoId + ".png";

                    // The file name holds the logo id, so a file that already exists is treated as
                    // the downloaded logo and is not fetched again.
                    File f = new File(context.getFilesDir().getAbsolutePath()
                            + "/" + fname);
                    if (!f.exists()) {

                        // domainUrl is joined with no separator, so it needs a trailing slash for
                        // the path to form.
                        String imgAdress = domainUrl + "app_api/get_ticket_logo_v1.mc"
                                + "?logo_id=" + logoId;

                        FileUtil.writeImageIntern(context, fname, imgAdress);

                    }

                }

            }

            hausBez = JSONUtil.getString(ticketPars, "HAUS_BEZ", "");

            // The three parts are always joined with single spaces, so missing parts leave blanks
            // behind, such as two spaces when all three are empty.
            adresse = JSONUtil.getString(ticketPars, "STRASSE", "") + " "
                    + JSONUtil.getString(ticketPars, "PLZ", "") + " "
                    + JSONUtil.getString(ticketPars, "ANSCHRIFT_ORT", "");

            commissionBlockedText = JSONUtil.getString(ticketPars, "COMMISSION_BLOCKED_TEXT", "");

            securityCode = JSONUtil.getString(ticketPars, "SECURITY_CODE", "");

            barcode = JSONUtil.getString(ticketPars, "BARCODE", "");

            // Defaults to "N" so that a missing field leaves the time shown.
            unterdrueckeZeit = JSONUtil.getString(ticketPars, "UNTERDRUECKE_ZEIT", "N").equals("J");

            CultDbHelper appDbHelper = new CultDbHelper(context);

            // Everything derived above is written in a single call for this ticket id and order
            // id.
            appDbHelper.updateTicketAnzeigeInfos(ticketId, platzartW, logeW, reiheW, platznummerW,
                    bestellungId, warenkorbtextW, reprintNum, logoId, hausBez, adresse,
                    commissionBlockedText, securityCode, barcode, unterdrueckeZeit, context);

        } catch (Exception e) {

            CultLogger.addRecordToLog("CULT-UTILS addTicketAnzeigeInfosFromJSON exc = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }

    }

    /**
     * Stores invoice data for a ticket that has no payment record: the payment type code is 0 and the
     * second value is an empty string. An invoice number that is already stored is left unchanged.
     */
    public static void addRechnungInfoForTicketWithoutPayment(Context context, JSONObject o, String nr, String titel,
                                                      int gfNr, Long kundenNr, Long vendorNr) {

        // A missing or non-object user_data makes getJSONObject throw, and the catch then stores
        // nothing.
        try {

            String vorname, nachname, anrede;

            Integer zahlartKz = 0;

            JSONObject userData = o.getJSONObject("user_data");

            anrede = JSONUtil.getString(userData, "ANREDE", "");
            vorname = JSONUtil.getString(userData, "VORNAME", "");
            nachname = JSONUtil.getString(userData, "NACHNAME", "");

            // First and last name are joined with one space, so two missing names give " ".
            String kundenName = vorname + " " + nachname;

            CultDbHelper appDbHelper = new CultDbHelper(context);

            // The stored check runs first, so calling this again with the same invoice number does
            // not create a second row.
            if (!appDbHelper.isRechnungStored(nr))
                appDbHelper.addRechnungInfo(nr, "", zahlartKz,
                    titel, anrede, kundenName, gfNr,
                    kundenNr, vendorNr);

        } catch (Exception e) {

            CultLogger.addRecordToLog("CULT-UTILS Exception:" + e , "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

        }


    }

    /**
     * Adds the vendor or updates it in place, keyed by VENDOR_KUNDEN_NUM, and returns that number,
     * or 0 when anything throws. Every field missing from the JSON is stored as an empty string.
     */
    public static long addOrUpdateVendor(JSONObject vendor, Context context) {

        long vendorId = 0L;

        try {

            String vendor_durchwahl_tel1, vendor_durchwahl_tel2, vendor_email_adresse,
                    vendor_karten_www_adresse, vendor_kunden_nname, vendor_land,
                    vendor_ort, vendor_plz, vendor_postfach, vendor_strasse, vendor_land_vorwahl_tel1,
                    vendor_land_vorwahl_tel2, vendor_tel_1, vendor_tel_2, vendor_uid,
                    vendor_vorwahl, vendor_vorwahl_tel2, vendor_zhanden;

            vendor_durchwahl_tel1 = JSONUtil.getString(vendor, "VENDOR_DURCHWAHL_TEL1", "");

            vendor_durchwahl_tel2 = JSONUtil.getString(vendor, "VENDOR_DURCHWAHL_TEL2", "");

            vendor_email_adresse = JSONUtil.getString(vendor, "VENDOR_EMAIL_ADRESSE", "");

            vendor_karten_www_adresse = JSONUtil.getString(vendor, "VENDOR_KARTEN_WWW_ADRESSE", "");

            vendor_kunden_nname = JSONUtil.getString(vendor, "VENDOR_KUNDEN_NNAME", "");

            vendor_land = JSONUtil.getString(vendor, "VENDOR_LAND", "");

            vendor_ort = JSONUtil.getString(vendor, "VENDOR_ORT", "");

            vendor_plz = JSONUtil.getString(vendor, "VENDOR_PLZ", "");

            vendor_postfach = JSONUtil.getString(vendor, "VENDOR_POSTFACH", "");

            vendor_strasse = JSONUtil.getString(vendor, "VENDOR_STRASSE", "");

            vendor_land_vorwahl_tel1 = JSONUtil.getString(vendor, "VENDOR_LAND_VORWAHL_TEL1", "");

            vendor_land_vorwahl_tel2 = JSONUtil.getString(vendor, "VENDOR_LAND_VORWAHL_TEL2", "");

            vendor_tel_1 = JSONUtil.getString(vendor, "VENDOR_TEL_1", "");

            vendor_tel_2 = JSONUtil.getString(vendor, "VENDOR_TEL_2", "");

            vendor_uid = JSONUtil.getString(vendor, "VENDOR_UID", "");

            vendor_vorwahl = JSONUtil.getString(vendor, "VENDOR_VORWAHL", "");

            vendor_vorwahl_tel2 = JSONUtil.getString(vendor, "VENDOR_VORWAHL_TEL2", "");

            vendor_zhanden = JSONUtil.getString(vendor, "VENDOR_ZHANDEN", "");

            // A missing number gives 0, which is then looked up and written like any other id.
            vendorId = JSONUtil.getLong(vendor, "VENDOR_KUNDEN_NUM", 0L);

            CultDbHelper appDbHelper = new CultDbHelper(context);

            // The existence check chooses between insert and update, so the same vendor JSON can
            // be applied any number of times.
            if (!appDbHelper.vendorExists(vendorId))
                appDbHelper.addVendor(vendorId, vendor_durchwahl_tel1, vendor_durchwahl_tel2,
                    vendor_email_adresse, vendor_karten_www_adresse, vendor_kunden_nname, vendor_land,
                    vendor_ort, vendor_plz, vendor_postfach, vendor_strasse, vendor_land_vorwahl_tel1,
                    vendor_land_vorwahl_tel2, vendor_tel_1, vendor_tel_2, vendor_uid,
                    vendor_vorwahl, vendor_vorwahl_tel2, vendor_zhanden);
            else
                appDbHelper.updateVendor(vendorId, vendor_durchwahl_tel1, vendor_durchwahl_tel2,
                    vendor_email_adresse, vendor_karten_www_adresse, vendor_kunden_nname, vendor_land,
                    vendor_ort, vendor_plz, vendor_postfach, vendor_strasse, vendor_land_vorwahl_tel1,
                    vendor_land_vorwahl_tel2, vendor_tel_1, vendor_tel_2, vendor_uid,
                    vendor_vorwahl, vendor_vorwahl_tel2, vendor_zhanden);

        } catch (Exception e) {

            CultLogger.addRecordToLog("CULT-UTILS Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

            // Resetting to 0 means a caller cannot tell a failed write from a vendor whose number
            // is 0.
            vendorId = 0L;

        }

        return vendorId;

    }

    /**
     * Sets the WartungAktiv preference from whether the server's local_time lies strictly inside
     * the maintenance window, and stores the end time only while the window is active.
     */
    public static void handleMaintenanceData(Context context, JSONObject o) {

        try {

            Long local_time, end_time, start_time;
            JSONObject maintenance;

            boolean wartungAktiv;

            // The times arrive as strings and are parsed with Long.parseLong, so non-numeric text
            // throws and is caught below, leaving both preferences as they were.
            local_time = Long.parseLong(JSONUtil.getString(o, "local_time", "0"));

            // A missing maintenance object throws here, before any preference is written.
            maintenance = o.getJSONObject("maintenance");

            end_time = Long.parseLong(
                JSONUtil.getString(maintenance, "end_time", "0"));

            start_time = Long.parseLong(
                JSONUtil.getString(maintenance, "start_time", "0"));

            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);

            // All three times must be positive and strictly ordered: start 100, local 150, end 200
            // gives true, while a local time of 100 or 200 gives false.
            wartungAktiv =
                    ((start_time > 0 && end_time > 0 && local_time > 0)
                            && (start_time < local_time && local_time < end_time));

            // apply() saves the value in the background, and the flag is written on every
            // successful call, including false.
            sh.edit().putBoolean("WartungAktiv", wartungAktiv).apply();

            // When maintenance is not active, WartungEnde is not written and keeps any value
            // stored earlier.
            if (wartungAktiv)
                sh.edit().putLong("WartungEnde", end_time).apply();

        } catch (Exception e) {

            CultLogger.addRecordToLog("CULT-UTILS Exception:" + e , "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }

    }

    /**
     * Returns the text between the second and third underscore of the file name, or "" when the
     * name has fewer than three underscores.
     */
    public static String getVorstNumFromFileName(String fname, Activity activity) {

        String retVal = "";

        try {

            // For "a_b_123_x.png" the first cut leaves "b_123_x.png", the second leaves
            // "123_x.png", and the last gives "123"; with no underscore at all, indexOf gives -1
            // and the whole name is kept.
            String rest =  fname.substring(fname.indexOf("_") + 1);

            rest = rest.substring(rest.indexOf("_") + 1);

            // Without a further underscore indexOf returns -1, so substring(0, -1) throws and the
            // catch leaves the result "".
            retVal = rest.substring(0, rest.indexOf("_"));

        } catch (Exception e) {

            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e + "; fname = " + fname, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().
                            substring(Thread.currentThread().getStackTrace()[2].getClassName().
                                    lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);
        }

        return retVal;

    }

}
