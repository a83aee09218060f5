/*
 * Restyles an edit-text preference row and its dialog. onCreateView sets the Georgia typeface on
 * the row's title and summary and rescales them by the stored text size setting. showDialog
 * recolors the dialog's buttons and bolds its title once the dialog is up. correctTextSize lets a
 * caller resize the kept title and summary views later, when that setting changes.
 */
package com.melberen.staatsopernapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.EditTextPreference;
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

//special EditTextPreference for edittextpreferences from xml files where textsize is adjustable
public class BurgEditTextPreference extends EditTextPreference {

    /**
     * Set by onCreateView and read by correctTextSize. It refers only to the row view created most
     * recently, and it is null until the first creation.
     */
    TextView titleView = null;
    TextView summaryView = null;

    public BurgEditTextPreference(Context context) {
        super(context);
    }

    public BurgEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BurgEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The parent builds the standard row. Its title and summary are then found under the
        // platform ids android.R.id.title and android.R.id.summary.
        View view = super.onCreateView(parent);
        try {
            titleView = (TextView) view.findViewById(android.R.id.title);
            // getTextSize() reports the current size in pixels. That value goes to the helper, and
            // setTextSize(float) applies the helper's result as sp.
            titleView.setTypeface(TypefaceUtil.georgia);
            //sp size increased by the text size preference
            titleView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),titleView.getTextSize()));

            summaryView = (TextView) view.findViewById(android.R.id.summary);
            summaryView.setTypeface(TypefaceUtil.georgia);
            //sp size increased by the text size preference
            summaryView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),summaryView.getTextSize()));
        }
        catch (Exception e) {
            // Any failure, such as a missing title or summary view, is logged with the simple
            // class name, method and line taken from stack frame 2. The row is still returned, and
            // styling done before the failure stays applied.
            CultLogger.addRecordToLog("BurgEditTextPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
        return view;
    }

    AlertDialog burgDialog;

    @Override
    protected void showDialog(Bundle state) {
        // The dialog has to be shown first. Only then does getDialog() return it, with a window
        // that holds the button views looked up below.
        super.showDialog(state);
        try {
            //set colors of ok button
            Resources res = getContext().getResources();
            Window window = getDialog().getWindow();
            // button1 and button2 are the framework's positive and negative dialog button ids,
            // resolved by name at run time from the android package.
            final Button okButton = (Button) window.findViewById(res.getIdentifier("button1","id","android"));
            okButton.setBackgroundColor(MainActivity.burgfarbe);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            okButton.setAllCaps(false);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Gives the OK button a 50-pixel left margin and zero on the other sides, while
            // keeping its wrap-content size.
            btnLP.setMargins(50, 0, 0, 0);
            okButton.setLayoutParams(btnLP);

            final Button cancelButton = (Button) window.findViewById(res.getIdentifier("button2","id","android"));
            cancelButton.setBackgroundColor(MainActivity.burgfarbe);
            cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            cancelButton.setAllCaps(false);

            //set georgia on alerttitle if not null
            View tv = window.findViewById(res.getIdentifier("alertTitle","id","android"));
            // The title view is looked up the same way and is styled only when it was found.
            if (tv != null)
                ((TextView)tv).setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
        }
        catch (Exception e) {
            // If a button is not found, the cast or the next call throws. The error is logged, and
            // the dialog stays shown with whatever styling was already applied.
            CultLogger.addRecordToLog("BurgEditTextPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
    }

    /**
     * Resizes title and summary to a fixed base of 16 sp plus the increase the helper derives from
     * the new setting string. If the helper returns 4, both become 20 sp. Because the base is
     * fixed, repeated calls do not stack. A view that has not been created yet is skipped.
     */
    public void correctTextSize(String newTextSizeStr) {
        if (titleView != null)
            titleView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);

        if (summaryView != null)
            summaryView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);
    }
}
