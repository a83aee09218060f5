package com.melberen.staatsopernapp;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Filter state of the ticket list, held in static fields like RechnungFilter but separate from
 * it, so the invoice list does not overwrite the ticket months.
 */
public class TicketFilter {

    public static ArrayList<String> monat = new ArrayList<String>();
    public static ArrayList<String> jahrmonat = new ArrayList<String>();
    public static HashMap<String, String> jahrmonatMonatMap = new HashMap<String, String>();
    public static HashMap<String, GregorianCalendar> jahrmonatCalMap = new HashMap<String, GregorianCalendar>();
    public static ArrayList<String> spielstaetten = new ArrayList<String>();
    public static ArrayList<String> gueligkeitList = new ArrayList<String>();

    public static String suchbegriff = "";
    public static String spielstaetteSelected = "";
    public static String monatSelected = "";
    public static String gueltigkeitSelected = "";

    public static boolean hasPreviousMonat(String currentMonat) {
        return monat.indexOf(currentMonat) > 0;
    }

    public static boolean hasNextMonat(String currentMonat) {
        int pos = monat.indexOf(currentMonat);
        return pos >= 0 && pos < monat.size() - 1;
    }

    /**
     * Label of the month after currentMonat; "" if there is none.
     */
    public static String getNextMonatName(String currentMonat) {
        return hasNextMonat(currentMonat) ? monat.get(monat.indexOf(currentMonat) + 1) : "";
    }

    /**
     * Resets the search term and selections; the month and venue lists are kept.
     */
    public static void init() {
        suchbegriff = "";
        spielstaetteSelected = "";
        monatSelected = "";
        gueltigkeitSelected = "";
    }
}
