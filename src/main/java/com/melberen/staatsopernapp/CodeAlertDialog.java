/*
 * Builds a custom AlertDialog from R.layout.code_alert_dialog with up to two messages, two text
 * inputs and two styled buttons, and exposes the inputs through static getters. create inflates
 * the layout, fills or hides each message and button depending on whether its text is null, and
 * stores both inputs in static fields, so the listeners passed to create can read the typed values
 * through getEditText and getEdit2Text once the dialog is shown.
 */
package com.melberen.staatsopernapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class CodeAlertDialog {

    /**
     * Overwritten on every create call, so the getters return the inputs of the most recently
     * created dialog only.
     */
    static EditText input;
    static EditText input2;

    /**
     * The buttons are plain TextViews, so they do not dismiss the dialog by themselves; only the
     * listeners passed in run on click. If building throws, the exception is logged and the
     * builder still returns a dialog, possibly without the custom view.
     */
    public static AlertDialog create (Context context, CharSequence message, CharSequence message2, CharSequence okText, View.OnClickListener okListener, CharSequence cancelText, View.OnClickListener cancelListener, DialogInterface.OnCancelListener mCancelListener, boolean bIsCancelable, boolean bIsScrollable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        try {
            // create dialog
            LayoutInflater factory = LayoutInflater.from(context);
            final View dialogView = factory.inflate(R.layout.code_alert_dialog, null);
            input = (EditText) dialogView.findViewById(R.id.input);
            input2 = (EditText) dialogView.findViewById(R.id.input2);
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            if (message != null) {
                textView.setText(message);
                textView.setTypeface(TypefaceUtil.georgia);
                textView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, textView.getTextSize()));
                // Scrollable mode caps the message at 10 lines and lets the TextView scroll inside
                // itself.
                if (bIsScrollable) {
                    textView.setMaxLines(10);
                    textView.setScroller(new Scroller(context));
                    textView.setVerticalScrollBarEnabled(true);
                    textView.setMovementMethod(new ScrollingMovementMethod());
                }
            } else {
                textView.setVisibility(View.GONE);
            }
            TextView textView2 = (TextView) dialogView.findViewById(R.id.message2);
            if (message2 != null) {
                textView2.setText(message2);
                textView2.setTypeface(TypefaceUtil.georgia);
                textView2.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, textView2.getTextSize()));
                if (bIsScrollable) {
                    textView2.setMaxLines(10);
                    textView2.setScroller(new Scroller(context));
                    textView2.setVerticalScrollBarEnabled(true);
                    textView2.setMovementMethod(new ScrollingMovementMethod());
                }
            } else {
                textView2.setVisibility(View.GONE);
            }
            // okListener is attached only when okText is given; otherwise the button is hidden.
            TextView okButton = (TextView) dialogView.findViewById(R.id.okButton);
            if (okText != null) {
                okButton.setText(okText);
                okButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
                okButton.setBackgroundColor(MainActivity.burgfarbe);
                okButton.setTypeface(TypefaceUtil.openSans);
                okButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, okButton.getTextSize()));
                okButton.setOnClickListener(okListener);
            } else {
                okButton.setVisibility(View.GONE);
            }
            TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancelButton);
            if (cancelText != null) {
                cancelButton.setText(cancelText);
                cancelButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
                cancelButton.setBackgroundColor(MainActivity.burgfarbe);
                cancelButton.setTypeface(TypefaceUtil.openSans);
                cancelButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, cancelButton.getTextSize()));

                // New layout params replace the XML ones; the margins are in pixels, 10 on the
                // left and 20 on the right.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10, 0, 20, 0);
                cancelButton.setLayoutParams(layoutParams);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
            // cancelListener is attached even when cancelText is null and the button is hidden.
            if (cancelListener != null) {
                cancelButton.setOnClickListener(cancelListener);
            }

            // mCancelListener reacts to back-press or outside-touch cancelling, which
            // bIsCancelable allows or blocks.
            if (mCancelListener != null) {
                builder.setOnCancelListener(mCancelListener);
            }

            builder.setCancelable(bIsCancelable);

            builder.setView(dialogView);
        } catch (Exception e) {
            CultLogger.addRecordToLog("BurgAlertDialog Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
        }

        return builder.create();
    }

    public static EditText getEditText () {
        return input;
    }

    public static EditText getEdit2Text () {
        return input2;
    }
}
