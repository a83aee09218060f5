/*
 * Maps the user's font-size preference, read from the default SharedPreferences under
 * pref_schriftgroesse with defaultSize as fallback, to size adjustments: an sp increase, a
 * relative scale and integer length factors. The known values are klein, standard, gross and
 * amGroessten; any other string leaves the starting value (increase 0, scale 1, factor 0). For
 * gross and amGroessten the increase and the scale drop back to neutral when the system fontScale
 * is already above 1, while getTextIncreaseByValue and both length factors ignore fontScale.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

public class TextUtil {

    /**
     * Fallback for when no preference is stored; being static, a value set through setDefaultSize
     * applies to every later read in the process.
     */
    protected static String defaultSize = "standard";

    public static void setDefaultSize(String size) {
        defaultSize = size;
    }

    public static float getTextIncreaseByPref(Context context) {     //kleiner, normal, groesser
        float increase = 0;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String size = sp.getString("pref_schriftgroesse", defaultSize);

        switch (size) {
            case "klein":
                increase = -2f;
                break;
            case "gross":
                if (context.getResources().getConfiguration().fontScale > 1) {
                    increase = 0f; //schon von Android vergroessert -> keine weitere Aenderung
                } else {
                    increase = 2f;
                }
                break;
            case "amGroessten":
                if (context.getResources().getConfiguration().fontScale > 1) {
                    increase = 0f; //schon von Android vergroessert -> keine weitere Aenderung
                } else {
                    increase = 4f;
                }
                break;
            case "standard":
                increase = 0f;
                break;

        }

        return increase;
    }

    /**
     * Same table as getTextIncreaseByPref but for a given value and without the fontScale check,
     * so gross always gives 2 and amGroessten 4; a null size throws NullPointerException in the
     * string switch.
     */
    public static float getTextIncreaseByValue(String size) {     //kleiner, normal, groesser
        float increase = 0;

        switch (size) {
            case "klein":
                increase = -2f;
                break;
            case "gross":
                increase = 2f;
                break;
            case "amGroessten":
                increase = 4f;
                break;
            case  "standard":
                increase = 0f;
                break;
        }

        return increase;
    }

    /**
     * Scale counterpart of the increase: klein 0.8, gross 1.2, amGroessten 1.4, each falling back
     * to 1 for the larger sizes when fontScale is above 1.
     */
    public static float getViewScaleByPref(Context context) {
        float scale = 1;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String size = sp.getString("pref_schriftgroesse", defaultSize);

        switch (size) {

            case "klein":
                scale = 0.8f;
                break;
            case "gross":
                if (context.getResources().getConfiguration().fontScale > 1) {
                    scale = 1f; //schon von Android vergroessert -> keine weitere Aenderung
                } else {
                    scale = 1.2f;
                }
                break;
            case "amGroessten":
                if (context.getResources().getConfiguration().fontScale > 1) {
                    scale = 1f; //schon von Android vergroessert -> keine weitere Aenderung
                } else {
                    scale = 1.4f;
                }
                break;
            case "standard":
                scale = 1f;
                break;

        }

        return scale;
    }


    /**
     * Converts pixels to sp by dividing by the display density, adds the preference increase and
     * rounds: e.g. 42px at density 2.625 is 16sp, which becomes 14 with klein and 18 with gross.
     */
    public static int getTextSizeSpIncreaseByPref(Context context, float textSizePx) {
        float density = context.getResources().getDisplayMetrics().density;
        float sizeSp = textSizePx / density;
        return Math.round(sizeSp + getTextIncreaseByPref(context));

    }

    public static SpannableString getSpannableStringBySizePref(String str, Context context) {
        SpannableString ss = new SpannableString(str);
        // The span runs from 0 to the full length with no flags, so the whole string is drawn at
        // the preference scale relative to the surrounding text size.
        ss.setSpan(new RelativeSizeSpan(getViewScaleByPref(context)), 0, ss.length(), 0);
        return ss;
    }

    /**
     * Integer factor from the same preference, with no fontScale check: klein -2, gross 2,
     * amGroessten 9, anything else 0.
     */
    public static int getTheaterMaxLenFactorByPref(Context context) {
        int factor = 0;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String size = sp.getString("pref_schriftgroesse", defaultSize);

        switch (size) {

            case "klein":
                factor = -2;
                break;
            case "gross":
                factor = 2;
                break;
            case "amGroessten":
                factor = 9;
                break;
            case "standard":
                factor = 0;
                break;

        }

        return factor;
    }

    /**
     * Same as getTheaterMaxLenFactorByPref except that gross gives 5 instead of 2.
     */
    public static int getSearchMaxLenFactorByPref(Context context) {
        int factor = 0;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String size = sp.getString("pref_schriftgroesse", defaultSize);

        switch (size) {

            case "klein":
                factor = -2;
                break;
            case "gross":
                factor = 5;
                break;
            case "amGroessten":
                factor = 9;
                break;
            case "standard":
                factor = 0;
                break;

        }

        return factor;
    }

}
