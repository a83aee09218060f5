/*
 * A CheckBoxPreference whose row uses Georgia for the title and summary, scales their text by the
 * user's size preference, and tints the checkbox black when unchecked and MainActivity.burgfarbe
 * when checked. onCreateView styles the standard row and keeps the title and summary views.
 * correctTextSize can then resize them to a chosen setting without rebuilding the row.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class BurgCheckBoxPreference extends CheckBoxPreference{

    /**
     * These hold the views from the latest onCreateView and stay null until the row is first
     * built.
     */
    TextView titleView;
    TextView summaryView;

    public BurgCheckBoxPreference(Context context){
        super(context);
    }

    public BurgCheckBoxPreference(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public BurgCheckBoxPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent){
        // The superclass builds the standard preference row, and the styling below is applied on
        // top of it.
        View view = super.onCreateView(parent);

        try{
            titleView = (TextView) view.findViewById(android.R.id.title);
            titleView.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.georgia);
            titleView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this.getContext(), titleView.getTextSize()));
            summaryView = (TextView) view.findViewById(android.R.id.summary);
            summaryView.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.georgia);
            summaryView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this.getContext(), summaryView.getTextSize()));

            CheckBox checkBoxView = (CheckBox) view.findViewById(android.R.id.checkbox);
            // The first state set that matches wins. -state_checked matches an unchecked box,
            // giving black; state_checked gives burgfarbe.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.parseColor("#000000"),
                            MainActivity.burgfarbe
                    }
            );
            // CompoundButtonCompat applies the tint on API levels where CheckBox has no
            // setButtonTintList of its own.
            CompoundButtonCompat.setButtonTintList(checkBoxView, colorStateList);
        } catch (Exception e){
            CultLogger.addRecordToLog("BurgCheckBoxPref Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    this.getContext());
        }

        return view;
    }

    /**
     * Sets both title and summary to 16 plus the increase for sizeStr, in sp. For example, an
     * increase of 2 gives 18. Before onCreateView runs, both views are null and nothing changes.
     */
    public void correctTextSize(String sizeStr){
        if (titleView != null){
            titleView.setTextSize(TextUtil.getTextIncreaseByValue(sizeStr) + 16.0F);
        }
        if (summaryView != null){
            summaryView.setTextSize(TextUtil.getTextIncreaseByValue(sizeStr) + 16.0F);
        }
    }
}
