/*
 * Collects feedback in five free-text fields and hands it to a mail app. onCreate styles each
 * label and field with the georgia typeface and a preference-scaled size, hides the e-mail row,
 * shows the customer number and wires the send button to absenden. absenden composes the message
 * body, attaches the encrypted log when a log exists, opens a chooser, then shows a thank-you
 * dialog whose button brings MainActivity to the front. Exceptions in either method are caught and
 * written to the CultLogger log rather than passed on.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.UserUtils;

public class FeedbackActivity extends NavigationDrawerActivity {

    EditText frageEditText;
    EditText problemEditText;
    EditText ideeEditText;
    EditText lobEditText;
    EditText sonstigeEditText;
    Activity mActivity;
    /**
     * Kept as a field so the dialog's own button handler can dismiss it.
     */
    AlertDialog burgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup, including super.onCreate, sits in one try, so any failure is logged and
        // the screen keeps whatever was set up before it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_feedback);
            onCreateDrawer();

            aktAktion = getString(R.string.feedback);
            mActivity = this;
            TextView hinweis1 = (TextView) findViewById(R.id.hinweis1);
            hinweis1.setTypeface(TypefaceUtil.georgia);
            // getTextSize returns pixels, while the helper's result is applied in sp. Each label
            // and field below repeats this typeface-and-size pair.
            hinweis1.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, hinweis1.getTextSize()));

            TextView hinweis2 = (TextView) findViewById(R.id.hinweis2);
            hinweis2.setTypeface(TypefaceUtil.georgia);
            hinweis2.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, hinweis2.getTextSize()));

            TextView frageTextView = (TextView) findViewById(R.id.frageTextView);
            frageTextView.setTypeface(TypefaceUtil.georgia);
            frageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, frageTextView.getTextSize()));

            frageEditText = (EditText) findViewById(R.id.frageEditText);
            frageEditText.setTypeface(TypefaceUtil.georgia);
            frageEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, frageEditText.getTextSize()));

            TextView problemTextView = (TextView) findViewById(R.id.problemTextView);
            problemTextView.setTypeface(TypefaceUtil.georgia);
            problemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, problemTextView.getTextSize()));

            problemEditText = (EditText) findViewById(R.id.problemEditText);
            problemEditText.setTypeface(TypefaceUtil.georgia);
            problemEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, problemEditText.getTextSize()));

            TextView ideeTextView = (TextView) findViewById(R.id.ideeTextView);
            ideeTextView.setTypeface(TypefaceUtil.georgia);
            ideeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, ideeTextView.getTextSize()));

            ideeEditText = (EditText) findViewById(R.id.ideeEditText);
            ideeEditText.setTypeface(TypefaceUtil.georgia);
            ideeEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, ideeEditText.getTextSize()));

            TextView lobTextView = (TextView) findViewById(R.id.lobTextView);
            lobTextView.setTypeface(TypefaceUtil.georgia);
            lobTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, lobTextView.getTextSize()));

            lobEditText = (EditText) findViewById(R.id.lobEditText);
            lobEditText.setTypeface(TypefaceUtil.georgia);
            lobEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, lobEditText.getTextSize()));

            TextView sonstigeTextView = (TextView) findViewById(R.id.sonstigeTextView);
            sonstigeTextView.setTypeface(TypefaceUtil.georgia);
            sonstigeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, sonstigeTextView.getTextSize()));

            sonstigeEditText = (EditText) findViewById(R.id.sonstigeEditText);
            sonstigeEditText.setTypeface(TypefaceUtil.georgia);
            sonstigeEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, sonstigeEditText.getTextSize()));

            TextView emailTextView = (TextView) findViewById(R.id.emailTextView);
            emailTextView.setTypeface(TypefaceUtil.georgia);
            emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, emailTextView.getTextSize()));

            EditText emailEditText = (EditText) findViewById(R.id.emailEditText);
            // The stored e-mail is filled in even though the row is hidden below.
            emailEditText.setText(UserUtils.email);
            emailEditText.setTypeface(TypefaceUtil.georgia);
            emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, emailEditText.getTextSize()));

            // GONE removes both views from the layout, leaving no gap.
            emailTextView.setVisibility(View.GONE);
            emailEditText.setVisibility(View.GONE);

            TextView knrLabelTextView = (TextView) findViewById(R.id.knrLabelTextView);
            knrLabelTextView.setTypeface(TypefaceUtil.georgia);
            knrLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, knrLabelTextView.getTextSize()));


            TextView knrTextView = (TextView) findViewById(R.id.knrTextView);
            // The customer number is shown as plain digits and is also the first line of the mail
            // body.
            knrTextView.setText(Long.toString(UserUtils.kundennummer));
            knrTextView.setTypeface(TypefaceUtil.georgia);
            knrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, knrTextView.getTextSize()));

            TextView absendenButton = (TextView) findViewById(R.id.absendenButton);
            // The send button takes the app colour from MainActivity as its background.
            absendenButton.setBackgroundColor(MainActivity.burgfarbe);
            absendenButton.setTypeface(TypefaceUtil.openSans);
            absendenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextSizeSpIncreaseByPref(this, absendenButton.getTextSize()));
            absendenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    absenden();
                }
            });
        } catch (Exception e) {
            // onCreate failures are logged as INFO, with class, method and line taken from frame 2
            // of the current stack.
            String s = "Feedback Exception:" + e;
            int lineNr = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String method = Thread.currentThread().getStackTrace()[2].getMethodName();
            String className = Thread.currentThread().getStackTrace()[2].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1);
            CultLogger.addRecordToLog(s, "INFO", className, method, lineNr, mActivity);
        }
    }

    /**
     * Order matters: the spinner shows while the body is built, is dismissed before the chooser
     * opens, and the thank-you dialog follows after a one-second pause.
     */
    public void absenden(){
        ProgressDialog ringProgressDialog = null;
        try {
            ringProgressDialog = new ProgressDialog(FeedbackActivity.this, R.style.TransTheme);
            // Not cancelable, so only the dismiss calls in this method remove it.
            ringProgressDialog.setCancelable(false);
            ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ringProgressDialog.show();

            // The header holds the customer number, user agent and device ID, each ending in a
            // blank line; with number 4711 the body starts with 4711, a blank line, then "Version
            // = " and the user agent.
            String emailText =Long.toString(UserUtils.kundennummer)+"\n\n";
            emailText =emailText +"Version"+" = "+userAgentStr+"\n\n";
            emailText = emailText+"ID"+" = "+ DeviceUtils.getDeviceId(this)+"\n\n";

            // Trimmed, so a field holding only spaces adds no section.
            String frage=frageEditText.getText().toString().trim();
            // The question section follows the header directly: its label, then its text on the
            // next line.
            if (!frage.equals("")) emailText +=getString(R.string.Frage)+"\n"+frage;
            String problem=problemEditText.getText().toString().trim();
            if (!problem.equals("")){
                // emailText is never empty here because of the header, so each later section is
                // preceded by a blank line. With only the problem field filled, both the header's
                // blank line and this one come before the Problem label.
                if (!emailText.equals("")) emailText +="\n\n";
                emailText +=getString(R.string.Problem)+"\n"+problem;
            }
            String idee=ideeEditText.getText().toString().trim();
            if (!idee.equals("")){
                if (!emailText.equals("")) emailText +="\n\n";
                emailText +=getString(R.string.Idee)+"\n"+ idee;
            }
            String lob=lobEditText.getText().toString().trim();
            if (!lob.equals("")){
                if (!emailText.equals("")) emailText +="\n\n";
                emailText +=getString(R.string.Lob)+"\n"+ lob;
            }

            String sonstige=sonstigeEditText.getText().toString().trim();
            if (!sonstige.equals("")){
                if (!emailText.equals("")) emailText +="\n\n";
                emailText +=getString(R.string.SonstigeBemerkung)+"\n"+ sonstige;
            }

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle mail.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@operaapp.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Staatsoper App Feedback");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
            // An attachment is added only when the log file exists and is non-empty; the attached
            // file is the one from getEncryptedFile, not the one whose length was checked.
            if (CultLogger.getFile()!=null&&CultLogger.getFile().length()>0) {
                // attach the encrypted log file
                Uri data= FileProvider.getUriForFile(this,
                        "com.melberen.staatsopernapp.fileprovider",
                        CultLogger.getEncryptedFile());
                // The content URI from getUriForFile is passed as the attachment; its authority
                // must match a provider declared in the manifest, or getUriForFile throws into the
                // outer catch.
                emailIntent.putExtra(Intent.EXTRA_STREAM, data);
            }

            // Dismissed before the chooser opens, so the spinner does not stay over it.
            ringProgressDialog.dismiss();

            startActivity(Intent.createChooser(emailIntent, getString(R.string.sendMail)));

            try {
                // Pauses the calling thread for one second before the thank-you dialog is built;
                // an interrupt is ignored.
                Thread.sleep(1000);
            } catch (Exception e) { }

            try {
                // Closes the dialog and, by FLAG_ACTIVITY_REORDER_TO_FRONT, moves an existing
                // MainActivity in the task to the front instead of creating a new one.
                View.OnClickListener positiveHandler=new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        burgDialog.dismiss();
                        Intent intent=new Intent(mActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                };
                // The dialog carries the thanks text and the ok label wired to positiveHandler;
                // the other arguments are null.
                burgDialog = BurgAlertDialog.create(this, null, getString(R.string.DankeFeedback),
                        getString(R.string.ok), positiveHandler, null, null);
                burgDialog.show();
            } catch (ActivityNotFoundException anfe) {

            }
        } catch (Exception e) {
            // The non-cancelable progress dialog must not stay over the screen after a failure.
            if (ringProgressDialog != null) ringProgressDialog.dismiss();
            // Logged as INFO, using the same stack-frame lookup as in onCreate.
            String s = "Feedback Exception:" + e;
            int lineNr = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String method = Thread.currentThread().getStackTrace()[2].getMethodName();
            String className = Thread.currentThread().getStackTrace()[2].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1);
            CultLogger.addRecordToLog(s, "INFO", className, method, lineNr, mActivity);
        }
    }

}
