package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.ContactsUtil;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.culturalllibrary.FingerprintAuth;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.OnStornoTaskCompleted;
import com.melberen.culturalllibrary.OnTransferCheckCompleted;
import com.melberen.culturalllibrary.OnTransferTicketCompleted;
import com.melberen.culturalllibrary.QRCodeUtil;
import com.melberen.culturalllibrary.StornoTask;
import com.melberen.culturalllibrary.TargetDialogAdapter;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;
import com.melberen.culturalllibrary.TransferCheckTask;
import com.melberen.culturalllibrary.TransferTicketTask;
import com.melberen.culturalllibrary.UserUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three completion interfaces so that TransferCheckTask, TransferTicketTask and
 * StornoTask can report back to this screen once their work is done.
 */
public class TicketanzeigeActivity extends NavigationDrawerActivity implements OnTransferCheckCompleted, OnTransferTicketCompleted, OnStornoTaskCompleted {

	/**
	 * Bitmap set as the window background in onCreate; showNextTicket and showPreviousTicket pass
	 * it on to the next instance, and handleZipInput may replace it with the neighbouring pass's
	 * own background.
	 */
	Bitmap							background;
	/**
	 * Logo taken from the LOGO parcelable extra, passed on when switching tickets, and replaced by
	 * handleZipInput when the next pass archive holds a logo.png.
	 */
	Bitmap							logo;
	/**
	 * Holds this activity for use as a Context inside anonymous listeners and inner tasks, where a
	 * bare this would refer to the listener or task object.
	 */
	Activity						mActivity;
	/**
	 * This activity typed as OnTransferTicketCompleted; the OK button listener in the box-office
	 * dialog needs it because this there refers to the listener.
	 */
	OnTransferTicketCompleted	mttclistener;

	/**
	 * Shared slot for most simple message dialogs. Each create call overwrites it, so every
	 * dismiss listener closes whichever dialog was stored last.
	 */
	AlertDialog						burgDialog;
	/**
	 * Holds the fingerprint prompt and, after a failed attempt, the error dialog that replaces it;
	 * handleAuthCancel and the fingerprint listener dismiss it.
	 */
	AlertDialog						fingerprintDialog;
	AlertDialog						commissionDialog;
	/**
	 * Kept apart from burgDialog so that the required-name notice can appear without replacing the
	 * box-office name dialog stored in burgDialog.
	 */
	AlertDialog						mandatoryDialog;

	/**
	 * X positions of the last ACTION_DOWN and ACTION_UP seen by dispatchTouchEvent; together they
	 * decide whether a gesture counts as a swipe.
	 */
	float							x1, x2;
	/**
	 * Smallest horizontal travel, in the pixel units of MotionEvent.getX, that counts as a swipe
	 * between tickets.
	 */
	final int						MIN_DISTANCE	= 150;

	/**
	 * Seat and ticket fields filled from the intent extras; loge, reihe, platz and their labels
	 * become "" when the extra is missing, so the equals("") checks that hide empty rows never
	 * meet null.
	 */
	String							barcode			= "";
	String							kartentyp		= "";
	String							bereich			= "";
	String							loge			= "";
	String							logeLabel		= "";
	String							reihe			= "";
	String							reiheLabel		= "";
	String							platz			= "";
	String							platzLabel		= "";
	String							back			= "";

	/**
	 * Forward target chosen in handleTargetSelection; the box-office dialog can overwrite the
	 * names, and writeReqfwdFile and the transfer tasks read all four fields.
	 */
	String							zielGiven		= "";
	String							zielFamiliy		= "";
	ArrayList<String>				zielEmailList;
	ArrayList<String>				zielMobilnrList;

	/**
	 * Ticket file name inside the app's files directory; it is the key for every CultDbHelper call
	 * here and the source that fillSeqs parses.
	 */
	String							fileName		= "";
	/**
	 * Tells where the screen was opened from: CONNECTED_TICKET allows the left arrow, and
	 * "notification" changes what the back key does.
	 */
	String							caller			= "";
	boolean							userConfirmDone;

	/**
	 * Three identifiers parsed out of fileName by fillSeqs and sent as gf_seq, vorst_num and
	 * platz_seq_num in every server request; each stays "" until fillSeqs succeeds.
	 */
	String							gfSeq			= "";
	String							vorstNum		= "";
	String							platzSeq		= "";
	/**
	 * Names of the request files written before a forward or cancel request; they are deleted
	 * again once the server answer is final.
	 */
	String							reqfwdName		= "";
	String							reqstornoName	= "";

	String							haus			= "";
	String							vorstellung		= "";
	String							datum			= "";
	/**
	 * Date as shown on the ticket, day.month.two-digit-year, built in onCreate and reused in the
	 * storno confirmation text.
	 */
	String							datumAnzeige	= "";
	String							uhrzeit			= "";
	String							autor			= "";
	String							ort				= "";
	String							beschreibung	= "";

	/**
	 * Caller marker handed to neighbouring tickets; onCreate only shows the left arrow when CALLER
	 * has this value.
	 */
	public static final String		CONNECTED_TICKET	= "connected_ticket";
	/**
	 * All connected ticket files joined by '|', for example "a.pkpass|b.pkpass|c.pkpass"; the
	 * position of fileName in this string decides the previous and next ticket.
	 */
	String							connectedFileListTotal	= "";

	/**
	 * Set and cleared by mConnection; mIsBound records that bindService was called, so that
	 * binding happens once and unbinding only after a bind.
	 */
	private PushService				mPushService	= null;
	boolean							mIsBound		= false;

	String							serviceAntwort	= "";
	/**
	 * Last answer text from the server tasks; on success the transfer callbacks expect "ok", and
	 * the failure paths store the connection-lost string here.
	 */
	String							apiAntwort		= "";

	private static final String		FORWARDTICKET	= "forwardticket";

	JSONObject						transferJson	= null;

	/**
	 * One progress dialog shared by every task in this screen; each caller sets its own message
	 * before calling show.
	 */
	ProgressDialog					progress		= null;
	DialogInterface.OnShowListener	progressShowListener;
	AlertDialog						confirmDialog	= null;
	AlertDialog						targetDialog	= null;
	AlertDialog						confirmStornoDialog	= null;
	AlertDialog						stornoAntwortDialog	= null;
	AlertDialog						weitergebenStornoDialog	= null;
	AlertDialog						calDelDialog	= null;
	/**
	 * Cancel deadline in Unix seconds. It is null before TicketOptionsTask runs, -1 while the task
	 * is working, 0 when no cancel is possible, and the server's deadline otherwise.
	 */
	Long							stornoUntilUnix	= null;
	ImageView						imageStorno		= null;
	ImageView						imageRight		= null;
	ImageView						imageLeft		= null;

	/**
	 * Three-state options from TicketOptionsTask: null means not yet known, and the action dialog
	 * then shows "being checked" texts instead of the action.
	 */
	Boolean transferPossible				= null;
	Boolean commissionPossible				= null;
	Boolean commissionCancelable			= null;

	/**
	 * Performance start, replaced in onCreate by the parsed date and time; all the
	 * 20-minutes-after-start checks clone it before adding the minutes.
	 */
	GregorianCalendar vorstBeginn = new GregorianCalendar();

	TextView						stornierenTextView		= null;
	TextView						weitergebenTextView		= null;
	TextView						commissionTextView		= null;
	TextView						commissionCancelTextView		= null;
	Button							weitergebenStornoButton;

	/**
	 * Price from the PREIS extra; the price row is only filled when this is greater than zero.
	 */
	Double							preis = 0.0;

	/**
	 * Sets the drawer's burger-animation flag to true each time the drawer base class asks.
	 */
	@Override
	public void setAnimateBurg() {
		DrawerUtil.setAnimateBurg(true);
	}


