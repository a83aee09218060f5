/*
 * Styles multi-select list preference rows and their dialogs. When a row is created, its title and
 * summary get the Georgia typeface and a size scaled by the stored text size setting. After the
 * dialog opens, its buttons take the burg color with white text and its title turns bold Georgia.
 * The title and summary views are kept so that correctTextSize can resize them later; they are
 * null until a row has been created.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

//special MultiSelectListPreference for multiselectlistpreferences from xml files where textsize is adjustable
public class BurgMultiSelectListPreference extends MultiSelectListPreference {

    /**
     * Filled by onCreateView for the newest row and read by correctTextSize, which ignores them
     * while null.
     */
    TextView titleView = null;
    TextView summaryView = null;

    public BurgMultiSelectListPreference(Context context) {
        super(context);
    }

    public BurgMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        try {
            // The title is styled before the summary is looked up. A failure in any step jumps to
            // the catch, so later steps for that row are skipped.
            titleView = (TextView) view.findViewById(android.R.id.title);
            titleView.setTypeface(TypefaceUtil.georgia);
            // Both views come from the platform ids inside the parent's standard row.
            summaryView = (TextView) view.findViewById(android.R.id.summary);

            //sp size increased by the text size preference
            titleView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),titleView.getTextSize()));

            // The size passed to the helper is in pixels, as getTextSize() reports it. The
            // returned value is applied as sp.
            summaryView.setTypeface(TypefaceUtil.georgia);

            //sp size increased by the text size preference
            summaryView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(getContext(),summaryView.getTextSize()));

            // Fetches the row's view under android.R.id.checkbox and casts it to CheckBox. A
            // ColorStateList uses the first state set that matches. The entry with the negated
            // state_checked therefore covers the unchecked state and maps to black, while the
            // checked state maps to MainActivity.burgfarbe.
            CheckBox checkBoxView = (CheckBox) view.findViewById(android.R.id.checkbox);
            //checkbox colors per state; built but not applied to the checkbox
            ColorStateList colorStateList = new ColorStateList(
                    new int[][] {
                            new int[] {-android.R.attr.state_checked}, // unchecked
                            new int[] { android.R.attr.state_checked}  // checked
                    },
                    new int[] {
                            Color.parseColor("#000000"),
                            MainActivity.burgfarbe
                    }
            );
        }
        catch (Exception e) {
            // Lookup, cast and styling errors are logged with the caller's class, method and line
            // from stack frame 2.
            CultLogger.addRecordToLog("BurgMultiSelectListPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
        // The row view is returned even when styling failed part way.
        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog must exist and be shown before its window can be searched for the framework
        // buttons.
        super.showDialog(state);
        try {
            //set colors of ok button
            Resources res = getContext().getResources();
            Window window = getDialog().getWindow();
            // button1 is the framework's positive button id, looked up by name in the android
            // package.
            final Button okButton = (Button) window.findViewById(res.getIdentifier("button1","id","android"));
            okButton.setBackgroundColor(MainActivity.burgfarbe);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            okButton.setAllCaps(false);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the OK button gets the 50-pixel left margin and wrap-content size.
            btnLP.setMargins(50, 0, 0, 0);
            okButton.setLayoutParams(btnLP);

            // button2 is the negative button and gets the same colors and mixed case, but no
            // margin change.
            final Button cancelButton = (Button) window.findViewById(res.getIdentifier("button2","id","android"));
            cancelButton.setBackgroundColor(MainActivity.burgfarbe);
            cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            cancelButton.setAllCaps(false);

            //set georgia on alerttitle if not null
            View tv = window.findViewById(res.getIdentifier("alertTitle","id","android"));
            // The dialog title is only restyled when a view with the alertTitle id was found.
            if (tv != null)
                ((TextView)tv).setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
        }
        catch (Exception e) {
            // A missing button causes an exception that is logged here, and the dialog stays open
            // with partial styling.
            CultLogger.addRecordToLog("BurgMultiSelectListPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),getContext());
        }
    }

    /**
     * The new size is 16 sp plus the helper's increase for the given setting string, so an
     * increase of 6 gives 22 sp. The base is constant, so calling again with the same value
     * changes nothing further. Views not yet created are skipped.
     */
    public void correctTextSize(String newTextSizeStr) {
        if (titleView != null)
            titleView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);

        if (summaryView != null)
            summaryView.setTextSize(TextUtil.getTextIncreaseByValue(newTextSizeStr) + 16);
    }
}
