/*
 * Fetches a user's profile, a country dialing-code table and, on request, subscription status from
 * the app API on background threads, and keeps the results in UserUtils statics and default
 * SharedPreferences. getInitialUserData starts up to three AsyncTasks at once on the shared thread
 * pool, so they finish in no fixed order and none waits for another. Each builds its URL from
 * UserUtils.kundennummer and UserUtils.userCode as they stand when the task runs, calls
 * ApiUtils.makeApiCall, parses the JSON and logs any failure through CultLogger instead of
 * throwing. Only the profile task reports back, through UserDataReadyListener on the main thread,
 * after getUserDataFromJSON has stored the fields.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataUtil {

    /**
     * Set to true by GetUserDataTask.onPostExecute once a profile fetch has ended, whether or not
     * it got or parsed any data; nothing in this file sets it back to false.
     */
    public static boolean userDataIsRead = false;

    /**
     * Same as the six-argument overload with isGetSubscriptionNeeded false, so only the profile
     * and country tasks run.
     */
    public static void getInitialUserData(Context mContext, String cookie, String userAgentStr, String appId, UserDataReadyListener udrListener) {
        getInitialUserData(mContext, cookie, userAgentStr, appId, udrListener, false);
    }

    public static void getInitialUserData(Context mContext, String cookie, String userAgentStr, String appId, UserDataReadyListener udrListener, boolean isGetSubscriptionNeeded) {

        // The tasks run in parallel on THREAD_POOL_EXECUTOR rather than on the default serial
        // executor; no doInBackground here reads the empty string argument.
        new GetUserDataTask(mContext, cookie, userAgentStr, appId, udrListener).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, "");

        new GetLandStDataTask(mContext, cookie, userAgentStr, appId).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, "");

        // The subscription task runs only on request; when it is skipped, pref_abos_zyklen and the
        // abo text preferences keep whatever values they held.
        if (isGetSubscriptionNeeded) {
            new GetSubscriptionFixedTask(mContext, cookie, userAgentStr, appId).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Callback for GetUserDataTask; onFinished receives the raw response text, or an empty string
     * when the call returned null or failed before a response arrived.
     */
    public interface UserDataReadyListener{
        public void onFinished(String getUserDataStr);
    }

    /**
     * Fetches get_user_data_v1.mc, stores the parsed profile through getUserDataFromJSON on the
     * background thread, then hands the raw response to the listener on the main thread.
     */
    public static class GetUserDataTask extends AsyncTask<String, Void, String> {

        Context mContext;
        String cookie;
        String userAgentStr;
        String appId;
        private final UserDataReadyListener udrListener;

        public GetUserDataTask(Context mContext, String cookie, String userAgentStr, String appId,
                               UserDataReadyListener udrListener) {

            this.mContext = mContext;
            this.cookie = cookie;
            this.userAgentStr = userAgentStr;
            this.appId = appId;
            this.udrListener = udrListener;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty unless makeApiCall returns non-null text.
            String jsonResp = "";

            try {
                String apiBase = PushService.appBase + "app_api/";
                String apiParameterUserdata = "get_user_data_v1.mc?";

                String urlStr = apiBase + apiParameterUserdata
                        + "kunden_num=" + UserUtils.kundennummer
                        + "&user_code=" + UserUtils.userCode
                        + "&app_id=" + appId;
                // Only the profile request carries the language number; the other two endpoints
                // are called without it.
                urlStr += "&language=" + CultUtils.getLanguageNumber(mContext);

                // Log without query parameters, so the user code is not written to the log
                CultLogger.addRecordToLog("GetUserDataTask; apiUrl = " + apiBase + apiParameterUserdata, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mContext);

                String jsonStr = ApiUtils.makeApiCall(urlStr, cookie, userAgentStr, mContext);

                if (jsonStr != null) {
                    // The raw text is kept before parsing, so even a body that is not valid JSON
                    // reaches the listener, while its parse error is only logged.
                    jsonResp = jsonStr;
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    UserDataUtil.getUserDataFromJSON(jsonObj, mContext);

                }

            } catch (Exception e) {
                CultLogger.addRecordToLog("UserdataUtil Exception e = " + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mContext);
            }

            return jsonResp;
        }

        @Override
        protected void onPostExecute(final String getUserDataStr) {
            super.onPostExecute(getUserDataStr);

            try {
                // The flag is set before the listener runs and also after a failed fetch, so it
                // marks that a fetch ended, not that data arrived; the listener may be null.
                userDataIsRead = true;

                if (udrListener != null)
                    udrListener.onFinished(getUserDataStr);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Rebuilds the two dialing-code lookup maps in UserUtils from the land_st object returned by
     * get_land_st_v1.mc.
     */
    private static class GetLandStDataTask extends AsyncTask<String, Void, String> {

        Context mContext;
        String cookie;
        String userAgentStr;
        String appId;

        public GetLandStDataTask(Context mContext, String cookie, String userAgentStr, String appId) {

            this.mContext = mContext;
            this.cookie = cookie;
            this.userAgentStr = userAgentStr;
            this.appId = appId;
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonResp = "";

            try {
                String apiBase = PushService.appBase + "app_api/";
                String apiParameterLandSt = "get_land_st_v1.mc?";

                String urlStr = apiBase + apiParameterLandSt
                        + "kunden_num=" + UserUtils.kundennummer
                        + "&user_code=" + UserUtils.userCode
                        + "&app_id=" + appId;

                String jsonStr = ApiUtils.makeApiCall(urlStr, cookie, userAgentStr, mContext);

                if (jsonStr != null) {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // A missing or non-object land_st throws here, before the clears below, so
                    // both maps keep their previous contents.
                    JSONObject landStObj = jsonObj.getJSONObject("land_st");

                    // Both maps are emptied only after a parsable land_st has been found, and are
                    // then refilled from its records.
                    UserUtils.landVorwahlKzMap.clear();
                    UserUtils.landVorwahlSelectionMap.clear();

                    Iterator<String> keys = landStObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each record is parsed on its own; one lacking LAND_KZ, TEL_VORWAHL or
                        // ISOCODE, or with a non-numeric prefix, is skipped without stopping the
                        // loop.
                        try {
                            JSONObject landStRec = landStObj.getJSONObject(key);
                            String landKz = landStRec.getString("LAND_KZ");
                            int telVorwahl = landStRec.getInt("TEL_VORWAHL");
                            String isoCode = landStRec.getString("ISOCODE");
                            // Example: TEL_VORWAHL 43 and ISOCODE AT give the label 43(AT).
                            String vwIsoCodeStr = telVorwahl + "(" + isoCode + ")";

                            // Maps label to LAND_KZ; the TreeMap orders labels as strings, so
                            // 353(IE) sorts before 43(AT).
                            UserUtils.landVorwahlKzMap.put(vwIsoCodeStr, landKz);

                            // Maps prefix text to label, e.g. 43 to 43(AT); when two records share
                            // a prefix, the one iterated last replaces the earlier entry.
                            UserUtils.landVorwahlSelectionMap.put("" + telVorwahl, vwIsoCodeStr);
                        } catch (Exception e) {
                        }
                    }

                }

            } catch (Exception e) {
                CultLogger.addRecordToLog("UserdataUtil Exception e = " + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mContext);
            }

            return jsonResp;
        }

        @Override
        protected void onPostExecute(final String getLandStDataStr) {
            super.onPostExecute(getLandStDataStr);
        }

    }

    /**
     * Works out whether any in-app subscription is still running and stores that flag plus three
     * menu texts in default SharedPreferences.
     */
    private static class GetSubscriptionFixedTask extends AsyncTask<String, Void, String> {

        Context mContext;
        String cookie;
        String userAgentStr;
        String appId;

        public GetSubscriptionFixedTask(Context mContext, String cookie, String userAgentStr, String appId) {

            this.mContext = mContext;
            this.cookie = cookie;
            this.userAgentStr = userAgentStr;
            this.appId = appId;
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonResp = "";

            try {
                // These defaults are what gets written when the call returns null, so a failed
                // call that throws nothing records no active subscription and empty texts.
                boolean istSubscriptionActive = false;

                String menu_item_text = "";
                String activation_text = "";
                String deactivation_text = "";

                String apiBase = PushService.appBase + "app_api/";
                String apiParameterGetSubscriptionFixed = "get_subscription_fixed_for_app_v1.mc?";

                String urlStr = apiBase + apiParameterGetSubscriptionFixed
                        + "kunden_num=" + UserUtils.kundennummer
                        + "&user_code=" + UserUtils.userCode
                        + "&app_id=" + appId;

                String jsonStr = ApiUtils.makeApiCall(urlStr, cookie, userAgentStr, mContext);

                if (jsonStr != null) {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    if (jsonObj.has("abo_in_app")) {
                        JSONObject aboInAppObj = jsonObj.getJSONObject("abo_in_app");
                        Iterator<String> keys = aboInAppObj.keys();

                        // Active as soon as one subscription has no end date or has not yet expired
                        while (keys.hasNext() && !istSubscriptionActive) {
                            String key = keys.next();
                            // A record that is not a JSON object throws here and skips every
                            // preference write below, leaving the earlier values in place.
                            JSONObject aboInAppRec = aboInAppObj.getJSONObject(key);

                            // Records without GUELTIG_BIS never count as active.
                            if (aboInAppRec.has("GUELTIG_BIS")) {
                                Long guelitgBisL = JSONUtil.getLong(aboInAppRec, "GUELTIG_BIS", 0L);

                                // 0, which is also the fallback passed to JSONUtil.getLong, means
                                // no end date and counts as active.
                                if (guelitgBisL == 0) {
                                    istSubscriptionActive = true;
                                } else {
                                    // The GMT calendar gives the same epoch milliseconds as any
                                    // zone would; GUELTIG_BIS is in seconds and is scaled by 1000,
                                    // so GUELTIG_BIS 1000 counts as active only while the current
                                    // time is below 1000000 ms.
                                    long curTimeMillis = new GregorianCalendar(TimeZone.getTimeZone("GMT")).getTimeInMillis();
                                    if (curTimeMillis < guelitgBisL * 1000)
                                        istSubscriptionActive = true;
                                }
                            }
                        }
                    }

                    // Each text is read only when its key is present; otherwise it stays empty and
                    // the stored preference is overwritten with an empty string.
                    if (jsonObj.has("menu_item_text")) {
                        menu_item_text = JSONUtil.getString(jsonObj, "menu_item_text", "");
                    }
                    if (jsonObj.has("activation_text")) {
                        activation_text = JSONUtil.getString(jsonObj, "activation_text", "");
                    }
                    if (jsonObj.has("deactivation_text")) {
                        deactivation_text = JSONUtil.getString(jsonObj, "deactivation_text", "");
                    }
                }

                // These writes run after parsing succeeds or when the response was null; any
                // exception above skips all four.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                prefs.edit().putBoolean("pref_abos_zyklen", istSubscriptionActive).apply();
                prefs.edit().putString("aboMenuText", menu_item_text).apply();
                prefs.edit().putString("aboActivationText", activation_text).apply();
                prefs.edit().putString("aboDeactivationText", deactivation_text).apply();

            } catch (Exception e) {
                CultLogger.addRecordToLog("UserdataUtil Exception e = " + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mContext);
            }

            return jsonResp;
        }

        @Override
        protected void onPostExecute(final String getSubscriptionDataStr) {
            super.onPostExecute(getSubscriptionDataStr);
        }

    }

    /**
     * Copies the user_data object of a profile response into UserUtils statics and mirrors them
     * into default SharedPreferences; a missing or non-object user_data throws at once and leaves
     * both untouched.
     */
    public static void getUserDataFromJSON(JSONObject jsonObj, Context mContext) {

        try {
            JSONObject userObj = jsonObj.getJSONObject("user_data");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Only VORNAME has the literal text null turned into an empty string; the other fields
            // keep whatever JSONUtil.getString returns.
            UserUtils.vorname = JSONUtil.getString(userObj, "VORNAME", "");
            if (UserUtils.vorname.equals("null"))
                UserUtils.vorname = "";
            UserUtils.nachname = JSONUtil.getString(userObj, "NACHNAME", "");
            UserUtils.email = JSONUtil.getString(userObj, "EMAIL", "");
            UserUtils.loginname = JSONUtil.getString(userObj, "LOGIN_NAME", "");
            UserUtils.ort = JSONUtil.getString(userObj, "ORT", "");
            UserUtils.plz = JSONUtil.getString(userObj, "PLZ", "");
            UserUtils.strasse = JSONUtil.getString(userObj, "STRASSE", "");

            // GEB_DATUM arrives as a Unix date in text form; blank or non-numeric text stores an
            // empty birth date instead of failing the whole update.
            String gebUnixDateStr = JSONUtil.getString(userObj, "GEB_DATUM", "");
            if (gebUnixDateStr.trim().equals("")) {
                UserUtils.gebDatum = "";
            } else {
                try {
                    UserUtils.gebDatum = CalendarUtil.getHumandateFromUnixDate(Long.parseLong(gebUnixDateStr), mContext);
                } catch (NumberFormatException nfe) {
                    UserUtils.gebDatum = "";
                }
            }

            UserUtils.landVorwahlTel1 = JSONUtil.getString(userObj, "LAND_VORWAHL_TEL1", "");
            // The numeric phone parts fall back to 0 through JSONUtil.getLong.
            UserUtils.tel1 = JSONUtil.getLong(userObj, "TEL_1", 0L);
            UserUtils.vorwahlTel1 = JSONUtil.getLong(userObj, "VORWAHL_TEL1", 0L);

            // Preferences are written only after every field above has been read, so a failure
            // while reading leaves these keys unchanged, although some statics may already hold
            // new values.
            prefs.edit().putString("vorname", UserUtils.vorname).apply();
            prefs.edit().putString("nachname", UserUtils.nachname).apply();
            prefs.edit().putString("email", UserUtils.email).apply();
            prefs.edit().putString("loginname", UserUtils.loginname).apply();
            prefs.edit().putString("ort", UserUtils.ort).apply();
            prefs.edit().putString("plz", UserUtils.plz).apply();
            prefs.edit().putString("strasse", UserUtils.strasse).apply();

            prefs.edit().putString("gebDatum", UserUtils.gebDatum).apply();

            prefs.edit().putString("landVorwahlTel1", UserUtils.landVorwahlTel1).apply();
            prefs.edit().putLong("tel1", UserUtils.tel1).apply();
            prefs.edit().putLong("vorwahlTel1", UserUtils.vorwahlTel1).apply();

            // Reset before the check, so a response without account, or with an account that fails
            // to parse, yields false instead of keeping an earlier true.
            UserUtils.hatEinzieher = false;

            try {
                if (userObj.has("account")) {
                    JSONObject accObj = userObj.getJSONObject("account");

                    String zahlungsKontoStr = JSONUtil.getString(accObj, "ZAHLUNGSKONTO", "");
                    // A debit collector needs both ZAHLUNGSKONTO J and a positive BANK_KUNDEN_NUM;
                    // optInt turns a missing or non-numeric number into 0, so the flag stays
                    // false.
                    if (zahlungsKontoStr.equals("J")) {
                        int bankKundenNum = accObj.optInt("BANK_KUNDEN_NUM", 0);
                        if (bankKundenNum > 0) {
                            UserUtils.hatEinzieher = true;
                        }
                    }
                }

                // Always set to false here; a JSONException from account skips this line and its
                // preference write, so istVerkaufFuehr keeps its previous value.
                UserUtils.istVerkaufFuehr = false;
                prefs.edit().putBoolean("istVerkaufFuehr", UserUtils.istVerkaufFuehr).apply();

            } catch (JSONException je) {

                CultLogger.addRecordToLog("UserdataUtil JsonException e = " + je, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        mContext);
            }

            // Written outside the inner try, so the flag is stored even when account parsing
            // failed.
            prefs.edit().putBoolean("hatEinzieher", UserUtils.hatEinzieher).apply();

        } catch (Exception e) {

            CultLogger.addRecordToLog("UserdataUtil Exception e = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    mContext);
        }
    }
}
