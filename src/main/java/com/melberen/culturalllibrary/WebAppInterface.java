/*
 * Exposes device, user and stored-payment values to JavaScript in a WebView through
 * @JavascriptInterface methods, which WebView calls on its own background thread rather than on
 * the UI thread. The values come from statics in TelephonInfo, AccountsUtil and UserUtils, from
 * default SharedPreferences, and from files through FileUtil. Card data written by
 * setKreditkartenInfo is returned by getKreditkartenInfo only while mSeitenUrl starts with
 * PushService.appBase, so the WebView client has to keep the page URL current.
 */
package com.melberen.culturalllibrary;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.webkit.JavascriptInterface;

public class WebAppInterface {

    protected Context mContext;
    /**
     * The page the WebView shows, set by its client in onPageStarted; the stored card data is
     * given only to a page of the shop.
     */
    public volatile String mSeitenUrl;

    @JavascriptInterface
    public String get_mobile_device_cc(){
        // Joins the dialing code with the upper-cased ISO code, e.g. 43 and at give 43 (AT).
        return TelephonInfo.countryCode + " (" + TelephonInfo.countryIso.toUpperCase() + ")";
    }

    @JavascriptInterface
    public String get_mobile_device_ac(){
        return TelephonInfo.prefix;
    }

    @JavascriptInterface
    public String get_mobile_device_tel(){
        return TelephonInfo.telNr;
    }

    @JavascriptInterface
    public String get_mobile_device_email(){
        return AccountsUtil.email;
    }

    @JavascriptInterface
    public String getDeviceId(){
        // Falls back to the fixed text NoAndroidID when the system returns no Android ID.
        String anid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (anid == null)
            anid = "NoAndroidID";

        return anid;
    }

    @JavascriptInterface
    public boolean isStoreCreditCardAllowed(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true until setStoreCreditCardDeclined stores false; nothing in this class
        // sets it back to true.
        return prefs.getBoolean("pref_kreditkarte", true);
    }

    @JavascriptInterface
    public void setStoreCreditCardDeclined() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putBoolean("pref_kreditkarte", false).apply();
    }

    @JavascriptInterface
    public String get_user_code(){
        return UserUtils.userCode;
    }

    @JavascriptInterface
    public long get_kundennummer(){
        return UserUtils.kundennummer;
    }

    @JavascriptInterface
    public void setKreditkartenInfo(String kkPreisgabeResultStr) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            // The card JSON is stored as given, without parsing, and kkAvail marks that a value
            // exists.
            prefs.edit().putBoolean("kkAvail", true).apply();
            prefs.edit().putString("kkJsonStr", kkPreisgabeResultStr).apply();

            try {
                // Fingerprint-Pruefung aktivieren, wenn Sensor vorhanden und Fingerabdruecke registriert sind
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    // checkFingerprint is only ever set to true here, and only on API 23 or later
                    // with the permission granted, a sensor present and at least one print
                    // enrolled; otherwise its stored value is left as it was.
                    FingerprintManager mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        if (mFingerprintManager.isHardwareDetected()) {
                            if (mFingerprintManager.hasEnrolledFingerprints()) {
                                prefs.edit().putBoolean("checkFingerprint", true).apply();
                            }
                        }
                    }
                }
            } catch (Exception e) {

                CultLogger.addRecordToLog("Main Exception = " + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mContext);
            }
        } catch (Exception e) {

        }

    }

    @JavascriptInterface
    public String getKreditkartenInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String kkJsonStr = "";

        try {
            boolean kkAvail = prefs.getBoolean("kkAvail", false);
            // Reads the volatile URL written by the WebView client, so a null URL or a page
            // outside the app base gets an empty string even when card data is stored.
            if (kkAvail && mSeitenUrl != null && mSeitenUrl.startsWith(PushService.appBase))
                kkJsonStr = prefs.getString("kkJsonStr", "");

        } catch (Exception e) {

        }
        return kkJsonStr;
    }

    @JavascriptInterface
    public String get_install_id() {
        return Installation.id(mContext);
    }

    @JavascriptInterface
    public String ticket__cult__seating_plan__get_canvas_image(String venueStr) {
        // 1. Schritt: Delegieren des Lesens an FileUtil
        String canvasJsonStr = FileUtil.readSaalplanIntern(mContext, venueStr);

        // Assets are read only when the internal read returned an empty string; a null result is
        // returned unchanged.
        if (canvasJsonStr != null && canvasJsonStr.length() <= 0) {
            // 2. Schritt, wenn noch nicht gelesen, dann an Assets delegieren
            canvasJsonStr = FileUtil.readSaalplanAssets(mContext, venueStr);
        }

        return canvasJsonStr;
    }

    @JavascriptInterface
    public void ticket__cult__seating_plan__set_canvas_image(String venueStr, String canvasJsonStr) {
        // Delegieren des Schreibens an FileUtil; the canvas JSON itself is cached, as the getter reads it
        FileUtil.writeFile(mContext, venueStr, canvasJsonStr);
    }

    @JavascriptInterface
    public String get_mobile_device_is_melberen_app(){
        return "1";
    }
}
