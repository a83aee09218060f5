/*
 * Displays one stored invoice or credit note as an HTML-formatted on-screen document. onCreate
 * reads the header values, line items and payment rows from the launching Intent's extras, and
 * looks up the title, vendor address and organiser texts in CultDbHelper by fileName. It then
 * fills fixed layout views and inflates each list adapter's rows straight into LinearLayouts
 * inside a zoomable ScrollView. Touches go first to the normal view hierarchy, then to a
 * pinch-zoom detector that rescales the ScrollView between 1x and about 3.3x. The print button
 * hands the same fileName to PrintRechnungActivity.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.RechnungAnzeigeIntentExtras;
import com.melberen.culturalllibrary.RechnungBaseListViewAdapter;
import com.melberen.culturalllibrary.RechnungDetail;
import com.melberen.culturalllibrary.RechnungDetailListViewAdapter;
import com.melberen.culturalllibrary.RechnungVeranstalterListViewAdapter;
import com.melberen.culturalllibrary.RechnungZahlartPreisListViewAdapter;
import com.melberen.culturalllibrary.StringUtil;
import com.melberen.culturalllibrary.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RechnungAnzeigeActivity extends NavigationDrawerActivity {

    /**
     * Key of the invoice record: CultDbHelper looks up title, vendor number and vendor data by it,
     * and drucken passes it on to the print screen; it stays "" if the Intent has no extras.
     */
    String fileName = "";
    TextView zurueckView, druckenButton;
    GestureDetector gestureDetector;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Inverse zoom factor, clamped to 0.3..1 by onScale; the view is drawn at 1/mScale, so 1 is
     * unzoomed and 0.3 is about 3.33x.
     */
    private float mScale = 1f;

    /**
     * Kept so the anonymous scale listener can pass this Activity as the logging context.
     */
    Activity mActivity;


    /**
     * Builds the whole document once, top to bottom: title and original/duplicate marker, vendor
     * block, base info, line items with organiser footnotes, totals, delivery and payment rows,
     * extra notes, organiser notes, then buttons and gesture detectors; any exception is logged
     * and leaves the screen as far as it was built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String gesamtAnzahl = "";
        String gesamtSummeNetto = "";
        String gesamtMwst = "";
        String gesamtSumme = "";
        ArrayList<String> rdListe = new ArrayList<String>();
        HashMap<Long, Integer> veranstNumbersMap = new HashMap<>();
        ArrayList<Long> veranstNumbersList = new ArrayList<>();
        String anrede ="";
        String name ="";
        String adr1 ="";
        String adr2 ="";
        String kundennummer ="";
        String benutzername ="";
        String RechnungsNummer ="";
        String Geschaeftsfall ="";
        String Buchungscode ="";
        String rDatum ="";
        String zustellart = "";
        String zusatzInfo = "";
        // "0" marks an original; any other value is shown as the duplicate number.
        String duplikat = "0";
        ArrayList<String> zahlartListe = new ArrayList<String>();
        ArrayList<String> zahlartPreisListe = new ArrayList<String>();


        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rechnunganzeige);

            onCreateDrawer();
            mActivity = this;

            // Without extras every value keeps its default above; a single missing key makes
            // getString return null for that value.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {

                gesamtAnzahl = extras.getString("GESAMT_ANZAHL");
                gesamtSummeNetto = extras.getString("GESAMT_SUMME_NETTO");
                gesamtMwst = extras.getString("GESAMT_MWST");
                gesamtSumme = extras.getString("GESAMT_SUMME");
                rdListe = extras.getStringArrayList("RDLISTE");
                anrede = extras.getString("ANREDE");
                name = extras.getString("NAME");
                adr1 = extras.getString("ADR1");
                adr2 = extras.getString("ADR2");
                kundennummer = extras.getString("KUNDENNUMMER");
                benutzername = extras.getString("BENUTZERNAME");
                RechnungsNummer = extras.getString("RECHNUNGSNUMMER");
                Geschaeftsfall = extras.getString("GESCHAEFTSFALL");
                Buchungscode = extras.getString("BUCHUNGSCODE");
                rDatum = extras.getString("RDATUM");
                zustellart = extras.getString("ZUSTELLART");
                zahlartListe = extras.getStringArrayList("ZAHLARTLISTE");
                zahlartPreisListe = extras.getStringArrayList("ZAHLARTPREISLISTE");
                zusatzInfo = extras.getString("ZUSATZINFO");
                fileName = extras.getString("FILENAME");
                // A missing DUPLIKAT key yields null here, which the check below turns back into
                // "0".
                duplikat = extras.getString("DUPLIKAT");

            }

            // The title decides the document kind: it is compared with the Rechnung string
            // resource to tell an invoice from a credit note.
            CultDbHelper cDb = new CultDbHelper(this);
            String rgText = cDb.getTitelFromRechnung(fileName);
            TextView titelText = (TextView) this.findViewById(R.id.titel);
            titelText.setText(rgText);
            titelText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            // Guards the equals call below against a missing extra; for example "0" shows the
            // Original text, while "2" shows the Duplikat text followed by " 2".
            if (duplikat == null) {
                duplikat = "0";
            }
            String duplikatText;
            if (duplikat.equals("0")) {
                duplikatText = getString(R.string.Original);
            } else {
                duplikatText = getString(R.string.Duplikat) + " " + duplikat;
            }

            TextView duplikatTextView = (TextView)this.findViewById(R.id.duplikat);
            duplikatTextView.setText(duplikatText);
            duplikatTextView.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            // aktAktion is inherited; on a credit note the original/duplicate marker is hidden,
            // and further down so is the delivery method.
            if (rgText.equals(getString(R.string.Rechnung))) {
                aktAktion = getString(R.string.RechnungDetails);
            } else {
                aktAktion = getString(R.string.GutschriftDetails);
                duplikatTextView.setVisibility(View.GONE);
            }


            // A value above zero means the document names a vendor whose address block is filled
            // from the database; otherwise the vendor views keep their layout text.
            Long vNum = cDb.getVendorNumFromRechnung(fileName);

            TextView cultNameText = (TextView) this.findViewById(R.id.cultName);
            cultNameText.setTypeface(TypefaceUtil.georgia);

            TextView cultAdr1Text = (TextView) this.findViewById(R.id.cultAdr1);
            cultAdr1Text.setTypeface(TypefaceUtil.georgia);

            TextView cultAdr2Text = (TextView) this.findViewById(R.id.cultAdr2);
            cultAdr2Text.setTypeface(TypefaceUtil.georgia);

            TextView cultLandText = (TextView) this.findViewById(R.id.cultLand);
            cultLandText.setTypeface(TypefaceUtil.georgia);

            TextView cultFaxText = (TextView) this.findViewById(R.id.cultFax);
            cultFaxText.setTypeface(TypefaceUtil.georgia);

            TextView cultKundenServiceText = (TextView) this.findViewById(R.id.cultKundenService);
            cultKundenServiceText.setTypeface(TypefaceUtil.georgia);

            TextView cultEmailText = (TextView) this.findViewById(R.id.cultEmail);
            cultEmailText.setTypeface(TypefaceUtil.georgia);

            TextView cultDomainText = (TextView) this.findViewById(R.id.cultDomain);
            cultDomainText.setTypeface(TypefaceUtil.georgia);

            TextView cultUIDText = (TextView) this.findViewById(R.id.cultUID);
            cultUIDText.setTypeface(TypefaceUtil.georgia);

            // ********************* Veranstalter Daten ************************

            if (vNum > 0) {

                // The map is read only by the keys used below; plz and ort share one line, e.g.
                // "1010" and "Wien" give "1010 Wien".
                HashMap<String, String> vendor = cDb.getVendor(vNum);
                cultNameText.setText(vendor.get("nName"));
                cultAdr1Text.setText(vendor.get("str"));
                cultAdr2Text.setText(vendor.get("plz") + " " + vendor.get("ort"));
                cultLandText.setText(vendor.get("land"));

                // Builds "<Fax>: <country code> <area code> <number>", and appends " -
                // <extension>" only when durchwahl2 is not empty.
                String faxText = getString(R.string.Fax) + ": " + vendor.get("landVorwahl2")
                        + " " + vendor.get("vorwahl2") + " " + vendor.get("tel2");

                if (!vendor.get("durchwahl2").equals("")) {
                    faxText += " - " + vendor.get("durchwahl2");
                }

                cultFaxText.setText(faxText);

                // The customer-service line is hidden whenever vendor data is shown.
                cultKundenServiceText.setVisibility(View.GONE);

                String emailText = getString(R.string.e_mailLabel) + " " + vendor.get("email");
                cultEmailText.setText(emailText);

                cultDomainText.setText(vendor.get("wwwAdr"));

                String uidText = getString(R.string.UID) + ": " + vendor.get("uid");
                cultUIDText.setText(uidText);
            }


            // ************************ Basisinformation ***************************** //

            LinearLayout basisListe = findViewById(R.id.rechnungBaseListe);

            // Six rows with ids 0 to 5: col1 carries the customer's salutation, name and two
            // address lines, and col2/col3 carry label/value pairs beside them; longer texts are
            // wrapped by formatMaxLen at 25 characters with <br>.
            ArrayList<HashMap<String, String>> mylistBase = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> mapBase = new HashMap<String, String>();
            mapBase.put("col1", "");
            mapBase.put("col2", getString(R.string.KundennummerLabel));
            mapBase.put("col3", kundennummer);
            mapBase.put("id", new String(Integer.toString(0)));
            mylistBase.add(mapBase);

            HashMap<String, String> map1Base = new HashMap<String, String>();
            map1Base.put("col1", anrede);
            map1Base.put("col2", getString(R.string.BenutzernameLabel));
            map1Base.put("col3", StringUtil.formatMaxLen(benutzername, 25, "<br>"));
            map1Base.put("id", new String(Integer.toString(1)));
            mylistBase.add(map1Base);

            HashMap<String, String> map2Base = new HashMap<String, String>();
            map2Base.put("col1", StringUtil.formatMaxLen(name, 25, "<br>"));
            map2Base.put("col2", getString(R.string.RechnungsnummerLabel));
            map2Base.put("col3", RechnungsNummer);
            map2Base.put("id", new String(Integer.toString(2)));
            mylistBase.add(map2Base);

            HashMap<String, String> map3Base = new HashMap<String, String>();
            map3Base.put("col1", StringUtil.formatMaxLen(adr1, 25, "<br>"));
            map3Base.put("col2", getString(R.string.GeschaeftsfallLabel));
            map3Base.put("col3", Geschaeftsfall);
            map3Base.put("id", new String(Integer.toString(3)));
            mylistBase.add(map3Base);

            HashMap<String, String> map4Base = new HashMap<String, String>();
            map4Base.put("col1", StringUtil.formatMaxLen(adr2, 25, "<br>"));
            // Buchungscode arrives as text, and the literal "null" text means no booking code, so
            // that row keeps only the address part and leaves label and value empty.
            if (Buchungscode.equalsIgnoreCase("null")) {
                map4Base.put("col2", "");
                map4Base.put("col3", "");
            } else {
                map4Base.put("col2", getString(R.string.BuchungscodeLabel));
                map4Base.put("col3", Buchungscode);
            }
            map4Base.put("id", new String(Integer.toString(4)));
            mylistBase.add(map4Base);

            HashMap<String, String> map5Base = new HashMap<String, String>();
            map5Base.put("col1", "");
            map5Base.put("col2", getString(R.string.DatumLabel));
            map5Base.put("col3", rDatum);
            map5Base.put("id", new String(Integer.toString(5)));
            mylistBase.add(map5Base);

            RechnungBaseListViewAdapter basisListAdapter = new RechnungBaseListViewAdapter(this, mylistBase);

            // Each row is created with no recycled view and no parent and added to the
            // LinearLayout, so all rows are laid out at once inside the ScrollView instead of in a
            // scrolling list.
            for (int baseI = 0; baseI < basisListAdapter.getCount(); baseI++) {
                View item = basisListAdapter.getView(baseI, null, null);
                basisListe.addView(item);
            }

            // ************************** Ende Basisinformation ************************** //


            // ************************ Ticketdetails ***************************** //

            // **** Rechnungsdetails Kopf ****

            TextView vorstellungText = (TextView) this.findViewById(R.id.vorstellungHead);
            vorstellungText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            TextView anzahlText = (TextView) this.findViewById(R.id.anzahlHead);
            anzahlText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            TextView summeNettoText = (TextView) this.findViewById(R.id.summeNettoHead);
            summeNettoText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            TextView prozentText = (TextView) this.findViewById(R.id.prozentHead);
            prozentText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            TextView mwstText = (TextView) this.findViewById(R.id.mwstHead);
            mwstText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            TextView summeText = (TextView) this.findViewById(R.id.summeHead);
            summeText.setTypeface(TypefaceUtil.openSans, Typeface.BOLD);

            LinearLayout detailListe = findViewById(R.id.rechnungDetailListe);

            // z numbers the detail rows from 0; veranstZahl is the last footnote number given to
            // an organiser.
            RechnungDetail rd = null;
            int z = 0;
            int veranstZahl = 0;

            ArrayList<HashMap<String, String>> mylistDetail = new ArrayList<HashMap<String, String>>();

            if (rdListe != null) {

                Iterator<String> iterator = rdListe.iterator();

                while (iterator.hasNext()) {
                    String rdxml = iterator.next();
                    // Each entry of rdListe is one line item in the text format that
                    // RechnungDetail parses.
                    rd = new RechnungDetail(rdxml);

                    HashMap<String, String> mapDetail = new HashMap<String, String>();

                    // Venue and performance title are wrapped at 20 characters, then date and time
                    // follow on their own lines.
                    String vorstellungAnzeige = StringUtil.formatMaxLen(rd.getHaus(), 20, "<br>") + "<br>" + StringUtil.formatMaxLen(rd.getVorstellung(), 20, "<br>");
                    vorstellungAnzeige = vorstellungAnzeige + "<br>" + rd.getVdatum() + "<br>" + rd.getUhrzeit() + " " + getString(R.string.Uhr);

                    // Fußnotennummer je Veranstalter
                    if (rd.getVeranstNum() > 0) {
                        // Organisers get footnote numbers in order of first appearance; for the
                        // organiser numbers 7, 3, 7 the rows are marked 1), 2), 1), and
                        // veranstNumbersList keeps 7 and 3 in that order for the notes at the
                        // bottom.
                        if (!veranstNumbersMap.containsKey(rd.getVeranstNum())) {
                            veranstZahl++;
                            veranstNumbersMap.put(rd.getVeranstNum(), veranstZahl);
                            veranstNumbersList.add(rd.getVeranstNum());
                            vorstellungAnzeige = vorstellungAnzeige + " <small><sup>" + veranstZahl + ")</sup></small>";
                        } else {
                            int mapVal = veranstNumbersMap.get(rd.getVeranstNum());
                            vorstellungAnzeige = vorstellungAnzeige + " <small><sup>" + mapVal + ")</sup></small>";
                        }
                    }

                    mapDetail.put("vorstellung", vorstellungAnzeige);
                    mapDetail.put("anzahl", rd.getAnzahl());
                    mapDetail.put("summeNetto", rd.getSummeNetto());
                    mapDetail.put("prozent", rd.getProzent());
                    mapDetail.put("mwst", rd.getMwst());
                    mapDetail.put("summe", rd.getSumme());
                    mapDetail.put("id", new String(Integer.toString(z)));
                    mylistDetail.add(mapDetail);

                    z++;
                }
            }

            // Every line item becomes one row, whether or not it has an organiser footnote.
            RechnungDetailListViewAdapter detailListAdapter = new RechnungDetailListViewAdapter(this, mylistDetail);

            for (int detailI = 0; detailI < detailListAdapter.getCount(); detailI++) {
                View item = detailListAdapter.getView(detailI, null, null);
                detailListe.addView(item);
            }

            LinearLayout gesamtLay = findViewById(R.id.gesamtZeile);

            // The totals row reuses the detail adapter so its columns line up with the items; its
            // percent cell is empty and its id 9999 sets it apart from the item ids, which count
            // from 0.
            ArrayList<HashMap<String, String>> mylistGesamt = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> mapGesamt = new HashMap<String, String>();

            mapGesamt.put("vorstellung", getString(R.string.Gesamt));
            mapGesamt.put("anzahl", gesamtAnzahl);
            mapGesamt.put("summeNetto", gesamtSummeNetto);
            mapGesamt.put("prozent", "");
            mapGesamt.put("mwst", gesamtMwst);
            mapGesamt.put("summe", gesamtSumme);
            mapGesamt.put("id", new String(Integer.toString(9999)));

            mylistGesamt.add(mapGesamt);

            RechnungDetailListViewAdapter gesamtListAdapter = new RechnungDetailListViewAdapter(this, mylistGesamt);

            for (int gesamtI = 0; gesamtI < gesamtListAdapter.getCount(); gesamtI++) {
                View item = gesamtListAdapter.getView(gesamtI, null, null);
                gesamtLay.addView(item);
            }

            TextView zustellartLabelText = (TextView) this.findViewById(R.id.zustellartLabelText);
            zustellartLabelText.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);

            TextView zustellartText = (TextView) this.findViewById(R.id.zustellartText);
            zustellartText.setText(zustellart);
            zustellartText.setTypeface(TypefaceUtil.georgia);

            // Delivery method is shown only on invoices, the same test that chose aktAktion above.
            if (!rgText.equals(getString(R.string.Rechnung))) {
                zustellartLabelText.setVisibility(View.GONE);
                zustellartText.setVisibility(View.GONE);
            }

            // ************************ Ende Ticketdetails ***************************** //

            TextView zahlartLabelText = (TextView) this.findViewById(R.id.zahlartLabelText);
            zahlartLabelText.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);

            LinearLayout zahlartLayout = findViewById(R.id.zahlartListe);

            ArrayList<HashMap<String, String>> mylistZahlart = new ArrayList<HashMap<String,String>>();

            // zahlartPreisListe is read by the same index as zahlartListe, so it must hold at
            // least as many entries. A missing extra leaves the list null and shows no payment
            // rows.
            for (int zA = 0; zahlartListe != null && zA < zahlartListe.size(); zA++) {
                HashMap<String, String> mapZahlart = new HashMap<String, String>();
                mapZahlart.put("preisZahlart", zahlartPreisListe.get(zA));
                mapZahlart.put("zahlartBez", getString(R.string.mit) + " " + zahlartListe.get(zA));

                mylistZahlart.add(mapZahlart);
            }

            RechnungZahlartPreisListViewAdapter zahlartPreisListAdapter = new RechnungZahlartPreisListViewAdapter(this, mylistZahlart);

            for (int detailI = 0; detailI < zahlartPreisListAdapter.getCount(); detailI++) {
                View item = zahlartPreisListAdapter.getView(detailI, null, null);
                zahlartLayout.addView(item);
            }


            // With handleTickets off (it defaults to true) a fixed resource text is appended, with
            // a separating space only if there already is extra info.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("handleTickets", true))
            {
                if (!zusatzInfo.trim().equals("")) {
                    zusatzInfo += " ";
                }
                zusatzInfo += getString(R.string.RechnungKartenAnderesGeraet);
            }

            // The extra-info view is filled only when there is non-blank text; otherwise it keeps
            // its layout content.
            if (!zusatzInfo.trim().equals("")) {
                TextView zusatzinformation = (TextView) this.findViewById(R.id.zusatzinfoText);
                zusatzinformation.setText(zusatzInfo);
                zusatzinformation.setTypeface(TypefaceUtil.georgia);
            }

            // Shown only when at least one line item named an organiser.
            if (veranstNumbersList.size() > 0) {
                TextView leistungErfolgtText = (TextView) this.findViewById(R.id.leistungErfolgtText);
                leistungErfolgtText.setText(getString(R.string.VerkaufErfolgt));
                leistungErfolgtText.setTypeface(TypefaceUtil.georgia);
            }



            LinearLayout veranstListe = findViewById(R.id.rechnungVeranstListe);

            ArrayList<HashMap<String, String>> mylistVeranst = new ArrayList<HashMap<String, String>>();

            // zV numbers only the notes actually added, so ids stay consecutive even when some
            // organisers are skipped.
            int zV = 0;
            Iterator<Long> iteratorVNL = veranstNumbersList.iterator();
            while (iteratorVNL.hasNext()) {
                Long veranstNumber = iteratorVNL.next();

                // Only organisers for which getVeranstIstGemeinn returns true get a note; each
                // keeps the footnote number it got in the item list, so numbers can have gaps,
                // such as 1) and 3).
                if ((veranstNumber > 0) && (cDb.getVeranstIstGemeinn(veranstNumber))){
                    HashMap<String, String> mapVeranst = new HashMap<String, String>();
                    mapVeranst.put("id", new String(Integer.toString(zV)));
                    String veranstText = "<small><sup>" + veranstNumbersMap.get(veranstNumber) + ")</sup></small> ";
                    veranstText += cDb.getVeranstTextFuerRechnung(veranstNumber);
                    mapVeranst.put("veranst", veranstText);
                    mylistVeranst.add(mapVeranst);
                    zV++;
                }
            }


            RechnungVeranstalterListViewAdapter veranstListAdapter = new RechnungVeranstalterListViewAdapter(this, mylistVeranst);

            for (int veranstVI = 0; veranstVI < veranstListAdapter.getCount(); veranstVI++) {
                View item = veranstListAdapter.getView(veranstVI, null, null);
                veranstListe.addView(item);
            }

            zurueckView = (TextView) this.findViewById(R.id.zurueck);
            zurueckView.setText("<");
            // The text size is taken from the current size and adjusted by the user's text-size
            // preference through TextUtil.
            zurueckView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, zurueckView.getTextSize()));
            zurueckView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            druckenButton = (TextView) this.findViewById(R.id.drucken);
            druckenButton.setTypeface(TypefaceUtil.openSans);
            druckenButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, druckenButton.getTextSize()));
            // Uses the app colour held in MainActivity.
            druckenButton.setBackgroundColor(MainActivity.burgfarbe);
            druckenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drucken();
                }
            });

            gestureDetector = new GestureDetector(this, new GestureListener());

            // Pinch handling: scaleSize = 1 - factor, so spreading the fingers lowers mScale and
            // enlarges the view; e.g. mScale 1 and factor 1.2 give mScale 0.8 and an animation
            // from 1/1 = 1 to 1/0.8 = 1.25 around the pinch focus.
            mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    try {
                        float scaleSize = 1 - detector.getScaleFactor();
                        float oldScale = mScale;
                        mScale += scaleSize;
                        if (mScale < 0.3f) { //Minimale Größe (ggf. anpassen)
                            mScale = 0.3f;
                        }
                        if (mScale > 1f) { //maximale Größe (ggf. anpassen)
                            mScale = 1f;
                        }
                        // The animation runs from the previous scale to the new one, both
                        // inverted, so each step continues from the current zoom instead of
                        // starting from 1x.
                        ScaleAnimation scale = new ScaleAnimation(1 / oldScale, 1 / mScale, 1 / oldScale, 1 / mScale, detector.getFocusX(), detector.getFocusY());
                        // Zero duration with fillAfter makes the scale a lasting transform of the
                        // ScrollView rather than a visible animation.
                        scale.setDuration(0);
                        scale.setFillAfter(true);
                        ScrollView zoomLayout = (ScrollView) findViewById(R.id.scrollViewZoom);
                        zoomLayout.startAnimation(scale);
                    } catch (Exception e) {
                        // Frame 2 of the current stack trace provides the class name (without
                        // package), method and line number passed to the log.
                        CultLogger.addRecordToLog("BURG RECHNUNG ANZEIGE onScale Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNG ANZEIGE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

    }

    /**
     * Touches reach the normal views first, so scrolling and buttons keep working, and only then
     * the pinch and gesture detectors.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled;
        try
        {
            super.dispatchTouchEvent(event);
            mScaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // The value returned is the gesture detector's answer to this event, not that of super
            // or of the scale detector.
            handled = gestureDetector.onTouchEvent(event);
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNG ANZEIGE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            // After a failure the event is reported as consumed.
            handled = true;
        }
        return handled;
    }

    // Geste
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector only goes on tracking a gesture whose onDown returned true.
            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return true;
        }
    }

    /**
     * Breaks text into lines of at most 30 characters joined by <br>, cutting at the last space
     * within each 30-character chunk; e.g. with a space at index 25 of a 40-character text the
     * result is the first 25 characters, <br>, and then the remaining 15 starting with that space.
     */
    protected String format30(String text) {

        String formatString = "";

        try
        {
            int behindSpace = 0;

            while (text.length() > 30) {
                behindSpace = text.substring(0, 30).lastIndexOf(" ");
                // With no space, or a space only at index 0, the cut falls at 30; cutting at 0
                // would never shorten the text and the loop would not end.
                if (behindSpace <= 0) {
                    behindSpace = 30;
                }
                formatString += text.substring(0, behindSpace) + "<br>";
                text = text.substring(behindSpace);
            }
            formatString += text;
        }
        catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNG ANZEIGE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        // If an exception occurs, the text joined up to that point is returned, "" if it occurs at
        // once.
        return formatString;
    }



    /**
     * The print screen gets its extras rebuilt from fileName by RechnungAnzeigeIntentExtras, not
     * the ones this screen received.
     */
    protected void drucken() {

        try
        {
            Intent printRechnung = new Intent(this, PrintRechnungActivity.class);
            printRechnung = RechnungAnzeigeIntentExtras.makeExtras(printRechnung, fileName, this);
            startActivity(printRechnung);
        } catch (Exception e) {
            CultLogger.addRecordToLog("RECHNUNG Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }


}
