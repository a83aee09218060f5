/*
 * Holds filter state in static fields shared across the app: the search term, the selected venue
 * and month, and the venue and month lists and maps they are chosen from. The month helpers work
 * on positions in monat, and init resets the search and picks a default month.
 */
package com.melberen.staatsopernapp;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFilter {

    public static ArrayList<String> spielstaetten = new ArrayList<String>();
    public static ArrayList<String> monat = new ArrayList<String>();
    public static String suchbegriff = "";
    public static String spielstaetteSelected = "";
    public static String monatSelected = "";
    public static HashMap<String, String> hausMap = new HashMap<String, String>();
    public static HashMap<String, String> hausKzMap = new HashMap<String, String>();
    public static ArrayList<String> jahr_monat = new ArrayList<>();
    public static HashMap<String, String> monatJahrMap = new HashMap<String, String>();
    public static HashMap<String, String> monatJahrNameMap = new HashMap<String, String>();

    /**
     * True only from position 2 on. With monat [a, b, c], c gives true, while b and a give false.
     * A name not in the list has index -1 and gives false.
     */
    public static boolean hasPreviousMonat(String monatName)
    {
        return(monat.indexOf(monatName) > 1);
    }

    public static boolean hasNextMonat(String monatName)
    {
        int pos = monat.indexOf(monatName);
        return (pos >= 0 && pos < monat.size() - 1);
    }

    public static void init(String hausName)
    {
        suchbegriff = "";
        spielstaetteSelected = hausName;

        // With fewer than two entries in monat, the venue name becomes monatSelected.
        if (monat.size() > 1)
            monatSelected = monat.get(1);
        else
            monatSelected = hausName;
    }
}
