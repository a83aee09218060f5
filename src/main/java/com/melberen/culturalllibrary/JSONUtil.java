/*
 * Null-tolerant readers for typed JSON fields that fall back to a caller default, plus a text
 * rewrite that quotes the value after every BARCODE key in raw JSON before it is parsed.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

import org.json.JSONObject;

public class JSONUtil {

    /**
     * Any exception, such as a null jObj, yields defaultStr; a JSON null, which optString renders
     * as the text "null", and a real string "null" both map to the default as well.
     */
    public static String getString(JSONObject jObj, String fieldName, String defaultStr) {
        String returnStr = defaultStr;
        try {
            returnStr = jObj.optString(fieldName, defaultStr);
            if(returnStr.equals("null")) returnStr = defaultStr;
        } catch(Exception e) {
            returnStr = defaultStr;
        }
        return returnStr;
    }
    /**
     * optInt converts numbers and numeric strings; a missing or unconvertible field or a null jObj
     * gives defaultInt, and getLong and getDouble behave alike.
     */
    public static int getInt(JSONObject jObj, String fieldName, int defaultInt) {
        int returnInt = defaultInt;
        try {
            returnInt = jObj.optInt(fieldName, defaultInt);
        } catch (Exception e) {
            returnInt = defaultInt;
        }
        return returnInt;
    }
    public static long getLong(JSONObject jObj, String fieldName, long defaultLong) {
        long returnLong = defaultLong;
        try {
            returnLong = jObj.optLong(fieldName, defaultLong);
        } catch(Exception e) {
            returnLong = defaultLong;
        }
        return returnLong;
    }
    public static double getDouble(JSONObject jObj, String fieldName, double defaultDouble) {
        double returnDouble=defaultDouble;
        try {
            returnDouble = jObj.optDouble(fieldName, defaultDouble);
        } catch (Exception e) {
            returnDouble = defaultDouble;
        }
        return returnDouble;
    }

    /**
     * Handles the first BARCODE occurrence and recurses on the rest: for {"BARCODE": 123,"x":1}
     * the slice up to the comma becomes BARCODE":123 after space removal, then BARCODE" : "123",
     * giving {"BARCODE" : "123","x":1}.
     */
    public static String putBarcodeInQuote(String jsonStr, Context context) {
        /*
        Setzt die Werte nach "BARCODE" in Quotes, falls sie es noch nicht sind
         */

        String result = jsonStr;
        try {
            int indexStart = jsonStr.indexOf("BARCODE");
            if (indexStart >= 0) {
                String restStr = jsonStr.substring(indexStart);
                int indexEnd= restStr.indexOf(",");
                // The last field has no trailing comma, so the closing brace ends the value; with
                // neither, substring throws and this level returns its input unchanged.
                if (indexEnd < 0) {
                    indexEnd = restStr.indexOf("}");
                }
                String subStr = restStr.substring(0, indexEnd).replace(" ", "");
                if(!subStr.endsWith("\"")) {
                    subStr = subStr.replace("BARCODE\":", "BARCODE\" : \"") + "\"";
                }
                // The tail starts at the comma or brace, at least seven characters past this
                // BARCODE, so each call works on a shorter string and the recursion ends.
                String tailStr = putBarcodeInQuote(restStr.substring(indexEnd), context);

                result = jsonStr.substring(0, indexStart) + subStr + tailStr;
            }
        }catch (Exception ex){
            // Stack frame 2 is the caller of this method; its simple class name, method and line
            // are logged.
            CultLogger.addRecordToLog("JSONUtil Exception " + ex, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),context);
            CultLogger.addRecordToLog("JSONUtil result =  " + result, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),context);
        }
        return result;
    }

}
