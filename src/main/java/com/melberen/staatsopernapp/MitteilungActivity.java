/*
 * Shows one stored message: the launching intent supplies its title, date, validity and database
 * id, and the body is then read from the database by that id. The title, date and validity go into
 * text views, and the body is rendered as HTML in a WebView. The WebView handles no navigation
 * itself, so links reach the app only through the JavaScript bridge registered as "MelberenApp".
 * Its msgOpenURL routes by target name to the schedule, the subscription screen, the current
 * pieces or a pass display. onCreate must assign webSettings before allowUniversalAccess runs,
 * because that method reads the field.
 */
package com.melberen.staatsopernapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MitteilungActivity extends NavigationDrawerActivity {
	Activity mActivity;
	WebSettings webSettings;
	MyBrowser mBrowser;

	/**
	 * The empty defaults only survive when the intent has no extras at all; with extras present, a
	 * missing key returns null and replaces them.
	 */
	String titel = "", text = "", datum = "", gueltigBis = "", aktion = "", idStr = "";

	WebView myWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_mitteilung);
		onCreateDrawer();

		mActivity = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			titel = extras.getString("TITEL");
			datum = extras.getString("DATUM");
			gueltigBis = extras.getString("GUELTIG_BIS");
			aktion = extras.getString("aktion");
			idStr = extras.getString("dbid");
		}
		aktAktion = aktion;
		CultDbHelper dbHelper = new CultDbHelper(this);
		// idStr must hold a decimal number, otherwise Long.parseLong throws here before any view
		// is filled.
		text = dbHelper.getMitteilungZuId(Long.parseLong(idStr));

		TextView tv = (TextView) findViewById(R.id.mitteilungTitel);
		// Only the title is passed through Html.fromHtml, so markup in it is rendered while date
		// and validity are shown as plain text.
		tv.setText(Html.fromHtml(titel));
		tv.setTypeface(TypefaceUtil.openSans);
		// The new size is derived from the layout's current size, raised by the user's text-size
		// preference.
		tv.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,tv.getTextSize()));
		
		tv = (TextView) findViewById(R.id.mitteilungDatum);
		String txt = getString(R.string.Datum) + ":\n" + datum;
		tv.setText(txt);
		tv.setTypeface(TypefaceUtil.openSans);
		tv.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,tv.getTextSize()));
		
		tv = (TextView) findViewById(R.id.mitteilungGueltigBis);
		txt = getString(R.string.gueltigBis) + ":\n" + gueltigBis;
		tv.setText(txt);
		tv.setTypeface(TypefaceUtil.openSans);
		tv.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,tv.getTextSize()));
		
		myWebView = (WebView) findViewById(R.id.mitteilungWebview);
		try {
			// The page is the shared head, then the body inside one styled paragraph, then the
			// shared foot. The body is inserted unescaped so that its own markup and links render.
			String htmlStr = HtmlUtil.getHeadWithFonts();
			htmlStr += "<p style=\"font-family:'georgia';margin-left:10px;\">";
			htmlStr += text;
			htmlStr += "</p>";
			htmlStr += HtmlUtil.getFoot();

			myWebView.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8",
					null);

		} catch (Exception e) {
			// Frame 2 of the current stack is used for the caller's class, method and line. The
			// class name is cut after its last dot, so "a.b.Foo" is logged as "Foo".
			CultLogger.addRecordToLog("Mitteilung Exception = " + e, "INFO",
					Thread.currentThread().getStackTrace()[2].getClassName()
							.substring(Thread.currentThread()
									.getStackTrace()[2]
									.getClassName().lastIndexOf(".") + 1),
					Thread.currentThread()
							.getStackTrace()[2].getMethodName(), Thread
							.currentThread().getStackTrace()[2]
							.getLineNumber(), this);
		}

		webSettings = myWebView.getSettings();
		myWebView.setWebChromeClient(new WebChromeClient());
		mBrowser = new MyBrowser();
		myWebView.setWebViewClient(mBrowser);
		webSettings.setJavaScriptEnabled(true);
		// The inherited userAgentStr is appended to the WebView's default user agent rather than
		// replacing it.
		webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + userAgentStr);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAppCacheEnabled(true);
		
		// The base font size is 16 plus the preference increase, e.g. an increase of 2 gives 18.
		webSettings.setDefaultFontSize((int) TextUtil.getTextIncreaseByPref(this)+ 16);
		
		// Scripts in the page reach msgOpenURL as MelberenApp.msgOpenURL(url, target).
		myWebView.addJavascriptInterface(new WebAppInterface(this), "MelberenApp");
		// A hardware layer is used from API 19 (KitKat) on and a software layer on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The guard matches the JELLY_BEAN target of allowUniversalAccess, so the setting is
			// only applied on API 16 and up.
			allowUniversalAccess();
		}		
		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void allowUniversalAccess() {
		try {
			// Any exception from this setting is swallowed, so the screen still opens if it fails.
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Because every URL is consumed, tapping a plain link in the page does nothing; only the
	 * bridge below opens other screens.
	 */
	protected class MyBrowser extends WebViewClient {

		/**
		 * Blocks all navigation inside the WebView
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return true;
		}
	}
	
	public class WebAppInterface extends com.melberen.culturalllibrary.WebAppInterface {
		/**
		 * mContext is inherited from the library base class, and every branch of msgOpenURL starts
		 * activities through it.
		 */
		WebAppInterface(Context c) {
			try {
				mContext = c;
			} catch (Exception ex) {
			}
		}

		/**
		 * called by JS when link is hit in Mitteilungs-WebView
		 */
		@JavascriptInterface
		public void msgOpenURL(String url, String target) {
			Intent intent;
			try {
				// Targets are compared case-insensitively, and an unknown target falls through
				// every branch without doing anything. The first three branches differ only in the
				// destination activity and the AKTION value, and each one passes the url on.
				if (target.equalsIgnoreCase("spielplan-karten")) {
					intent = new Intent(mContext, MainActivity.class);
					intent.putExtra("AKTION", "SpielplanVonMitteilung");
					intent.putExtra("URL", url);
					// REORDER_TO_FRONT brings a running instance of the target activity to the
					// front instead of creating a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mContext.startActivity(intent);
				} else if (target.equalsIgnoreCase("wahlabo")) {
					intent = new Intent(mContext, MainActivity.class);
					intent.putExtra("AKTION", "WahlaboVonMitteilung");
					intent.putExtra("URL", url);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mContext.startActivity(intent);
				} else if (target.equalsIgnoreCase("aktuelleStuecke")) {
					intent = new Intent(mContext, AktuelleStueckeActivity.class);
					intent.putExtra("AKTION", "AktStueckeVonMitteilung");
					intent.putExtra("URL", url);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mContext.startActivity(intent);
				} else if (target.equalsIgnoreCase("eintrittskarte")) {
					// For this target, url is not a web address but the key handed to
					// getTicketFilesForVorst.
					CultDbHelper dbHelper = new CultDbHelper(mContext);
					ArrayList<String> tickets = dbHelper
							.getTicketFilesForVorst(url, false, false);

					String ticket1 = "";
					String ticketliste = "";
					// Joins all file names with "|" and keeps the first one. For [a, b, c],
					// ticket1 is "a" and ticketliste is "a|b|c".
					for (int i = 0; i < tickets.size(); i++) { // take first one
						if (i > 0) {
							ticketliste += "|";
						} else {
							ticket1 = tickets.get(i);
						}
						ticketliste += tickets.get(i);
					}
					// With no stored files, no screen is opened.
					if (ticket1.equals(""))
						return;
					intent = new Intent(mContext, TicketanzeigeActivity.class);
					Long vorstId = dbHelper
							.getVorstellungIdFromTicket(ticket1);
					HashMap<String, String> map = dbHelper
							.getVorstellungInfoFromId(vorstId, mActivity);

					// The first file is looked up in the app's private files directory. If it is
					// missing, pkpass stays null and makeExtras receives null.
					File f = new File(getFilesDir().getAbsolutePath() + "/"
							+ ticket1);

					JSONObject pkpass = null;
					if (f.exists()) {
						pkpass = PkpassUtil.handleZipInput(mContext, ticket1);
					}
					// Failures while building the extras are dropped silently, so no screen opens
					// and nothing is logged.
					try {
						intent = TicketAnzeigeIntentExtras.makeExtras(intent, pkpass,
								PkpassUtil.getLogo(mContext, ticket1),
								PkpassUtil.getBackground(mContext, ticket1),
								ticket1, "ticketliste",ticketliste,
								map.get("haus"), map.get("vorstellung"),
								DateUtil.convertPkPassDatum(map.get("datum"),
											mActivity),
								DateUtil.convertPkPassUhrzeit(map.get("datum"),
											mActivity), map.get("autor"),
								map.get("ort"), map.get("beschreibung"),
								mActivity, false);
						mContext.startActivity(intent);
					} catch (Exception e) {
					}
				}
			} catch (Exception ex) {
				// Any other exception during routing is only logged, so a bad call from the page
				// never crashes the activity.
				CultLogger.addRecordToLog("Mitteilung Exception = " + ex, "INFO",
					Thread.currentThread().getStackTrace()[2]
						.getClassName()
						.substring(Thread.currentThread()
								.getStackTrace()[2]
								.getClassName().lastIndexOf(".") + 1),
						Thread.currentThread()
								.getStackTrace()[2].getMethodName(),
							Thread.currentThread()
								.getStackTrace()[2].getLineNumber(),
							mActivity);
			}
		}


	}

}
