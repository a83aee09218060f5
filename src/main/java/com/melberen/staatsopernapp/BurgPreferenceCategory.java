/*
 * Styles a preference category header. onCreateView colors its title with MainActivity.burgfarbe
 * and scales its size by the stored text size setting. It keeps the title view so that
 * correctTextSize can resize it later.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

//special PreferenceCategory for preferenceCategories from xml files where textsize is adjustable
public class BurgPreferenceCategory extends PreferenceCategory {

    /**
     * Null until onCreateView finds the title. correctTextSize leaves it alone while null.
     */
    TextView titleView = null;

    public BurgPreferenceCategory(Context context) {
        super(context);
    }

    public BurgPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BurgPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        try {
            // Unlike the other rows, the category only recolors its title and keeps the default
            // typeface.
            titleView = (TextView) view.findViewById(android.R.id.title);
            //title in the burg color
            titleView.setTextColor(MainActivity.burgfarbe);

            //sp size increased by the text size preference
            titleView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),titleView.getTextSize()));
        }
        catch (Exception e) {
            // If the header has no title view, the failure is logged and the view is returned
            // unstyled.
            CultLogger.addRecordToLog("BurgPrefCat Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
        return view;
    }

    /**
     * The header title becomes 16 sp plus the helper's increase, for example 21 sp for an increase
     * of 5. This is independent of earlier calls.
     */
    public void correctTextSize(String newTextSizeStr) {
        if (titleView != null)
            titleView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);
    }
}
