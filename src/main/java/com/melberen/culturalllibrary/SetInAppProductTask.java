/*
 * Reports one in-app product to the server and keeps a local pending-purchase entry in step with
 * the answer. A reply containing "in_app_product" removes the pending entry. A reply with
 * "error_hash", or no reply at all, adds one, and only when the product is not already pending.
 * When an error reply mentions missing device details and an activity was given, the device
 * details are sent again before the entry is stored. All work runs in doInBackground, which always
 * returns "", and onPostExecute adds nothing.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SetInAppProductTask extends AsyncTask<String, Void, String> {
    Activity mActivity;
    Context mCtx;
    String productId, cookie, userAgentStr, appId;

    public SetInAppProductTask(Context ctx, String productIdParam, String cookieParam, String userAgentStrParam, String appIdParam,
                               Activity activityParam) {

        this.mCtx = ctx;
        this.mActivity = activityParam;
        this.productId = productIdParam;
        this.cookie = cookieParam;
        this.userAgentStr = userAgentStrParam;
        this.appId = appIdParam;


    }


    /**
     * The sUrl arguments are not read; the request is built from the constructor values and the
     * static UserUtils fields.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        try {


            String apiUrl = PushService.appBase + "app_api/";

            apiUrl += "set_in_app_product_v1.mc?product_id=" + this.productId +
                    "&kunden_num=" + UserUtils.kundennummer +
                    "&user_code=" + UserUtils.userCode + "&device_identifier=" + DeviceUtils.getDeviceId(mCtx) +
                    "&app_id=" + this.appId;


            // A null result means no answer; it is handled in the else branch below by storing a
            // pending entry.
            String result = ApiUtils.makeApiCall(apiUrl, cookie, userAgentStr, mCtx);

            CultLogger.addRecordToLog("SetInAppProductTask result = " + result,
                    "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

            CultDbHelper db = new CultDbHelper(mCtx);

                // A reply that is not JSON ends in the JSONException catch with the pending state
                // unchanged, and JSON with neither key changes nothing either.
                if (result != null) {
                    try {
                        JSONObject jsonInResult = new JSONObject(result);

                        if (jsonInResult.has("in_app_product")){

                            // eintrag aus pending_in_app_purchases löschen

                            if (db.isInAppProductPending(productId))
                                db.deletePendingInAppProduct(productId);

                        }
                        else
                        if (jsonInResult.has("error_hash")) {

                            // The match runs on the raw reply text, not on a parsed field.
                            // Preferences and package info need mActivity, so with no activity
                            // only the pending entry is stored.
                            if (result.contains("customer_device_details_missing") && mActivity != null){
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

                                String appVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
                                // Passes the "appId" preference, not this.appId, together with the
                                // installed versionName.
                                DeviceUtils.sendDeviceDetails(mActivity, PushService.appBase, prefs.getString("appId", "MelberenAPP"), cookie, userAgentStr, appVersion, false);
                            }

                            // eintrag in db pending_inapp_purchases anlegen

                            if (!db.isInAppProductPending(productId))
                                db.addPendingInAppProduct(this.productId, mCtx);
                        }


                    } catch (JSONException e) {
                    }
                }

                else {
                    // keine antwort vom server
                    // eintrag in db pending_inapp_purchases anlegen

                    if (!db.isInAppProductPending(productId))
                        db.addPendingInAppProduct(this.productId, mCtx);

                }
            }

        catch (Exception e) {

            // Errors outside the JSON parsing end here. If resending device details throws, the
            // pending entry for that error reply is not added.
            CultLogger.addRecordToLog("SetInAppProductTask Exception e = " + e,
                   "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mCtx);

        }



        return "";
    }




    @Override
    protected void onPostExecute(String v) {
        super.onPostExecute(v);


    }

}
