/*
 * Loads seven font files from the app's assets into static fields, once per process. Any view can
 * then use these typefaces without reading the assets again. The fields stay null until create has
 * been called.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.graphics.Typeface;

public class TypefaceUtil
{
    public static Typeface georgia;
    public static Typeface helveticaBold;
    public static Typeface helvetica;
    public static Typeface openSans;
    public static Typeface openSansBold;
    public static Typeface cardo;
    public static Typeface cardoItalic;
    /**
     * Set only after all seven loads finish; if one load throws, it stays false and the next call
     * starts loading again from the first font.
     */
    protected static boolean created = false;

    public static void create(Activity activity)
    {
    	if(!created)
    	{
		    georgia = Typeface.createFromAsset(activity.getAssets(), "fonts/Georgia.ttf");
		    helveticaBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica75-Bold.ttf");
		    helvetica = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica.ttf");
		    openSans = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Regular.ttf");
		    openSansBold = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Bold.ttf");
		    cardo = Typeface.createFromAsset(activity.getAssets(), "fonts/Cardo-Regular.ttf");
		    cardoItalic = Typeface.createFromAsset(activity.getAssets(), "fonts/Cardo-Italic.ttf");
		    
		    created = true;
    	}
    }
}
