/*
 * Holds the logged-in user's identity and profile as static fields shared across the app, and
 * moves parts of them to and from default SharedPreferences. The read methods overwrite the
 * statics from stored values, and the save methods write back only the login pair or the two name
 * fields. showWillkommen and getWillkommenAnrede reread the names before building a greeting.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.TreeMap;

public class UserUtils {
    public static long kundennummer;
    public static String userCode = "";

    public static String loginname = "";
    /**
     * Has no initial value, so it stays null until readVorNachName or a profile update sets it.
     */
    public static String vorname;
    public static String nachname;
    public static String email = "";
    public static String ort = "";
    public static String plz = "";
    public static String strasse = "";
    public static String gebDatum = "";

    public static String landVorwahlTel1 = "";
    public static long tel1;
    public static long vorwahlTel1;

    public static String jsonData = "";

    public static boolean hatEinzieher;

    public static boolean istVerkaufFuehr;

    public static String landKzVorwahlTel1 = "";

    /**
     * Filled by the country-code task in UserDataUtil: the first map goes from a label such as
     * 43(AT) to LAND_KZ, the second from the plain prefix to that label.
     */
    public static TreeMap<String, String> landVorwahlKzMap = new TreeMap<>();
    public static HashMap<String, String> landVorwahlSelectionMap = new HashMap<>();

    public static void readVorNachName(Activity mActivity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        UserUtils.vorname = prefs.getString("vorname", "");
        UserUtils.nachname = prefs.getString("nachname", "");
    }

    public static void saveVorNachName(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putString("vorname", UserUtils.vorname).apply();
        prefs.edit().putString("nachname", UserUtils.nachname).apply();
    }

    public static void showWillkommen(Activity mActivity, String willkommenStr) {
        readVorNachName(mActivity);
        // With both names empty this is a single space, which the trim check treats as no name, so
        // only the greeting is shown.
        String namenStr = vorname+" "+nachname;
        if (!namenStr.trim().equals(""))
            willkommenStr = willkommenStr+" "+namenStr;
        Toast.makeText(mActivity, willkommenStr, Toast.LENGTH_LONG).show();
    }

    public static String getWillkommenAnrede(Activity mActivity) {
        // ohne "willkommen:" !
        readVorNachName(mActivity);
        // Returns a single space when no names are stored.
        return vorname+" "+nachname;
    }

    public static void readLoginData(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Missing keys give an empty user code and customer number 0; saveLoginData stores these
        // two but not email.
        UserUtils.userCode = prefs.getString("userCode", "");
        UserUtils.kundennummer = prefs.getLong("kundennummer", 0);
        UserUtils.email = prefs.getString("email", "");
    }

    public static void saveLoginData(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putString("userCode", UserUtils.userCode).apply();
        prefs.edit().putLong("kundennummer", UserUtils.kundennummer).apply();
    }
}
