/*
 * Hosts a single dialog whose message is the extra's text rendered from HTML. Leaving the dialog,
 * by OK or by cancelling, finishes the activity too.
 */
package com.melberen.staatsopernapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;

/**
 * Shows the server's error text from the SERVERERROR extra; OK closes the screen.
 */
public class AlertActivity extends AppCompatActivity {

    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverError = getIntent().getStringExtra("SERVERERROR");
        mDialog = BurgAlertDialog.create(this, getString(R.string.app_name),
                Html.fromHtml(serverError == null ? "" : serverError), getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before finish so it does not outlive the
                        // activity's window.
                        mDialog.dismiss();
                        finish();
                    }
                }, null, null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }, true, true);
        mDialog.show();
    }
}
