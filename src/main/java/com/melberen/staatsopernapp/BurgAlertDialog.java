/*
 * Builds styled custom AlertDialogs with an optional title, message, two buttons and, optionally,
 * a text input. Each shorter create overload adds one default to the next: no cancel listener,
 * cancelable, no scrolling, then no input. The full overload inflates one of two layouts and hides
 * every part whose text is null. The input field and the InputMethodManager sit in static fields
 * so that getEditText and hideKeyboard can reach the most recently built dialog. Errors are logged
 * and a dialog is still returned.
 */
package com.melberen.staatsopernapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class BurgAlertDialog{

    /**
     * Shared by all dialogs and set only when isEditText is true. A later dialog without input
     * leaves the earlier field in place.
     */
    static EditText input;
    TextView ok;
    /**
     * Reassigned on every create call.
     */
    static InputMethodManager imm;

    public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, View.OnClickListener posClickListener, CharSequence negativeButtonText, View.OnClickListener negClickListener){
        return create(context, title, message, positiveButtonText, posClickListener, negativeButtonText, negClickListener, null);
    }

    public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, View.OnClickListener posClickListener, CharSequence negativeButtonText, View.OnClickListener negClickListener, DialogInterface.OnCancelListener onCancelListener){
        return create(context, title, message, positiveButtonText, posClickListener, negativeButtonText, negClickListener, onCancelListener, true);
    }

    public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, View.OnClickListener posClickListener, CharSequence negativeButtonText, View.OnClickListener negClickListener, DialogInterface.OnCancelListener onCancelListener, boolean isCancelable){
        return create(context, title, message, positiveButtonText, posClickListener, negativeButtonText, negClickListener, onCancelListener, isCancelable, false);
    }

    public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, View.OnClickListener posClickListener, CharSequence negativeButtonText, View.OnClickListener negClickListener, DialogInterface.OnCancelListener onCancelListener, boolean isCancelable, boolean scrollEnabled){
        return create(context, title, message, positiveButtonText, posClickListener, negativeButtonText, negClickListener, onCancelListener, isCancelable, scrollEnabled, false);
    }

    public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, View.OnClickListener posClickListener, CharSequence negativeButtonText, View.OnClickListener negClickListener, DialogInterface.OnCancelListener onCancelListener, boolean isCancelable, boolean scrollEnabled, boolean isEditText){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        try{
            LayoutInflater themeInflater = LayoutInflater.from (context);
            View view;

            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The edit-text layout adds the input field; otherwise the plain layout is used.
            if (isEditText){
                view = themeInflater.inflate(R.layout.burg_alert_dialog_edit_text, null);
                input = (EditText) view.findViewById(R.id.input);

                input.setOnFocusChangeListener(new View.OnFocusChangeListener(){

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus){
							// SHOW_FORCED opens the keyboard whenever the input gains focus.
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					}
                	
                });
                // Requesting focus triggers the listener above, so the keyboard opens as the
                // dialog is built. setSelection(0) places the cursor at the start.
                input.requestFocus();
                input.setSelection(0);
            }
            else{
                view = themeInflater.inflate(R.layout.burg_alert_dialog, null);
            }

            TextView titleV = (TextView) view.findViewById(R.id.title);
            if (title != null){
                titleV.setText(title);
                titleV.setTypeface(TypefaceUtil.openSans);
                titleV.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, titleV.getTextSize()));
            }
            else{
                titleV.setVisibility(View.GONE);
            }
            
            TextView messageV = (TextView) view.findViewById(R.id.message);

            if (message != null){
                messageV.setText(message);
                messageV.setTypeface(TypefaceUtil.georgia);
                messageV.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, messageV.getTextSize()));
                // Limits the message to 10 lines and makes it scrollable with a vertical scroll
                // bar. Unlike the bonus dialog, no scroll indicators are set.
                if (scrollEnabled){
                    messageV.setMaxLines(10);
                    messageV.setScroller(new Scroller(context));
                    messageV.setVerticalScrollBarEnabled(true);
                    messageV.setMovementMethod(new ScrollingMovementMethod());
                }
            }
            else{
                messageV.setVisibility(View.GONE);
            }

            TextView okButton = (TextView) view.findViewById(R.id.okButton);
            if (positiveButtonText != null){
                okButton.setText(positiveButtonText);
                okButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
                okButton.setBackgroundColor(MainActivity.burgfarbe);
                okButton.setTypeface(TypefaceUtil.openSans);
                okButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, okButton.getTextSize()));
                okButton.setOnClickListener(posClickListener);
            }
            else{
                okButton.setVisibility(View.GONE);
            }

            TextView cancelButton = (TextView) view.findViewById(R.id.cancelButton);
            if (negativeButtonText != null){
                cancelButton.setText(negativeButtonText);
                cancelButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
                cancelButton.setBackgroundColor(MainActivity.burgfarbe);
                cancelButton.setTypeface(TypefaceUtil.openSans);
                cancelButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, cancelButton.getTextSize()));
                // setMargins takes pixels, giving 10 on the left and 20 on the right.
                LinearLayout.LayoutParams cancelParams  = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cancelParams.setMargins(10, 0, 20, 0);
                cancelButton.setLayoutParams(cancelParams);
            }
            else{
                cancelButton.setVisibility(View.GONE);
            }

            // The listener is attached whether or not the button is visible. A hidden button
            // receives no clicks.
            if (negClickListener != null){
                cancelButton.setOnClickListener(negClickListener);
            }

            // The cancel listener fires on cancellation, such as Back or a tap outside, which
            // isCancelable allows or blocks.
            if (onCancelListener != null){
                dialogBuilder.setOnCancelListener(onCancelListener);
            }
            dialogBuilder.setCancelable(isCancelable);
            dialogBuilder.setView(view);
        }
        catch (Exception e)
        {
            CultLogger.addRecordToLog("BurgAlertDialog Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    context);
        }
        return dialogBuilder.create();
    }

    /**
     * Returns the input of the last edit-text dialog built, or null if none has been built yet.
     */
    public static EditText getEditText(){
        return input;
    }

    /**
     * toggleSoftInput flips the keyboard's state. Called while the focus listener's keyboard is
     * showing, this hides it. It does nothing until an edit-text dialog has been built, and
     * exceptions are swallowed.
     */
    public static void hideKeyboard(){
        try{
            if (imm != null && input != null){
                imm.toggleSoftInput(0, 0);
            }
        }catch (Exception e){}
    }
}
