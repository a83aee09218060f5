/*
 * Shows one stored ticket order. onCreate loads the order for the "dbid" extra from CultDbHelper,
 * renders its details as an HTML table in a WebView and decides whether an options button for
 * changing or cancelling is offered. The "connectedIdList" extra is a "|"-separated list of order
 * ids; swipes and arrow buttons use it to restart this activity on the neighbouring id and finish
 * the current one. Cancelling goes through a confirmation, a request file and a DB flag, then
 * StornoBestellungTask, whose answer returns in onStornoBestellungTaskCompleted. After a
 * successful cancel, matching calendar entries may be deleted before the activity finishes, and
 * most methods catch and log their own exceptions through CultLogger.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.melberen.culturalllibrary.Bestellung;
import com.melberen.culturalllibrary.BestellungEigenschaften;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.OnStornoBestellungTaskCompleted;
import com.melberen.culturalllibrary.Platzart;
import com.melberen.culturalllibrary.StornoBestellungTask;
import com.melberen.culturalllibrary.TextUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements OnStornoBestellungTaskCompleted so that bestellungStornieren can pass this activity
 * to StornoBestellungTask as the listener that receives the cancel answer.
 */
public class BestellungActivity extends NavigationDrawerActivity implements OnStornoBestellungTaskCompleted {

    WebView myWebView;
    WebSettings webSettings;
    /**
     * Database id of the shown order, read from the "dbid" extra. It is the key for every DB call,
     * for the request file name and for the position lookup in connectedIdList.
     */
    Long id;
    MyBrowser mBrowser;
    Activity mActivity;
    /**
     * Horizontal touch positions recorded on ACTION_DOWN and ACTION_UP in dispatchTouchEvent;
     * their difference decides whether a swipe happened.
     */
    float x1;
    float x2;
    /**
     * Minimum horizontal travel, in MotionEvent pixel coordinates, before a down/up pair counts as
     * a swipe.
     */
    final int MIN_DISTANCE = 150;
    /**
     * Ids are joined by "|", e.g. "5|12|112". The list is passed unchanged to each neighbour
     * activity and to the change screen, so paging keeps the same sequence.
     */
    String connectedIdList = ""; // id liste der bestellungen
    Button optionenButton;
    /**
     * Holds the last info dialog so that its OK listener, which is created before the dialog
     * exists, can dismiss it. The other dialog fields follow the same pattern.
     */
    AlertDialog burgDialog;
    AlertDialog optionenDialog = null;
    TextView aendernTextView = null;
    TextView stornierenTextView = null;
    /**
     * Same calendar object as the order's acceptUntil, whose zone onCreate sets to GMT, so the
     * fields read in prepareStornoBisText are GMT values.
     */
    GregorianCalendar stornoBis;
    String abholCode;
    AlertDialog confirmStornoDialog = null;
    ProgressDialog progress = null;
    /**
     * Server-side id taken from the order record and handed to StornoBestellungTask when a cancel
     * is sent.
     */
    Long standbyId = 0L;
    AlertDialog stornoAntwortDialog = null;
    /**
     * Name of the cancel request file. It is set only in writeReqStornoBestellungFile, so the
     * deletes in onStornoBestellungTaskCompleted rely on that method having run first.
     */
    String reqstornoName = "";
    // wegen Kalendereintrag:
    String vorstellungBez = "";
    /**
     * Converted date and time of the performance joined by a space. It is shown in the header,
     * passed to the change screen and parsed again in deleteVorstCalendarEntry to find calendar
     * events.
     */
    String vorstDatumUhrzeit = "";
    String haus = "";
    AlertDialog calDelDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try { // gesamter inhalt in try-catch
            setContentView(R.layout.activity_bestellung);
            // drawer Zeugs
            onCreateDrawer();
            // Without extras, id stays null and connectedIdList keeps its empty default.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                id = extras.getLong("dbid");
                connectedIdList = extras.getString("connectedIdList");
            }
            aktAktion = getString(R.string.BestellBestaetigung);
            mActivity = this;

            // The order record supplies nearly every value rendered below; standbyId is kept here
            // for a later cancel request.
            CultDbHelper db = new CultDbHelper(this);
            Bestellung mBest = db.getBestellungZuId(id);
            standbyId = mBest.standbyId;

            // Performance details arrive in a raw HashMap keyed "vorstellung", "datum" and "haus",
            // hence the String casts.
            HashMap infoHash = db.getVorstellungInfoFromId(mBest.vorstellungId, this);

