/*
 * Builds a printable invoice as one HTML string from intent extras and database lookups, then
 * passes it to the Android print framework. onCreate reads the extras, asks CultDbHelper for the
 * title, seller and event texts keyed by the file name, and concatenates header, customer table,
 * line items, totals, delivery, payment and footnotes into rechnungHtml. doWebViewPrint loads that
 * string into an off-screen WebView whose onPageFinished callback starts the print job, so
 * printing waits until the page has rendered. onResume closes the activity on its second call,
 * which follows the return from the print dialog.
 */
package com.melberen.staatsopernapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.RechnungDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Drawer activity whose only job is to render and print one invoice; it shows its own layout while
 * the system print dialog is open.
 */
public class PrintRechnungActivity extends NavigationDrawerActivity {

	/**
	 * Holds the printing WebView until onPageFinished has handed its adapter to the PrintManager,
	 * then is cleared there.
	 */
	private WebView mWebView;
	/**
	 * False after onCreate; the first onResume sets it and the second one finishes the activity.
	 */
	boolean alreadyResumed = false;
	/**
	 * Filled completely in onCreate before doWebViewPrint reads it; the WebView renders exactly
	 * this string.
	 */
	String rechnungHtml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while building is swallowed; doWebViewPrint is only reached at the end, so
		// then neither the layout is set nor a print job started.
		try{
		alreadyResumed = false;
	    String anrede="";
	    String name="";
	    String adr1="", adr2="", fileName="";
	    String kundennummer="";
	    String gesamt_anzahl="";
	    String gesamt_summe_netto="";
	    String gesamt_mwst="";
	    String gesamt_summe="";
	    ArrayList<String> rdliste = new ArrayList<String>();
	    ArrayList<String> zahlartliste= new ArrayList<String>();
	    ArrayList<String> zahlartpreisliste = new ArrayList<String>();
	    String rechnungsnummer ="";
		String benutzername ="";
		String geschaeftsfall ="";
		String buchungscode="";
		String rdatum ="";
		String zustellart ="";
		String zusatzinfo ="";
		// "0" means original; any other value is printed as a duplicate number.
		String duplikat = "0"; 
	    // Maps an event number to its footnote index, counted from 1 in order of first appearance;
	    // veranstnumA keeps that order for the footnote list at the end.
	    HashMap<Long,Integer> veranstnumH = new HashMap<Long,Integer>();
	    ArrayList<Long> veranstnumA = new ArrayList<Long>();
	    int veranstCounter =0;
		CultDbHelper helper = new CultDbHelper(this);

		// Each present key overwrites the default above; Bundle.getString returns null for a
		// missing key, which is later concatenated as "null" or dereferenced.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
	    	gesamt_anzahl = extras.getString("GESAMT_ANZAHL");
	    	gesamt_summe_netto = extras.getString("GESAMT_SUMME_NETTO");
	    	gesamt_mwst = extras.getString("GESAMT_MWST");
	    	gesamt_summe = extras.getString("GESAMT_SUMME");
	    	rdliste = extras.getStringArrayList("RDLISTE");
	        anrede = extras.getString("ANREDE");
	        name = extras.getString("NAME");
	        adr1 = extras.getString("ADR1");
	        adr2 = extras.getString("ADR2");
	        kundennummer = extras.getString("KUNDENNUMMER");
	        benutzername = extras.getString("BENUTZERNAME");
	        rechnungsnummer = extras.getString("RECHNUNGSNUMMER");
		geschaeftsfall = extras.getString("GESCHAEFTSFALL");
		buchungscode = extras.getString("BUCHUNGSCODE");
	        rdatum = extras.getString("RDATUM");
	        zustellart = extras.getString("ZUSTELLART");
	        zahlartliste = extras.getStringArrayList("ZAHLARTLISTE");
	        zahlartpreisliste = extras.getStringArrayList("ZAHLARTPREISLISTE");
	        zusatzinfo = extras.getString("ZUSATZINFO");
	        fileName = extras.getString("FILENAME");
	        duplikat = extras.getString("DUPLIKAT"); 
		}



	    rechnungHtml = "";

		rechnungHtml += HtmlUtil.getHeadWithFonts();

		// title, duplicate marker, Zustellart and seller as on the screen (RechnungAnzeigeActivity)
		String titel = helper.getTitelFromRechnung(fileName);
		// Only documents whose title equals the Rechnung resource get the original/duplicate line
		// and the Zustellart line.
		boolean istRechnung = titel.equals(this.getString(R.string.Rechnung));
		Long vNum = helper.getVendorNumFromRechnung(fileName);

