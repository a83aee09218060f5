/*
 * Styles a plain preference row defined in XML. onCreateView gives the title and summary the
 * Georgia typeface and scales their size by the stored text size setting, then keeps both views.
 * correctTextSize can then reset them to a new size whenever the setting changes.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

//special Preference for preferences from xml files where textsize is adjustable
public class BurgPreference extends Preference {

    /**
     * Null until onCreateView runs, and after that only the latest row's views. correctTextSize
     * checks for null.
     */
    TextView titleView = null;
    TextView summaryView = null;

    public BurgPreference(Context context) {
        super(context);
    }

    public BurgPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BurgPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        try {
            titleView = (TextView) view.findViewById(android.R.id.title);
            // The pixel size from getTextSize() goes to the helper, and the result is set as sp.
            titleView.setTypeface(TypefaceUtil.georgia);
            //sp size increased by the text size preference
            titleView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),titleView.getTextSize()));

            summaryView = (TextView) view.findViewById(android.R.id.summary);
            summaryView.setTypeface(TypefaceUtil.georgia);
            //sp size increased by the text size preference
            summaryView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),summaryView.getTextSize()));
        }
        catch (Exception e) {
            // A missing title or summary is logged with caller details from stack frame 2, and the
            // row is still returned.
            CultLogger.addRecordToLog("BurgPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
        return view;
    }


    /**
     * Both views are set to 16 sp plus the increase the helper reads from the string. With an
     * increase of 3 that is 19 sp, so repeated calls do not compound.
     */
    public void correctTextSize(String newTextSizeStr) {
        if (titleView != null)
            titleView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);

        if (summaryView != null)
            summaryView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);
    }
}
