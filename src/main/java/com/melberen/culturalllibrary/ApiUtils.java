/*
 * Builds and sends HTTP GET requests to the server API and returns the response body as text, or
 * null when the call fails or maintenance is detected. getResultFromAPI assembles the query string
 * and hands it to makeApiCall, which sends cookies from the WebView CookieManager and stores any
 * Set-Cookie replies there and in utilsCookie. utilsError is reset at the start of each
 * makeApiCall and filled only by its exception handlers, so callers can read it after a null
 * result. apiCallWithRedirect separately reports a redirect target, and fillContactData appends
 * normalised email and phone parameters to a URL.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ApiUtils {
    /**
     * Last Set-Cookie value seen, shared by both request methods; when one response has several
     * Set-Cookie headers, only the last one stays here.
     */
    public static String utilsCookie = "";
    public static String utilsError = "";

    public static String makeApiCall(String url, Context ctx) {
        return makeApiCall(url, null, null, ctx);
    }
    public static String makeApiCall(String url, String cookie, Context ctx) {
        return makeApiCall(url, cookie, null, ctx);
    }
    public static String makeApiCall(String url, String cookie, String userAgentStr, Context ctx)  {
        String result = null;
        utilsError = "";
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // While the WartungAktiv preference is true, only the get_maintenance_data URL is
            // requested; every other call returns null at once and leaves utilsError empty.
            if (prefs.getBoolean("WartungAktiv", false)) {
                if (!url.contains("get_maintenance_data")) {
                    return null;
                }
            }
            URL myFileUrl = new URL(url);
            URLConnection conn = myFileUrl.openConnection();

            if (cookie == null ? true : cookie.equals(""))
                cookie = prefs.getString("cookie", "");

            CookieManager cookieManager = CookieManager.getInstance();
            // The preference defaults to true, so a call that finds it unset clears all WebView
            // cookies once and then stores false, so that later calls keep their cookies.
            if (prefs.getBoolean("mustRemoveCookies", true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(null);
                } else {
                    cookieManager.removeAllCookie();
                }
                prefs.edit().putBoolean("mustRemoveCookies", false).commit();
            }
            String cookieStr = cookieManager.getCookie(url);
            conn.setRequestProperty("Cookie", cookieStr);
            // Only whether a cookie exists is logged; its value is masked.
            CultLogger.addRecordToLog("Api Utils Cookie = " + (cookieStr == null ? "null" : "***"), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);

            if (userAgentStr != null)
                conn.setRequestProperty("User-Agent", userAgentStr);

            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            StringBuilder response_str = new StringBuilder();
            String inputLine;

            // Every line gets a trailing "\n" back, so a reply with the lines "a" and "b" becomes
            // "a\nb\n".
            while ((inputLine = in.readLine()) != null) {
                response_str.append(inputLine + "\n");
            }

            int i = 0;
            String key;
            // Header keys are read from index 1 upward until the first null key; every Set-Cookie
            // header is stored in the CookieManager for this URL, and utilsCookie ends up holding
            // the last one.
            while ((key = conn.getHeaderFieldKey(++i)) != null) {
                if (key.equals("Set-Cookie")) {
                    utilsCookie = conn.getHeaderField(i);
                    cookieManager.setCookie(url, utilsCookie);
                    CultLogger.addRecordToLog("Api Call Set-Cookie = " + (utilsCookie == null ? "null" : "***"), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
                }
            }
            result = response_str.toString();
            // Any body that contains the text maintenance counts as a maintenance page and yields
            // null, except on the maintenance-data URL itself, whose body is returned.
            if (!result.contains("maintenance")) {
                return result;
            }
            if (url.contains("get_maintenance_data")) {
                return result;
            }
            // maintenance detected: the response is discarded
            result = null;
            CultLogger.addRecordToLog("Api Call Wartung entdeckt " + response_str, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            return result;

        } catch (MalformedURLException e) {
            utilsError = "Malformed URL:" + url;
            CultLogger.addRecordToLog("ApiUtils malformed url exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        } catch (IOException e) {
            utilsError = "IO Exception = " + e.getMessage() + "; Url = " + url;
            CultLogger.addRecordToLog("ApiUtils io exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        } catch (Exception e ) {
            utilsError = "Exception = " + e.getMessage() + "; Url = " + url;
            CultLogger.addRecordToLog("ApiUtils exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return result;
    }

    /**
     * Sends one request with only the first cookie pair and returns the Location header when the
     * reply is 301, 302 or 303, otherwise an empty string. Any exception, including one from a
     * null cookie, is printed and also gives an empty string. On a redirect, utilsCookie is
     * overwritten with the reply's Set-Cookie, which is null if the reply has none.
     */
    public static String apiCallWithRedirect(String url, String cookie) {
        String result = "";

        URL myFileUrl = null;

        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = null;
            boolean redirect = false;
            conn = (HttpURLConnection) myFileUrl.openConnection();
            // The redirect is not followed, so its status and Location header reach the check
            // below.
            conn.setInstanceFollowRedirects(false);
            // Only the text before the first ";" is sent, so "sid=42; Path=/" becomes "sid=42"; a
            // cookie with no ";" is sent whole.
            int index = cookie.indexOf(";");
            String cookiePart = "";
            if (index >= 0) cookiePart = cookie.substring(0, index);
            else cookiePart = cookie;
            conn.setRequestProperty("Cookie", cookiePart);
            conn.connect();

            // normally, 3xx is redirect
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {

                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");
                result = newUrl;

                utilsCookie = conn.getHeaderField("Set-Cookie");

            }

            // The body is read and closed but not used; because result is set before this read, an
            // exception here still returns a Location found above.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            StringBuffer response_str = new StringBuffer();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                response_str.append(inputLine);
            }
            in.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getResultFromAPI(Context ctx, String apiURL, int gfSeq, String message, boolean notes, String appBase, boolean fromStorno, String cookie, String userAgentStr) {
        return getResultFromAPI(ctx, apiURL, gfSeq, message, notes, appBase, fromStorno, cookie, userAgentStr, null);
    }

    /**
     * Builds appBase + "app_api/" + apiURL, adds the query parameters in a fixed order, optionally
     * shows message as a toast and returns makeApiCall's result; any exception gives null.
     * Example: apiURL "x.mc", gfSeq 7, fromStorno false, notes false and appId null give
     * ".../app_api/x.mc?gf_seq=7&kunden_num=…&user_code=…".
     */
    public static String getResultFromAPI(Context ctx, String apiURL, int gfSeq, String message, boolean notes, String appBase, boolean fromStorno, String cookie, String userAgentStr, String appId) {
        String result = null;
        try {
            String appBaseStr = appBase + "app_api/";

            String url = appBaseStr + apiURL;

            // With fromStorno the gf_seq_storno parameter is added even when gfSeq is 0 or
            // negative; each later parameter starts with "?" only while the URL has no query yet.
            if (fromStorno) {
                url += "?gf_seq_storno=" + gfSeq;
            } else {
                if (gfSeq > 0) {
                    url += "?gf_seq=" + gfSeq;
                }
            }

            if (notes) {
                String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (url.contains("?")) {
                    url += "&device_identifier=" + android_id;
                } else {
                    url += "?device_identifier=" + android_id;
                }
            }
            if (appId != null) {
                if (url.contains("?")) {
                    url += "&app_id=" + appId;
                } else {
                    url += "?app_id=" + appId;
                }
            }


            String kdnr = String.valueOf(UserUtils.kundennummer);
            // kunden_num and user_code are always appended last, taken from UserUtils' static
            // values at call time, and they start the query with "?" when nothing was added before
            // (gfSeq 0, no notes, no appId).
            url = url + (url.contains("?") ? "&" : "?") + "kunden_num=" + kdnr + "&user_code=" + UserUtils.userCode;

            if (!message.equals("")) {
                // Toast.makeText needs a looper, so the toast is shown on the main thread and the
                // call goes on here; message must not be null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // cookie is passed on, and makeApiCall's own null results for failure or maintenance
            // come back unchanged.
            result = makeApiCall(url, cookie, userAgentStr, ctx);

        } catch (Exception e) {
            CultLogger.addRecordToLog("ApiUtils exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            result = null;
        }
        return result;
    }

    /**
     * Appends contact parameters to url with "&", so url must already carry a query. Each
     * non-empty email adds its own email parameter, and each phone adds country ISO, prefix and
     * number. The catch wraps the whole loop, so an exception on one entry, such as a prefixed
     * number too short for the prefix lookup, drops that entry and all later ones but keeps those
     * already appended.
     */
    public static String fillContactData(String url, ArrayList<String> emailList, ArrayList<String> telephoneList, Context ctx) {
        try {
            for (String email : emailList) {
                if (!email.equals("")) {
                    url += "&email=" + email;
                }
            }

            for (String telephone : telephoneList) {
                // Separators, three kinds of Unicode space and the letter N are stripped first;
                // for example "+49 (0)30-12 34" becomes "+490301234".
                telephone = telephone.replace(" ", "").replace("(", "").replace(")", "").replace("/", "").replace(",", "").replace(";", "").replace("-", "");
                telephone = telephone.replace(".", "").replace("*", "").replace("#", "").replace("N", "").replace("\u00a0", "").replace("\u2007", "").replace("\u202f", "");
                boolean isPrefixed = false;
                // Leading "+" signs mark the number as international and are dropped; a "00" start
                // below does the same, so "0049301234" and "+49301234" both reach the lookup as
                // "49301234".
                while(telephone.startsWith("+")) {
                    isPrefixed = true;
                    telephone = telephone.substring(1);
                }
                telephone = telephone.replace("+", "");
                // Any character that is still not a digit is removed, together with a "-" right
                // before it.
                telephone = telephone.replaceAll("-?[^\\d]", "");

                if (telephone.startsWith("00")) {
                    isPrefixed = true;
                    telephone = telephone.substring(2);
                }
                String iso = "";
                if (isPrefixed) {
                    TelephonInfo.createCIMap();

                    // The country code is found by trying the first 1, then 2, then 3 digits as
                    // keys of TelephonInfo.ciMap; the first hit gives the ISO value and is cut
                    // off, and with no hit iso stays empty and the digits stay as they are.
                    if (TelephonInfo.ciMap.containsKey(telephone.substring(0, 1))) {
                        iso = TelephonInfo.ciMap.get(telephone.substring(0, 1));
                        telephone = telephone.substring(1);
                    } else if (TelephonInfo.ciMap.containsKey(telephone.substring(0, 2))) {
                       iso = TelephonInfo.ciMap.get(telephone.substring(0, 2));
                        telephone = telephone.substring(2);
                    } else if (TelephonInfo.ciMap.containsKey(telephone.substring(0, 3))) {
                        iso = TelephonInfo.ciMap.get(telephone.substring(0, 3));
                        telephone = telephone.substring(3);
                    }
                } else {
                    // Numbers without an international mark take the SIM card's country ISO.
                    TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    iso = telephonyManager.getSimCountryIso();
                }

                if ((telephone.indexOf('0') == 0)) { // Falls nach der Landeskennung (auch ohne führende Null) nun wieder eine führende Null kommt, wird diese entfernt
                    telephone = telephone.substring(1);
                }

                // The split at preLength puts the area prefix in prefix_phone and the rest in
                // phone; a number shorter than the prefix goes whole into prefix_phone.
                int preLength = Math.min(TelephonInfo.getPreLength(iso.toLowerCase(), telephone), telephone.length());
                String pre = telephone.substring(0, preLength);
                String nr = telephone.substring(preLength);

                // iso is upper-cased here and lower-cased for getPreLength; an empty iso is sent
                // as an empty value.
                url = url + "&country_prefix_phone_iso=" + iso.toUpperCase() + "&prefix_phone=" + pre + "&phone=" + nr;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("ApiUtils exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return url;
    }
}
