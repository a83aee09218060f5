/*
 * Fetches, on a background thread, the in-app product ids for the current customer and hands them
 * to a listener. doInBackground builds the API query from UserUtils, the device id and the app id,
 * and collects each entry's product_id into productList. On a customer_device_details_missing
 * error it re-sends device details through DeviceUtils when an Activity is present. onPostExecute
 * then clears the needToGetInApp preference and passes productList to the listener. The task's
 * params and its return value carry nothing; productList is the only result.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInAppProductTask extends AsyncTask<String, Void, String> {
    Context mCtx;
    /**
     * May be null. It is used only for device re-registration and is passed through to the
     * listener.
     */
    Activity mActivity;
    String cookie;
    String userAgentStr;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns. It stays null until an in_app_products object is parsed.
     */
    ArrayList<String> productList;

    String appId;
    private OnGetInAppProductTaskCompleted listener;

    /**
     * ck and ua are the cookie and user-agent sent with the API calls. listener must not be null,
     * because onPostExecute calls it unconditionally.
     */
    public GetInAppProductTask(Context ctx,String ck,String ua, String tmpAppId,Activity activity,OnGetInAppProductTaskCompleted  listener){
        this.mCtx=ctx;
        this.mActivity = activity;
        this.cookie = ck;
        this.userAgentStr = ua;
        this.appId = tmpAppId;

        this.listener=listener;
    }
    @Override
    protected String doInBackground(String... params) {
        try {
            // The query reads the static PushService and UserUtils values when the task runs, not
            // when it is constructed.
            String url_string= PushService.appBase +"app_api/";
            url_string += "get_in_app_products_v1.mc";
            url_string+="?kunden_num="+ UserUtils.kundennummer;
            url_string+="&user_code="+UserUtils.userCode;
            url_string+="&device_identifier="+DeviceUtils.getDeviceId(mCtx);
            url_string+="&app_id="+ appId;

            String result=ApiUtils.makeApiCall(url_string,cookie,userAgentStr,mCtx);
            CultLogger.addRecordToLog("GetInAppProductTask result = "+result, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

            new CultDbHelper(mCtx);
            if (result != null){
                try {
                    // A malformed reply is dropped silently by the JSONException catch, leaving
                    // productList null or only partly filled.
                    JSONObject jsonRootObject = new JSONObject(result);

                    // Each key of in_app_products maps to one product object, and only its
                    // product_id is kept, giving one list entry per key.
                    if (jsonRootObject.has("in_app_products")) {
                        productList = new ArrayList<>();
                        JSONObject inapps=jsonRootObject.getJSONObject("in_app_products");


                                Iterator<String> keys = inapps.keys();

                                while(keys.hasNext())
                                {
                                    String key = keys.next();

                                    JSONObject currentApp=inapps.getJSONObject(key);

                                    productList.add(JSONUtil.getString(currentApp,"product_id",""));
                                }

                    }
                    else
                        {
                            // Without in_app_products, productList stays null. The raw reply text
                            // is searched for customer_device_details_missing. A match runs a
                            // non-anonymous sendDeviceDetails on this background thread, using the
                            // stored appId preference (or its default) and the installed
                            // versionName instead of this task's appId.
                            if (jsonRootObject.has("error_hash"))
                            {

                                if (result.contains("customer_device_details_missing")){
                                    // versuche neue Geräteregistrierung anzustoßen
                                    if (mActivity!=null) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

                                        PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                                        DeviceUtils.sendDeviceDetails(mActivity, PushService.appBase, prefs.getString("appId", "MelberenAPP"), cookie, userAgentStr, pInfo.versionName, false);

                                    }

                                }
                            }

                        }

                    }
                catch (JSONException je) {
                }

            }



        }
        catch (Exception e)
        {
            // Failures outside the JSON parsing, such as getPackageInfo not finding the package,
            // are logged here; doInBackground still returns "".
            CultLogger.addRecordToLog("GetInAppProductTask Exception e = "+e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);
        }
        return "";
    }

    @Override
    protected void onPostExecute( String result) {
        super.onPostExecute(result);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // The flag is cleared whether or not any products were fetched.
        prefs.edit().putBoolean("needToGetInApp",  false).apply();

        // productList is null here when no product object came back or the call failed before
        // parsing.
        listener.onGetInAppProductTaskCompleted(productList,mActivity);


    }
}