		rechnungHtml += "<p style=\"font-size:16pt;font-family:'georgia';margin-left:10px;\">";
		rechnungHtml += titel + "<br>";
		rechnungHtml += "</p>";

		rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
		String duplikattext;
		// Example: duplikat "2" gives the Duplikat resource followed by " 2"; "0" gives the
		// Original resource.
		if(duplikat.equals("0")) {
			duplikattext = this.getString(R.string.Original);
		}else {
			duplikattext = this.getString(R.string.Duplikat) + " " + duplikat;
		}

		if (istRechnung)
			rechnungHtml += duplikattext;

		rechnungHtml += "</p>";

		rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
		// The logo is loaded from the app's drawables through the android_res file URL and floats
		// right beside the seller block.
		rechnungHtml += "<img src=\"file:///android_res/drawable/melberen_logo_trans.png\" height=75 width=100 align=\"right\">";

		// A positive vendor number prints the seller from the database; otherwise the fixed seller
		// strings from resources are used.
		if (vNum > 0) {
			HashMap<String, String> vendor = helper.getVendor(vNum);
			rechnungHtml += vendor.get("nName") + "<br>" + vendor.get("str") + "<br>";
			rechnungHtml += vendor.get("plz") + " " + vendor.get("ort") + "<br>" + vendor.get("land") + "<br>";
			// The extension is appended with " - " only when non-empty, e.g. country 43, area 1,
			// number 12345 and extension 67 give "43 1 12345 - 67".
			rechnungHtml += this.getString(R.string.Fax) + ": " + vendor.get("landVorwahl2") + " " + vendor.get("vorwahl2") + " " + vendor.get("tel2")
					+ (vendor.get("durchwahl2").equals("") ? "" : " - " + vendor.get("durchwahl2")) + "<br>";
			rechnungHtml += this.getString(R.string.e_mailLabel) + " " + vendor.get("email") + "<br>" + vendor.get("wwwAdr") + "<br>";
			rechnungHtml += this.getString(R.string.UID) + ": " + vendor.get("uid") + "<br>";
		} else {
		rechnungHtml += this.getString(R.string.cultName) + "<br>";
		rechnungHtml += this.getString(R.string.cultAdr1) + "<br>";
		rechnungHtml += this.getString(R.string.cultAdr2) + "<br>";
		rechnungHtml += this.getString(R.string.cultLand) + "<br>";

		rechnungHtml += this.getString(R.string.cultFax) + "<br>";
		rechnungHtml += this.getString(R.string.cultKundenService) + "<br>";
		rechnungHtml += this.getString(R.string.cultEmail) + "<br>";
		rechnungHtml += this.getString(R.string.cultDomain) + "<br>";
		rechnungHtml += this.getString(R.string.cultUID) + "<br>";
		}


		rechnungHtml += "</p>";

		// Three-column table in 4:4:5 proportion: customer address on the left, labels in the
		// middle, invoice values on the right.
		rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
		rechnungHtml += "<table width=\"100%\">";
		rechnungHtml += "<colgroup> <col width=\"4*\"> <col width=\"4*\"> <col width=\"5*\"> </colgroup>";
		rechnungHtml += "<tr>";
		rechnungHtml += "<td></td>";

		rechnungHtml += "<td align=\"right\"><b>" + this.getString(R.string.KundennummerLabel) + "</b></td>";
		rechnungHtml += "<td>" + kundennummer + "</td>";
		rechnungHtml += "</tr>";

		rechnungHtml += "<tr>";
		rechnungHtml += "<td>" + anrede + "</td>";

		rechnungHtml += "<td align=\"right\"><b>" + this.getString(R.string.BenutzernameLabel) + "</b></td>";
		rechnungHtml += "<td>" + benutzername + "</td>";
		rechnungHtml += "</tr>";

		rechnungHtml += "<tr>";
		rechnungHtml += "<td>" + name + "</td>";

		rechnungHtml += "<td align=\"right\"><b>" + this.getString(R.string.RechnungsnummerLabel) + "</b></td>";
		rechnungHtml += "<td>" + rechnungsnummer + "</td>";
		rechnungHtml += "</tr>";

		rechnungHtml += "<tr>";
		rechnungHtml += "<td>" + adr1 + "</td>";
		rechnungHtml += "<td align=\"right\"><b>" + this.getString(R.string.GeschaeftsfallLabel) + "</b></td>";
		rechnungHtml += "<td>" + geschaeftsfall + "</td>";
		rechnungHtml += "</tr>";

