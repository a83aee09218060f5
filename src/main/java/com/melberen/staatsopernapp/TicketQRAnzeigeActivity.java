/*
 * Shows one ticket as a full-screen QR code built from its barcode, and lets the user move to the
 * previous or next ticket of the same group or open the ticket's detail screen. onCreate reads the
 * barcode, title, "|"-separated file list and event data from the intent extras, then finds the
 * neighbouring files with getPrevAndNextFile. Arrow taps and horizontal swipes lead to
 * showPrevTicket or showNextTicket, and showTargetTicket starts a fresh instance of this screen
 * for the neighbour and finishes the current one. The neighbour's data comes from the pass.json
 * inside its stored archive, with the database as fallback. handleZipInput also fills the shared
 * logo and background bitmaps, which startTicketAnzeige hands on to the detail screen.
 */
package com.melberen.staatsopernapp;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.QRCodeUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketQRAnzeigeActivity extends NavigationDrawerActivity  {
    /**
     * "|"-separated names of the tickets that belong together; the neighbours are looked up in it,
     * and it is passed unchanged to every following screen.
     */
    String connectedFileListTotal = "";
    String fileName = "";
    /**
     * prevFile and nextFile stay "" when there is no neighbour on that side, which hides the
     * matching arrow and makes the navigation methods show a dialog instead.
     */
    String prevFile = "";
    String nextFile = "";
    /**
     * Copied from the extras only so they can be forwarded unchanged to the next ticket or the
     * detail screen.
     */
    String haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, preis;
    /**
     * touchStartX is set on ACTION_DOWN and compared with touchEndX on ACTION_UP to detect a
     * swipe.
     */
    float touchStartX;
    float touchEndX;
    /**
     * Minimum horizontal travel for a swipe, in the pixel units that MotionEvent.getX reports.
     */
    final int MIN_DISTANCE = 150;
    /**
     * Filled as a side effect of handleZipInput; if an archive has no logo.png or background.png
     * entry, the bitmap from an earlier call stays.
     */
    Bitmap logo = null;
    Bitmap background = null;
    /**
     * Kept in a field so that the OK listener, which is created before the dialog exists, can
     * dismiss it.
     */
    AlertDialog burgDialog;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        String barcode = "";
        String title = "";
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ticket_qr);
            onCreateDrawer();
            // Prüfen ob Daten vorhanden
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                barcode = extras.getString("BARCODE");
                title = extras.getString("TITLE");
                connectedFileListTotal = extras.getString("CONNECTED_FILES_TOTAL");
                fileName = extras.getString("FILENAME");
                // Reads connectedFileListTotal and fileName, so it must come after both have been
                // taken from the extras.
                getPrevAndNextFile();
                haus = extras.getString("HAUS");
                vorstellung = extras.getString("VORSTELLUNG");
                datum = extras.getString("DATUM");
                uhrzeit = extras.getString("UHRZEIT");
                autor = extras.getString("AUTOR");
                ort = extras.getString("ORT");
                beschreibung = extras.getString("BESCHREIBUNG");
                preis = extras.getString("PREIS");

                CultLogger.addRecordToLog("TICKET QR Anzeige barcode aus Extras = " + barcode, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
            }
            aktAktion = title;
            // QR-Code-Image mit Bitmap füllen
            final ImageView myImage = (ImageView) findViewById(R.id.imageView3);
            // Bundle.getString returns null for a missing key; in that case no QR code is drawn
            // and the image stays empty.
            if (barcode != null) {
                myImage.setImageBitmap(QRCodeUtil.createQRCode(barcode, TicketQRAnzeigeActivity.this));
            }
            // Tapping the QR code opens the detail screen for the same ticket file.
            myImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startTicketAnzeige(fileName);
                }
            });

            // Klick- und Ausblendverhalten für Pfeil-Buttons regeln
            ImageView imgBtn = (ImageView) findViewById(R.id.prevTicket);
            imgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPrevTicket();
                }
            });
            // Only the arrow is hidden; a swipe still reaches showPrevTicket, which then shows the
            // dialog.
            if (prevFile.equals("")) imgBtn.setVisibility(View.INVISIBLE);
            // The arrow size follows a preference-based scale factor from TextUtil; the next arrow
            // below is scaled the same way.
            imgBtn.setScaleX(TextUtil.getViewScaleByPref(TicketQRAnzeigeActivity.this));
            imgBtn.setScaleY(TextUtil.getViewScaleByPref(TicketQRAnzeigeActivity.this));
            imgBtn = (ImageView) findViewById(R.id.nextTicket);
            imgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showNextTicket();
                }
            });
            if (nextFile.equals("")) imgBtn.setVisibility(View.INVISIBLE);
            imgBtn.setScaleX(TextUtil.getViewScaleByPref(TicketQRAnzeigeActivity.this));
            imgBtn.setScaleY(TextUtil.getViewScaleByPref(TicketQRAnzeigeActivity.this));
        }
        catch(Exception e) {
            // Any failure during setup is only logged, and the screen keeps whatever had been set
            // up before the exception.
            CultLogger.addRecordToLog("TICKET QR Anzeige Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
        }
    }

    /**
     * Finishing in onPause means that leaving the screen, including starting the next ticket or
     * the detail view, ends it instead of keeping it on the back stack.
     */
    public void onPause(){
        super.onPause();
        this.finish();
    }

    /**
     * Selects the QR-specific action bar layout through DrawerUtil.
     */
    public void setActionbarLayout() {
        DrawerUtil.setActionbarlayout(R.layout.qr_actionbar);
    }

    /**
     * Intercepting at dispatch level sees each touch before the child views, so swipes work over
     * the QR image and arrows too; the event is still passed on, so taps keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){

            case MotionEvent.ACTION_DOWN:
                touchStartX = ev.getX();
                break;

            case MotionEvent.ACTION_UP:
                touchEndX = ev.getX();
                float deltaX = touchEndX - touchStartX;
                // Example: down at x=400 and up at x=200 gives deltaX -200; its absolute value
                // exceeds 150 and the start is right of the end, so the next ticket is shown. A
                // travel of 150 or less is ignored.
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    if (touchStartX > touchEndX) {
                        // Next. Right to Left - Swipe
                        showNextTicket();
                    } else {
                        // Prev. Left to Right - Swipe
                        showPrevTicket();
                    }
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Walks the "|" list until fileName is found. Example: list "a|b|c" with fileName "b" gives
     * prevFile "a" and nextFile "c"; for "c" it gives prevFile "b" and nextFile "". If fileName is
     * not in the list, both stay "".
     */
    public void getPrevAndNextFile(){
        String currentFile = "";
        boolean currentFileFound = false;
        // This local shadows the field and holds the candidate predecessor; the field is assigned
        // only once the current file matches.
        String prevFile = "";
        String tmpStr = connectedFileListTotal;
        while (!tmpStr.equals("") && !currentFileFound) {
            int ind = tmpStr.indexOf("|");
            // Only ind > 0 counts as a separator, so a "|" at position 0 makes the whole remaining
            // string the current entry.
            if (ind > 0) {
                currentFile = tmpStr.substring(0, ind);
            }
            else {
                currentFile = tmpStr;
            }
            currentFileFound = fileName.equals(currentFile);
            if (currentFileFound) {
                this.prevFile = prevFile;
                if (ind > 0) {
                    // The successor is the text after the separator up to the following "|", or to
                    // the end when none follows.
                    nextFile = tmpStr.substring(ind + 1);
                    ind = nextFile.indexOf("|");
                    if (ind >= 0) nextFile = nextFile.substring(0,ind);
                }
            }
            else if (ind > 0) {
                prevFile = currentFile;
                tmpStr = tmpStr.substring(ind+1);
            }
            else {
                // The last entry did not match, so the loop ends with both neighbour fields
                // unchanged.
                tmpStr = "";
            }
        }
    }

    /**
     * Moves to the next file if there is one; otherwise it shows an OK-only dialog saying there is
     * no further ticket. showPrevTicket below does the same for the previous file.
     */
    public void showNextTicket(){
        if (!nextFile.equals("")) {
            showTargetTicket(nextFile, true);
        }
        else{
            View.OnClickListener oclBtnOk = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            };
            burgDialog = BurgAlertDialog.create(TicketQRAnzeigeActivity.this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), oclBtnOk, null, null);
            burgDialog.show();
        }
    }

    public void showPrevTicket(){
        if (!prevFile.equals("")) {
            showTargetTicket(prevFile, false);
        }
        else{
            View.OnClickListener oclBtnOk = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            };
            burgDialog = BurgAlertDialog.create(TicketQRAnzeigeActivity.this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), oclBtnOk, null, null);
            burgDialog.show();
        }
    }

    /**
     * Builds the intent for a new instance of this activity showing targetFileName. Barcode and
     * seat data come from the archive's pass.json when the file exists and parses, and from the
     * database otherwise. The direction flag only chooses the animation.
     */
    public void showTargetTicket(String targetFileName, boolean next){
        Intent intent = new Intent(TicketQRAnzeigeActivity.this, TicketQRAnzeigeActivity.class);
        JSONObject jsonObject = null;
        File f = new File(getFilesDir().getAbsolutePath() + "/" + targetFileName);
        // handleZipInput returns null when there is no pass.json or reading fails, which sends the
        // code to the database branch.
        if (f.exists()) jsonObject = handleZipInput(targetFileName);
        try {
            String bereich = "";
            String reihe = "";
            String sitz = "";
            String loge = "";
            String LR = "";
            String LS = "";
            String LL = "";

            String barcode = "";
            if (jsonObject != null) {
                // org.json's getJSONObject throws when the key is missing or is no object; the
                // catch below then only logs, and no navigation happens.
                JSONObject barcodeObject = jsonObject.getJSONObject("barcode");
                if (barcodeObject != null) {
                    barcode = barcodeObject.getString("message");
                    intent.putExtra("BARCODE", barcode);
                    CultLogger.addRecordToLog("TICKET QR Anzeige next barcode aus pass = " + barcode, "INFO",
                            Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                            Thread.currentThread().getStackTrace()[2].getMethodName(),
                            Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
                }
                JSONObject eventTicketObj = jsonObject.getJSONObject("eventTicket");
                JSONArray auxiliaryFields = eventTicketObj.getJSONArray("auxiliaryFields");
                JSONObject obj;
                // Auxiliary fields are matched by key; for loge, row and seat the label only
                // serves as a presence flag, while the value is the text shown.
                for (int i = 0; i < auxiliaryFields.length(); i++) {
                    obj = auxiliaryFields.getJSONObject(i);
                    if (obj.getString("key").equals("seating_plan_area")) {
                        bereich = obj.getString("value").trim();
                    } else if (obj.getString("key").equals("loge")) {
                        loge = obj.getString("label");
                        LL = obj.getString("value");
                    } else if (obj.getString("key").equals("row")) {
                        reihe = obj.getString("label");
                        LR = obj.getString("value");
                    } else if (obj.getString("key").equals("seat")) {
                        sitz = obj.getString("label");
                        LS = obj.getString("value");
                    }
                }
            }
            else{
                // Database fallback: the fixed letters are set only as flags for non-empty values,
                // mirroring the labels of the JSON branch.
                CultDbHelper dbh = new CultDbHelper(TicketQRAnzeigeActivity.this);
                HashMap<String,String> hm = dbh.getAnzeigeInfosFuerTicket(targetFileName);
                bereich = hm.get("bereich");
                LL = hm.get("loge");
                if (!LL.equals("")) loge = "L";
                LR = hm.get("reihe");
                if (!LR.equals("")) reihe = "R";
                LS = hm.get("platz");
                if (!LS.equals("")) sitz = "P";

                barcode = hm.get("barcode");
                intent.putExtra("BARCODE", barcode);
                CultLogger.addRecordToLog("TICKET QR Anzeige next barcode aus ticketInfo = " + barcode, "INFO",
                        Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
            }

            // Example: bereich "Parkett", row value "5", seat value "12" and no loge give the
            // title "Parkett R 5 P 12"; the fixed letters L, R and P are used, not the labels.
            String bereichRR = bereich;
            if (!loge.equals("")) bereichRR += " L " + LL;
            if (!reihe.equals("")) bereichRR += " R " + LR;
            if (!sitz.equals("")) bereichRR += " P " + LS;

            intent.putExtra("TITLE", bereichRR);
            // The group list and event data are forwarded so that the new instance can navigate
            // further and open the detail screen.
            intent.putExtra("CONNECTED_FILES_TOTAL", connectedFileListTotal);
            intent.putExtra("FILENAME", targetFileName);
            intent.putExtra("HAUS", haus);
            intent.putExtra("VORSTELLUNG", vorstellung);
            intent.putExtra("DATUM", datum);
            intent.putExtra("UHRZEIT", uhrzeit);
            intent.putExtra("AUTOR", autor);
            intent.putExtra("ORT", ort);
            intent.putExtra("BESCHREIBUNG", beschreibung);
            intent.putExtra("PREIS", preis);

            // Animation ein-/ausschalten
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                Bundle bundle = null;
                if (next) bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left_right, R.anim.animation_left_right2).toBundle();
                else bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_right_left, R.anim.animation_left_right2).toBundle();
                startActivity(intent, bundle);
            }
            else {
                // Im Moment startActivity ohne Animation
                startActivity(intent);
            }
            // The current instance is finished so that the replaced ticket is not returned to with
            // Back.
            TicketQRAnzeigeActivity.this.finish();
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("TICKET QR Anzeige Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
        }
    }

    /**
     * Opens the file from app-private storage and scans its zip entries in order, parsing
     * pass.json and decoding logo.png and background.png into the shared fields.
     */
    public JSONObject handleZipInput(String targetFileName){
        JSONObject jsonObject = null;
        try (FileInputStream fi = openFileInput(targetFileName);
             ZipInputStream z = new ZipInputStream(fi)) {
            // raw bytes, so a character split between two chunks is decoded whole
            ByteArrayOutputStream jPart = new ByteArrayOutputStream();
            ZipEntry zipEntry;
            String zipEntryString = "";
            while ((zipEntry = z.getNextEntry()) != null){
                zipEntryString = zipEntry.getName();
                if (zipEntryString.equals("pass.json")){
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    // ZipInputStream.read returns -1 at the end of the current entry, so the loop
                    // copies exactly that entry.
                    while ((count = z.read(buffer, 0, 1024)) >= 0) {
                        jPart.write(buffer, 0, count);
                    }
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset.
                    jsonObject = new JSONObject(jPart.toString());
                }
                else if (zipEntryString.equals("logo.png")){
                    // decodeStream reads from the current entry, because the ZipInputStream is
                    // positioned there.
                    logo = BitmapFactory.decodeStream(z);
                }
                else if (zipEntryString.equals("background.png")){
                    background = BitmapFactory.decodeStream(z);
                }
            }
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("TICKET QR Anzeige Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
        }
        // Returns null when the archive has no pass.json or any error occurs; the bitmaps may
        // still have been set.
        return jsonObject;
    }

    /**
     * Passes the parsed pass, which is null when the file is missing, along with the bitmaps from
     * the same handleZipInput call and the event data, to TicketAnzeigeIntentExtras.makeExtras. It
     * then opens TicketanzeigeActivity and finishes this screen.
     */
    public void startTicketAnzeige(String targetFileName) {
        Intent intent = new Intent(TicketQRAnzeigeActivity.this, TicketanzeigeActivity.class);
        JSONObject jsonObject = null;
        File f = new File(getFilesDir().getAbsolutePath() + "/" + targetFileName);
        if (f.exists()) jsonObject = handleZipInput(targetFileName);
        try {
            startActivity(TicketAnzeigeIntentExtras.makeExtras(intent, jsonObject, logo, background, targetFileName, "connected_ticket", connectedFileListTotal, haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, TicketQRAnzeigeActivity.this, false));
            TicketQRAnzeigeActivity.this.finish();
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("TICKET QR Anzeige Exception:" + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), TicketQRAnzeigeActivity.this);
        }
    }
}
