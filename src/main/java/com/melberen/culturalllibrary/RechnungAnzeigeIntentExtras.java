/*
 * Builds the extras for an invoice display from a JSON file in the app's private storage.
 * makeExtras reads the file and takes header fields from case_details and user_data. It then
 * groups the hausPreisInfo price items into RechnungDetail lines through getNewRd, totals them,
 * sums the payments per method and appends ticket notes from the database. Amounts are shown
 * through formatDecimal with a trailing euro sign. makeExtras changes and returns the Intent it
 * was given; any exception is logged, and the Intent comes back with only the extras set before
 * it.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.Intent;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class RechnungAnzeigeIntentExtras {

    /**
     * fileName is both the file opened from private storage and the key for the ticket lookup in
     * the database, and it is also passed on as FILENAME.
     */
    public static Intent makeExtras(Intent intent, String fileName, Context context) {

    try (InputStreamReader json_f = new InputStreamReader(context.openFileInput(fileName))) {
        StringBuilder buf = new StringBuilder ();
        char[] buffer = new char[1024];
        // Reads in chunks of 1024 characters until read returns -1; the reader decodes the bytes,
        // so a multi-byte character stays whole.
        int len = json_f.read (buffer, 0, 1024);
        while (len >= 0) {
            buf.append (new String (buffer, 0, len));
            len = json_f.read (buffer, 0, 1024);
        }

        // The whole file must be one JSON object; case_details is required, and if it is missing
        // the throw skips every extra.
        JSONObject json_orig = new JSONObject(buf.toString());
        JSONObject json = json_orig.getJSONObject("case_details");

        String rnum = JSONUtil.getString(json, "RECH_NUM", "");
        Integer datum = JSONUtil.getInt(json, "DATUM", 0);
        Calendar cal = Calendar.getInstance();
        // DATUM is in seconds; the long literal 1000l makes the multiply long arithmetic, so large
        // second counts do not overflow int.
        cal.setTimeInMillis(datum * 1000l);
        // The zone is set after the millis, so the instant stays fixed and the fields below are
        // read in GMT; a missing DATUM (0) gives 1.1.1970.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        int month = cal.get(Calendar.MONTH)+1;
        String monthStr = "" + month;

        int day = cal.get(Calendar.DAY_OF_MONTH);
        String dayStr = "" + day;

        // Day and month carry no leading zero, so the fifth day of the third month gives 5.3
        // before the year.
        String rdatum = dayStr + "." + monthStr + "." + cal.get (Calendar.YEAR);

        // NAME stays empty when there is no user_data.
        String name = "";
        if (json_orig.has ("user_data")) {
            JSONObject jsonUser_data = json_orig.getJSONObject("user_data");

            String anrede = JSONUtil.getString(jsonUser_data, "ANREDE", "");
            intent.putExtra("ANREDE", anrede);

            // A non-blank title gets one trailing space so the name reads title, first name, last
            // name with single spaces; a blank title adds nothing.
            String titel = "" + JSONUtil.getString(jsonUser_data, "TITEL", "");
            titel = titel.trim();
            if (!titel.equals("")) {
                titel = titel + " ";
            }
            name = titel + JSONUtil.getString(jsonUser_data, "VORNAME", "") + " " + JSONUtil.getString(jsonUser_data, "NACHNAME", "");

            String adr1 = JSONUtil.getString(jsonUser_data, "STRASSE", "");
            intent.putExtra("ADR1", adr1);

            // Country code, postal code and place are joined by single spaces; missing parts still
            // leave their spaces.
            String adr2 = JSONUtil.getString(jsonUser_data, "LAND_KZ", "") + " " + JSONUtil.getString(jsonUser_data, "PLZ", "") + " " + JSONUtil.getString(jsonUser_data, "ORT", "");
            intent.putExtra("ADR2", adr2);

            String username = JSONUtil.getString(jsonUser_data, "LOGIN_NAME", "");
            intent.putExtra("BENUTZERNAME", username);
        }
        else {
            intent.putExtra("ANREDE", "");
            intent.putExtra("ADR1", "");
            intent.putExtra("ADR2", "");
            intent.putExtra("BENUTZERNAME", "");
        }
        intent.putExtra("NAME", name);

        String kundennummer = JSONUtil.getString(json, "FKUS_KUNDEN_NUM", "");
        intent.putExtra("KUNDENNUMMER", kundennummer);

        intent.putExtra("RECHNUNGSNUMMER", rnum);

        String geschaeftsfall = JSONUtil.getString(json, "GF_SEQ", "");
        intent.putExtra("GESCHAEFTSFALL", geschaeftsfall);

        String buchungscode = JSONUtil.getString(json, "ABHOL_CODE", "");
        intent.putExtra("BUCHUNGSCODE", buchungscode);

        intent.putExtra("RDATUM", rdatum);

        String zustellart = JSONUtil.getString(json, "DELIVERY_NAME", "");
        intent.putExtra("ZUSTELLART", zustellart);

        intent.putExtra("FILENAME", fileName);

        // Running totals over every price item; each item counts as one ticket in gesamt_anzahl.
        Double gesamt_summe = new Double(0);
        Double gesamt_summe_netto = new Double(0);
        Double gesamt_mwst = new Double(0);

        int gesamt_anzahl = 0;

        // rows maps a house plus performance plus date key to a map from gross price to its
        // RechnungDetail, so tickets of the same performance at the same price fold into one line.
        HashMap<Double, RechnungDetail> row = null;
        HashMap<String, HashMap<Double, RechnungDetail>> rows = new HashMap<String, HashMap<Double, RechnungDetail>>();

        ArrayList<String> zahlartListe = new ArrayList<String>();
        ArrayList<String> zahlartPreisListe = new ArrayList<String>();
        HashMap<String, Double> zahlartMap = new HashMap<String, Double>();
        ArrayList<String> rechnungsListe = new ArrayList<String>();

        if (json_orig.has ("hausPreisInfo")) {
            JSONObject jsonRechnung = json_orig.getJSONObject("hausPreisInfo");
            // Stack trace element 2 is the caller of makeExtras; its simple class name, method and
            // line number go into the log record.
            CultLogger.addRecordToLog("CULT-RECHNUNG-ANZEIGE hauspreis = " + jsonRechnung, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), context);

            Iterator<String> jsonKeysRechnung = jsonRechnung.keys();

            while (jsonKeysRechnung.hasNext())
            {
                String key = jsonKeysRechnung.next();
                // Each value under hausPreisInfo must itself be an object; its key is only used to
                // reach it.
                JSONObject jsonItemRechnung = jsonRechnung.getJSONObject(key);

                Double summe = JSONUtil.getDouble(jsonItemRechnung, "KARTENPREIS", 0.0);
                double mwst_satz = JSONUtil.getDouble(jsonItemRechnung, "MWST_SATZ", 0.0);

                // VAT share contained in the gross price, rounded to whole cents
                long mwst_cents = Math.round(summe/(mwst_satz+100)*mwst_satz*100);
                // For example, price 12.00 at rate 10: 12/110*10*100 = 109.09, rounded to 109
                // cents, so mwst 1.09 and net 10.91.
                double mwst_double = (double)mwst_cents/100;

                Double summe_netto = summe - mwst_double;

                gesamt_summe = new Double(summe.doubleValue() + gesamt_summe.doubleValue());
                gesamt_summe_netto = new Double(summe_netto.doubleValue() + gesamt_summe_netto.doubleValue());
                gesamt_mwst = new Double(gesamt_mwst.doubleValue() + mwst_double);

                // rows are grouped by house, performance and date, then by price
                key = "" + JSONUtil.getString(jsonItemRechnung, "HAUS_BEZ", "");
                key += JSONUtil.getString(jsonItemRechnung, "VORST_BEZ", "");
                // The parts are concatenated without separator, e.g. house "A", performance "B",
                // time 100 gives "AB100".
                key += JSONUtil.getInt(jsonItemRechnung, "VORST_DATZT", 0);

                if (!rows.containsKey(key)) {
                    row = new HashMap<Double, RechnungDetail>();
                    row.put(summe, getNewRd(jsonItemRechnung, mwst_double, mwst_satz, summe, summe_netto, context));
                    rows.put(key, row);
                }
                else {
                    row = rows.get(key);

                    // The gross price is the Double key, so only items with exactly equal price
                    // merge.
                    if (!row.containsKey(summe)) {
                        row.put(summe, getNewRd(jsonItemRechnung, mwst_double, mwst_satz, summe, summe_netto, context));
                    }
                    else {
                        RechnungDetail rd = row.get(summe);

                        // RechnungDetail keeps amounts as strings, so merging parses the stored
                        // value, adds this item and writes the unformatted sum back; getNewRd
                        // started anzahl at "1".
                        String anzahl = "" + (Integer.parseInt(rd.getAnzahl()) + 1);
                        rd.setAnzahl(anzahl);

                        String st_summe_netto = "" + (summe_netto + Double.parseDouble(rd.getSummeNetto()));
                        rd.setSummeNetto(st_summe_netto);

                        String st_mwst = "" + (mwst_double + Double.parseDouble(rd.getMwst()));
                        rd.setMwst(st_mwst);

                        String st_summe = "" + (Double.parseDouble(rd.getSumme()) + summe);
                        rd.setSumme(st_summe);

                        row.remove(summe);
                        row.put(summe, rd);
                    }

                    rows.remove(key);
                    rows.put(key, row);
                }
                ++gesamt_anzahl;
            }

            // Formatting waits until every item is merged, because the merge step parses the
            // amounts as plain numbers. Line order follows HashMap iteration, not input order.
            Iterator it = rows.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();

                row = (HashMap<Double, RechnungDetail>) pairs.getValue();
                Iterator it_rd = row.entrySet().iterator();
                while (it_rd.hasNext()) {
                    Map.Entry pairs_rd = (Map.Entry) it_rd.next();

                    RechnungDetail value = (RechnungDetail) pairs_rd.getValue();

                    value.setSummeNetto( formatDecimal(Double.parseDouble(value.getSummeNetto())) + " €");
                    value.setMwst( formatDecimal(Double.parseDouble(value.getMwst())) + " €");
                    value.setSumme( formatDecimal(Double.parseDouble(value.getSumme())) + " €");

                    // stringyfy gives the separator-joined text that the RechnungDetail(String)
                    // constructor parses back.
                    rechnungsListe.add(value.stringyfy());
                }
            }
        }

        // Without hausPreisInfo these are still set, as an empty list and zero totals.
        intent.putStringArrayListExtra("RDLISTE", rechnungsListe);
        intent.putExtra ("GESAMT_ANZAHL",  ""+gesamt_anzahl);
        intent.putExtra("GESAMT_SUMME_NETTO",  formatDecimal(gesamt_summe_netto.doubleValue()) + " €");
        intent.putExtra("GESAMT_MWST",  formatDecimal(gesamt_mwst.doubleValue()) + " €");
        intent.putExtra("GESAMT_SUMME",  formatDecimal(gesamt_summe.doubleValue()) + " €");

        // payment is required; if it is absent the throw skips the payment, ZUSATZINFO and
        // DUPLIKAT extras.
        JSONObject jsonZahlungsart = json.getJSONObject("payment");
        Iterator<String>jsonKeysZahlungsart = jsonZahlungsart.keys();
        while (jsonKeysZahlungsart.hasNext())
        {
            String key = jsonKeysZahlungsart.next();
            JSONObject jsonItemZahlungsart = jsonZahlungsart.getJSONObject(key);
            Double summe = JSONUtil.getDouble(jsonItemZahlungsart, "PREIS", 0.0);
            // Entries with PREIS zero or less are left out; equal ZAHLART_BEZ names add up, e.g. 5
            // and 7.5 under one name give 12.5.
            if (summe > 0) {
                String zahlart = JSONUtil.getString(jsonItemZahlungsart, "ZAHLART_BEZ", "");
                if (!zahlartMap.containsKey(zahlart)) {
                    zahlartMap.put(zahlart, summe);
                }
                else {
                    summe = zahlartMap.get(zahlart) + summe;
                    zahlartMap.remove(zahlart);
                    zahlartMap.put(zahlart, summe);
                }
            }
        }
        // Both lists are filled in the same iteration, so index i of the name list matches index i
        // of the amount list.
        Iterator it = zahlartMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            zahlartListe.add((String)pairs.getKey());
            zahlartPreisListe.add(formatDecimal(((Double)pairs.getValue()).doubleValue()) + " €");
        }
        intent.putStringArrayListExtra("ZAHLARTLISTE", zahlartListe);
        intent.putStringArrayListExtra("ZAHLARTPREISLISTE", zahlartPreisListe);

        String zusatzinfo = "";
        CultDbHelper dbHelper = new CultDbHelper(context);
        // Notes of all tickets linked to this invoice file are concatenated in the order returned,
        // with no separator.
        ArrayList<String> ticket_strings = dbHelper.getTicketnamesForRechnung(fileName);
        for (String ticket_name : ticket_strings) {
            zusatzinfo += dbHelper.getTicketZusatzinfo(ticket_name);
        }
        intent.putExtra("ZUSATZINFO", zusatzinfo);

        // DUPLIKAT is "0" when the key is absent.
        String duplikat = "0";
        if (json.has ("DUPLIKAT")) {
            duplikat = JSONUtil.getString (json, "DUPLIKAT", "0");
        }

        intent.putExtra("DUPLIKAT", duplikat);

    } catch (Exception e) {
        CultLogger.addRecordToLog("CULT-RECHNUNG-ANZEIGE startRechnungAnzeige Exception = " + e , "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
    }
        return intent;

    }

    /**
     * Builds one invoice line for a single price item, with anzahl "1" and raw, unformatted
     * amounts that makeExtras may later add to and format. On an exception it logs and returns the
     * partly filled object; unset fields keep their empty defaults.
     */
    public static RechnungDetail getNewRd(JSONObject jsonItemRechnung, double mwst_double, double mwst_satz, Double summe, Double summe_netto, Context context) {
        RechnungDetail newRd = new RechnungDetail();
        try {
            newRd.setHaus(JSONUtil.getString(jsonItemRechnung, "HAUS_BEZ", ""));
            newRd.setVorstellung(JSONUtil.getString(jsonItemRechnung, "VORST_BEZ", ""));
            Integer vorst_datzt = JSONUtil.getInt(jsonItemRechnung, "VORST_DATZT", 0);
            newRd.setDatzt(vorst_datzt);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(vorst_datzt * 1000l);
            String vorst_tz = "Europe/Vienna";
            TimeZone timeZone = TimeZone.getTimeZone(vorst_tz);
            // The shift depends on whether this instant falls in daylight time in the
            // Europe/Vienna zone: two hours back if so, otherwise one; date and time below are
            // then read in the device's default zone.
            boolean isDaylightSaving = timeZone.inDaylightTime(cal.getTime());
            if (isDaylightSaving) {
                cal.add(Calendar.HOUR_OF_DAY, -2);
            }
            else {
                cal.add(Calendar.HOUR_OF_DAY, -1);
            }

            int month = cal.get(Calendar.MONTH) + 1;
            String monthStr = "" + month;

            int day = cal.get(Calendar.DAY_OF_MONTH);
            String dayStr = "" + day;

            String vdatum = dayStr + "." + monthStr + "." + cal.get(Calendar.YEAR);
            newRd.setVdatum(vdatum);
            int iminute = cal.get(Calendar.MINUTE);
            String minute = "" + iminute;
            // Minutes are padded to two digits and hours are not, e.g. 9:05.
            if (iminute < 10) {
                minute = "0" + iminute;
            }
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            String uhrzeit = hour + ":" + minute;
            newRd.setUhrzeit(uhrzeit);

            newRd.setAnzahl("1");
            newRd.setSummeNetto("" + summe_netto);
            // Only the rate is formatted here, e.g. 10.0 gives a ten-wide field with no decimals.
            newRd.setProzent(formatDecimal(mwst_satz));
            newRd.setMwst("" + mwst_double);
            newRd.setSumme("" + summe);

            CultDbHelper dbHelper = new CultDbHelper(context);
            // The performance is looked up by its date taken in GMT and by its name.
            GregorianCalendar cal2 = new GregorianCalendar();
            cal2.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal2.setTimeInMillis(JSONUtil.getLong(jsonItemRechnung, "VORST_DATZT", 0L) * 1000l);
            long vorstellung_id = dbHelper.getVorstellungId(CalendarUtil.getPkpassDatumFromCalendar(cal2), JSONUtil.getString(jsonItemRechnung, "VORST_BEZ", ""));
            HashMap<String, String> vorstellungsInfo = dbHelper.getVorstellungInfoFromId (vorstellung_id, context);
            // A missing veranstNum is treated as "0"; a non-numeric value throws and ends in the
            // catch below.
            Long veranstNum = Long.parseLong (vorstellungsInfo.containsKey ("veranstNum") ? vorstellungsInfo.get ("veranstNum") : "0");
            // If the performance record gives 0 (or is unknown), the number is looked up by the ticket file name,
            // otherwise left 0.
            if (veranstNum != 0) {
                newRd.setVeranstNum(veranstNum);
            }
            else {
                if (jsonItemRechnung.has ("DATEI_NAME")) {
                    newRd.setVeranstNum(dbHelper.getVeranstNumFromTicket(JSONUtil.getString(jsonItemRechnung, "DATEI_NAME", "")));
                }
                else {
                    newRd.setVeranstNum(0);
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }

        return newRd;
    }

    /**
     * Values within 0.004 of a whole number print without decimals and others with two, both
     * right-aligned in ten characters with the default locale's decimal mark. For example, 12.001
     * gives "        12" and 12.5 gives "     12.50".
     */
    public static String formatDecimal (double Zahl) {
        String rc;

        if (Math.abs((Zahl - Math.round(Zahl))) < 0.004f) {
            rc = String.format ("%10.0f", Zahl);
        }
        else {
            rc = String.format ("%10.2f", Zahl);
        }
        return rc;
    }
}
