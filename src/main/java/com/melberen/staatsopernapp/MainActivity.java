/*
 * Starts the app. On creation it sets up the base URL, colour, push and fonts, and reads phone,
 * account and login data. It then builds the drawer and a WebView whose scripts can call the shop
 * bridge, and loads the page the intent names. StartTask does the start's network work, and the
 * push service is both started and bound so login and logout messages can reach it. Static fields
 * share the cookie, colour and start URL with other classes, for example LogoutTask, which clears
 * the cookie.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melberen.culturalllibrary.AccountsUtil;
import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.ContactsUtil;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.CultUtils;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.TelephonInfo;
import com.melberen.culturalllibrary.UserDataUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher: sets the app going and shows the shop in its WebView.
 */
public class MainActivity extends NavigationDrawerActivity {

    /**
     * The default colour. It is replaced in onCreate when the database holds a colour valid for
     * the current time.
     */
    public static int burgfarbe = Color.rgb(180, 0, 30);
    /**
     * Refreshed after every page load from the WebView's cookie for the base address and saved
     * under the key "cookie". The API calls send this value.
     */
    public static String cookie = "";
    public static String startedUrl = "";
    public static String referrer = "";
    public static Account mAccount;
    public static boolean kalenderFrageOffen;
    public static ArrayList<String> kalVorstellungList = new ArrayList<>();
    public static ArrayList<String> kalHausList = new ArrayList<>();
    public static ArrayList<String> kalBeginnStrList = new ArrayList<>();
    public static ArrayList<String> kalEndeStrList = new ArrayList<>();
    public static ArrayList<String> kalZeitzoneList = new ArrayList<>();
    public static ArrayList<Boolean> kalUnterdrueckeZeitList = new ArrayList<>();

    WebView mWebView;
    PushService mPushService;
    boolean mIsBound;

    /**
     * mPushService stays null until the bound service connects and again after it disconnects.
     * Callers check for null first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPushService = ((PushService.PushBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mPushService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run first, because handleIntent, onPageFinished and StartTask all read
        // PushService.appBase.
        PushService.initAppBase(this);
        String farbe = new CultDbHelper(this).getValidBurgColor(System.currentTimeMillis());
        // If no colour is found, the default red stays.
        if (farbe != null) burgfarbe = Color.parseColor(farbe);
        PushService.initFirebase(this);
        // Written on every start. Other classes read appId with the same value as their default.
        prefs.edit().putString("appId", "StaatsoperAPP").apply();
        TypefaceUtil.create(this);
        com.melberen.culturalllibrary.TypefaceUtil.create(this);
        try {
            TelephonInfo.createCCMap();
            // Phone data is read with or without the phone-state permission, as the flag tells it.
            // A failure is only logged, and the start continues.
            TelephonInfo.readTelefonInfo(this, ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            CultLogger.addRecordToLog("Main Exception = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        AccountsUtil.readEmail(this);
        UserUtils.readLoginData(this);
        // A customer number of 0, for example after a logout, means not logged in.
        DrawerUtil.loggedIn = UserUtils.kundennummer > 0;

        setContentView(R.layout.activity_main);
        onCreateDrawer();
        aktAktion = getString(R.string.app_name);

        mWebView = (WebView) findViewById(R.id.mainWebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The same userAgentStr suffix is sent with the app's API calls.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + userAgentStr);
        final WebAppInterface shopBridge = new WebAppInterface(this);
        // Page scripts reach the bridge as window.MelberenApp. Only methods annotated
        // @JavascriptInterface can be called.
        mWebView.addJavascriptInterface(shopBridge, "MelberenApp");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bridge records the URL of each page as it starts loading.
                shopBridge.mSeitenUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String webCookie = CookieManager.getInstance().getCookie(PushService.appBase);
                // If the WebView has no cookie for the base address, the previous cookie and its
                // stored copy stay.
                if (webCookie != null) {
                    cookie = webCookie;
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("cookie", cookie).apply();
                }
            }
        });
        // The page starts loading before StartTask and the services are started.
        handleIntent(getIntent());

        new StartTask().execute();
        startService(new Intent(this, MelberenRegistrationServiceIntent.class));
        Intent pushIntent = new Intent(this, PushService.class);
        startService(pushIntent);
        // Records whether binding succeeded, so onDestroy unbinds only a successful bind.
        mIsBound = bindService(pushIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Shown only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null)
            showWillkommen();
        // Pending business cases are fetched only for a logged-in customer.
        if (DrawerUtil.loggedIn)
            new PendingGfsTask(this).execute("");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        // A new intent may arrive after login data changed, so the drawer titles are refreshed.
        updateDrawerTitles();
    }

    @Override
    protected void onDestroy() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    /**
     * Loads the page the intent asks for: a performance, a link from a message, a given URL or
     * link, else the shop's start page.
     */
    void handleIntent(Intent intent) {
        // The first match wins. Example: AKTION vorstDetails with VORST_NUM 123 loads the base
        // address plus "?vorst_num=123", ahead of any URL extra or data URI.
        String url = PushService.appBase;
        String aktion = intent.getStringExtra("AKTION");
        if ("vorstDetails".equals(aktion)) {
            url = PushService.appBase + "?vorst_num=" + intent.getStringExtra("VORST_NUM");
            DrawerUtil.mainAktion = "";
        } else if (intent.getStringExtra("URL") != null) {
            url = intent.getStringExtra("URL");
        } else if (intent.getData() != null) {
            url = intent.getData().toString();
        }
        // Kept in a static field so the last requested URL can be read elsewhere.
        startedUrl = url;
        mWebView.loadUrl(url);
    }

