/*
 * Builds a non-cancelable dialog that shows the same text as a QR code and as a barcode, with an
 * optional message and one optional button. create inflates bonuspunkte_alert_dialog and fills
 * both images from qrText. It shows or hides the message and the OK button depending on whether
 * their arguments are null, and it always hides the title and the cancel button. If anything
 * throws, the error is logged and the builder's dialog is still returned, possibly without its
 * custom view.
 */
package com.melberen.staatsopernapp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.QRCodeUtil;
import com.melberen.culturalllibrary.TextUtil;

public class BonuspunkteAlertDialog{

    /**
     * Static, so these hold the image views of the most recently created dialog, and each create
     * call overwrites them.
     */
    static ImageView imageView;
    static ImageView imageView2;

    public static AlertDialog create(Context context, String message, String qrText, String positiveButtonText, View.OnClickListener posClickListener, boolean scrollEnabled){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        try{
            LayoutInflater themeInflater = LayoutInflater.from (context);
            View view = themeInflater.inflate(R.layout.bonuspunkte_alert_dialog, null);
            imageView = (ImageView) view.findViewById(R.id.imageView1);
            imageView.setImageBitmap(QRCodeUtil.createQRCode(qrText, context, true));
            imageView2 = (ImageView) view.findViewById(R.id.imageView2);
            imageView2.setImageBitmap(QRCodeUtil.createBar128Code(qrText, context, true));

            TextView titleV = (TextView) view.findViewById(R.id.title);
            titleV.setVisibility(View.GONE);
            
            TextView messageV = (TextView) view.findViewById(R.id.message);

            // A null message hides the text view entirely.
            if (message != null){
                messageV.setText(message);
                messageV.setTypeface(TypefaceUtil.georgia);
                messageV.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, messageV.getTextSize()));
                // Scrolling caps the message at 10 lines and lets the rest scroll. Scroll
                // indicators exist only from Android M (API 23), hence the version check.
                if (scrollEnabled){
                    messageV.setMaxLines(10);
                    messageV.setScroller(new Scroller(context));
                    messageV.setVerticalScrollBarEnabled(true);
                    messageV.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        messageV.setScrollIndicators(View.SCROLL_INDICATOR_RIGHT);
                    }
                    messageV.setMovementMethod(new ScrollingMovementMethod());
                }
            }
            else{
                messageV.setVisibility(View.GONE);
            }

            TextView okButton = (TextView) view.findViewById(R.id.okButton);
            // A null button text hides the button, and posClickListener is attached only when the
            // button is shown.
            if (positiveButtonText != null){
                okButton.setText(positiveButtonText);
                okButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
                okButton.setBackgroundColor(MainActivity.burgfarbe);
                okButton.setTypeface(TypefaceUtil.openSans);
                okButton.setOnClickListener(posClickListener);
                okButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, okButton.getTextSize()));
            }
            else{
                okButton.setVisibility(View.GONE);
            }

            TextView cancelButton = (TextView) view.findViewById(R.id.cancelButton);
            cancelButton.setVisibility(View.GONE);

            // The dialog cannot be closed with Back or by tapping outside, so closing it depends
            // on the button's listener.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(view);
        }
        catch (Exception e)
        {
            // Logs with the caller frame taken from stack trace index 2.
            CultLogger.addRecordToLog("BurgAlertDialog Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    context);
        }
        return dialogBuilder.create();
    }

}
