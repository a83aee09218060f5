/*
 * Loads the app's typefaces from the assets fonts folder once and keeps them in public static
 * fields for use anywhere in the process. create has to run before any field is read, since they
 * are null until then. The created flag is set only after every load has passed, so a failure,
 * which is logged, leaves it false, and a later call loads all fonts again. The three optional
 * fonts are loaded only when their files are listed in assets/fonts, and otherwise their fields
 * stay null.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.List;

public class TypefaceUtil {

    public static Typeface  larsRegular;
    public static Typeface  larsMono;
    public static Typeface  larsBoldCondensed;
    public static Typeface  larsRegularItalic;
    public static Typeface  georgia;
    public static Typeface  helveticaBold;
    public static Typeface  helvetica;
    public static Typeface  neutraBurgBook;
    public static Typeface  neutraBurgDemi;
    public static Typeface  neutraBurgBoldItalic;
    /**
     * Being static, one successful create covers every later caller in the process, whichever
     * activity it passes.
     */
    protected static boolean created = false;

    public static void create(Activity activity) {

        try {
            if (!created) {
                larsRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Lars-Regular.otf");
                larsMono = Typeface.createFromAsset(activity.getAssets(), "fonts/Lars-Mono.otf");
                larsBoldCondensed = Typeface.createFromAsset(activity.getAssets(), "fonts/Lars-BoldCondensed.otf");
                larsRegularItalic = Typeface.createFromAsset(activity.getAssets(), "fonts/Lars-RegularItalic.otf");
                georgia = Typeface.createFromAsset(activity.getAssets(), "fonts/Georgia.ttf");
                helveticaBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica75-Bold.ttf");
                helvetica = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica.ttf");

                //NeutraBurg-Schriften nur laden, wenn in den Assets vorhanden
                List<String> assetsList = Arrays.asList(activity.getAssets().list("fonts"));
                if (assetsList.contains("NeutraBurg-Book.otf")) {
                    neutraBurgBook = Typeface.createFromAsset(activity.getAssets(), "fonts/NeutraBurg-Book.otf");
                }
                if (assetsList.contains("NeutraBurg-Demi.otf")) {
                    neutraBurgDemi = Typeface.createFromAsset(activity.getAssets(), "fonts/NeutraBurg-Demi.otf");
                }
                if (assetsList.contains("NeutraBurg-BoldItalicAlt.otf")) {
                    neutraBurgBoldItalic = Typeface.createFromAsset(activity.getAssets(), "fonts/NeutraBurg-BoldItalicAlt.otf");
                }
                created = true;
            }
        } catch (Exception e) {
            // Frame 2 of the stack trace names the method that called create.
            CultLogger.addRecordToLog("TypefaceUtil Exception = " + e.toString(), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);

        }
    }
}
