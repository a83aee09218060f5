/*
 * Registers the device with the server and reads basic device facts. sendDeviceDetails builds a
 * query from the OS version, ANDROID_ID, app id, screen diagonal in millimetres and app release.
 * It then adds either the customer number and user code held in UserUtils or -1 for both, and
 * sends the query through ApiUtils.makeApiCall. From the JSON reply it stores in the default
 * SharedPreferences whether the app handles tickets, and for non-anonymous calls also which app
 * version the server now holds. The other methods are standalone helpers for screen size, free
 * internal storage and the device id.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    /**
     * anonymer picks both the endpoint and the customer fields: true sends kunden_num and
     * user_code as -1 and stores only the ticket flag. A null reply stores nothing. A reply
     * without the expected JSON fields is logged with its raw text and also stores nothing,
     * because every lookup happens before the first preference write.
     */
    public static void sendDeviceDetails (Activity activity,String appBase,String app_id,String cookie,String userAgentStr,String appversion,boolean anonymer){

        String apiFunkt= appBase + "app_api/";
        String os="Android";
        String os_version=Build.VERSION.RELEASE;
        String device_identifier=DeviceUtils.getDeviceId(activity);


        if (anonymer){
            apiFunkt +="set_anonymous_customer_device_details_v1.mc";
        }
        else{
            apiFunkt +="set_customer_device_details_v1.mc";
        }


        String url_string = apiFunkt;
        url_string+="?os="+os;
        url_string+="&os_version="+os_version;
        url_string+="&device_identifier="+device_identifier;




        url_string+="&app_id="+app_id;
        url_string+="&screen_diameter="+getScreenSizeInMm(activity);
        url_string+="&apprelease="+appversion;




        if (anonymer) {
            url_string+="&kunden_num=-1";
            url_string+="&user_code=-1";
        }
        else {

            // The static UserUtils values are read at the moment this runs, so whatever they hold
            // then is what the server receives.
            url_string+="&kunden_num="+UserUtils.kundennummer;
            url_string+="&user_code="+UserUtils.userCode;
        }


        String result=ApiUtils.makeApiCall(url_string,cookie,userAgentStr,activity);

        if (result!=null){
            try {
                JSONObject jsonRootObject = new JSONObject(result);
                JSONObject deviceDetails = jsonRootObject.getJSONObject("customer_device_details");
                String hasTickets=deviceDetails.getString("app_handles_tickets");
                boolean appHandlesTickets=false;
                // Only "J", in upper or lower case, counts as true; any other text stores false.
                if (hasTickets.equalsIgnoreCase("J")){
                    appHandlesTickets=true;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                prefs.edit().putBoolean("handleTickets",  appHandlesTickets).apply();


                // These two keys are written only after a parsed non-anonymous reply, so an
                // anonymous call never marks the details as present on the server.
                if (!anonymer) {
                    prefs.edit().putBoolean("deviceDetailsOnServer",  true).apply();
                    prefs.edit().putString("appVersionOnServer",  appversion).apply();
                }
            }
            catch (JSONException je) {

                String className=Thread.currentThread().getStackTrace()[2].getClassName();
                String classShort=className.substring(className.lastIndexOf(".") + 1);
                String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
                int lineNumber=Thread.currentThread().getStackTrace()[2].getLineNumber();
                CultLogger.addRecordToLog("sendDeviceDetails JSON exception je = "+ je+" result = "+result, "INFO", classShort, methodName, lineNumber, activity);

            }
        }

    }

    /**
     * Computes the diagonal from the pixel counts divided by the physical dpi on each axis. For
     * 1080×1920 px at 420 dpi on both axes, the sides are about 2.571 and 4.571 in and the
     * diagonal 5.245 in. That is 133.2 mm, returned as 133.
     */
    protected static long getScreenSizeInMm(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mWidthPixels = metrics.widthPixels;
        int mHeightPixels = metrics.heightPixels;

        double x = Math.pow((double) mWidthPixels / metrics.xdpi, 2);
        double y = Math.pow((double) mHeightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

// Calculate screen size in mm
        return Math.round(screenInches * 25.4);
    }

    /**
     * Free bytes on the data partition are the available blocks times the block size: 1000 blocks
     * of 4096 bytes give 4,096,000. Both factors are held as long before they are multiplied.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or "" when no Activity is given. The Context
     * overload below behaves the same way and is the one GetInAppProductTask calls with its
     * Context field.
     */
    public static String getDeviceId(Activity activity){
        String ret="";
        if (activity != null) {

            ret=Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return ret;
    }

    public static String getDeviceId(Context ctx){
        String ret="";
        if (ctx != null) {

            ret=Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return ret;
    }

}
