/*
 * Keeps the invoice filter state in static fields shared by the whole process: month lists,
 * venues, search term and current selections. The month helpers work from a month's position in
 * monat.
 */
package com.melberen.culturalllibrary;

import java.util.ArrayList;
import java.util.HashMap;

public class RechnungFilter {
    public static ArrayList<String> monat = new ArrayList<String>();
    public static ArrayList<String> jahrmonat = new ArrayList<String>();
    public static HashMap<String, String> jahrmonatMonatMap = new HashMap<String, String>();
    public static ArrayList<String> spielstaetten = new ArrayList<String>();

    public static String suchbegriff = "";
    public static String spielstaetteSelected = "";
    public static String monatSelected = "";

    public static boolean hasPreviousMonat (String currentMonat) {
        boolean rc = false;

        // True only past the first entry; an unknown month gives index -1 and so false.
        if (monat.indexOf(currentMonat) > 0) {
            rc = true;
        }

        return rc;
    }

    public static boolean hasNextMonat (String currentMonat) {
        boolean rc = false;

        // False for the last entry; an unknown month gives -1, which is true whenever monat is
        // non-empty, e.g. size 3 gives -1 < 2.
        if (monat.indexOf(currentMonat) < monat.size()-1) {
            rc = true;
        }

        return rc;
    }

    /**
     * Clears only the search term and the selections; the lists keep their contents.
     */
    public static void init () {
        suchbegriff = "";
        spielstaetteSelected = "";
        monatSelected = "";
    }
}
