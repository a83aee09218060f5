/*
 * Holds filter state in static fields that callers read and write directly: string lists,
 * string-to-string maps, a search term and the selected values. The month helpers answer by
 * position in monat, and init clears only the three strings, leaving the lists and maps filled.
 */
package com.melberen.culturalllibrary;

import java.util.ArrayList;
import java.util.HashMap;

public class AktStueckeFilter {
    public static ArrayList<String> spielstaetten = new ArrayList<String>();                    // für Spielstaettenliste
    public static ArrayList<String> monat = new ArrayList<String>();
    public static String suchbegriff = "";
    public static String spielstaetteSelected = "";
    public static String monatSelected = "";
    public static HashMap<String, String> hausMap = new HashMap<String, String>();
    public static HashMap<String, String> hausKzMap = new HashMap<String, String>();
    public static ArrayList<String> jahr_monat = new ArrayList<>();
    public static HashMap<String, String> monatJahrMap = new HashMap<String, String>();
    public static HashMap<String, String> monatJahrNameMap = new HashMap<String, String>();

    public static boolean hasPreviousMonat(String thisMonat) {
        // Only the first entry has nothing before it; an unknown value (-1) also gives false.
        return monat.indexOf(thisMonat) > 0;
    }
    /**
     * An unknown value gives index -1, which counts as having a next entry whenever monat is not
     * empty.
     */
    public static boolean hasNextMonat(String thisMonat) {
        return monat.indexOf(thisMonat) < monat.size()-1;
    }
    public static void init() {
        suchbegriff = "";
        spielstaetteSelected = "";
        monatSelected = "";
    }


}