		rechnungHtml += "<tr>";
		rechnungHtml += "<td>" + adr2 + "</td>";
		// A booking code equal to the text "null" in any case leaves two empty cells instead of
		// label and value.
		if(buchungscode.equalsIgnoreCase("null")) {
			rechnungHtml += "<td></td>";
			rechnungHtml += "<td></td>";
		}else {
			rechnungHtml += "<td align=\"right\"><b>" + this.getString(R.string.BuchungscodeLabel) + "</b></td>";
			rechnungHtml += "<td>" + buchungscode + "</td>";
		}

		rechnungHtml += "</tr>";

		rechnungHtml += "<tr>";
		rechnungHtml += "<td></td>";
		rechnungHtml += "<td align=\"right\"><b>" + this.getString(R.string.DatumLabel) + "</b></td>";
		rechnungHtml += "<td>" + rdatum + "</td>";
		rechnungHtml += "</tr>";

		rechnungHtml += "</table>";
		rechnungHtml += "</p>";

		rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";

		// Without an item list, both the items table and the totals table are left out and only
		// the empty paragraph remains.
		if(rdliste!=null) {
			rechnungHtml += "<table width=\"100%\">";
			rechnungHtml += "<colgroup> <col width=\"40%\"> <col width=\"5%\"> <col width=\"20%\">  <col width=\"5%\"> <col width=\"15%\"> <col width=\"15%\"></colgroup>";
			rechnungHtml += "<th align=\"left\">" + this.getString(R.string.Vorstellung)
					+ "</th><th align=\"right\">" +this.getString(R.string.Anz)
					+ "</th><th align=\"right\">" +this.getString(R.string.Summe_Netto)
					+ "</th><th align=\"right\">" +this.getString(R.string.ProzentZeichen)
					+ "</th><th align=\"right\">" + this.getString(R.string.MwSt)
					+ "</th><th align=\"right\">" + this.getString(R.string.Summe)
					+ "</th>";

			Iterator<String> iter = rdliste.iterator();
			while (iter.hasNext()) {
				String rds = iter.next();
				// Each list entry is a serialized string that the RechnungDetail constructor
				// parses into its fields.
				RechnungDetail rd = new RechnungDetail(rds);
				String vorstellungcell =
						rd.getHaus() +"<br>"+
								rd.getVorstellung() +"<br>"+
								rd.getVdatum() +"<br>"+ rd.getUhrzeit()
										+" "+this.getString(R.string.Uhr);

				// Footnote markers: events 17, 9, 17 in that order get 1), 2), 1); rows with event
				// number 0 or less get no marker.
				if(rd.getVeranstNum()>0){
					if(!veranstnumH.containsKey(rd.getVeranstNum())){
						veranstCounter++;
						veranstnumH.put(rd.getVeranstNum(), veranstCounter);
						veranstnumA.add(rd.getVeranstNum());
						vorstellungcell+=" "+"<small><sup>"+veranstCounter+")</sup></small>";
					}else {
						vorstellungcell+=" "+"<small><sup>"+veranstnumH.get(rd.getVeranstNum())+")</sup></small>";
					}
				}

				rechnungHtml += "<tr>";
				rechnungHtml += "<td align=\"left\">" + vorstellungcell + "</td>";
				rechnungHtml += "<td align=\"right\">" + rd.getAnzahl() + "</td>";
				rechnungHtml += "<td align=\"right\">" + rd.getSummeNetto() + "</td>";
				rechnungHtml += "<td align=\"right\">" + rd.getProzent() + "</td>";
				rechnungHtml += "<td align=\"right\">" + rd.getMwst() + "</td>";
				rechnungHtml += "<td align=\"right\">" + rd.getSumme() + "</td>";
				rechnungHtml += "</tr>";				
			}
			
			rechnungHtml += "</table>";

			rechnungHtml += "<hr>";
			// Totals come from the extras as given, not summed from the rows; the percentage
			// column stays blank.
			rechnungHtml += "<table width=\"100%\" style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
			rechnungHtml += "<colgroup> <col width=\"40%\"> <col width=\"5%\"> <col width=\"20%\">  <col width=\"5%\"> <col width=\"15%\"> <col width=\"15%\"></colgroup>";
			rechnungHtml += "<tr>";
			rechnungHtml += "<td align=\"left\">" + this.getString(R.string.Gesamt) + "</td>";
			rechnungHtml += "<td align=\"right\">" + gesamt_anzahl + "</td>";
			rechnungHtml += "<td align=\"right\">" + gesamt_summe_netto + "</td>";
			rechnungHtml += "<td align=\"right\"> &nbsp; </td>";
			rechnungHtml += "<td align=\"right\">" + gesamt_mwst + "</td>";
			rechnungHtml += "<td align=\"right\">" + gesamt_summe + "</td>";
			rechnungHtml += "</tr>";
			rechnungHtml += "</table>";
		}
		rechnungHtml += "</p>";

		rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
		if (istRechnung)
			rechnungHtml += "<b>" + this.getString(R.string.ZustellartLabel) + "&nbsp;</b>" + zustellart;
		rechnungHtml += "</p>";
		
		rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
		rechnungHtml += "<table>";
		// Both lists are read at the same index, so the price list must be at least as long as the
		// payment list; the label appears only in the first row.
		for(int x=0; x<zahlartliste.size();x++){
			rechnungHtml += "<tr>";
			rechnungHtml += "<td>";
			if(x==0){	rechnungHtml += "<b>" + this.getString(R.string.ZahlartLabel) + "&nbsp;</b>"; }
			rechnungHtml += "</td>";
			rechnungHtml += "<td>";
			rechnungHtml += zahlartpreisliste.get(x)+ "&nbsp;"+this.getString(R.string.mit)+" "+zahlartliste.get(x);
			rechnungHtml += "</td>";
			rechnungHtml += "</tr>";
		}
		rechnungHtml += "</table>";
		rechnungHtml += "</p>";

			PreferenceManager.getDefaultSharedPreferences(this);
			rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
			// Blank or whitespace-only additional info leaves the paragraph empty.
			if(!zusatzinfo.trim().equals(""))
				rechnungHtml += zusatzinfo + "";
			rechnungHtml += "</p>";

			// The intro text is printed whenever any event got a marker, but a footnote line is
			// added only for events flagged by getVeranstIstGemeinn, so other markers have no
			// matching text.
			if(veranstnumA.size()>0){
				rechnungHtml += "<p style=\"font-size:12pt;font-family:'georgia';margin-left:10px;\">";
				rechnungHtml += this.getString(R.string.VerkaufErfolgt);

				for(Long v: veranstnumA)
					if(v>0){
						if(helper.getVeranstIstGemeinn(v))
							rechnungHtml += "<br><small><sup>"+veranstnumH.get(v)+")</sup></small> "+helper.getVeranstTextFuerRechnung(v);
						}
				rechnungHtml += "</p>";
			}

			rechnungHtml += HtmlUtil.getFoot();

	    	// Printing starts only after the footer closes the document.
	    	doWebViewPrint();

		} catch (Exception e) {}

	}

	private void doWebViewPrint() {
		// Create a WebView object specifically for printing
		WebView webView = new WebView(this);

		// The layout and drawer are set up here, after the HTML is complete, so the activity shows
		// its screen behind the print dialog.
		this.setContentView(R.layout.activity_print_rechnung);
		super.onCreateDrawer();

		// Returning false keeps link loads inside the WebView; onPageFinished is the point where
		// the content is ready to print.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				createWebPrintJob(view);
				// The adapter now holds what it needs, so the activity's reference is no longer
				// required.
				mWebView = null;
			}
		});

		// No base URL is given; the logo still resolves because it uses an absolute android_res
		// URL.
		webView.loadDataWithBaseURL(null, rechnungHtml, "text/HTML", "UTF-8", null);

		// Keep a reference to WebView object until you pass the PrintDocumentAdapter
		// to the PrintManager
		mWebView = webView;
	}

	
	/**
	 * Requires the KitKat print API; the job is named after the app plus " Document" and uses
	 * default attributes, leaving size and printer to the user in the dialog.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void createWebPrintJob(WebView webView) {
		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) this
				.getSystemService(Context.PRINT_SERVICE);
		String jobName = getString(R.string.app_name) + " Document";

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		printManager.print(jobName, printAdapter,
				new PrintAttributes.Builder().build());
			
	}

/**
 * The first resume after onCreate only sets the flag; coming back from the print dialog triggers a
 * second resume, which finishes the activity, and exceptions here are ignored.
 */
@Override
	protected void onResume() {
		try {
			super.onResume();
			// Close the activity when coming back from the print dialog
			if(alreadyResumed) finish();
			else alreadyResumed= true;
		} catch (Exception e) {}
	}
}
