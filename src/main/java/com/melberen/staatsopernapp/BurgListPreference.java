/*
 * Gives list preference rows from XML the Georgia typeface and text sized by the stored text size
 * setting. It also styles the choice dialog's OK and cancel buttons and bolds its title after the
 * dialog appears. The created title and summary are kept in fields so that correctTextSize can
 * resize them when the setting changes; before onCreateView runs they are null.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

//special ListPreference for listpreferences from xml files where textsize is adjustable
public class BurgListPreference extends ListPreference {

    /**
     * Assigned in onCreateView and used by correctTextSize, which skips it while it is still null.
     * Only the latest created row is referenced.
     */
    TextView titleView = null;
    TextView summaryView = null;

    public BurgListPreference(Context context) {
        super(context);
    }

    public BurgListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        // The parent creates the default row layout, and the platform title and summary ids are
        // looked up in it.
        View view = super.onCreateView(parent);
        try {
            titleView = (TextView) view.findViewById(android.R.id.title);
            titleView.setTypeface(TypefaceUtil.georgia);
            //sp size increased by the text size preference
            titleView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),titleView.getTextSize()));

            summaryView = (TextView) view.findViewById(android.R.id.summary);
            summaryView.setTypeface(TypefaceUtil.georgia);
            //sp size increased by the text size preference
            summaryView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),summaryView.getTextSize()));
        }
        catch (Exception e) {
            // Logs any lookup or styling failure with caller details from stack frame 2. The row
            // view is returned regardless.
            CultLogger.addRecordToLog("BurgListPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        // The parent call opens the dialog. Without it, getDialog() would have no window to search
        // for the buttons.
        super.showDialog(state);
        try {
            //set colors of ok button
            Resources res = getContext().getResources();
            Window window = getDialog().getWindow();
            // Platform ids button1 and button2 name the positive and negative buttons. They are
            // resolved by string at run time.
            final Button okButton = (Button) window.findViewById(res.getIdentifier("button1","id","android"));
            okButton.setBackgroundColor(MainActivity.burgfarbe);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            okButton.setAllCaps(false);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 50-pixel left margin is set on the OK button only.
            btnLP.setMargins(50, 0, 0, 0);
            okButton.setLayoutParams(btnLP);

            final Button cancelButton = (Button) window.findViewById(res.getIdentifier("button2","id","android"));
            cancelButton.setBackgroundColor(MainActivity.burgfarbe);
            cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            cancelButton.setAllCaps(false);

            //set georgia on alerttitle if not null
            View tv = window.findViewById(res.getIdentifier("alertTitle","id","android"));
            // The title is only restyled when a view with the platform alertTitle id exists in the
            // window.
            if (tv != null)
                ((TextView)tv).setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
        }
        catch (Exception e) {
            // A button missing from the window throws here. The message is logged and the dialog
            // keeps any styling applied so far.
            CultLogger.addRecordToLog("BurgListPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
    }

    /**
     * Sets both views to 16 sp plus the helper's increase for the new value. For example, an
     * increase of 2 gives 18 sp. The fixed base keeps repeated calls from accumulating, and views
     * that are null are left alone.
     */
    public void correctTextSize(String newTextSizeStr) {
        if (titleView != null)
            titleView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);

        if (summaryView != null)
            summaryView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);
    }
}