    /**
     * Keeps the PushService instance from the binder while the service is connected and drops it
     * again when the connection is lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            mPushService = ((PushService.PushBinder)service).getService();
        }

        @Override
		public void onServiceDisconnected(ComponentName className) {
            mPushService = null;
        }
    };
    

	/**
	 * Builds the whole ticket screen in one try block, so an exception at any step is logged and
	 * the steps after it are skipped, which leaves the screen partly built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);

	        setContentView(R.layout.activity_ticketanzeige);
	        onCreateDrawer();

	        mActivity = this;
	        mttclistener = this;
			String anrede = "";
			String name = "";
			Bundle extras = getIntent().getExtras();
			int red = 255;
			int green = 255;
			int blue = 255;
			// String extras that are missing stay null, except the seat fields, which are mapped
			// to "" at once because later code calls equals on them.
			if (extras != null) {
			    haus = extras.getString("HAUS");
			    vorstellung = extras.getString("VORSTELLUNG");
				datum = extras.getString("DATUM");
				uhrzeit = extras.getString("UHRZEIT");
				autor = extras.getString("AUTOR");
				ort = extras.getString("ORT");
				beschreibung = extras.getString("BESCHREIBUNG");
				anrede = extras.getString("ANREDE");
				name = extras.getString("NAME");
				kartentyp = extras.getString("KARTENTYP");
				bereich = extras.getString("BEREICH");
				loge = extras.getString("LOGE");
				if (loge == null) {
					loge = "";
				}
				reihe = extras.getString("REIHE");
				if (reihe == null) {
					reihe = "";
				}
				platz = extras.getString("PLATZ");
				if (platz == null) {
					platz = "";
				}
				logeLabel = extras.getString("LOGELABEL");
				if (logeLabel == null) {
					logeLabel = "";
				}
				reiheLabel = extras.getString("REIHELABEL");
				if (reiheLabel == null) {
					reiheLabel = "";
				}
				platzLabel = extras.getString("PLATZLABEL");
				if (platzLabel == null) {
					platzLabel = "";
				}
				barcode = extras.getString("BARCODE");
				red = extras.getInt("RED");
				green = extras.getInt("GREEN");
				blue = extras.getInt("BLUE");
				back = extras.getString("BACK");
				fileName = extras.getString("FILENAME");
				caller = extras.getString("CALLER");
				connectedFileListTotal = extras.getString("CONNECTED_FILES_TOTAL");
				// PREIS is parsed with Double.parseDouble, which expects '.' as the decimal mark:
				// "45.5" gives 45.5, while "45,5" throws and ends the setup through the outer
				// catch.
				if (extras.getString("PREIS") != null) {
					preis = Double.parseDouble(extras.getString("PREIS"));
				}
			}

	        logo = (Bitmap)getIntent().getParcelableExtra("LOGO");
	        // BACKGROUNDID and IST_PSEUDO are read even when extras is null, and IST_PSEUDO must
	        // be present; without it equals throws and setup stops. A value of "1" marks a pseudo
	        // ticket that shows the pickup-reminder title and the blocked background.
	        String backgroundId = extras.getString("BACKGROUNDID");
	        boolean istPseudo = extras.getString("IST_PSEUDO").equals("1");
	        if (istPseudo) {
	        	aktAktion = getString(R.string.Abholerinnerung );
	        }
	        else {
		        aktAktion = getString(R.string.title_activity_ticketanzeige);
	        }
	        
	        // Picks the background in this order: id "0" means the built-in drawable; another id
	        // means the file background<id>.png in the files directory (id 7 gives
	        // background7.png), with the drawable as fallback; a null id means raw bytes from the
	        // BACKGROUND extra.
	        if (backgroundId != null) {
		        if (backgroundId.equals("0")) {
		        	if (istPseudo) {
		    	        background = BitmapFactory.decodeResource(getResources(), R.drawable.background_blocked);
		        	}
		        	else {
		    	        background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		        	}
		        }
		        else {
		        	String backgroundFileName = "background" + backgroundId + ".png";
		            File file = new File(getFilesDir().getAbsolutePath() + "/" + backgroundFileName);
		            if(file.exists()) {
			        	background = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/" + backgroundFileName);
		            }
		            else {
		            	if (istPseudo) {
		    	        	background = BitmapFactory.decodeResource(getResources(), R.drawable.background_blocked);
		            	}
		            	else {
		    	        	background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		            	}
		            }
		        }
	        }
	        else {
		        byte[] bBackground = getIntent().getByteArrayExtra("BACKGROUND");
		        background = BitmapFactory.decodeByteArray(bBackground , 0, bBackground .length);
	        }
	
			// The bitmap becomes the background of the content root, so it shows behind every view
			// of the layout.
			findViewById(android.R.id.content).setBackgroundDrawable(new BitmapDrawable(getResources(), background ));
	
			ImageView imageView = (ImageView) findViewById(R.id.imageView1);
			// The QR code is only drawn and made clickable when a barcode is present; with an
			// empty barcode the image view stays blank.
			if (!barcode.equals("")) {
				imageView.setImageBitmap(QRCodeUtil.createQRCode(barcode, this, true));
				imageView.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
						zeigeQRGross();
		            }
		        });
			}


			imageLeft = (ImageView) findViewById(R.id.prevTicket);
			imageLeft.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
					showPreviousTicket();
	            }
	        });
			// The left arrow is hidden unless the screen was opened as a connected ticket and
			// fileName has an entry in front of it in the list.
			if (!caller.equals(CONNECTED_TICKET)) {
				imageLeft.setVisibility(View.INVISIBLE);
			}
			if (!hasPreviousTicket()) {
				imageLeft.setVisibility(View.INVISIBLE);
			}
			// Scales the arrow icons by the user's text-size preference so they grow along with
			// the enlarged text.
			imageLeft.setScaleX(TextUtil.getViewScaleByPref(this));
			imageLeft.setScaleY(TextUtil.getViewScaleByPref(this));

			
			imageRight = (ImageView) findViewById(R.id.nextTicket);
			imageRight.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
					showNextTicket();
	            }
	        });
			// The right arrow does not depend on caller: it shows whenever a '|' follows the
			// current name in connectedFileListTotal.
			if (!hasNextTicket()) {
				imageRight.setVisibility(View.INVISIBLE);
			}
			imageRight.setScaleX(TextUtil.getViewScaleByPref(this));
			imageRight.setScaleY(TextUtil.getViewScaleByPref(this));


			// Start time is read as Vienna local time from the DATUM and UHRZEIT extras; every
			// later time rule is measured from this value.
			vorstBeginn = CalendarUtil.calendarFromString(datum + " " + uhrzeit, "Europe/Vienna",this);
			weitergebenStornoButton = (Button) findViewById(R.id.kartenAktionen);
			// Ticket actions stay open until 20 minutes after the start (start at 19:00 means the
			// button works until 19:20). If enabled, a fingerprint check comes first, otherwise a
			// code check, and only then the action dialog.
			weitergebenStornoButton.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	            	Calendar nowCal = Calendar.getInstance();
					Calendar vorstCal = (Calendar) vorstBeginn.clone();
					vorstCal.add(Calendar.MINUTE,20);
					if (nowCal.before(vorstCal)) {
						boolean showDialog = true;
		                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		                // The fingerprint path is used only on API 23 or higher with
		                // USE_FINGERPRINT granted; if either is missing, showDialog stays true and
		                // the dialog opens without a check.
		                if (prefs.getBoolean("checkFingerprint",false)) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								FingerprintManager fm = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);
								if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
									if (!fm.hasEnrolledFingerprints()) {
			                        	// With no fingerprints enrolled the preference is switched
			                        	// off for later taps, and this tap goes straight to the
			                        	// dialog because showDialog is still true.
			                        	prefs.edit().putBoolean("checkFingerprint",false).apply();
			                        }
			                        else {
										showDialog = false;
										CancellationSignal cancelSignal = new CancellationSignal();
										View.OnClickListener rightClickListener = new View.OnClickListener() {
											public void onClick(View v) {
												handleAuthCancel(cancelSignal);
											}
										};
										DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												handleAuthCancel(cancelSignal);
											}
										};
										// The prompt has only a cancel button; both the button and
										// a back-press cancel the CancellationSignal, so the
										// sensor stops listening.
										fingerprintDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.BitteIdentifizierenFingerabdruck), null, null, getString(R.string.abbrechen), rightClickListener, cancelListener, true,true);
				                    	fingerprintDialog.show();
										
										FingerprintAuth fpAuth = new FingerprintAuth();
										// The outcome arrives in the listener from getFarListener,
										// which opens the action dialog on success.
										fpAuth.startAuth(mActivity, fm, cancelSignal, getFarListener(cancelSignal),mActivity.getString(R.string.schluesselFehler));
			                        }
								}
							}					
		                }
		                else if (prefs.getBoolean("checkCode",false)) {
							showDialog = false;
		                    // The stored value is compared against EncryptUtil.getSha1 of the
		                    // entered text, so the check matches hashes and never compares raw
		                    // codes.
		                    final String storedCode = prefs.getString("checkCodeStr","");
							View.OnClickListener rightClickListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The code dialog closes before the check; after a wrong code
									// the user has to tap the action button again to get a new
									// prompt.
									if (burgDialog!=null) {burgDialog.dismiss();}
									BurgAlertDialog.hideKeyboard();
									if (!EncryptUtil.getSha1(BurgAlertDialog.getEditText().getText().toString()).equals(storedCode)) {
						            	 
										View.OnClickListener rightClickListener = new View.OnClickListener() {
											public void onClick(View v) {
												burgDialog.dismiss();
											}
										};
										DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												burgDialog.dismiss();
											}
										};
										burgDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.CodeUngueltig), null, null, getString(R.string.abbrechen), rightClickListener, cancelListener, true,true);
				                    	burgDialog.show();
									}
									else {							
										showWeitergebenStornoDialog();
									}
								}
							};
							
							burgDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.IdentifizierenCodeEingeben), getString(R.string.ok), rightClickListener, null, null, null, false, true,true);
							burgDialog.show();
							
		                }
		                // Reached with showDialog still true when no check is configured or the
		                // fingerprint path could not be used.
		                if (showDialog) {
			                showWeitergebenStornoDialog();
		                }
	            	}
	            	else {
	            		showVorstellungBegonnenHinweis();
	            	}
	            }
	        });
			weitergebenStornoButton.setAllCaps(false);
			weitergebenStornoButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,weitergebenStornoButton.getTextSize()));
			// Same 20-minute cutoff applied when the screen is built; nowCal and vorstCal are
			// reused further down for the pseudo-ticket hint.
			Calendar nowCal = Calendar.getInstance();
			Calendar vorstCal = (Calendar) vorstBeginn.clone();
			vorstCal.add(Calendar.MINUTE,20);
			if (!nowCal.before(vorstCal)) {
				weitergebenStornoButton.setVisibility(View.INVISIBLE);
			}
	
			TextView uhrzeitText = (TextView) findViewById(R.id.uhrzeitText);
			// UNTERDRUECKE_ZEIT must be present; "1" hides the time. Otherwise the colon becomes a
			// dot, so "19:30" is shown as "19.30".
			if (extras.getString("UNTERDRUECKE_ZEIT").equals("1")) {
				uhrzeitText.setVisibility(View.INVISIBLE);
			}
			else {
				uhrzeitText.setText(uhrzeit.replace(":", "."));
				uhrzeitText.setTypeface(TypefaceUtil.georgia);
				uhrzeitText.setTextColor(Color.rgb(red, green, blue));
				uhrzeitText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,uhrzeitText.getTextSize()));
			}
	
			String wochentag = CalendarUtil.getWochentagZuCalendar(vorstBeginn, this);
			// Calendar.MONTH counts from 0, hence the +1; substring(2) keeps the last two digits
			// of the year, so a MONTH of 2 with day 5 gives "5.3." followed by the two-digit year.
			int monat = vorstBeginn.get(Calendar.MONTH);
			monat += 1;
			String jahr = Integer.toString(vorstBeginn.get(Calendar.YEAR));
			TextView datumText = (TextView) findViewById(R.id.datumText);
			datumAnzeige = vorstBeginn.get(Calendar.DAY_OF_MONTH) + "." + monat + "." + jahr.substring(2);
			datumText.setText(wochentag + " " + datumAnzeige);
			datumText.setTypeface(TypefaceUtil.georgia);
			datumText.setTextColor(Color.rgb(red, green, blue));
			datumText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,datumText.getTextSize()));
	
			TextView hausText = (TextView) findViewById(R.id.hausText);
			hausText.setText(haus);
			hausText.setTypeface(TypefaceUtil.georgia);
			hausText.setTextColor(Color.rgb(red, green, blue));
			hausText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,hausText.getTextSize()));
	
			TextView vorstellungText = (TextView) findViewById(R.id.vorstellungText);
			vorstellungText.setText(vorstellung);
			vorstellungText.setTypeface(TypefaceUtil.openSansBold);
			vorstellungText.setTextColor(Color.rgb(red, green, blue));
			vorstellungText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,vorstellungText.getTextSize()));
			// Tapping the title or the info icon opens the back side of the ticket and finishes
			// this screen.
			vorstellungText.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	            	showTicketBack();
	            }
	        });
			ImageView imageViewVorst = (ImageView) findViewById(R.id.info_icon);
			imageViewVorst.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTicketBack();
				}
			});
			imageViewVorst.setScaleX(TextUtil.getViewScaleByPref(this));
			imageViewVorst.setScaleY(TextUtil.getViewScaleByPref(this));
	
			TextView anredeText = (TextView) findViewById(R.id.anredeText);
			// A space separates title and name only when a title exists; with a blank title the
			// whole row, name included, is removed.
			if (!anrede.trim().equals("")) {
				anrede += " ";
			}
			anredeText.setText(anrede + name);
			anredeText.setTypeface(TypefaceUtil.georgia);
			anredeText.setTextColor(Color.rgb(red, green, blue));
			anredeText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,anredeText.getTextSize()));
			if (anrede.trim().equals("")) {
				anredeText.setVisibility(View.GONE);
			}
	
			CultDbHelper dbHelper = new CultDbHelper(this);
			// A special-condition text stored for this ticket in the database takes the place of
			// the card type from the extras.
			String sonderkond = dbHelper.getSonderkondFromTicket(fileName);
			if (!sonderkond.equals("")) {
				kartentyp = sonderkond;
			}
			TextView kartentypText = (TextView) findViewById(R.id.kartentypText);
			kartentypText.setText(kartentyp);
			kartentypText.setTypeface(TypefaceUtil.georgia);
			kartentypText.setTextColor(Color.rgb(red, green, blue));
			kartentypText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,kartentypText.getTextSize()));
	
			// The currency formatter keeps the locale's grouping and decimals but gets an empty
			// currency symbol, and " €" is added after the number; the text size is taken from
			// kartentypText.
			if (preis > 0.) {
				NumberFormat formatter = NumberFormat.getCurrencyInstance();
				DecimalFormatSymbols symbols = ((DecimalFormat)formatter).getDecimalFormatSymbols();
				symbols.setCurrencySymbol("");
				((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
				String preisText = getString(R.string.Preis) + " " + formatter.format(preis) + " €";
				TextView preisTextView = (TextView) findViewById(R.id.preisText);
				preisTextView.setText(preisText);
				preisTextView.setTypeface(TypefaceUtil.georgia);
				preisTextView.setTextColor(Color.rgb(red, green, blue));
				preisTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,kartentypText.getTextSize()));
			} 
	
			TextView bereichText = (TextView) findViewById(R.id.bereichText);
			bereichText.setText(bereich);
			bereichText.setTypeface(TypefaceUtil.georgia);
			bereichText.setTextColor(Color.rgb(red, green, blue));
			bereichText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,bereichText.getTextSize()));
	
			TextView logeLabelText = (TextView) findViewById(R.id.logeLabelText);
			TextView logeText = (TextView) findViewById(R.id.logeText);
			// Without a box number both the box label and the value are removed, so no empty label
			// is left behind.
			if (loge.equals("")) {
				logeText.setVisibility(View.GONE);
				logeLabelText.setVisibility(View.GONE);
			}
			else {
				logeText.setText(loge);
				logeText.setTypeface(TypefaceUtil.georgia);
				logeText.setTextColor(Color.rgb(red, green, blue));
				logeText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,logeText.getTextSize()));
				logeLabelText.setText(getString(R.string.Loge));
				logeLabelText.setTypeface(TypefaceUtil.georgia);
				logeLabelText.setTextColor(Color.rgb(red, green, blue));
				logeLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,logeLabelText.getTextSize()));
			}
	
			TextView reiheLabelText = (TextView) findViewById(R.id.reiheLabelText);
			reiheLabelText.setText(getString(R.string.Reihe));
			reiheLabelText.setTypeface(TypefaceUtil.georgia);
			reiheLabelText.setTextColor(Color.rgb(red, green, blue));
			reiheLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,reiheLabelText.getTextSize()));
	
			TextView reiheText = (TextView) findViewById(R.id.reiheText);
			reiheText.setText(reihe);
			reiheText.setTypeface(TypefaceUtil.georgia);
			reiheText.setTextColor(Color.rgb(red, green, blue));
			reiheText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,reiheText.getTextSize()));
	
			// The row label and value are always styled but then removed when there is no row
			// number.
			if (reihe.equals("")) {
				reiheLabelText.setVisibility(View.GONE);
				reiheText.setVisibility(View.GONE);
			}
	
			TextView platzText = (TextView) findViewById(R.id.platzText);
			platzText.setText(platz);
			platzText.setTypeface(TypefaceUtil.georgia);
			platzText.setTextColor(Color.rgb(red, green, blue));
			platzText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,platzText.getTextSize()));
	
			TextView platzLabelText = (TextView) findViewById(R.id.platzLabelText);
			platzLabelText.setText(getString(R.string.Platz));
			platzLabelText.setTypeface(TypefaceUtil.georgia);
			platzLabelText.setTextColor(Color.rgb(red, green, blue));
			platzLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,platzLabelText.getTextSize()));
			
	
			TextView serverWartenHinweis = (TextView) findViewById(R.id.serverWartenHinweis);
			serverWartenHinweis.setTypeface(TypefaceUtil.georgia);
			serverWartenHinweis.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,serverWartenHinweis.getTextSize()));
			// Status notices in priority order: cancel pending, forward pending, in commission,
			// pseudo ticket before the cutoff. The two pending states hide the QR code and the
			// action button; commission hides only the QR code and renames the button.
			if (dbHelper.isTicketStornoInit(fileName) ) {
				serverWartenHinweis.setText(getString(R.string.StornoWartenServer));
				imageView.setVisibility(View.INVISIBLE);
				weitergebenStornoButton.setVisibility(View.GONE);
			}
			else if (dbHelper.isTicketWeiterInit(fileName) ) {
				serverWartenHinweis.setText(getString(R.string.WeiterWartenServer));
				imageView.setVisibility(View.INVISIBLE);
				weitergebenStornoButton.setVisibility(View.GONE);
			}
			else if (dbHelper.isTicketInKommission(fileName) ) {
				serverWartenHinweis.setText(getString(R.string.KarteInKommissionHinweis));
				imageView.setVisibility(View.INVISIBLE);
				weitergebenStornoButton.setText(R.string.Kommissionsverkauf);
			}
			else if (istPseudo && (nowCal.before(vorstCal))) {
				// COMM_BLOCKED_TEXT may hold HTML and falls back to the built-in hint when it is
				// missing or blank.
				String blocked_text = extras.getString("COMM_BLOCKED_TEXT");
				if ((blocked_text == null) || (blocked_text.trim().equals(""))) {
					blocked_text = getString(R.string.StundentenHinweis);
				}
				serverWartenHinweis.setText(Html.fromHtml(blocked_text));
			}
			else {
				serverWartenHinweis.setVisibility(View.GONE);
			}
			// Runs on the thread pool so it does not wait behind other AsyncTasks on the serial
			// executor; when done it calls handleTicketOptionsAntwort on the UI thread.
			TicketOptionsTask top = new TicketOptionsTask();
			top.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	
			LinearLayout hausLine = (LinearLayout) findViewById(R.id.hausLine);
			LinearLayout vorstellungRow = (LinearLayout) findViewById(R.id.vorstellungRow);
			LinearLayout bereichRow= (LinearLayout) findViewById(R.id.bereichRow);
			LinearLayout reiheRow = (LinearLayout) findViewById(R.id.reiheRow);
			LinearLayout nameRow = (LinearLayout) findViewById(R.id.nameRow);
	
	        progress = new ProgressDialog(this);
			// Each time the shared progress dialog opens, its title and message are restyled; the
			// title view is found through the platform's "alertTitle" id, and a failed lookup is
			// only logged.
			progressShowListener = new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					try {
						int titleId = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
						TextView alertTitle = (TextView)((AlertDialog)dialog).findViewById(titleId);
		                alertTitle.setTypeface(TypefaceUtil.openSans);
	
						TextView messageText = (TextView)((AlertDialog)dialog).findViewById(android.R.id.message);
						messageText.setTypeface(TypefaceUtil.georgia);
						messageText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity,messageText.getTextSize()));
	
					}
					catch (Exception e) {
						CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
					}
	            }
			};
			progress.setOnShowListener(progressShowListener);
			
			// The guard stops a second bind; onStart and onResume check the same flag.
			if (!mIsBound) {
				doBindService();
			}
			// keep the ticket out of screenshots and the recent apps preview
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				getWindow().setFlags(
		                WindowManager.LayoutParams.FLAG_SECURE,
		                WindowManager.LayoutParams.FLAG_SECURE);	
			}
			
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}

	}


	/**
	 * A swipe is a horizontal movement of more than MIN_DISTANCE between down and up: down at 400
	 * and up at 200 gives delta -200, and since x1 > x2 the next ticket opens. The event always
	 * goes on to super, so taps still reach the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                x1 = ev.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                x2 = ev.getX();
                float deltaX = x2 - x1;
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    if (x1>x2) {
                    	showNextTicket();
                    } else {
                    	showPreviousTicket();
                    }
                }
                break;
            }
            }
        }catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}

        return super.dispatchTouchEvent(ev);
    }

	/**
	 * Opens the next connected ticket as a new instance of this activity, with the pass data read
	 * from its archive, and finishes this one; at the end of the list it shows a "no further
	 * ticket" message.
	 */
	public void showNextTicket() {
		try {
			String nextFileName = getNextFileName();
			if (!nextFileName.equals("")) {
				Intent intent = new Intent(this, TicketanzeigeActivity.class);
				JSONObject newPass = null;
	            File file = new File(getFilesDir().getAbsolutePath() + "/" + nextFileName);
	            if(file.exists()) {
		            // handleZipInput also overwrites the logo and background fields whenever the
		            // archive holds those images, so the new screen receives them.
		            newPass = handleZipInput(nextFileName);
	            }
	            try {
					// The performance fields of this ticket are passed unchanged; only the pass
					// JSON, the file name and the images come from the neighbouring file.
					Intent intentOut = TicketAnzeigeIntentExtras.makeExtras(intent, newPass, logo, background, nextFileName, CONNECTED_TICKET, connectedFileListTotal, haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, mActivity,false);
					// ActivityOptions.makeCustomAnimation exists from API 16 on; older devices
					// start the activity without the slide animation.
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left_right,R.anim.animation_left_right2);
			            startActivity(intentOut, options.toBundle());
			        } else {
			        	startActivity(intentOut);
			        }
			        // Finishing keeps the back stack at one ticket screen no matter how many times
			        // the user swipes.
			        finish();
	            }
				catch (Exception e) {
		            CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
				}
			}
			else {
	            View.OnClickListener rightClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                }
	            };

	            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), rightClickListener,null, null);
	            burgDialog.show();
			}
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Mirrors showNextTicket for the entry before fileName, using the opposite slide animation.
	 */
	public void showPreviousTicket() {
		try {
			String prevFileName = getPreviousFileName();
			if (!prevFileName.equals("")) {
				Intent intent = new Intent(this, TicketanzeigeActivity.class);
				JSONObject newPass = null;
	            File file = new File(getFilesDir().getAbsolutePath() + "/" + prevFileName);
	            if(file.exists()) {
		            newPass = handleZipInput(prevFileName);
	            }
	            try {
					Intent intentOut = TicketAnzeigeIntentExtras.makeExtras(intent, newPass, logo, background, prevFileName, CONNECTED_TICKET, connectedFileListTotal, haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, mActivity,false);
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_right_left,R.anim.animation_right_left2);
			            startActivity(intentOut, options.toBundle());
			        } else {
			        	startActivity(intentOut);
			        }
			        finish();
	            }
				catch (Exception e) {
		            CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
				}
			}
			else {
				
	            View.OnClickListener rightClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                }
	            };

	            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), rightClickListener,null, null);
	            burgDialog.show();
			}
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}


	/**
	 * Returns the name after fileName, or "". With "a|b|c": for "b", position 2 plus length 1 plus
	 * 1 is 4 < 5, and substring(4) gives "c"; for "a" it gives "b|c", cut at the '|' to "b"; for
	 * "c", 6 is not < 5, so the result is "".
	 */
	public String getNextFileName() {
		String nextFileName = "";
		try {
	        // indexOf finds the first occurrence, so a name that also appears inside an earlier
	        // name in the list is matched at that earlier spot.
	        int posFileName = connectedFileListTotal.indexOf(fileName);
	        if ((posFileName + fileName.length()+1)<connectedFileListTotal.length()) {
	        	nextFileName = connectedFileListTotal.substring(posFileName + fileName.length() + 1);
	        	int posTrenn = nextFileName.indexOf("|");
	        	if (posTrenn > 0) {
	        		nextFileName = nextFileName.substring(0, posTrenn);
	        	}
	        }
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		return nextFileName;
	}

	/**
	 * Returns the name before fileName, or "". With "a|b|c": for "c" at position 4 the prefix is
	 * "a|b" and its last '|' gives "b"; for "b" the prefix is "a" with no '|', so "a" is returned
	 * whole; for "a" at position 0 the result is "".
	 */
	public String getPreviousFileName() {
		String prevFileName = "";
		try {
	        int posFileName = connectedFileListTotal.indexOf(fileName);
	        if (posFileName > 0) {
	        	prevFileName = connectedFileListTotal.substring(0, posFileName - 1);
	        	int posTrenn = prevFileName.lastIndexOf("|");
	        	if (posTrenn > 0) {
	        		prevFileName = prevFileName.substring(posTrenn + 1);
	        	}
	        }
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		return prevFileName;
	}

	/**
	 * Reads the pass archive entry by entry. pass.json is collected in 1024-byte chunks and
	 * parsed; logo.png and background.png are decoded into the fields. The result is null when the
	 * archive has no pass.json or when reading fails.
	 */
	public JSONObject handleZipInput(String fileName) {
		JSONObject jsonObject = null;
		try (FileInputStream instream = openFileInput(fileName);
			 ZipInputStream zinstream = new ZipInputStream(instream)) {
			// raw bytes, so a character split between two chunks is decoded whole
			ByteArrayOutputStream builder = new ByteArrayOutputStream();
			ZipEntry zentry = null;
		    while( (zentry = zinstream.getNextEntry()) != null ) {
	            String zentryName = zentry.getName();
		    	if ((zentryName.equals("pass.json"))) {
		            int size;
		            byte[] buffer = new byte[1024];
		            while ((size = zinstream.read(buffer, 0, buffer.length)) >= 0 ) {                                       
		            	builder.write(buffer, 0, size);
		            }
			        jsonObject= new JSONObject(builder.toString());
		    	}
		    	else if (zentryName.equals("logo.png")) {
					logo = BitmapFactory.decodeStream(zinstream);
		    	}
		    	else if (zentryName.equals("background.png")) {
					background = BitmapFactory.decodeStream(zinstream);
		    	}
		    }
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		return jsonObject;
	}


	/**
	 * Starts building the contact list, then checks the forward deadline: card types P and Z may
	 * only be forwarded until 20 minutes after the start, and any other type at any time. If the
	 * time check itself throws, forwarding is allowed.
	 */
	protected void prepareForwardTicket() {
		try {
			MainActivity.doContactsBuilding(this);
			CultDbHelper dbHelper = new CultDbHelper(this);
			String kartentyp = dbHelper.getKartentypFromTicket(fileName);
			boolean okFlag = true;
			if (kartentyp.equalsIgnoreCase("P") || kartentyp.equalsIgnoreCase("Z")) {
				try {
					Calendar nowCal = Calendar.getInstance();
					Calendar vorstCal = (Calendar) vorstBeginn.clone();
					vorstCal.add(Calendar.MINUTE,20);
					if (nowCal.before(vorstCal)) {
						okFlag = true;
					}
					else {
						okFlag = false;
					}
				}
				catch (Exception e) {
					okFlag = true;
				}
			}
			if (okFlag) {
				// Reset before the forward flow starts again.
				userConfirmDone = false;
				
				showEinverstandenDialog();
			}
			else {
	            View.OnClickListener rightClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                }
	            };

	            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.TicketWeiterZuSpaet), getString(R.string.ok), rightClickListener,null, null);
	            burgDialog.show();
			}
		}
		catch (Exception e) {
            CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Parses a "day month year" date such as "3 MAI <year>" together with "HH:MM" into
	 * vorstBeginn, matching months by first letter and zero-based: F=1, MAI=4, other M=2, APR=3,
	 * other A=7, S=8, O=9, N=10, D and any other letter=11.
	 */
	protected void getVorstBeginnFromDatum() {
		try {
			int posBlank = datum.indexOf(" ");
			String tag = datum.substring(0,posBlank);
			vorstBeginn.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tag));
			
			String rest = datum.substring(posBlank+1);
			posBlank = rest.indexOf(" ");
			String monat = rest.substring(0,posBlank);
			int monatZahl = Calendar.JANUARY;
			if (monat.startsWith("F")) {
				monatZahl = Calendar.FEBRUARY;
			}
			else if (monat.startsWith("M")) {
				if (monat.equalsIgnoreCase("MAI")) {
					monatZahl = Calendar.MAY;
				}
				else {
					monatZahl = Calendar.MARCH;
				}
			}
			else if (monat.startsWith("A")) {
				if (monat.equalsIgnoreCase("APR")) {
					monatZahl = Calendar.APRIL;
				}
				else {
					monatZahl = Calendar.AUGUST;
				}
			}
			else if (monat.startsWith("J")) {
				if (monat.equalsIgnoreCase("JUN")) {
					monatZahl = Calendar.JUNE;
				}
				else if (monat.equalsIgnoreCase("JUL")) {
					monatZahl = Calendar.JULY;
				}
			}
			else if (monat.startsWith("S")) {
				monatZahl = Calendar.SEPTEMBER;
			}
			else if (monat.startsWith("O")) {
				monatZahl = Calendar.OCTOBER;
			}
			else if (monat.startsWith("N")) {
				monatZahl = Calendar.NOVEMBER;
			}
			else if (monat.startsWith("D")) {
				monatZahl = Calendar.DECEMBER;
			}
			else {
				monatZahl = Calendar.DECEMBER;
			}
			vorstBeginn.set(Calendar.MONTH, monatZahl);
			
			String jahr = rest.substring(posBlank+1);
			vorstBeginn.set(Calendar.YEAR, Integer.parseInt(jahr));
			
			int trennpos = uhrzeit.indexOf(":");
			String stunde = uhrzeit.substring(0,trennpos);
			vorstBeginn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stunde));
			
			String minute = uhrzeit.substring(trennpos+1);
			vorstBeginn.set(Calendar.MINUTE, Integer.parseInt(minute));
			
			// Seconds are cleared; milliseconds keep whatever the calendar held before.
			vorstBeginn.set(Calendar.SECOND,0);
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}

	}

	/**
	 * Builds and shows the cancel confirmation; without a network connection it only reports that
	 * cancelling is not possible. The credit line depends on how the ticket reached the user and
	 * on the invoice's payment kind.
	 */
	protected void prepareStornoTicket() {
		try {
			if (NetworkUtil.isConnectionAvailable(this)) {
				String platzName = bauePlatzName();
				String message = String.format(getString(R.string.TicketStornierenMessage),platzName, vorstellung + " " + datumAnzeige + " " + haus );
				CultDbHelper dbHelper = new CultDbHelper(this);
				// Looks up the invoice file for this ticket and reads its payment kind from it;
				// the branches below use the value to pick the credit text.
				Integer zahlartKz = dbHelper.getZahlartKzFromRechnung(dbHelper.getRechnungfileForTicket(fileName));
				NumberFormat formatter = NumberFormat.getCurrencyInstance();
				DecimalFormatSymbols symbols = ((DecimalFormat)formatter).getDecimalFormatSymbols();
				symbols.setCurrencySymbol("");
				((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
				String preisText = "€ " + formatter.format(dbHelper.getKartenpreisFromTicket(fileName));
				String gutschriftMessage = "";
				// For a ticket received from someone else, the credit goes to the buyer, whatever
				// the payment kind; otherwise 80 selects the account-credit text, 5 the
				// subscription text, and every other value the credit-card text.
				if (dbHelper.isTicketErhalten(fileName)) {
					gutschriftMessage = getString(R.string.stornierteWirdKaeufer);
				}
				else if (zahlartKz == 80) {
					gutschriftMessage = String.format(getString(R.string.KaufpreisKontoGutgeschrieben),preisText);					
				}
				else if (zahlartKz == 5) {
					gutschriftMessage = getString(R.string.WahlaboGutgeschrieben);					
				}
				else {
					gutschriftMessage = String.format(getString(R.string.KaufpreisKreditkarteGutgeschrieben),preisText);
				}
								
				// "Yes" closes the confirmation and calls stornoTicket, which checks the deadline
				// again before any request is sent.
				View.OnClickListener rightClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
						confirmStornoDialog.dismiss();
						stornoTicket();
	                }
	            };

	            View.OnClickListener cancelClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
						confirmStornoDialog.dismiss();
	                }
	            };

	            confirmStornoDialog = BurgAlertDialog.create(this, getString(R.string.TicketStornierenUeberschrift), message + "\n" + gutschriftMessage, getString(R.string.ja), rightClickListener,getString(R.string.nein), cancelClickListener,null,false,true);
	            confirmStornoDialog.show();
			}
			else {
	            View.OnClickListener rightClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                }
	            };

	            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.StornierenNichtMoeglich), getString(R.string.ok), rightClickListener,null, null);
	            burgDialog.show();
			}		
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Builds the action dialog from the current option state. Maintenance mode turns the three
	 * actions into notices; past the cutoff, forward and commission are hidden; unknown options
	 * show "being checked" texts. The views are kept in fields so that prepareStornoBisText can
	 * update them later.
	 */
	protected void showWeitergebenStornoDialog() {
		try {
	   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setCancelable(true);
			
			View layout = getLayoutInflater().inflate(R.layout.ticket_aktionen_dialog, null);
			builder.setView(layout);
	
			weitergebenStornoDialog = builder.create();
						
			TextView closeX = (TextView) layout.findViewById(R.id.closeX);
			closeX.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.helveticaBold);
			closeX.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,closeX.getTextSize()));
			closeX.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	            	weitergebenStornoDialog.dismiss();
	            }
	        });				

	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			weitergebenTextView = (TextView) layout.findViewById(R.id.ticketWeitergebenTextView);
			weitergebenTextView.setTypeface(TypefaceUtil.openSans);
	        // In maintenance mode the entry gets no click listener, so it only shows the notice
	        // text.
	        if (prefs.getBoolean("WartungAktiv",false)) {
				weitergebenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
				weitergebenTextView.setText(getString(R.string.WeitergebenWartung) ); 
        	}
	        else {
		        weitergebenTextView.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
		            	weitergebenStornoDialog.dismiss();
		            	prepareForwardTicket();
		            }
		        });
				weitergebenTextView.setBackgroundColor(MainActivity.burgfarbe);
	        }
			weitergebenTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,weitergebenTextView.getTextSize()));
			
			
			commissionTextView = (TextView) layout.findViewById(R.id.commissionTextView);
			commissionTextView .setTypeface(TypefaceUtil.openSans);
	        if (prefs.getBoolean("WartungAktiv",false)) {
				commissionTextView .setTextColor(ContextCompat.getColor(this, R.color.black));
				commissionTextView .setText(getString(R.string.KommisionWartung) ); 
        	}
	        else {
		        commissionTextView .setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
		            	try {
			            	weitergebenStornoDialog.dismiss();
			            	// A tap starts GetCommissionTask when a sale is possible, otherwise
			            	// CancelCommissionTask when the listing can be withdrawn.
			            	if (commissionPossible) {
				            	GetCommissionTask gct = new GetCommissionTask();
				        		gct.execute("");
			            	}
			            	else if (commissionCancelable) {
				            	CancelCommissionTask cct = new CancelCommissionTask();
				        		cct.execute("");			            	
			            	}
		            	}
						catch (Exception e) {
							CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
						}	
		            }
		        });
		        commissionTextView.setBackgroundColor(MainActivity.burgfarbe);
	        }
			commissionTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,commissionTextView.getTextSize()));
			
			
			commissionCancelTextView = (TextView) layout.findViewById(R.id.commissionCancelTextView);
			commissionCancelTextView.setTypeface(TypefaceUtil.openSans);
	        if (prefs.getBoolean("WartungAktiv",false)) {
				commissionCancelTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
				commissionCancelTextView.setText(getString(R.string.KommisionWartung) ); 
        	}
	        else {
		        commissionCancelTextView.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
		            	try {
			            	weitergebenStornoDialog.dismiss();
			            	if (commissionCancelable) {
				            	CancelCommissionTask cct = new CancelCommissionTask();
				        		cct.execute("");			            	
			            	}
		            	}
						catch (Exception e) {
							CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
						}	
		            }
		        });
		        commissionCancelTextView.setBackgroundColor(MainActivity.burgfarbe);
	        }
	        commissionCancelTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,commissionCancelTextView.getTextSize()));
			
			
	
			TextView weitereTicketsTextView = (TextView) layout.findViewById(R.id.weitereTicketsTextView);
			weitereTicketsTextView.setTypeface(TypefaceUtil.openSans);
			weitereTicketsTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,weitereTicketsTextView.getTextSize()));
			weitereTicketsTextView.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
					// Opens the main screen's performance details; vorstNum is filled on demand,
					// and the month list is looked up under a "month_year" key, for example MONTH
					// 2 of year Y gives "3_Y".
					Intent i = new Intent(TicketanzeigeActivity.this,MainActivity.class);
					i.putExtra("AKTION", "vorstDetails");
					if (vorstNum.equals("")) {
						fillSeqs();
					}
					i.putExtra("VORST_NUM", vorstNum);
					String jahr = Integer.toString(vorstBeginn.get(Calendar.YEAR));
					String monat = Integer.toString(vorstBeginn.get(Calendar.MONTH) + 1);
					i.putExtra("DATUM", MainFilter.monatJahrNameMap.get(monat + "_" + jahr));
					DrawerUtil.mainAktion =  "vorstDetails";
					startActivity(i);
	            	weitergebenStornoDialog.dismiss();
	            }
	        });
			weitereTicketsTextView.setBackgroundColor(MainActivity.burgfarbe);
			weitereTicketsTextView.setVisibility(View.GONE);
			
			Calendar nowCal = Calendar.getInstance();
			Calendar vorstCal = (Calendar) vorstBeginn.clone();
			vorstCal.add(Calendar.MINUTE,20);
			// Past the cutoff the flags are set to false as well, so the checks further down in
			// this method also keep forward and commission hidden.
			if (!nowCal.before(vorstCal)) {
				weitergebenTextView.setVisibility(View.GONE);
				transferPossible = new Boolean(false);
				weitereTicketsTextView.setVisibility(View.GONE);
				commissionPossible = false;
				commissionCancelable  = false;
				commissionTextView.setVisibility(View.GONE);
				commissionCancelTextView.setVisibility(View.GONE);
			}
			
			stornierenTextView = (TextView) layout.findViewById(R.id.stornoBisTextView);
			stornierenTextView.setTypeface(TypefaceUtil.openSans);
			stornierenTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,stornierenTextView.getTextSize()));
			// A value of 0 or more means TicketOptionsTask has finished; null or -1 shows
			// "checking" and starts a further options task, unless maintenance mode is on.
			if ((stornoUntilUnix != null) && (stornoUntilUnix >= 0 )) {
				prepareStornoBisText();
			}
			else {
				stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
	        	if (prefs.getBoolean("WartungAktiv",false)) {
	        		stornierenTextView.setText(getString(R.string.StornoWartung) );
	        	} 
				else {
					stornierenTextView.setText(getString(R.string.StornomoeglichkeitWirdGeprueft));
					TicketOptionsTask top = new TicketOptionsTask();
					top.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
				}
			}
			// When transferPossible is still null, the forward entry is shown in white with black
			// text and the "checking" label, so it does not look like a button.
			if (transferPossible != null) {
				if (!transferPossible) {
					weitergebenTextView.setVisibility(View.GONE);
				}
			}
			else {
				weitergebenTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				weitergebenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
	        	if (prefs.getBoolean("WartungAktiv",false)) {
	        		weitergebenTextView.setText(getString(R.string.WeitergebenWartung) );
	        	}
	        	else {
	        		weitergebenTextView.setText(getString(R.string.WeitergebenmoeglichWirdGeprueft));
	        	}
			}
			if (commissionPossible != null) {
				if (!commissionPossible) {
					commissionTextView .setVisibility(View.GONE);
				}
			}
			else {
				commissionTextView .setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				commissionTextView .setTextColor(ContextCompat.getColor(this, R.color.black));
	        	if (prefs.getBoolean("WartungAktiv",false)) {
	        		commissionTextView .setText(getString(R.string.KommisionWartung) );
	        	}
	        	else {
	        		commissionTextView .setText(getString(R.string.KommissionsVerkaufPruefen));
	        	}
			}
			// An unknown cancel-listing state hides that entry entirely, unlike the other two
			// options.
			if (commissionCancelable != null) {
				if (!commissionCancelable) {
					commissionCancelTextView.setVisibility(View.GONE);
				}
			}
			else {
				commissionCancelTextView.setVisibility(View.GONE);
			}
						
			weitergebenStornoDialog.show();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * Shown when the action button is tapped more than 20 minutes after the start.
	 */
	protected void showVorstellungBegonnenHinweis() {
		try {
			View.OnClickListener rightClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	burgDialog.dismiss();
                }
            };

            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.VorstellungBereitsBegonnen), getString(R.string.ok), rightClickListener,null, null);
            burgDialog.show();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}		
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The forward menu entry starts the same flow as the dialog entry; exceptions are dropped
	 * silently, and the item is always passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.ticketWeitergabe:
				prepareForwardTicket();
				break;
			default:
			}
		}
		catch (Exception e) {}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * When opened from a notification, back opens the ticket list, because there is no earlier
	 * screen; in every other case it finishes. The key is consumed either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (caller.equalsIgnoreCase("notification")) {
					Intent intent = new Intent(this,TicketlisteActivity.class);
					intent.putExtra("CALLER", "ticketanzeige");
					startActivity(intent);
				}
				else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Reads a whole text file from the files directory line by line and adds "\n" after every
	 * line, so the result always ends with a newline; a missing file or an IO error returns "".
	 */
	public String readTicketIntern(String ticketFile) {
		try (FileInputStream fis = openFileInput(ticketFile)) {

			InputStreamReader isr = new InputStreamReader ( fis ) ;
			BufferedReader buffreader = new BufferedReader ( isr ) ;
			String readString = buffreader.readLine ( ) ;
			StringBuilder builder = new StringBuilder();
			while ( readString != null ) {
				builder.append(readString);
				builder.append("\n");
				readString = buffreader.readLine();
			}
			return builder.toString();
		}
		catch (FileNotFoundException e) {
			return "";
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
		catch (IOException e) {
			return "";
		}
	}
	

	/**
	 * Builds the seat label from the parts that are present: area "Parkett" with row "5" and seat
	 * "12" and no box gives "Parkett R 5 P 12".
	 */
	public String bauePlatzName() {
		String platzName = "";
		try {
			platzName = bereich;
			if (!loge.equals("")) {
				platzName += " L " + loge;
			}
			if (!reihe.equals("")) {
				platzName += " R " + reihe;
			}
			if (!platz.equals("")) {
				platzName += " P " + platz;
			}
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		return platzName;
	}

	/**
	 * Opens the enlarged QR screen with the seat label as title and enough data to rebuild this
	 * ticket later, then finishes this screen.
	 */
	public void zeigeQRGross() {
		Intent intent = new Intent (this, TicketQRAnzeigeActivity.class);
		
		try	{
			String platzName = bauePlatzName();
			intent.putExtra("BARCODE", barcode);
			intent.putExtra("TITLE", platzName);
			intent.putExtra("CONNECTED_FILES_TOTAL", connectedFileListTotal);
			intent.putExtra("FILENAME", fileName);
			intent.putExtra("HAUS", haus);
			intent.putExtra("VORSTELLUNG", vorstellung);
			intent.putExtra("DATUM", datum);
			intent.putExtra("UHRZEIT", uhrzeit);
			intent.putExtra("AUTOR", autor);
			intent.putExtra("ORT", ort);
			intent.putExtra("BESCHREIBUNG", beschreibung);
			intent.putExtra("PREIS", preis);
			startActivity(intent);
			finish();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}

	}

	/**
	 * Opens the back side with the BACK text and the data needed to return to this ticket, then
	 * finishes this screen.
	 */
	public void showTicketBack() {
		Intent intent = new Intent (this, TicketanzeigeBackActivity.class);
		
		try	{
			intent.putExtra("BACK", back);
			intent.putExtra("CONNECTED_FILES_TOTAL", connectedFileListTotal);
			intent.putExtra("FILENAME", fileName);
			intent.putExtra("HAUS", haus);
			intent.putExtra("VORSTELLUNG", vorstellung);
			intent.putExtra("DATUM", datum);
			intent.putExtra("UHRZEIT", uhrzeit);
			intent.putExtra("AUTOR", autor);
			intent.putExtra("ORT", ort);
			intent.putExtra("BESCHREIBUNG", beschreibung);
			startActivity(intent);
			finish();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}

	}


	
	
	/**
	 * Splits fileName at '_' and '.': "t_11_22_33.pkpass" gives gfSeq "11", vorstNum "22" and
	 * platzSeq "33". A name missing one of the separators throws; the exception is logged, and the
	 * fields assigned before it keep their new values.
	 */
	protected void fillSeqs() {
		try {
			int posUnterstrich = fileName.indexOf("_");
			String tempString = fileName.substring(posUnterstrich + 1); 
			posUnterstrich = tempString.indexOf("_");
			gfSeq = tempString.substring(0,posUnterstrich);
			tempString = tempString.substring(posUnterstrich + 1); 
			posUnterstrich = tempString.indexOf("_");
			vorstNum = tempString.substring(0,posUnterstrich);
			platzSeq = tempString.substring(posUnterstrich + 1); 
			posUnterstrich = platzSeq.indexOf(".");
			platzSeq = platzSeq.substring(0,posUnterstrich);
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Marks the forward as pending in the database and takes the ticket off the completed list;
	 * onCreate shows the waiting notice and hides the QR code while this flag is set.
	 */
	protected void weitergeleitetInApp() {
		try {
			CultDbHelper dbHelper = new CultDbHelper(this);
			dbHelper.setTicketWeiterInit(fileName,true);
			dbHelper.deleteCompletedTicket(fileName);
			if (stornierenTextView != null) {
				stornierenTextView.setVisibility(View.GONE);
			}
			if (weitergebenStornoButton != null) {
				weitergebenStornoButton.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Deletes the forward request file named in reqfwdName from the files directory.
	 */
	protected void reqFwdFileLoeschen() {
		try {
			File files = getFilesDir();
			File file = new File(files.getAbsolutePath() + "/" + reqfwdName);
			file.delete();
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Deletes the ticket file itself; the database rows are handled by the callers.
	 */
	protected void fileLoeschen() {
		try {
			File files = getFilesDir();
			File file = new File(files.getAbsolutePath() + "/" + fileName);
			file.delete();
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Adds a "forwarded to" sentence after the existing extra info, separated by a space only when
	 * info already exists.
	 */
	protected void addZusatzInfo() {
		try {
			CultDbHelper db = new CultDbHelper(this);
			String alteInfo = db.getTicketZusatzinfo(fileName);
			String space = "";
			if (!alteInfo.trim().equals("")) {
				space = " ";
			}
			String neueInfo = alteInfo + space + String.format(this.getString(R.string.WeitergegebenAn),haus + " " + vorstellung,zielGiven + " " + zielFamiliy);
			db.updateTicketInfo(fileName, neueInfo );
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Shows a modal progress dialog while WaitContactListTask waits for the contact list, then
	 * opens the target dialog.
	 */
	public void warteAufKontaktListe() {
		try {
			progress.setTitle("");
			progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.ErstelleKontaktListe),mActivity));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
			WaitContactListTask wclTask = new WaitContactListTask();
			wclTask.execute("");
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	
	/**
	 * Moves the forward flow on to confirmReady; any exception in here is dropped without logging.
	 */
	public void showEinverstandenDialog() {
		try {
	        @SuppressWarnings("unused")
			DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int btn) {
	                switch (btn) {
	                case DialogInterface.BUTTON_POSITIVE:
	        			userConfirmDone = true;
	        			if (ContactsUtil.contactListReady) {
	        				showTargetDialog();
	        			}
	        			else {
	        				warteAufKontaktListe();
	        			}
	                    break;
	                case DialogInterface.BUTTON_NEGATIVE:
	    				dialog.dismiss();
	                    break;
	                }
	            }
	        };
        	
	    	confirmReady();
		}
		catch (Exception e) {
		}
	}

    /**
     * Opens the target dialog once the contacts are ready. An empty list together with a missing
     * READ_CONTACTS permission shows the not-allowed notice; an empty list with the permission
     * granted still opens the dialog. Contacts that are not ready yet are awaited first.
     */
    public void confirmReady() {
		try {
			if (ContactsUtil.contactListReady) {
				boolean ok_flag = true;
				if ((ContactsUtil.nameList.size() <=0) && (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
					ok_flag = false;
		            showContactsNotAllowedDialog();
				}
				if (ok_flag) {
	   				showTargetDialog();
				}
			}
			else {
				warteAufKontaktListe();
			}
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
	}

	public void showTargetDialog() {
		try {
			// Works on a clone, so filtering never changes the shared ContactsUtil list that the
			// search rebuilds from.
			final ArrayList<String> curList = (ArrayList<String>) ContactsUtil.nameList.clone();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.TicketWeiterUeberschrift));
			
	       	final View layout = getLayoutInflater().inflate(R.layout.weiterleiten_ziel_dialog, null);
			TextView dsHinweis = (TextView)layout.findViewById(R.id.dsHinweis);
			dsHinweis.setTypeface(TypefaceUtil.georgia);
			dsHinweis.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,dsHinweis.getTextSize()));
			
			final EditText searchText = (EditText)layout.findViewById(R.id.searchText);
			searchText.setCompoundDrawablesWithIntrinsicBounds ( R.drawable.lupe, 0, 0, 0 );
			searchText.getBackground().mutate().setColorFilter(MainActivity.burgfarbe, PorterDuff.Mode.SRC_ATOP);
			searchText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,searchText.getTextSize()));
			final ListView contactList = (ListView) layout.findViewById(R.id.contactList);


			View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	targetDialog.dismiss();
                }
            };
            
			TextView cancelButton = (TextView) layout.findViewById(R.id.cancelButton);
			cancelButton.setText(getString(R.string.abbrechen));
			cancelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
			cancelButton.setBackgroundColor(MainActivity.burgfarbe);
			cancelButton.setTypeface(TypefaceUtil.openSans);
			cancelButton.setOnClickListener(cancelListener);
			cancelButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,cancelButton.getTextSize()));
			
			contactList.setAdapter(new TargetDialogAdapter(this, curList));

			contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (targetDialog!= null) { targetDialog.dismiss();}
					// The position refers to the filtered curList, so the name picked matches what
					// the list showed.
					handleTargetSelection(curList.get(pos));
				}
			});

			builder.setView(layout);
			// Every keystroke removes the search icon, rebuilds curList from the full list with a
			// case-insensitive contains on the trimmed query, and sets a new adapter. Names
			// shorter than the query's length are skipped.
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					searchText.setCompoundDrawablesWithIntrinsicBounds ( 0, 0, 0, 0 );
					int searchLength = searchText.getText().length();
					curList.clear();
					for (int i=0; i<ContactsUtil.nameList.size(); i++) {
						String name = ContactsUtil.nameList.get(i);
						if (searchLength <= name.length()) {
							if (name.toLowerCase().contains(searchText.getText().toString().toLowerCase().trim())) {
								curList.add(name);
							}
						}
					}
					contactList.setAdapter(new TargetDialogAdapter(TicketanzeigeActivity.this, curList));
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		     targetDialog = builder.create();
		     targetDialog.show();
		      
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	public void showContactsNotAllowedDialog() {
		try {
			View.OnClickListener rightClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	burgDialog.dismiss();
                }
            };

            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.WeitergebenNichtMoeglich), getString(R.string.ok), rightClickListener,null, null);
            burgDialog.show();
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * Gets the chosen contact's email and phone lists and name parts from the ContactsUtil maps by
	 * display name; missing name parts become "" before requestForward starts the server check.
	 */
	protected void handleTargetSelection(String ziel) {
		try {
			zielEmailList = ContactsUtil.nameToEmailList.get(ziel);
			zielMobilnrList = ContactsUtil.nameToPhoneList.get(ziel);
			zielFamiliy = ContactsUtil.nameToFamily.get(ziel);
			if (zielFamiliy == null) {
				zielFamiliy = "";
			}
			zielGiven = ContactsUtil.nameToGiven.get(ziel);
			if (zielGiven == null) {
				zielGiven = "";
			}
			requestForward();
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * Name is "reqfwd" plus fileName from its first '_', so "t_11_22_33.pkpass" gives
	 * "reqfwd_11_22_33.pkpass". The content is "phones;emails;family;given;flag" with several
	 * numbers or addresses joined by '|', for example "p1|p2;m1;Family;Given;N".
	 */
	protected void writeReqfwdFile(String fwdResult) {
		try {
			reqfwdName = "reqfwd" + fileName.substring(fileName.indexOf("_")); 
			reqfwdName.replace(".pkpass", ".txt");
			String mobilnrString = "";
			for (String nr:zielMobilnrList) {
				if (!mobilnrString.equals("")) {
					mobilnrString += "|";
				}
				mobilnrString += nr;
			}
			String emailString = "";
			for (String email:zielEmailList) {
				if (!emailString.equals("")) {
					emailString += "|";
				}
				emailString += email;
			}
			
			FileUtil.writeFile(getApplicationContext(), reqfwdName, mobilnrString + ";" + emailString + ";" + zielFamiliy + ";" + zielGiven + ";" + fwdResult);
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Same naming scheme with the prefix "reqstorno"; the file holds only the ticket's file name.
	 */
	protected void writeReqStronoFile() {
		try {
			reqstornoName = "reqstorno" + fileName.substring(fileName.indexOf("_")); 
			reqstornoName.replace(".pkpass", ".txt");
			FileUtil.writeFile(getApplicationContext(), reqstornoName, fileName);
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}


	/**
	 * Needs stornoUntilUnix set by TicketOptionsTask. Seconds are multiplied by 1000 for
	 * milliseconds. Before the deadline it writes the request file, marks the cancel as pending,
	 * removes the ticket from the completed list and starts StornoTask; after it, "to late" goes
	 * straight to onStornoTaskCompleted.
	 */
	protected void stornoTicket() {
		try {
			GregorianCalendar nowCal = new GregorianCalendar();
			GregorianCalendar stornoUntilCal = new GregorianCalendar();
			stornoUntilCal.setTimeInMillis(stornoUntilUnix * 1000);
			// Changing the time zone after setTimeInMillis keeps the same instant; only the
			// calendar fields change to GMT.
			stornoUntilCal.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (DateUtil.isBefore(nowCal, stornoUntilCal)) {
				writeReqStronoFile();
				CultDbHelper db = new CultDbHelper(this);
				db.setStornoInit(fileName, true);
				db.deleteCompletedTicket(fileName);
				progress.setTitle("");
				progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.ticket_storno_durchfuehren),mActivity));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.show();
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
				// StornoTask gets the progress dialog, the session cookie, the user agent, the app
				// id and the received flag; its result arrives in onStornoTaskCompleted.
				StornoTask st = new StornoTask(this, this, fileName,gfSeq,vorstNum,platzSeq,progress,MainActivity.cookie,userAgentStr,getString(R.string.leitungUnterbrochen),getString(R.string.Gutschrift),prefs.getString("appId", "StaatsoperAPP"),db.isTicketErhalten(fileName));
				st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
				if (weitergebenTextView != null) {
					weitergebenTextView.setVisibility(View.GONE);
				}
				if (weitergebenStornoButton != null) {
					weitergebenStornoButton.setVisibility(View.GONE);
				}
			}
			else {
				onStornoTaskCompleted("to late", fileName);
			}
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Shows the progress dialog, fills the identifiers from fileName and starts TransferCheckTask
	 * with the target's data; the two log lines record gfSeq before and after fillSeqs.
	 */
	protected void requestForward() {
		try {
			progress.setTitle("");
			progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.ticket_verschicken_durchfuehren),mActivity));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
			CultLogger.addRecordToLog("requestForward() vor fillSeqs gfSeq = " + gfSeq, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
			fillSeqs();
			CultLogger.addRecordToLog("requestForward() nach fillSeqs gfSeq = " + gfSeq, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			tct = new TransferCheckTask(this, gfSeq, vorstNum, platzSeq, zielEmailList, zielMobilnrList, zielGiven, zielFamiliy, this,progress,MainActivity.cookie,userAgentStr,getString(R.string.leitungUnterbrochen),prefs.getString("appId", "StaatsoperAPP"));
			tct.execute("");
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * Handles the transfer check. "ok" writes the request file with flag N, marks the forward as
	 * pending and starts TransferTicketTask. "anKassaHinterlegen" asks for names for a box-office
	 * deposit. Any other answer is shown as HTML.
	 */
	@Override
	public void onTransferCheckCompleted(String antwort,
			long errorNr) {
		try {
			
			this.apiAntwort = antwort;
			tct = null;
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	        if (apiAntwort.equals("ok")) {
	        	writeReqfwdFile("N");
	        	weitergeleitetInApp();
				ttt = new TransferTicketTask(this,gfSeq, vorstNum, platzSeq, zielEmailList,zielMobilnrList, zielGiven, zielFamiliy,false, this, progress,fileName,MainActivity.cookie,userAgentStr,getString(R.string.leitungUnterbrochen),prefs.getString("appId", "StaatsoperAPP"),PushService.appBase);
				ttt.execute("");
	        }
	        else if (apiAntwort.equals("anKassaHinterlegen")) {
				// Box-office deposit dialog with the names filled in beforehand; OK requires both
				// names, then writes the request file with flag J and starts TransferTicketTask
				// with its deposit argument set to true.
				View layout = getLayoutInflater().inflate(R.layout.target_dialog, null);

				final EditText vorname = (EditText)layout.findViewById(R.id.vornameText);
				final EditText nachname = (EditText)layout.findViewById(R.id.nachnameText);
				vorname.setText(zielGiven);
				vorname.setTypeface(TypefaceUtil.georgia);
				nachname.setText(zielFamiliy);
				nachname.setTypeface(TypefaceUtil.georgia);
				TextView vornameLabel = (TextView)layout.findViewById(R.id.vornameLabelText);
				vornameLabel.setTypeface(TypefaceUtil.georgia);
				TextView nachnameLabel = (TextView)layout.findViewById(R.id.nachnameLabelText);
				nachnameLabel.setTypeface(TypefaceUtil.georgia);
				
				View.OnClickListener okListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	zielGiven = vorname.getText().toString();
	                	zielFamiliy = nachname.getText().toString();
	                	if (zielGiven.trim().equals("") || zielFamiliy.trim().equals("")) {
	                		showVorUndNachnameMandatory();
	                	}
	                	else {
		        			burgDialog.dismiss();  	

		                	writeReqfwdFile("J");
		        			weitergeleitetInApp();
		        			ttt = new TransferTicketTask(mttclistener,gfSeq, vorstNum, platzSeq, zielEmailList, zielMobilnrList, zielGiven, zielFamiliy, true, mActivity,progress,fileName,MainActivity.cookie,userAgentStr,getString(R.string.leitungUnterbrochen),prefs.getString("appId", "StaatsoperAPP"),PushService.appBase);
		    				ttt.execute("");
	                	}
	                }
				};
	            
				TextView okButton = (TextView) layout.findViewById(R.id.okButton);
				okButton.setText(getString(R.string.ok));
				okButton.setTextColor(ContextCompat.getColor(this, R.color.white));
				okButton.setBackgroundColor(MainActivity.burgfarbe);
				okButton.setTypeface(TypefaceUtil.openSans);
				okButton.setOnClickListener(okListener);

				View.OnClickListener cancelListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                }
	            };
	            
				TextView cancelButton = (TextView) layout.findViewById(R.id.cancelButton);
				cancelButton.setText(getString(R.string.abbrechen));
				cancelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
				cancelButton.setBackgroundColor(MainActivity.burgfarbe);
				cancelButton.setTypeface(TypefaceUtil.openSans);
				cancelButton.setOnClickListener(cancelListener);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);

				String message = getString(R.string.TicketKassaHinterlegenOhneDaten);
				// The message quotes the first email address, otherwise the first phone number,
				// otherwise a text without contact data.
				if (zielEmailList.size() > 0) {
					message = String.format(getString(R.string.TicketKassaHinterlegen),getString(R.string.e_mailLabel) + " " + zielEmailList.get(0));
				}
				else if (zielMobilnrList.size() > 0) {
					message = String.format(getString(R.string.TicketKassaHinterlegen),getString(R.string.mobilNrLabel) + " " + zielMobilnrList.get(0));					
				}
				burgDialog = builder.setMessage(message).create();
				// Neither touching outside nor back closes it, so only the OK and cancel buttons
				// end the dialog.
				burgDialog.setCanceledOnTouchOutside(false);
				burgDialog.setCancelable(false);
				burgDialog.show();
				try {
					((TextView)burgDialog.findViewById(android.R.id.message)).setTypeface(TypefaceUtil.georgia);
				}
				catch (Exception e) {}
	        }
	        else {
				// For error number 2016254 the ticket is recorded as forwarded, removed from the
				// completed list and its file deleted; closing the message then finishes the
				// screen.
				if (errorNr == 2016254) {
		        	CultDbHelper db = new CultDbHelper(this);
		        	db.deleteCompletedTicket(fileName);
		        	db.ticketIstWeitergeleitet(fileName);
		        	fileLoeschen();
					CultLogger.addRecordToLog("Ticket wegen Server Fehler " + errorNr + " gelöscht", "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
				}
	            View.OnClickListener antwortClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                	if (errorNr == 2016254) {
	                		finish();
	                	}
	                }
	            };

	            burgDialog = BurgAlertDialog.create(this, null, Html.fromHtml(apiAntwort),getString(R.string.ok),antwortClickListener,null,null); 
				
	            burgDialog.show();
	        }
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * On "ok" the ticket is recorded as forwarded, the pending flag, the request file and the
	 * ticket file are removed, info is appended, and the screen closes after the message. On
	 * failure the pending state is rolled back, unless the connection was lost.
	 */
	@Override
	public void onTransferTicketCompleted(String antwort,String ticketName,long errorNr) {
		try {
			this.apiAntwort = antwort;
			ttt = null;
			CultDbHelper db = new CultDbHelper(this);
	        if (apiAntwort.equals("ok")) {
	        	db.ticketIstWeitergeleitet(fileName);
		        db.setTicketWeiterInit(fileName, false);
	        	reqFwdFileLoeschen();
	        	fileLoeschen();
	        	addZusatzInfo();
	            View.OnClickListener antwortClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                	finish();
	                }
	            };
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                	burgDialog.dismiss();
	                	finish();
	                }
				};
	            burgDialog = BurgAlertDialog.create(this, null, getString(R.string.ticketWeitergegeben),getString(R.string.ok),antwortClickListener,null,null,cancelListener); 
				
	            burgDialog.show();
	        }
	        else {
	        	// With a lost connection the request file and the pending flag stay in place and
	        	// the screen closes after the message; any other error puts the ticket back on the
	        	// completed list.
	        	if (!apiAntwort.equals(getString(R.string.leitungUnterbrochen))) {
		        	reqFwdFileLoeschen();
		        	db.setTicketWeiterInit(fileName, false);
		        	db.addCompletedTicket(fileName);
		        }
	            View.OnClickListener antwortClickListener = new View.OnClickListener() {
	                @Override
					public void onClick(View v) {
	                	burgDialog.dismiss();
	                	if (apiAntwort.equals(getString(R.string.leitungUnterbrochen))) {
	                		finish();
	                	}
	                }
	            };
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                	burgDialog.dismiss();
	                	if (apiAntwort.equals(getString(R.string.leitungUnterbrochen))) {
	                		finish();
	                	}
	                }
				};
	            burgDialog = BurgAlertDialog.create(this, null, Html.fromHtml(apiAntwort), getString(R.string.ok), antwortClickListener, null, null,cancelListener);
                burgDialog.show();
	        }
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}

	}

    /**
     * Does no work in the background and only calls confirmReady afterwards on the UI thread.
     */
    private class WaitConfirmTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        protected void onPostExecute(String antwort) {
            super.onPostExecute(antwort);
            confirmReady();
        }
    }

    /**
     * Checks ContactsUtil.contactListReady every 100 ms with no time limit, then closes the
     * progress dialog and opens the target dialog on the UI thread.
     */
    private class WaitContactListTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
        	while (!ContactsUtil.contactListReady) {
        		try {
        			Thread.sleep(100);
        		}
        		catch (InterruptedException e) {}
        	}
            return "";
        }

        protected void onPostExecute(String antwort) {
            super.onPostExecute(antwort);
            if (progress != null) {progress.dismiss();}
			showTargetDialog();
        }
    }
    

    public void showVorUndNachnameMandatory() {
		try {
			View.OnClickListener rightClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	mandatoryDialog.dismiss();
                }
            };

            mandatoryDialog = BurgAlertDialog.create(this, null, getString(R.string.VorUndNachnameAngeben), getString(R.string.ok), rightClickListener,null, null);
            mandatoryDialog.show();
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
    }
    
    /**
     * Called by TicketOptionsTask on the UI thread once the options are known.
     */
    public void handleTicketOptionsAntwort() {
    	prepareStornoBisText();
    }
    
    /**
     * If the cancel deadline is still ahead, the storno line shows "day.month. hour.minute" in GMT
     * fields with only the minute padded, for example 14.6. 18.07, and opens the confirmation.
     * Then the forward and commission lines and the button text follow the flags.
     */
    public void prepareStornoBisText() {
    	try {
			GregorianCalendar nowCal = new GregorianCalendar();
			GregorianCalendar stornoUntilCal = new GregorianCalendar();
			stornoUntilCal.setTimeInMillis(stornoUntilUnix * 1000);
			stornoUntilCal.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (DateUtil.isBefore(nowCal, stornoUntilCal)) {
				int monat = stornoUntilCal.get(Calendar.MONTH);
				monat += 1;
				int minute = stornoUntilCal.get(Calendar.MINUTE);
				String minuteStr = "" + minute;
				if (minute < 10) {
					minuteStr = "0" + minuteStr;
				}
				String stornoUntilStr = stornoUntilCal.get(Calendar.DAY_OF_MONTH) + "." + monat + ". " + stornoUntilCal.get(Calendar.HOUR_OF_DAY) + "." + minuteStr;
				String stornoMessage = String.format(getString(R.string.StornoBis),stornoUntilStr);
				if (stornierenTextView!= null) {
					stornierenTextView.setText(stornoMessage);
					stornierenTextView.setBackgroundColor(MainActivity.burgfarbe);
					stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
					stornierenTextView.setOnClickListener(new View.OnClickListener() {
			            @Override
						public void onClick(View v) {
			            	weitergebenStornoDialog.dismiss();
			            	prepareStornoTicket();
			            }
			        });
					stornierenTextView.setVisibility(View.VISIBLE);
				}
				// The commission texts set at the end of this method take the place of this label
				// whenever a commission sale or its withdrawal is possible.
				weitergebenStornoButton.setText(getString(R.string.WeitergebenStornieren));
			}
			else {
				if (stornierenTextView!= null) {
					stornierenTextView.setVisibility(View.VISIBLE);
					stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
					stornierenTextView.setText(getString(R.string.stornoNichtMoeglich));
				}
				weitergebenStornoButton.setText(getString(R.string.WeitergebenEtc));
			}
			if (weitergebenTextView!=null) {
				if (transferPossible) {
					weitergebenTextView.setText(getString(R.string.TicketWeitergeben));
					weitergebenTextView.setBackgroundColor(MainActivity.burgfarbe);
					weitergebenTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
					weitergebenTextView.setVisibility(View.VISIBLE);
				}
				else {
					weitergebenTextView.setVisibility(View.GONE);
				}
				
			}
			if (commissionTextView!= null) {
				if (commissionPossible) {
					commissionTextView .setBackgroundColor(MainActivity.burgfarbe);
					commissionTextView .setTextColor(ContextCompat.getColor(this, R.color.white));
					commissionTextView .setVisibility(View.VISIBLE);
					if (!commissionCancelable) {
						commissionTextView .setText(R.string.InKommissionVerkaufen);
					}
					else {
						commissionTextView .setText(R.string.KommissionsverkaufAendern);
					}
				}
				else {
					commissionTextView .setVisibility(View.GONE);
				}
			}
			if (commissionCancelTextView!= null) {
				if (commissionCancelable) {
					commissionCancelTextView .setBackgroundColor(MainActivity.burgfarbe);
					commissionCancelTextView .setTextColor(ContextCompat.getColor(this, R.color.white));
					commissionCancelTextView.setVisibility(View.VISIBLE);
				}
				else {
					commissionCancelTextView.setVisibility(View.GONE);
				}
			}
			// Button label: forward plus commission when both are possible, otherwise commission
			// alone.
			if (commissionPossible || commissionCancelable) {
				if (transferPossible) {
					weitergebenStornoButton.setText(getString(R.string.WeitergebenKommissionsverkauf));
				}
				else {
					weitergebenStornoButton.setText(getString(R.string.Kommissionsverkauf));
				}
			}
    	}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
    }

	/**
	 * The running transfer tasks; the completion callbacks set them back to null.
	 */
	TransferCheckTask tct=null;
	TransferTicketTask ttt=null;

    /**
     * BIND_AUTO_CREATE starts PushService if it is not running; the connection then fills
     * mPushService.
     */
    void doBindService() {
        bindService(new Intent(this, 
                PushService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only after a bind, since unbindService rejects a connection that is not bound.
     */
    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeOrStart();
    }

    @Override
    public void onStart() {
        super.onStart();
        onResumeOrStart();
    }

    /**
     * Binds if needed and hides the arrows that have no neighbour; this only hides them and never
     * shows them again.
     */
    public void onResumeOrStart() {
		try {
			if (!mIsBound) {
				doBindService();
			}
			getNextFileName();
			getPreviousFileName();
			if (!hasNextTicket()) {
				imageRight.setVisibility(View.INVISIBLE);
			}
			if (!hasPreviousTicket()) {
				imageLeft.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
    }

    // removes the given file from the '|' separated list of connected tickets
    public void removeFileFromConnectedList(String removeFileName) {
		// Walks the list entry by entry. Removing "b" from "a|b|c" keeps "a" plus "|c", giving
		// "a|c"; removing "a" gives "|b|c", and the leading '|' is cut to "b|c"; removing the last
		// "c" gives "a|b". A name not in the list leaves it unchanged, and exceptions are ignored.
		try {
			String restList = new String(connectedFileListTotal);
			int posTrenn = connectedFileListTotal.indexOf("|", 0);
			int posStart = 0;
			boolean found = false;
			while (!found && !restList.equals("")) {
				if (posTrenn > 0) {
					found = removeFileName.equals(connectedFileListTotal.substring(posStart, posTrenn));
				}
				else {
					found = removeFileName.equals(connectedFileListTotal.substring(posStart));
				}
				if (found) {
					String newList = "";
					if (posStart > 0) {
						newList = connectedFileListTotal.substring(0, posStart - 1);
					}
					if (posTrenn > 0) {
						newList = newList + connectedFileListTotal.substring(posTrenn);
						if (newList.startsWith("|")) {
							newList = newList.substring(1);
						}
					}
					connectedFileListTotal = newList;
				}
				else {
					posStart = posTrenn + 1;
					posTrenn = connectedFileListTotal.indexOf("|", posStart);
					int posRestTrenn = restList.indexOf("|");
					if (posRestTrenn > 0) {
						restList = restList.substring(posRestTrenn + 1);
					}
					else {
						restList = "";
					}
				}
			}
		}
		catch (Exception e) {}
    }

    /**
     * True when a '|' comes after the start of fileName: for "a|b", "a" gives true and "b" gives
     * false. A name that is not in the list, or a null list, throws; the exception is logged and
     * the result is false.
     */
    public boolean hasNextTicket() {
		boolean hasNext = false;
		try {
	        int posFileName = connectedFileListTotal.indexOf(fileName);
	        if (connectedFileListTotal.substring(posFileName).indexOf("|") > 0) {
	        	hasNext = true;
	        }
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		return hasNext;
    }

    /**
     * True whenever fileName is not the first entry, which means at least one name comes before
     * it.
     */
    public boolean hasPreviousTicket() {
		boolean hasPrevious = false;
		try {
	        if (connectedFileListTotal.indexOf(fileName) > 0) {
	        	hasPrevious = true;
	        }
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		return hasPrevious;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


	/**
	 * Loads the cancel, forward and commission options for this ticket. stornoUntilUnix is -1
	 * during the call; a missing key means storno 0, forward allowed, and no commission or
	 * withdrawal. Malformed JSON sets everything to false with storno 0; an empty response leaves
	 * the flags unchanged and storno at -1.
	 */
	private class TicketOptionsTask extends AsyncTask<String, Void, String>{
		private Context mContext;

		public TicketOptionsTask() {
		}

		@Override
		protected String doInBackground(String... theApiName) {
			try {
				fillSeqs();
				stornoUntilUnix = new Long(-1);
				if (!gfSeq.equals("") && !vorstNum.equals("") && !platzSeq.equals("")) {
					
					// Request carries the three identifiers, the customer number, the user code
					// and the app id from preferences, with "StaatsoperAPP" as the default.
					String apiUrl = PushService.appBase + "app_api/" + "get_ticket_options_v2.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
					String apiUrlParam = apiUrl + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + prefs.getString("appId", "StaatsoperAPP"); 
					String jSon = ApiUtils.makeApiCall(apiUrlParam,MainActivity.cookie,userAgentStr,mActivity);
					if ((jSon != null) && (jSon.length() > 0)) {
						try {
							JSONObject mainObj = new JSONObject(jSon);
							JSONObject eventsObj;
							eventsObj = mainObj.getJSONObject("ticket_options");

							if (eventsObj.has("storno_possible")) {
								// The presence of storno_possible turns on the deadline read, and
								// the value itself comes from storno_possible_until, with 0 when
								// that key is missing.
								stornoUntilUnix = JSONUtil.getLong(eventsObj,"storno_possible_until",0L);
							}
							else {
								stornoUntilUnix = new Long(0);
							}
							
							if (eventsObj.has("transfer_possible")) {
								transferPossible = JSONUtil.getInt(eventsObj, "transfer_possible",0) == 1;
							}
							else {
								transferPossible = true;
							}
							
							if (eventsObj.has("commission_possible")) {
								commissionPossible  = JSONUtil.getInt(eventsObj, "commission_possible",0) == 1;
							}
							else {
								commissionPossible  = false;
							}
							
							if (eventsObj.has("invalidate_commission")) {
								commissionCancelable  = JSONUtil.getInt(eventsObj, "invalidate_commission",0) == 1;
							}
							else {
								commissionCancelable  = false;
							}
						}catch (JSONException e) {
							stornoUntilUnix = new Long(0);
							apiAntwort = getString(R.string.leitungUnterbrochen);
							transferPossible = false;
							commissionPossible  = false;
							commissionCancelable  = false;
						}
					}
				}
				else {
					stornoUntilUnix = new Long(0);
				}

			}
			catch (Exception e) {
				apiAntwort = getString(R.string.leitungUnterbrochen);
				CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
			}
			return "";
		}

		protected void onPostExecute(String apiResult){
	        super.onPostExecute(apiResult);
	        handleTicketOptionsAntwort();
		}
	}


	/**
	 * On "ok" the ticket is marked as cancelled, the pending flag and the request file are
	 * removed, and the ticket file is deleted. A lost connection changes nothing. Any other
	 * answer, "to late" included, clears the pending state and puts the ticket back on the
	 * completed list.
	 */
	@Override
	public void onStornoTaskCompleted(String antwort,String ticketName) {
		
		try {
			CultDbHelper db = new CultDbHelper(this);
			String antwortString;
			if (antwort.equals("ok")) {
				db.stornoTicket(fileName);
		        db.setStornoInit(fileName, false);
		        deleteFile(reqstornoName);
		        fileLoeschen();
		        antwortString = getString(R.string.TicketWurdeStorniert);
			}
	        else if (antwort.equals(getString(R.string.leitungUnterbrochen))) {
	        	antwortString = getString(R.string.leitungUnterbrochen);
	        }
	        else {
		        db.setStornoInit(fileName, false);
		        deleteFile(reqstornoName);
		        db.addCompletedTicket(fileName);
	        	antwortString = getString(R.string.StornoNichtMehrMoeglich);
	        }
            View.OnClickListener antwortClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
            		finishStornoAntwortDialog(antwort);
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
            		finishStornoAntwortDialog(antwort);
                }
			};
            // The OK button and a cancel both go to finishStornoAntwortDialog, which decides
            // whether the screen closes.
            stornoAntwortDialog = BurgAlertDialog.create(this, antwortString, null,getString(R.string.ok),antwortClickListener,null,antwortClickListener,cancelListener);
			
            stornoAntwortDialog.show();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
		
	/**
	 * After a successful cancel the calendar check runs, and it always finishes the screen. After
	 * a failure the storno line says "not possible", and the screen closes only when the
	 * connection was lost.
	 */
	protected void finishStornoAntwortDialog(String antwort) {
		try {
       		if (antwort.equals("ok")) {
       			stornoAntwortDialog.dismiss();
       			checkCalendarEntryAfterStorno();
        	}
        	else {
        		if (stornierenTextView!= null) { stornierenTextView.setText(getString(R.string.stornoNichtMoeglich));}
        		stornoAntwortDialog.dismiss();
        		if (antwort.equals(getString(R.string.leitungUnterbrochen))) {
	           		finish();
        		}
        	}   	}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * The performance's calendar entry is only touched with WRITE_CALENDAR granted and when no
	 * other ticket for the same performance is left; in every other case the screen simply
	 * finishes.
	 */
	protected void checkCalendarEntryAfterStorno() {
		try {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
				boolean hasMoreTickets = vorstHasMoreTickets();
				if (!hasMoreTickets) {
					deleteVorstCalendarEntry();
				}
				else {
	           		finish();
				}
			}
			else {
           		finish();
			}
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Counts ticket files ticket_<gfSeq>_<vorstNum>_<platzSeq>.pkpass of this performance, and any
	 * subdirectory counts as well. This runs after fileLoeschen, so the cancelled ticket
	 * is no longer among them.
	 */
	protected boolean vorstHasMoreTickets() {
		FilenameFilter filter = new FilenameFilter() {
			File f = null;
			@Override
			public boolean accept(File dir, String name) {
	            if (name.length() > 6 && name.toLowerCase().endsWith(".pkpass") && name.startsWith("ticket_") && name.contains("_" + vorstNum + "_")) {
            		return true; 
	            }
	            f = new File(dir.getAbsolutePath() + "/" + name);
	            return f.isDirectory();
			}
		};
		String[] fileList = getFilesDir().list(filter);
		return (fileList.length > 0);
	}

	/**
	 * The pref_kalender setting decides: "nie" keeps the entry, "immer" (the default) deletes
	 * every match, and any other value asks first. Matches are events with the performance title
	 * between the start and six hours later in each calendar chosen in kalender_wahl_list.
	 */
	protected void deleteVorstCalendarEntry() {
		try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this );
			String delCalRegel = prefs.getString("pref_kalender", "immer" );
			if (!delCalRegel.equals("nie")) {
				GregorianCalendar bisCal = (GregorianCalendar) vorstBeginn.clone();
				bisCal.add(Calendar.HOUR_OF_DAY, 6);

		        Set<String> choiceSet = prefs.getStringSet("kalender_wahl_list", new HashSet<String>());
		        Iterator<String> choiceIterator = choiceSet.iterator();
		        ArrayList<Integer> eventIdList = new ArrayList<Integer>();
		        while(choiceIterator.hasNext())  
		        {
		        	ArrayList<Integer> calEventIds = CalendarUtil.vorstIsInCalendar(this,vorstBeginn,bisCal,vorstellung, choiceIterator.next());
		        	if (calEventIds.size() > 0) {
		        		eventIdList.addAll(calEventIds);
		        	}
		        	
		        }
		        if (eventIdList.size() > 0) {
	        		if (delCalRegel.equals("immer")) {
	        			for (int i=0; i<eventIdList.size(); i++) {
	        				CalendarUtil.deleteCalendarEntry(this,eventIdList.get(i));
	        			}
	           			finish();
	        		}
	        		else {
	        			askUserForDelete(eventIdList);
	        		}
		         }
	        	else {
	           		finish();
	        	}   	}
	        else {
	       		finish();
	        }
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}

	/**
	 * Both answers close the dialog and finish the screen; only "yes" deletes the given event ids.
	 */
	public void askUserForDelete(ArrayList<Integer> eventIdList) {
		try {
            View.OnClickListener rightClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
        			for (int i=0; i<eventIdList.size(); i++) {
        				CalendarUtil.deleteCalendarEntry(TicketanzeigeActivity.this,eventIdList.get(i));
        			}
    				calDelDialog.dismiss();
               		finish();
                }
            };

            View.OnClickListener cancelClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	calDelDialog.dismiss();
               		finish();
                }
            };

            calDelDialog = BurgAlertDialog.create(this, null, getString(R.string.KalenderEintragLoeschenFrage), getString(R.string.ja), rightClickListener,getString(R.string.nein), cancelClickListener);
            calDelDialog.show();
		} 
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * Shows the sale price range and the entry field, with IBAN/BIC fields only when neither a
	 * customer account nor a card is on file. OK parses the price with the locale's decimal
	 * separator swapped for '.': "45,50" gives 45.50. Out of range or unparsable, the dialog stays
	 * open and the range error appears.
	 */
	public void showCommissionDialog(Boolean hatKonto, Boolean kreditKarte, Double preisMax, Double preisMin) {
		try {
	   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setCancelable(true);
			
			View layout = getLayoutInflater().inflate(R.layout.commission_dialog, null);
			builder.setView(layout);
	
	        TextView preisTextView = (TextView) layout.findViewById(R.id.gewuenschterPreisTextView);
	        NumberFormat formatter = NumberFormat.getCurrencyInstance();
			DecimalFormatSymbols symbols = ((DecimalFormat)formatter).getDecimalFormatSymbols();
			symbols.setCurrencySymbol("");
			((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
			// Holds the monetary decimal separator; with ',' as separator,
			// "1.234,50" becomes "1.234.50" and fails to parse.
			char dezimalTrenner = symbols.getMonetaryDecimalSeparator();
	        preisTextView.setText(String.format(getString(R.string.gewuenschterPreisMinMax),formatter.format(preisMin),formatter.format(preisMax)));
	        final EditText preisEditText = (EditText) layout.findViewById(R.id.gewuenschterPreisEditText);
	        TextView infoText = (TextView) layout.findViewById(R.id.infoTextView);
	        
	        
	        final TextView ibanTextView = (TextView) layout.findViewById(R.id.ibanTextView);
	        final EditText ibanEditText = (EditText) layout.findViewById(R.id.ibanEditText);
	        final TextView bicTextView = (TextView) layout.findViewById(R.id.bicTextView);
	        final EditText bicEditText = (EditText) layout.findViewById(R.id.bicEditText);
	        boolean showIban = (!hatKonto && !kreditKarte);
	        if (!showIban) {
	        	ibanTextView.setVisibility(View.GONE);
		        ibanEditText.setVisibility(View.GONE);
		        bicTextView.setVisibility(View.GONE);
		        bicEditText.setVisibility(View.GONE);
	        }
	        if (hatKonto) {
	        	infoText.setText(getString(R.string.ErloesWirdKontoGutgeschrieben));
	        }
	        else if (kreditKarte) {
	        	infoText.setText(getString(R.string.ErloesWirdKreditkarteGutgeschrieben));
	        }
	        else {
	        	infoText.setText(getString(R.string.KontoFuerUerweisung));
	        }
	        
			TextView abbrechenButton = (TextView) layout.findViewById(R.id.abbrechenButton);
			abbrechenButton.setTypeface(TypefaceUtil.openSans);
			abbrechenButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,abbrechenButton.getTextSize()));
			abbrechenButton.setBackgroundColor(MainActivity.burgfarbe);
			abbrechenButton.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	            	commissionDialog.dismiss();
	            }
	        });				
	        
			TextView okButton = (TextView) layout.findViewById(R.id.okButton);
			okButton.setTypeface(TypefaceUtil.openSans);
			okButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,okButton.getTextSize()));
			okButton.setBackgroundColor(MainActivity.burgfarbe);
			okButton.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	            	try {
	            		Double preisBerechnet = Double.parseDouble(preisEditText.getText().toString().replace(dezimalTrenner, '.'));
	            		if (!((preisBerechnet >= preisMin) && (preisBerechnet <= preisMax))) {
			            	showFalscherPreisDialog(preisMax, preisMin);
	            		}
	            		else {
	            			String iban = null;
	            			String bic = null;	            			
	            			// IBAN and BIC are only sent when their fields were shown; otherwise
	            			// both stay null and SetCommissionTask leaves them out of the request.
	            			if (showIban) {
	            				iban = ibanEditText.getText().toString();
	            				bic = bicEditText.getText().toString();
	            			}
			            	SetCommissionTask sct = new SetCommissionTask(preisBerechnet,iban,bic);
			            	sct.execute();
			            	commissionDialog.dismiss();
	            		}
	            	}
	            	catch (NumberFormatException e) {
		            	showFalscherPreisDialog(preisMax, preisMin);
	            	}
	            }
		    });
			commissionDialog = builder.create();
			commissionDialog.show();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		
	}

	
	/**
	 * Repeats the allowed range in the locale's number format without a currency symbol; the
	 * commission dialog underneath stays open for a corrected entry.
	 */
	public void showFalscherPreisDialog(final Double preisMax, final Double preisMin) {
		try {
            View.OnClickListener rightClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	burgDialog.dismiss();
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                   burgDialog.dismiss();
                }
			};

	        NumberFormat formatter = NumberFormat.getCurrencyInstance();
			DecimalFormatSymbols symbols = ((DecimalFormat)formatter).getDecimalFormatSymbols();
			symbols.setCurrencySymbol("");
			((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
	        String message = String.format(getString(R.string.DerPreisLiegtNicht),formatter.format(preisMin),formatter.format(preisMax));
            burgDialog = BurgAlertDialog.create(mActivity, null,message, null, null, getString(R.string.abbrechen), rightClickListener, cancelListener, true,true);
            burgDialog.show();
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * Shows the credit text, or the error text when there is none, with a shopping-cart notice
	 * added. Without an error text, closing the dialog finishes the screen. The withdraw entry is
	 * then shown to match the new state.
	 */
	public void showCommissionResult(String gutschriftText,Boolean inShoppingCart, String fehlerText,final boolean fromSetCommission) {
		try {
			final boolean doFinish = fehlerText.trim().equals("");
            View.OnClickListener rightClickListener = new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	burgDialog.dismiss();
                	if (doFinish) { finish(); }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                   burgDialog.dismiss();
                	if (doFinish) { finish(); }
                }
			};

			String message = gutschriftText;
			if (message.equals("")) {
				message = fehlerText;
			}
			if (inShoppingCart) {
				message += "\n" + getString(R.string.KarteDerzeitInAnderemWarenkorb);
			}
            burgDialog = BurgAlertDialog.create(mActivity, null, message, getString(R.string.ok), rightClickListener, null, null, cancelListener, true,true);
            burgDialog.show();
            // After a withdrawal the entry follows commissionCancelable, which
            // CancelCommissionTask has just set; after a successful listing the ticket can be
            // withdrawn, so the flag becomes true.
            if (!fromSetCommission) {
                if (commissionCancelable) {
    				commissionCancelTextView.setVisibility(View.VISIBLE);
                }
                else {
    				commissionCancelTextView.setVisibility(View.GONE);
                }
            }
            else {
                if (fehlerText.equals("")) {
            		commissionCancelable = true;
    				commissionCancelTextView.setVisibility(View.VISIBLE);
                }
            }
		}
		catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
		
	}
	
    /**
     * Fetches the allowed price range and the payout options before the commission dialog opens.
     * The fields are written in the background and read in onPostExecute; on any failure the
     * dialog still opens with the defaults, false and a range of 0 to 0.
     */
    private class GetCommissionTask extends AsyncTask<String, Void, String>{

    	private Boolean hatKundenKonto = false;
    	private Boolean kreditKarteGespeichert = false;
    	private Double preisMax = 0.;
    	private Double preisMin = 0.;

        public GetCommissionTask() {
        }

        @Override
    	protected void onPreExecute (){
    		try {
    			progress.setTitle("");
    			progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.PruefePreisbereich),mActivity));
    			progress.setIndeterminate(true);
    			progress.setCancelable(false);
    			progress.show();
    		}
    		catch (Exception e) {
    		}
    	}

    	@Override
    	protected String doInBackground(String... theApiName) {
    		try {
    			fillSeqs();
    			if (!gfSeq.equals("") && !vorstNum.equals("") && !platzSeq.equals("")) {
    				
    				String apiUrl = PushService.appBase + "app_api/" + "get_commission_sale_v1.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			        boolean kkAvail = prefs.getBoolean("kkAvail", false);
			        // When a stored card is on file, its saved JSON is URL-encoded and added as
			        // cc_json.
			        if (kkAvail) {
			        	String jsonStr = prefs.getString("kkJsonStr","");
			        	jsonStr = URLEncoder.encode(jsonStr,"UTF-8");
						apiUrl = apiUrl + "&cc_json=" + jsonStr;
	    			}
					String apiUrlParam = apiUrl + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + prefs.getString("appId", "StaatsoperAPP"); 
					String jSon = ApiUtils.makeApiCall(apiUrlParam,MainActivity.cookie,userAgentStr,mActivity);
					if ((jSon != null) && (jSon.length() > 0)) {
						try {
							JSONObject mainObj = new JSONObject(jSon);
							JSONObject eventsObj;
							// The answer may wrap its fields in "commission_sale" or return them
							// at the top level; both shapes are read the same way.
							if (mainObj.has("commission_sale")) {
								eventsObj = mainObj.getJSONObject("commission_sale");
							}
							else {
								eventsObj = mainObj; 
							}

							
							if (eventsObj.has("customer_account")) {
								hatKundenKonto = JSONUtil.getInt(eventsObj, "customer_account",0) == 1;
							}
							
							if (eventsObj.has("credit_card")) {
								kreditKarteGespeichert = JSONUtil.getInt(eventsObj, "credit_card",0) == 1;
							}
							
							if (eventsObj.has("input_price_max")) {
								preisMax = JSONUtil.getDouble(eventsObj, "input_price_max", 0.);
							}

							if (eventsObj.has("input_price_min")) {
								preisMin = JSONUtil.getDouble(eventsObj, "input_price_min", 0.);
							}
						}catch (JSONException e) {
							apiAntwort = getString(R.string.leitungUnterbrochen);
						}
					}
    			}
    		}
    		catch (Exception e) {
    			apiAntwort = getString(R.string.leitungUnterbrochen);
    			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
    		}
    		return "";
    	}

    	protected void onPostExecute(String apiResult){
    		super.onPostExecute(apiResult);
    		progress.dismiss();
    		showCommissionDialog(hatKundenKonto,kreditKarteGespeichert,preisMax, preisMin);
    	}
    }
    

    /**
     * Sends the wished payout price and, if given, IBAN and BIC. A successful answer chooses the
     * credit text and marks the ticket as in commission in the database; an error answer collects
     * one message per line in fehlerText. The preis field here shadows the activity's own price.
     */
    private class SetCommissionTask extends AsyncTask<String, Void, String>{

    	String iban = null;
    	String bic = null;
    	String gutschriftText = "";
    	Boolean inShoppingCart = false;
    	String fehlerText = "";
    	Boolean kommissionFehler = false;
    	Double preis;

        public SetCommissionTask(Double preis,String iban,String bic) {
        	this.preis = preis;
        	this.iban = iban;
        	this.bic = bic;
        }

        @Override
    	protected void onPreExecute (){
    		try {
    			progress.setTitle("");
    			progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.KarteWirdInKommissionGestellt),mActivity));
    			progress.setIndeterminate(true);
    			progress.setCancelable(false);
    			progress.show();
    		}
    		catch (Exception e) {
    		}
    	}

    	@Override
    	protected String doInBackground(String... theApiName) {
    		try {
    			fillSeqs();
    			if (!gfSeq.equals("") && !vorstNum.equals("") && !platzSeq.equals("")) {
    				
    				String apiUrl = PushService.appBase + "app_api/" + "set_commission_sale_v1.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq + "&wish_payback_price=" + preis;
    				// logged form of the request, without card data, bank details and user credentials
    				String apiUrlLog = apiUrl;
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			        boolean kkAvail = prefs.getBoolean("kkAvail", false);
			        // The card JSON and the bank details are added only to the request URL; the
			        // log line uses apiUrlLog, built before these parameters.
			        if (kkAvail) {
			        	String jsonStr = prefs.getString("kkJsonStr","");
			        	jsonStr = URLEncoder.encode(jsonStr,"UTF-8");
						apiUrl = apiUrl + "&cc_json=" + jsonStr;
	    			}
					if (iban != null && !iban.trim().equals("")) {
						apiUrl = apiUrl + "&iban=" + URLEncoder.encode(iban,"UTF-8");
						if (bic != null && !bic.trim().equals("")) {
							apiUrl = apiUrl + "&bic=" + URLEncoder.encode(bic,"UTF-8");
						}
					}
					String apiUrlParam = apiUrl + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + prefs.getString("appId", "StaatsoperAPP"); 
					CultLogger.addRecordToLog("Setze Kommission Aufruf = " + apiUrlLog, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
					String jSon = ApiUtils.makeApiCall(apiUrlParam,MainActivity.cookie,userAgentStr,mActivity);
					CultLogger.addRecordToLog("Setze Kommission Antwort = " + jSon, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
					if ((jSon != null) && (jSon.length() > 0)) {
						try {
							JSONObject mainObj = new JSONObject(jSon);
							JSONObject eventsObj;
							if (mainObj.has("commission_sale")) {
								eventsObj = mainObj.getJSONObject("commission_sale");
								// The credit text follows the first of these keys found, in this
								// order: account, card, bank transfer. A present key with value 0
								// stops the search without setting any text.
								if (eventsObj.has("customer_account")) {
									if (JSONUtil.getInt(eventsObj, "customer_account",0) == 1) {
										gutschriftText = getString(R.string.ErloesWirdKontoGutgeschrieben);
									}
								}
								else if (eventsObj.has("credit_card")) {
									if (JSONUtil.getInt(eventsObj, "credit_card",0) == 1) {
										gutschriftText = getString(R.string.ErloesWirdKreditkarteGutgeschrieben);
									}
								}
								else if (eventsObj.has("bank_transfer")) {
									if (JSONUtil.getInt(eventsObj, "bank_transfer",0) == 1) {
										gutschriftText = getString(R.string.ErloesWirdBankverbindungGutgeschrieben);
									}
								}
								
								if (eventsObj.has("other_user_has_ticket_in_shopping_cart")) {
									inShoppingCart = JSONUtil.getInt(eventsObj, "other_user_has_ticket_in_shopping_cart",0) == 1;
								}
								
								CultDbHelper db = new CultDbHelper(mActivity);
								db.setInKommission(fileName,true);
							}
							else if (mainObj.has("error_hash")){
								eventsObj = mainObj.getJSONObject("error_hash");
								if (eventsObj.has("iban")) {
									if (JSONUtil.getInt(eventsObj, "iban",0) == 1) {
										if (!fehlerText.equals("")) {
											fehlerText += "\n";
										}
										fehlerText += getString(R.string.IBANUngueltig);
									}
								}
								if (eventsObj.has("bic")) {
									if (JSONUtil.getInt(eventsObj, "bic",0) == 1) {
										if (!fehlerText.equals("")) {
											fehlerText += "\n";
										}
										fehlerText += getString(R.string.BICUngueltig);
									}
								}
								if (eventsObj.has("credit_card")) {
									if (JSONUtil.getInt(eventsObj, "credit_card",0) == 1) {
										if (!fehlerText.equals("")) {
											fehlerText += "\n";
										}
										fehlerText += getString(R.string.KreditkarteUngueltig);
									}
								}
								if (eventsObj.has("customer_account")) {
									if (JSONUtil.getInt(eventsObj, "customer_account",0) == 1) {
										if (!fehlerText.equals("")) {
											fehlerText += "\n";
										}
										fehlerText += getString(R.string.KundenkotoUngueltig);
									}
								}
								// Either error flag adds the single "cannot be put into
								// commission" line after any IBAN, BIC, card or account messages.
								if (eventsObj.has("no_commission_sale")) {
									kommissionFehler = JSONUtil.getInt(eventsObj, "no_commission_sale",0) == 1;
								}
								if (eventsObj.has("set_commission_ticket")) {
									kommissionFehler = kommissionFehler || (JSONUtil.getInt(eventsObj, "set_commission_ticket",0) == 1);
								}
								if (kommissionFehler) {
									if (!fehlerText.equals("")) {
										fehlerText += "\n";
									}
									fehlerText += getString(R.string.KarteKannNichtInKommission);
								}

							}
						}catch (JSONException e) {
							apiAntwort = getString(R.string.leitungUnterbrochen);
						}
					}
    			}
    		}
    		catch (Exception e) {
    			apiAntwort = getString(R.string.leitungUnterbrochen);
    			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
    		}
    		return "";
    	}

    	protected void onPostExecute(String apiResult){
    		super.onPostExecute(apiResult);
    		progress.dismiss();
    		showCommissionResult(gutschriftText, inShoppingCart, fehlerText, true);
    	}
    }

    /**
     * Withdraws the commission listing. A successful answer sets cancelable to false and possible
     * to true and clears the database mark; the "not in commission" error sets the same flags; a
     * set_commission_ticket error replaces any earlier error text.
     */
    private class CancelCommissionTask extends AsyncTask<String, Void, String>{

    	String gutschriftText = "";
    	Boolean inShoppingCart = false;
    	String fehlerText = "";

        public CancelCommissionTask() {
        }

        @Override
    	protected void onPreExecute (){
    		try {
    			progress.setTitle("");
    			progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.KarteWirdAusKommissionGenommen),mActivity));
    			progress.setIndeterminate(true);
    			progress.setCancelable(false);
    			progress.show();
    		}
    		catch (Exception e) {
    		}
    	}

    	@Override
    	protected String doInBackground(String... theApiName) {
    		try {
    			fillSeqs();
    			if (!gfSeq.equals("") && !vorstNum.equals("") && !platzSeq.equals("")) {
    				
    				String apiUrl = PushService.appBase + "app_api/" + "set_invalidate_commission_sale_v1.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;
					String apiUrlParam = apiUrl + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode; 
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
					apiUrlParam = apiUrlParam + "&app_id=" + prefs.getString("appId", "StaatsoperAPP");			        
					CultLogger.addRecordToLog("Invalidate Kommission Aufruf = " + apiUrl, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
					String jSon = ApiUtils.makeApiCall(apiUrlParam,MainActivity.cookie,userAgentStr,mActivity);
					CultLogger.addRecordToLog("Invalidate Kommission Antwort = " + jSon, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
					if ((jSon != null) && (jSon.length() > 0)) {
						try {
							JSONObject mainObj = new JSONObject(jSon);
							JSONObject eventsObj;
							if (mainObj.has("invalidate_commission_sale")) {
								eventsObj = mainObj.getJSONObject("invalidate_commission_sale");
								if (eventsObj.has("invalidated")) {
									if (JSONUtil.getInt(eventsObj, "invalidated",0) == 1) {
										gutschriftText = getString(R.string.KarteAusKommissionGenommen);
										commissionCancelable = false;
										commissionPossible = true;
										CultDbHelper db = new CultDbHelper(mActivity);
										db.setInKommission(fileName,false);
									}
								}
								if (eventsObj.has("other_user_has_ticket_in_shopping_cart")) {
									inShoppingCart = JSONUtil.getInt(eventsObj, "other_user_has_ticket_in_shopping_cart",0) == 1;
								}
							}
							else if (mainObj.has("error_hash")){
								eventsObj = mainObj.getJSONObject("error_hash");
								if (eventsObj.has("no_commission_sale")) {
									if (JSONUtil.getInt(eventsObj, "no_commission_sale",0) == 1) {
										fehlerText = getString(R.string.KarteIstNichtInKommission);
										commissionCancelable = false;
										commissionPossible = true;
									}
								}
								if (eventsObj.has("set_commission_ticket")) {
									if (JSONUtil.getInt(eventsObj, "set_commission_ticket",0) == 1) {
										fehlerText = getString(R.string.KarteKannNichAusKommission);
									}
								}
							}
						}catch (JSONException e) {
							apiAntwort = getString(R.string.leitungUnterbrochen);
						}
					}
    			}
    		}
    		catch (Exception e) {
    			apiAntwort = getString(R.string.leitungUnterbrochen);
    			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
    		}
    		return "";
    	}

    	protected void onPostExecute(String apiResult){
    		super.onPostExecute(apiResult);
    		progress.dismiss();
    		showCommissionResult(gutschriftText, inShoppingCart, fehlerText, false);
    	}
    }
    

	/**
	 * Stops the fingerprint reader through the signal, on API 16 and higher, and closes the
	 * prompt.
	 */
	protected void handleAuthCancel(CancellationSignal cancelSignalIn) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	cancelSignalIn.cancel();
	        }
			fingerprintDialog.dismiss();
		}
		catch (Exception e) {
           CultLogger.addRecordToLog("Ticket Anzeige Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
		}
	}
	
	/**
	 * On success the signal is cancelled, the prompt closes and the action dialog opens. Failure
	 * with error code 5 returns at once and leaves the dialogs as they are. Any other failure
	 * closes the prompt and shows the error text, or a generic message when that text is empty.
	 */
	public FingerprintAuth.FingerprintAuthReadyListener getFarListener(final CancellationSignal cancelSignalIn) {
		return new FingerprintAuth.FingerprintAuthReadyListener() { 
			@Override
			public void onFinished(boolean erfolg,int errorCode,String errorString) {
	    		try {
	    			if (!erfolg) {
	    				if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
	    					return;
	    				}
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	        	cancelSignalIn.cancel();
	        	        }
	        			fingerprintDialog.dismiss();
						View.OnClickListener cancelClickListener = new View.OnClickListener() {
							public void onClick(View v) {
								fingerprintDialog.dismiss();
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								fingerprintDialog.dismiss();
							}
						};
						if (errorString.equals("")) {
							errorString = mActivity.getString(R.string.IdentifizierungFehlgeschlagen);
						}
						fingerprintDialog = BurgAlertDialog.create(mActivity, null, errorString, null, null, getString(R.string.abbrechen), cancelClickListener, cancelListener, true,true);
                    	fingerprintDialog.show();
	    			}
	    			else {
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	        	cancelSignalIn.cancel();
	        	        }
	        			fingerprintDialog.dismiss();
	    				showWeitergebenStornoDialog();
	    			}
	    					
	    		}
	    		catch (Exception e) {
	               CultLogger.addRecordToLog("Ticket Anzeige Exception = " + e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);				
	    		}
	        }
		};
	}

}