            vorstellungBez = (String) infoHash.get("vorstellung");
            // The "datum" value is converted once into a date part and once into a time part by
            // the two DateUtil helpers, then rejoined with a space. The button check further down
            // repeats the same conversion.
            vorstDatumUhrzeit = DateUtil.convertPkPassDatum((String) infoHash.get("datum"), this) + " " + DateUtil.convertPkPassUhrzeit((String) infoHash.get("datum"), this); // fuer kalendereintrag loeschen
            haus = (String) infoHash.get("haus");

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // vorstellung und haus anzeigen
            TextView mDatum = (TextView) findViewById(R.id.bestellungDatum);
            mBest.datum.setTimeZone(TimeZone.getTimeZone("GMT"));
            mDatum.setText(vorstellungBez + "\n" + haus);
            mDatum.setTypeface(TypefaceUtil.openSans);
            mDatum.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, mDatum.getTextSize()));

            // datum und uhrzeit der vorstellung
            TextView mValidUntil = (TextView) findViewById(R.id.bestellungGueltigBis);
            mValidUntil.setText("\n" + vorstDatumUhrzeit);
            // Setting GMT changes how the fields of acceptUntil are read. stornoBis shares this
            // object, so both the deadline row in the table and the later cancel-deadline text are
            // expressed in GMT.
            mBest.acceptUntil.setTimeZone(TimeZone.getTimeZone("GMT"));
            mValidUntil.setTypeface(TypefaceUtil.openSans);
            mValidUntil.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, mValidUntil.getTextSize()));
            stornoBis = mBest.acceptUntil;

            // inhalt der webview bestellung
            String html = "";
            String bestAbgelehnt = "";
            // An unfulfilled order gets a bold warning paragraph placed above the table.
            if (mBest.istAbgelehnt) {
                bestAbgelehnt = "<p><b>" + getString(R.string.AchtungBestellungUnerfuellt) + "</b></p>";
            }
            html += bestAbgelehnt + "<table>";
            html += "<tr>";
            html += "<td align=\"right\"><b>" + getString(R.string.buchungscode) + "</b></td>";
            // Values that come from the order or the DB pass through htmlText, so characters such
            // as < or & display as text instead of acting as markup.
            html += "<td style=\"padding-left:5px\">" + htmlText(mBest.abholCode) + "</td>";
            abholCode = mBest.abholCode;
            html += "</tr>";
            html += "<tr>";
            html += "<td align=\"right\"><b>" + getString(R.string.anzahlKarten) + "</b></td>";
            // Ticket count is shown as a range built from the minMax format resource with the
            // minimum and maximum requested.
            html += "<td style=\"padding-left:5px\">" + String.format(getString(R.string.minMax), mBest.minReqKarten, mBest.maxReqKarten) + "</td>";
            html += "</tr>";

            // waehrungsformat ohne waehrungssymbol
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            DecimalFormat df = (DecimalFormat) nf;
            DecimalFormatSymbols dfsymbols = df.getDecimalFormatSymbols();
            dfsymbols.setCurrencySymbol("");
            df.setDecimalFormatSymbols(dfsymbols);

            html += "<tr>";
            html += "<td align=\"right\"><b>" + getString(R.string.akzeptPreis) + "</b></td>";
            // Prices render as "€ min - € max" in a single cell.
            html += "<td style=\"padding-left:5px\">\u20ac " + nf.format(mBest.preisMin) + " - " + "\u20ac " + nf.format(mBest.preisMax) + "</td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td align=\"right\"><b>" + getString(R.string.speatesteZuteilung) + "</b></td>";
            html += "<td style=\"padding-left:5px\">" + com.melberen.culturalllibrary.CalendarUtil.formatCalendar(mBest.acceptUntil, this) + "</td>";
            html += "</tr>";

            // bonuspunkte
            if (mBest.bonuspunkte > 0) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.GeboteneBonuspunkteLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + mBest.bonuspunkte + "</td>";
                html += "</tr>";
            }

            // einzelplaetze ?
            if (mBest.singlePlace && mBest.maxReqKarten > 1) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.Einzelplaetze) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + getString(R.string.ja) + "</td>";
                html += "</tr>";
            }

            // randplatz
            if (!mBest.randplatz.equals("")) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.RandplatzLabel) + "</b></td>";
                // randplatz "R" shows the right text and "L" the left text; any other non-empty
                // value shows the generic yes text.
                if (mBest.randplatz.equals("R")) {
                    html += "<td style=\"padding-left:5px\">" + getString(R.string.rechts) + "</td>";
                } else if (mBest.randplatz.equals("L")) {
                    html += "<td style=\"padding-left:5px\">" + getString(R.string.links) + "</td>";
                } else {
                    html += "<td style=\"padding-left:5px\">" + getString(R.string.ja) + "</td>";
                }
                html += "</tr>";
            }

            // fussfrei
            if (mBest.fussfrei) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.fussfreiLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + getString(R.string.ja) + "</td>";
                html += "</tr>";
            }

            // erste reihe?
            if (mBest.reihe1) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.ersteReiheLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + getString(R.string.ja) + "</td>";
                html += "</tr>";
            }

            // eingeschraenkte sicht?
            if (mBest.restrictedView) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.eingeschraenkteSichtLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + getString(R.string.ja) + "</td>";
                html += "</tr>";
            }

            // stehplaetze?
            if (mBest.stehplaetze) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.StehplaetzeLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + getString(R.string.ja) + "</td>";
                html += "</tr>";
            }
            // pruefen, ob ein Aktionscode gelistet ist
            if (!mBest.aktionscode.equals("")) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.AktionscodeLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + htmlText(mBest.aktionscode) + "</td>";
                html += "</tr>";
            }
            // pruefen, ob Premiere gelistet ist
            if (!mBest.premiere.equals("")) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.PremiereLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + htmlText(mBest.premiere) + "</td>";
                html += "</tr>";
            }
            // pruefen, ob zugesagte Karten gelistet sind
            if (mBest.anzahlZugesagt > 0) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.zugesagteKartenLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + mBest.anzahlZugesagt + "</td>";
                html += "</tr>";
            }

            // status der eigenschaften
            ArrayList<BestellungEigenschaften> myEigenschaftenList = db.getEigenschaftenZuBestellung(id);
            if (myEigenschaftenList.size() > 0) {
                // For each property, praefix J shows the "only such" text and N shows the "none
                // such" text. Entries with any other praefix get no row at all.
                for (BestellungEigenschaften item : myEigenschaftenList) {
                    if (item.praefix.equals("J") || item.praefix.equals("N")) { // nur ja oder nein anzeigen!
                        html += "<tr>";
                        html += "<td align=\"right\"><b>" + htmlText(item.bezeichnung) + "</b></td>";
                        if (item.praefix.equals("J")) {
                            html += "<td style=\"padding-left:5px\">" + getString(R.string.nurSolche) + "</td>";
                        }
                        else { // praefix ist N
                            html += "<td style=\"padding-left:5px\">" + getString(R.string.keineSolchen) + "</td>";
                        }
                        html += "</tr>";
                    }
                }
            }

            // platzarten
            ArrayList<Platzart> myPlatzartenList = db.getPlatzartenZuBestellung(id);
            if (myPlatzartenList.size() > 0) {
                String platzartenTxt = "";
                String seiteStr;
                // Seat types are joined into one cell with <br>. seite "L" gives the left text and
                // any other value the right text, so entries A/L and B/R give A plus left, a line
                // break, then B plus right.
                for (Platzart item : myPlatzartenList) {
                    if (!platzartenTxt.equals("")) {
                        platzartenTxt += "<br>";
                    }
                    platzartenTxt += htmlText(item.bezeichnung) + " ";
                    if (item.seite.equals("L")) {
                        seiteStr = getString(R.string.links);
                    }
                    else {
                        seiteStr = getString(R.string.rechts);
                    }
                    platzartenTxt += seiteStr;
                }
                html += "<tr>";
                // valign top keeps the label aligned with the first line of the possibly
                // multi-line seat-type cell.
                html += "<td valign=\"top\" align=\"right\"><b>" + getString(R.string.akzeptPlatzarten) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + platzartenTxt + "</td>";
                html += "</tr>";
            }

            // zahlart
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.ZahlartLabel) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + htmlText(mBest.zahlart) + "</td>";
                html += "</tr>";
            // pruefen, ob Ablaufdatum gelistet ist
            if (!mBest.ablaufDatumKreditKarte.equals("")) {
                html += "<tr>";
                html += "<td align=\"right\"><b>" + getString(R.string.AblaufdatumKreditkarte) + "</b></td>";
                html += "<td style=\"padding-left:5px\">" + htmlText(mBest.ablaufDatumKreditKarte) + "</td>";
                html += "</tr>";
            }
            html += "</table>";

            myWebView = (WebView) findViewById(R.id.bestellungWebview);
            // The table is wrapped in HtmlUtil's head and foot and loaded as UTF-8 HTML with a
            // null base URL. A failure here is logged by this inner catch, and the rest of
            // onCreate still runs.
            try {
                String fullCont = "";
                fullCont += HtmlUtil.getHeadWithFonts();
                fullCont += "<p style=\"font-family:\'georgia\';margin-left:10px;\">";
                fullCont += html;
                fullCont += "</p>";
                fullCont += HtmlUtil.getFoot();
                myWebView.loadDataWithBaseURL(null, fullCont, "text/html", "UTF-8", null);
            } catch (Exception ex) {
                CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                                Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
            // Settings are applied after the content was handed to loadDataWithBaseURL. MyBrowser
            // is installed as the client, and userAgentStr is appended to the default user agent.
            webSettings = myWebView.getSettings();
            myWebView.setWebChromeClient(new WebChromeClient());
            mBrowser = new MyBrowser();
            myWebView.setWebViewClient(mBrowser);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + userAgentStr);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setAppCacheEnabled(true);
            // Default font size is 16 plus the user's text increase; for example, an increase of 2
            // gives 18.
            webSettings.setDefaultFontSize(16 + (int) TextUtil.getTextIncreaseByPref(this)); // browser default schriftgroesse aendern
            // Hardware layer from KitKat on, software layer on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // setAllowUniversalAccessFromFileURLs exists from Jelly Bean on, so the call is
            // version-guarded and kept in allowUniversalAccess under @TargetApi.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                allowUniversalAccess();
            }
            // This one ProgressDialog is reused by bestellungStornieren, which configures it and
            // hands it to the cancel task.
            progress = new ProgressDialog(this);
            // Optionen-Button, falls man Bestellung aendern oder stornieren will
            optionenButton = (Button) findViewById(R.id.bestellungAktionen);
            // The server-wait note starts hidden and is shown only for an order whose cancel is
            // already pending.
            TextView myTV = (TextView) findViewById(R.id.serverWartenHinweis);
            myTV.setVisibility(View.GONE);
            // nur moeglich, wenn heutiges datum noch nicht spaeter ist als vorstellung

            GregorianCalendar mCalVorst = com.melberen.culturalllibrary.CalendarUtil.calendarFromString(DateUtil.convertPkPassDatum((String) infoHash.get("datum"), this) + " " + DateUtil.convertPkPassUhrzeit((String) infoHash.get("datum"), this), "Europe/Vienna",  this);

            // Options are offered only while the performance is still ahead and no cancel is
            // pending. An order flagged by bestellungStornieren therefore shows the wait note here
            // when it is reopened.
            if ((DateUtil.isBefore((GregorianCalendar) GregorianCalendar.getInstance(), mCalVorst)) && !mBest.istStornoInit) {
                optionenButton.setAllCaps(false);
                optionenButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, optionenButton.getTextSize()));
                // In maintenance mode (WartungAktiv), the button stays visible with a notice text
                // in black but gets no click listener.
                if (sharedPref.getBoolean("WartungAktiv", false)) {
                    optionenButton.setTextColor(ContextCompat.getColor(this, R.color.black));
                    optionenButton.setText(getString(R.string.AendernStornierenWartung));
                }
                else {
                    optionenButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            showOptionenDialog();
                        }
                    });
                    optionenButton.setBackgroundColor(MainActivity.burgfarbe);
                }
            }
            else {
                // INVISIBLE keeps the button's space in the layout. A pending cancel switches to
                // GONE so the wait note takes its place.
                optionenButton.setVisibility(View.INVISIBLE);
                optionenButton.setEnabled(false);
                if (mBest.istStornoInit) {
                    optionenButton.setVisibility(View.GONE);
                    myTV.setVisibility(View.VISIBLE);
                    myTV.setTypeface(TypefaceUtil.openSans);
                    myTV.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, myTV.getTextSize()));
                    myTV.setText(getString(R.string.StornoBestellungWartenServer));
                }
            }
            Button myLeftButton = (Button) findViewById(R.id.bestellungLinks);
            // Each arrow appears only when getPreviousId or getNextId finds a neighbour; otherwise
            // it is hidden and disabled.
            if (!getPreviousId().equals("")) {
                myLeftButton.setText("<");
                myLeftButton.setBackgroundColor(MainActivity.burgfarbe);
                myLeftButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showPreviousBestellung();
                    }
                });
            } else {
                myLeftButton.setVisibility(View.INVISIBLE);
                myLeftButton.setEnabled(false);
            }
            Button myRightButton = (Button) findViewById(R.id.bestellungRechts);
            if (!getNextId().equals("")) {
                myRightButton.setBackgroundColor(MainActivity.burgfarbe);
                myRightButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showNextBestellung();
                    }
                });
            } else {
                myRightButton.setVisibility(View.INVISIBLE);
                myRightButton.setEnabled(false);
            }
        }
        catch (Exception ex) {
            // Any failure in onCreate is only logged and leaves the screen partly filled. The log
            // call records the class name after its last dot, plus the method and line of frame 2
            // of the current thread's stack trace, as every handler here does.
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                x2 = ev.getX();
                float deltaX = x2 - x1;

                // Example: down at x=400 and up at x=200 give deltaX -200. Since 200 > 150 and x1
                // > x2, the next order opens. A 100-pixel move does nothing.
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (x1 > x2) {
                        // right to left swipe
                        showNextBestellung();
                    } else {
                        showPreviousBestellung();
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens the following id in a new instance of this activity and finishes the current one, so
     * paging replaces the screen rather than stacking instances. With no next id, an OK dialog
     * reports that there is no further order.
     */
    public void showNextBestellung() {
        try {
            String nextId = getNextId();
            if (!nextId.equals("")) {
                Intent myIntent = new Intent(this, BestellungActivity.class);
                // ActivityOptions.makeCustomAnimation needs API 16, hence the version check; older
                // devices start the activity without the custom animation.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // The id text from the list must parse as a long; a parse failure falls into
                    // the outer catch and is logged.
                    myIntent.putExtra("dbid", Long.parseLong(nextId));
                    myIntent.putExtra("connectedIdList", connectedIdList);
                    try {
                        startActivity(myIntent,
                                ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left_right,
                                        R.anim.animation_left_right2).toBundle());
                        finish();
                    } catch (Exception ex) {
                        CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO",
                                Thread.currentThread().getStackTrace()[2].getClassName()
                                        .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                Thread.currentThread().getStackTrace()[2].getMethodName(),
                                Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
                else {
                    myIntent.putExtra("dbid", Long.parseLong(nextId));
                    myIntent.putExtra("connectedIdList", connectedIdList);
                    startActivity(myIntent);
                    finish();
                }
            }
            else {
                // keine weitere bestellung
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        burgDialog.dismiss();
                    }
                };
                burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeineWeitereBestellung),
                        getString(R.string.ok), listener, null, null);
                burgDialog.show();
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Mirror of showNextBestellung, using getPreviousId and the opposite animation pair.
     */
    public void showPreviousBestellung() {
        try {
            String prevId = getPreviousId();
            if (!prevId.equals("")) {
                Intent myIntent = new Intent(this, BestellungActivity.class);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    myIntent.putExtra("dbid", Long.parseLong(prevId));
                    myIntent.putExtra("connectedIdList", connectedIdList);
                    try {
                        startActivity(myIntent,
                                ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_right_left,
                                        R.anim.animation_right_left2).toBundle());
                        finish();
                    }
                    catch (Exception ex) {
                        CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO",
                                Thread.currentThread().getStackTrace()[2].getClassName()
                                        .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                                Thread.currentThread().getStackTrace()[2].getMethodName(),
                                Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
                else {
                    myIntent.putExtra("dbid", Long.parseLong(prevId));
                    myIntent.putExtra("connectedIdList", connectedIdList);
                    startActivity(myIntent);
                    finish();
                }
            }
            else {
                // keine weitere bestellung
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        burgDialog.dismiss();
                    }
                };
                burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeineWeitereBestellung),
                        getString(R.string.ok), listener, null, null);
                burgDialog.show();
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Returns the id after the current one, or an empty string when the current id is last or the
     * lookup throws.
     */
    public String getNextId() {
        String nextId = "";
        try {
            String idStr = id.toString();
            // Searching "|id|" in "|list|" matches whole entries only (12 is not found inside 112);
            // the index found is the id's position in the unpadded list.
            int mIndex = ("|" + connectedIdList + "|").indexOf("|" + idStr + "|");
            // Example: for list "5|12|112" and id 12, the index is 2 and 2+2+1=5 < 8, so
            // substring(5) gives "112", returned whole. For id 112, the index is 5 and 9 is not
            // below 8, so the result stays empty.
            if ((mIndex + idStr.length() + 1) < connectedIdList.length()) {
                nextId = connectedIdList.substring(mIndex + idStr.length() + 1);
                // When more ids follow, only the text up to the next separator is kept.
                int nextSeperatorIndex = nextId.indexOf("|");
                if (nextSeperatorIndex > 0) {
                    nextId = nextId.substring(0, nextSeperatorIndex);
                }
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
        return nextId;
    }
    /**
     * Returns the id before the current one, or an empty string when the current id is at index 0
     * or the lookup throws.
     */
    public String getPreviousId() {
        String prevId = "";
        try {
            String idStr = id.toString();
            int mIndex = ("|" + connectedIdList + "|").indexOf("|" + idStr + "|");
            if (mIndex > 0) {
                // Example: for list "5|12|112" and id 112, the index is 5 and substring(0,4) is
                // "5|12"; its last "|" is at 1, so "12" is returned. For id 12, substring(0,1) is
                // "5", which has no separator and is returned as is.
                prevId = connectedIdList.substring(0, mIndex - 1);
                int prevSeperatorIndex = prevId.lastIndexOf("|");
                if (prevSeperatorIndex > 0) {
                    prevId = prevId.substring(prevSeperatorIndex + 1);
                }
            }
        } catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
        return prevId;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void allowUniversalAccess() {
        try {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        } catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    // Optionen-Dialog, falls man Bestellung aendern oder stornieren will
    protected void showOptionenDialog() {
        // Builds the options dialog from bestellung_aktionen_dialog on each opening and stores it
        // in optionenDialog, which all its click listeners dismiss.
        try {
            AlertDialog.Builder optionenBuilder = new AlertDialog.Builder(this);
            optionenBuilder.setCancelable(true);

            View dialogView = getLayoutInflater().inflate(R.layout.bestellung_aktionen_dialog, null);
            optionenBuilder.setView(dialogView);
            optionenDialog = optionenBuilder.create();

            TextView closeX = (TextView) dialogView.findViewById(R.id.closeX);
            closeX.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.helveticaBold);
            closeX.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, closeX.getTextSize()));
            closeX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionenDialog.dismiss();
                }
            });

            aendernTextView = (TextView) dialogView.findViewById(R.id.bestellungAendernTextView);
            aendernTextView.setTypeface(TypefaceUtil.openSans);
            // The change item dismisses first, then calls bestellungAendern, which finishes this
            // activity.
            aendernTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionenDialog.dismiss();
                    bestellungAendern();
                }
            });
            aendernTextView.setBackgroundColor(MainActivity.burgfarbe);
            aendernTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, aendernTextView.getTextSize()));

            stornierenTextView = (TextView) dialogView.findViewById(R.id.stornoBisTextView);
            stornierenTextView.setTypeface(TypefaceUtil.openSans);
            stornierenTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, stornierenTextView.getTextSize()));
            // This listener only closes the dialog. prepareStornoBisText replaces it with the
            // cancel flow when the deadline has not yet passed.
            stornierenTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionenDialog.dismiss();
                }
            });

            // je nach datum des storno und gegenwartsdatum setzen:
            prepareStornoBisText(stornoBis);
            // prepareStornoBisText must run after the dialog views are looked up and before show,
            // because it fills stornierenTextView and relabels the button.
            optionenDialog.show();
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    // bestellung aendern
    protected void bestellungAendern() {
        try {
            // Passes the pickup code, an info line of title, date/time and house, the DB id and
            // the id list to BestellungAendernActivity, then finishes this screen.
            Intent myIntent = new Intent(this, BestellungAendernActivity.class);
            myIntent.putExtra("CODE", abholCode);
            myIntent.putExtra("INFO", vorstellungBez + " " + vorstDatumUhrzeit + " " + haus);
            myIntent.putExtra("ID", id);
            myIntent.putExtra("connectedIdList", connectedIdList);
            startActivity(myIntent);
            finish();
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    // bestellung stornieren ueber StornoBestellungTask
    protected void bestellungStornieren() {
        try {
            // The request file and the DB flag are written before the network task starts, so a
            // pending cancel is recorded even if the activity goes away. The flag makes a reopened
            // screen show the wait note instead of options.
            writeReqStornoBestellungFile();
            // bestellstatus auf storno aufgegeben setzen
            CultDbHelper db = new CultDbHelper(mActivity);
            db.setStornoBestellungInit(id, true);

            // The progress dialog is indeterminate and not cancelable, so the user waits for the
            // task's answer.
            progress.setTitle("");
            progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.bestellung_storno_durchfuehren), mActivity));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

            // The task gets this activity twice (as context and as completion listener), the
            // standby id, the session cookie, the user agent suffix, the connection-lost text that
            // the completion handler compares against, and the stored appId, which defaults to
            // "StaatsoperAPP".
            StornoBestellungTask stornoTask = new StornoBestellungTask(this, this, standbyId, progress, MainActivity.cookie, userAgentStr, getString(R.string.leitungUnterbrochen), sharedPref.getString("appId", "StaatsoperAPP"));
            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it
            // on the default serial executor; the empty string is its only parameter.
            stornoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

            // optionen-button ausblenden
            if (optionenButton != null) {
                optionenButton.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    protected void writeReqStornoBestellungFile() {
        try {
            // Example: id 42 writes "42" into reqBestellungstorno_42.txt through FileUtil, and the
            // name is kept in reqstornoName for the later deleteFile.
            reqstornoName = "reqBestellungstorno_" + id + ".txt";
            FileUtil.writeFile(getApplicationContext(), reqstornoName, "" + id);
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName()
                            .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    @Override
    public void onStornoBestellungTaskCompleted (final String stornoAntwort, Long standbyIdValue) { // antwort ist ok oder nicht ok
        // je nach stornoantwort wird die bestellung geloescht
        try {
            CultDbHelper db = new CultDbHelper(mActivity);
            String msg = "";
            // "ok" deletes the order and the request file; any other answer (also a broken
            // connection, so the cancel can be tried again) clears the flag and removes the file.
            if (stornoAntwort.equals("ok")) {
                msg = getString(R.string.BestellungWurdeStorniert);
                db.deleteBestellung(id);
                deleteFile(reqstornoName);
            }
            else if (stornoAntwort.equals(getString(R.string.leitungUnterbrochen))) {
                msg = getString(R.string.leitungUnterbrochen);
                db.setStornoBestellungInit(id, false);
                deleteFile(reqstornoName);
            }
            else {
                msg = getString(R.string.StornoBestellungNichtMehrMoeglich);
                // aufgegebenen stornoauftrag zuruecksetzen
                db.setStornoBestellungInit(id, false);
                deleteFile(reqstornoName);
            }

            // burg dialog
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishStornoAntwortDialog(stornoAntwort);
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishStornoAntwortDialog(stornoAntwort);
                }
            };
            stornoAntwortDialog = BurgAlertDialog.create(this, msg, null, getString(R.string.ok), listener, null, listener, onCancelListener);
            stornoAntwortDialog.show();
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Final step after the cancel answer. Success goes on to calendar cleanup, which ends the
     * activity, and a lost connection closes the screen. A refused cancel keeps the screen open
     * with the cancel item marked as not possible.
     */
    protected void finishStornoAntwortDialog(String stornoAntwort) {
        try {
            if (stornoAntwort.equals("ok")) {
                // dialog schliessen
                stornoAntwortDialog.dismiss();
                // kalendereintrag loeschen
                checkCalendarEntryAfterStorno();
            }
            else { // storno geht doch nicht mehr
                // stornierenTextView stays null until the options dialog has been built once,
                // hence the check.
                if (stornierenTextView != null) {
                    stornierenTextView.setText(getString(R.string.stornoNichtMoeglich));
                }
                // dialog schliessen
                stornoAntwortDialog.dismiss();
                // bei unterbrochener leitung activity beenden
                if (stornoAntwort.equals(getString(R.string.leitungUnterbrochen))) {
                    finish();
                }
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    // nach storno kalendereintrag der vorstellung loeschen
    protected void checkCalendarEntryAfterStorno() {
        try {
            // Without WRITE_CALENDAR granted, no permission request is made and the activity
            // simply finishes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                deleteVorstCalendarEntry();
            }
            else {
                finish(); // jetzt kein kalendereintrag möglich
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    // gibt es in der bestellliste noch weitere bestellungen?
    protected boolean vorstHasMoreOrders() {
        // True when a neighbour exists on either side in connectedIdList.
        return (!getNextId().equals("") || !getPreviousId().equals(""));
    }

    /**
     * pref_kalender decides the path: "nie" skips the calendar, "immer" (also the default) deletes
     * matches without asking, and any other value asks first. On normal completion every branch
     * ends in finish, either directly or through the question dialog.
     */
    protected void deleteVorstCalendarEntry() {
        try {
            ArrayList<Integer> eventIdList;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String pref = sharedPref.getString("pref_kalender", "immer");
            if (!pref.equals("nie")) {
                // zeitraum der vorstellung aus der anzeigevariablen bestimmen
                GregorianCalendar vorstCal = com.melberen.culturalllibrary.CalendarUtil.calendarFromString(vorstDatumUhrzeit, "Europe/Vienna", this);
                // The search window runs from one minute before the performance to eight hours
                // after that; for example, 19:00 gives 18:59 to 02:59 the next day.
                vorstCal.add(Calendar.MINUTE, -1); // puffer 1 min

                GregorianCalendar vorstEndCal = (GregorianCalendar) vorstCal.clone();
                vorstEndCal.add(Calendar.HOUR_OF_DAY, 8);

                // Each calendar listed in kalender_wahl_list is searched. An empty set yields no
                // matches, and the activity finishes.
                Set<String> mySet = sharedPref.getStringSet("kalender_wahl_list", new HashSet<String>());
                Iterator it = mySet.iterator();
                String kalWahl = "";
                // The title pattern puts % in front of the performance title and between the title
                // and the pickup code.
                String titleContainsString = "%" + vorstellungBez + "%" + abholCode;
                eventIdList = new ArrayList<>(); // eintraege aus allen gewaehlten kalendern sammeln
                while (it.hasNext()) {
                    kalWahl = (String) it.next();
                    ArrayList<Integer> tempIdList = com.melberen.culturalllibrary.CalendarUtil.vorstIsInCalendar(this, vorstCal, vorstEndCal, titleContainsString, kalWahl);// ggf mehrere in einem Kalender
                    if (tempIdList.size() > 0) {
                        eventIdList.addAll(tempIdList);
                    }
                }

                // Matches from all chosen calendars are collected first, so one deletion pass or
                // one question covers them all.
                if (eventIdList.size() > 0) {
                    if (pref.equals("immer")) {
                        for (int i = 0; i < eventIdList.size(); i++) {
                            com.melberen.culturalllibrary.CalendarUtil.deleteCalendarEntry(this, eventIdList.get(i));
                        }
                        finish();
                    }
                    else { // sonst nachfragen
                        askUserForDelete(eventIdList);
                    }
                }
                else {
                    finish(); // kein eintrag in keinem kalender
                }
            }
            else {
                finish(); // nie kalendereintrag
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Yes deletes every collected event and then finishes; No finishes without deleting. Both
     * first close calDelDialog.
     */
    public void askUserForDelete(final ArrayList<Integer> eventIdList) {
        try {
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < eventIdList.size(); i++) {
                        CalendarUtil.deleteCalendarEntry(BestellungActivity.this, eventIdList.get(i));
                    }
                    calDelDialog.dismiss();
                    finish();
                }
            };
            OnClickListener cancelListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    calDelDialog.dismiss();
                    finish();
                }
            };
            calDelDialog = BurgAlertDialog.create(this, null, getString(R.string.KalenderEintragBestellungLoeschenFrage),
                    getString(R.string.ja), listener, getString(R.string.nein), cancelListener);
            calDelDialog.show();
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Fills the cancel item of the options dialog and relabels optionenButton, depending on
     * whether now is before the cancel deadline.
     */
    public void prepareStornoBisText(GregorianCalendar stornoBis) { // je nach datum des storno und gegenwartsdatum setzen
        try {
            GregorianCalendar now = new GregorianCalendar();
            if (DateUtil.isBefore(now, stornoBis)) {
                // MONTH is zero-based, so 1 is added. Only minutes below 10 get a leading zero;
                // day, month and hour stay unpadded. Example: day 3, MONTH 2, hour 9 and minute 5
                // give "3.3.YYYY 9.05".
                int mMonthVar = stornoBis.get(Calendar.MONTH);
                mMonthVar++;
                String mStornoBis = stornoBis.get(Calendar.DAY_OF_MONTH) + "." + mMonthVar + "." + stornoBis.get(Calendar.YEAR) + " " + stornoBis.get(Calendar.HOUR_OF_DAY) + ".";
                String minuteStr = "" + stornoBis.get(Calendar.MINUTE);
                mStornoBis += (stornoBis.get(Calendar.MINUTE) < 10) ? "0" + minuteStr : minuteStr;
                String stornoMsg = String.format(getString(R.string.StornoBis), mStornoBis);
                if (stornierenTextView != null) {
                    stornierenTextView.setText(stornoMsg);
                    stornierenTextView.setBackgroundColor(MainActivity.burgfarbe);
                    stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
                    // Only while cancelling is still allowed does the item get the confirm flow;
                    // otherwise it keeps the dismiss-only listener set in showOptionenDialog.
                    stornierenTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionenDialog.dismiss();
                            // nachfragen, ob man wirklich stornieren will
                            prepareStornoBestellung();
                        }
                    });
                    stornierenTextView.setVisibility(View.VISIBLE);
                }
                // The button label is updated only here, so it changes when the options dialog is
                // first opened.
                optionenButton.setText(getString(R.string.AendernStornieren));
            }
            else {
                // storno nicht moeglich:
                if (stornierenTextView != null) {
                    stornierenTextView.setVisibility(View.VISIBLE);
                    stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
                    stornierenTextView.setText(getString(R.string.stornoNichtMoeglich));
                }
                optionenButton.setText(getString(R.string.Aendern));
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    protected void prepareStornoBestellung() {
        try {
            // Checks for a network connection before asking for confirmation. Without one, an info
            // dialog says cancelling is not possible, and no file or flag is written.
            if (NetworkUtil.isConnectionAvailable(this)) {
                // nach bestaetigung bestellung stornieren
                OnClickListener confirmClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Yes dismisses and starts bestellungStornieren; No only dismisses the
                        // confirmation.
                        confirmStornoDialog.dismiss();
                        bestellungStornieren();
                    }
                };
                OnClickListener cancelClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmStornoDialog.dismiss();
                    }
                };
                confirmStornoDialog = BurgAlertDialog.create(this, getString(R.string.BestellungStornierenUeberschrift), getString(R.string.BestellungStornierenMessage),
                        getString(R.string.ja), confirmClick, getString(R.string.nein), cancelClick);
                confirmStornoDialog.show();
            }
            else {
                // keine netzverbindung
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        burgDialog.dismiss();
                    }
                };
                burgDialog = BurgAlertDialog.create(this, null, getString(R.string.StornierenNichtMoeglich),
                        getString(R.string.ok), listener, null, null);
                burgDialog.show();
            }
        }
        catch (Exception ex) {
            CultLogger.addRecordToLog("Bestellung ANZEIGE Exception = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(
                            Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    private static String htmlText(Object value) {
        // Turns any value into text with String.valueOf, so null becomes "null", then escapes it
        // with TextUtils.htmlEncode for the generated table.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Installed in onCreate as the WebView's client; its only override keeps the generated order
     * page as the WebView's sole content.
     */
    protected class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true; // keine links in der webview laden
        }
    }
}