    void showWillkommen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bundle args = new Bundle();
        // trim drops the trailing space when the salutation is empty.
        args.putString("TEXT", (getString(R.string.willkommen) + " " + UserUtils.getWillkommenAnrede(this)).trim());
        args.putInt("WIDTH", metrics.widthPixels);
        args.putInt("HEIGHT", metrics.heightPixels);
        WillkommenDialogFragment willkommen = new WillkommenDialogFragment();
        willkommen.setArguments(args);
        willkommen.show(getSupportFragmentManager(), "willkommen");
    }

    /**
     * Builds the contact list for the forward dialog, or asks for the permission to read the
     * contacts first.
     */
    public static void doContactsBuilding(Activity act) {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactsUtil.startBuilding(act, getVersionName(act));
        } else {
            // The answer arrives in the activity's permission callback under request code 103. The
            // list is built only after the permission is granted.
            com.melberen.culturalllibrary.PermissionUtil.requestPermission(act, Manifest.permission.READ_CONTACTS, 103);
        }
    }

    public static void handleReferrer(String referrerStr) {
        referrer = referrerStr;
    }

    static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // On failure the version is reported as an empty string.
            return "";
        }
    }

    /**
     * The start's network work: the maintenance check, then the device details (anonymous
     * before a login).
     */
    class StartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MainActivity ctx = MainActivity.this;
            try {
                String result = ApiUtils.makeApiCall(PushService.appBase + "app_api/get_maintenance_data_v1.mc", cookie, userAgentStr, ctx);
                // A body that is not JSON throws into the catch, which also skips the device
                // details.
                if (result != null)
                    CultUtils.handleMaintenanceData(ctx, new JSONObject(result));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                DeviceUtils.sendDeviceDetails(ctx, PushService.appBase, prefs.getString("appId", "StaatsoperAPP"),
                        cookie, userAgentStr, getVersionName(ctx), UserUtils.kundennummer <= 0);
            } catch (Exception e) {
                CultLogger.addRecordToLog("Main Exception = " + e, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the background work is done.
            updateDrawerTitles();
        }
    }

    /**
     * The shop page's bridge: the library's methods plus the login hand-over.
     */
    public class WebAppInterface extends com.melberen.culturalllibrary.WebAppInterface {

        WebAppInterface(Context c) {
            // mContext is the field the library bridge's methods use.
            mContext = c;
        }

        /**
         * The shop's login hands over the customer: saved, the push server told, the user's data
         * loaded afresh, then the device details sent and the recent business cases synced.
         */
        @JavascriptInterface
        public void shopLogin(String kundennummer, String userCode) {
            // A non-numeric number throws NumberFormatException here, before anything is saved.
            UserUtils.kundennummer = Long.parseLong(kundennummer);
            UserUtils.userCode = userCode;
            UserUtils.saveLoginData(mContext);
            DrawerUtil.loggedIn = UserUtils.kundennummer > 0;
            // Skipped while the push service is not bound.
            if (mPushService != null)
                mPushService.pushLogin();
            // The cached user JSON is emptied before getInitialUserData runs.
            UserUtils.jsonData = "";
            UserDataUtil.getInitialUserData(mContext, cookie, userAgentStr,
                    PreferenceManager.getDefaultSharedPreferences(mContext).getString("appId", "StaatsoperAPP"),
                    new UserDataUtil.UserDataReadyListener() {
                        @Override
                        public void onFinished(String getUserDataStr) {
                            // Running StartTask again now sends device details tied to the
                            // customer, because the number is above 0.
                            new StartTask().execute();
                            updateDrawerTitles();
                            new BusinessCasesTask(mContext, MainActivity.this, 30, cookie).execute("");
                        }
                    }, true);
        }

        /**
         * The shop's purchase confirmation hands over the new business case, which is downloaded
         * with its progress and then shown in the ticket list.
         */
        @JavascriptInterface
        public void shopPurchase(final String gfSeq) {
            // Bridge methods are called off the UI thread, so the task is created and started on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-numeric gfSeq throws NumberFormatException inside this Runnable.
                    new GfTask(Integer.parseInt(gfSeq), true, false, false, MainActivity.this, MainActivity.this,
                            PushService.appBase, PushService.isTest, null, cookie, userAgentStr, true, true).execute("");
                }
            });
        }
    }
}
