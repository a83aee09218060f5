/*
 * Shows the back side of a ticket: the BACK extra is JSON array text in which placeholder words
 * are replaced by localized strings. The text is then closed with a bracket, parsed, and laid out
 * as label, value and blank rows in a vertical list. Tapping the "<" view returns to the front. It
 * reads the ticket's zip file from app storage and stores pass.json and the logo and background
 * images in fields. It then passes them, with the header extras saved in onCreate, to
 * TicketanzeigeActivity. handleZipInput must run before makeExtras because makeExtras reads the
 * logo and background fields.
 */
package com.melberen.staatsopernapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketanzeigeBackActivity extends NavigationDrawerActivity
{
    String backStr = "";
    /**
     * Stays null when the intent has no extras, so the row loop below throws into the catch and no
     * rows are added.
     */
    JSONArray backArr;
    String fileName = "";
    /**
     * Set by handleZipInput from the logo.png and background.png entries; both stay null if the
     * ticket file is absent or lacks those entries.
     */
    Bitmap logo = null;
    Bitmap background = null;
    /**
     * Not read here; it is only passed on unchanged to the front-side activity.
     */
    String connectedFileListTotal = "";
    
    TextView zurVorderseite;
    
    TextView label;
    TextView value;
    TextView empty;
    
    /**
     * Only kept so startTicketAnzeige can pass them back to the front side.
     */
    String haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
		try
		{
		    setContentView(R.layout.activity_ticketanzeige_back);
			
		    onCreateDrawer();
			aktAktion = getString(R.string.title_activity_ticketanzeige);
	
			Bundle b = getIntent().getExtras();    			
			if(b != null)
			{
				// A missing BACK extra gives null here, and the first replace then throws into the
				// catch.
				backStr = b.getString("BACK");
				
				// Each replace matches a placeholder just after a colon and opening quote, which
				// is the start of a JSON string value, and puts the localized resource text there;
				// for example :"Ort becomes :" followed by the text of R.string.Ort.
				// String.replace changes every occurrence, not just the first.
				backStr = backStr.replace(":\"Vorstellung", ":\"" + getString(R.string.Vorstellung));
				backStr = backStr.replace(":\"Autor", ":\"" + getString(R.string.Autor));
				backStr = backStr.replace(":\"DatumUhrzeit", ":\"" + getString(R.string.DatumUhrzeit));
				// This match is not tied to a key: any value ending in Uhr followed by its closing
				// quote gets the localized word.
				backStr = backStr.replace("Uhr\"", getString(R.string.Uhr) + "\"");
				backStr = backStr.replace(":\"Ort", ":\"" + getString(R.string.Ort));
				backStr = backStr.replace(":\"Platz", ":\"" + getString(R.string.Platz));
				backStr = backStr.replace(":\"TicketKonditionen", ":\"" + getString(R.string.TicketKonditionen));
				backStr = backStr.replace(":\"Einlassberechtigt", ":\"" + getString(R.string.Einlassberechtigt));
				// Without a colon-and-quote anchor, einlassfix is replaced wherever it appears in
				// the text.
				backStr = backStr.replace("einlassfix", getString(R.string.einlassfix));

				// ":\"Hinweis" is also the start of ":\"Hinweise", so the closing quote is matched
				// too and the plural key is left to its own replace below.
				if(backStr.contains(":\"Hinweis\""))
					backStr = backStr.replace(":\"Hinweis\"", ":\"" + getString(R.string.Hinweis) + "\"");
				
				backStr = backStr.replace(":\"Beschreibung", ":\"" + getString(R.string.Beschreibung));
				backStr = backStr.replace(":\"KaeuferKundenNr", ":\"" + getString(R.string.KaeuferKundenNr));
				backStr = backStr.replace(":\"GeschaeftsfallNr", ":\"" + getString(R.string.Geschaeftsfall));
				backStr = backStr.replace(":\"Nachdruck", ":\"" + getString(R.string.Nachdruck));
				backStr = backStr.replace(":\"Original", ":\"" + getString(R.string.Original));
			
				backStr = backStr.replace(":\"TicketCode", ":\"" + getString(R.string.TicketCode));
				backStr = backStr.replace(":\"SecurityCode", ":\"" + getString(R.string.SecurityCode));
				backStr = backStr.replace(":\"DerTicketVerkaufErfolgte", ":\"" + getString(R.string.DerTicketverkaufErfolgte));
				backStr = backStr.replace("verkauffix", getString(R.string.verkauffix));
				backStr = backStr.replace(":\"Webseite", ":\"" + getString(R.string.Webseite));
				backStr = backStr.replace("website", getString(R.string.website));
				backStr = backStr.replace(":\"Hinweise", ":\"" + getString(R.string.Hinweise));
				backStr = backStr.replace("hinweisefix", getString(R.string.hinweisefix));

				// Appending the bracket closes the array, so the extra must already open it with [
				// and leave out the closing one, or JSONArray throws.
				backStr = backStr + "]";
				
				// Malformed text throws a JSONException here; the catch logs it and the list stays
				// empty.
				backArr = new JSONArray(backStr);
				
				fileName = b.getString("FILENAME");
				connectedFileListTotal = b.getString("CONNECTED_FILES_TOTAL");

				haus = b.getString("HAUS");
				vorstellung = b.getString("VORSTELLUNG");
				datum = b.getString("DATUM");
				uhrzeit = b.getString("UHRZEIT");
				autor = b.getString("AUTOR");
				ort = b.getString("ORT");
				beschreibung = b.getString("BESCHREIBUNG");
			}

			LinearLayout myFrame = (LinearLayout)findViewById(R.id.ticketBackListe);
			// Each array entry adds three views in order: a bold label, its value, and an empty
			// spacer line.
			for(int i = 0; i < backArr.length(); i++)
			{
				JSONObject jo = backArr.getJSONObject(i);
				
				label = new TextView(this);
				// The label key is read with an empty string as the fallback argument.
				label.setText(JSONUtil.getString(jo, "label", ""));
				label.setTypeface(TypefaceUtil.openSansBold);
				label.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, label.getTextSize()));
				myFrame.addView(label);
	
				value = new TextView(this);
				// The value is parsed as HTML, so tags inside it are rendered as formatting rather
				// than shown as text.
				value.setText(Html.fromHtml(JSONUtil.getString(jo, "value", "")));
				value.setTypeface(TypefaceUtil.georgia);
				value.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, value.getTextSize()));
				myFrame.addView(value);

				empty = new TextView(this);
				empty.setText("");
				empty.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, empty.getTextSize()));
				myFrame.addView(empty);
			}

			zurVorderseite = (TextView)findViewById(R.id.zurVorderseite);
    		zurVorderseite.setText("<");
    		zurVorderseite.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, zurVorderseite.getTextSize()));
			zurVorderseite.setOnClickListener(
	        		new View.OnClickListener(){
	        			@Override
	        			public void onClick(View v) {
	        				startTicketAnzeige(fileName);
	        			}
	        		});
		}
		catch (Exception e)
		{
			// The stack-trace class name is cut after its last dot so that only the simple class
			// name is logged.
			CultLogger.addRecordToLog("Ticket ANZEIGE Back Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
		}
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first

    	// The activity finishes whenever it leaves the foreground, so coming back to the app never
    	// shows a stale back side.
    	finish();
    }
    
    public void startTicketAnzeige(String ticketFileName)  
    {
    	Intent intent = new Intent(this, TicketanzeigeActivity.class);

    	JSONObject passJSON = null;
        
		// If the ticket file is not in app storage, passJSON stays null and logo and background
		// keep whatever they already hold.
		if(new File(getFilesDir().getAbsolutePath() + "/" + ticketFileName).exists())
			passJSON = handleZipInput(ticketFileName);
    	
    	try 
    	{
    		intent = TicketAnzeigeIntentExtras.makeExtras(intent, passJSON, logo, background, ticketFileName, "connected_ticket", connectedFileListTotal, haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, this, false);
    		startActivity(intent);
    		// Finishing here means front and back replace each other instead of piling up on the
    		// back stack.
    		finish();
		}
    	catch (Exception e)
    	{
    		CultLogger.addRecordToLog("Ticket ANZEIGE Back Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
    	}
    }
    
    /**
     * Walks the zip entries in order and picks out three by exact name. It returns the parsed
     * pass.json, or null when that entry is missing or an exception comes before the parse.
     */
    public JSONObject handleZipInput (String ticketFile)
    {
    	JSONObject jo = null;

		// Try-with-resources closes the zip and file streams even when reading or parsing throws.
		try (FileInputStream fin = openFileInput(ticketFile);
			 ZipInputStream zin = new ZipInputStream(fin))
		{
	    	int size;
	    	byte[] buffer = new byte[1024];
	    	// collect raw bytes so multi-byte characters split across reads decode correctly
	    	ByteArrayOutputStream passBytes = new ByteArrayOutputStream();

	        ZipEntry ze = null;
	        // getNextEntry moves the stream to the start of the next entry, so reads below stop at
	        // the end of the current entry only.
	        while ((ze = zin.getNextEntry()) != null) 
	        {
	        	String entryName = ze.getName();

	        	if(entryName.equals("pass.json"))
	        	{
	        		// read returns -1 at the end of the current entry; zero-length reads are
	        		// accepted and write nothing.
	        		while ((size = zin.read(buffer, 0, buffer.length)) >= 0)
	        			passBytes.write(buffer, 0, size);
    
                	// ByteArrayOutputStream.toString() decodes all collected bytes at once with
                	// the platform default charset.
                	jo = new JSONObject(passBytes.toString());
	        	}
	        	else if(entryName.equals("logo.png"))
	        	{
	        		// decodeStream reads the image straight from the current entry and returns
	        		// null if the bytes are not a decodable image.
	        		logo = BitmapFactory.decodeStream(zin);
	        	}
	        	else if(entryName.equals("background.png"))
	        	{
	        		background = BitmapFactory.decodeStream(zin);
	        	}
	        }
	    }
    	catch (Exception e)
    	{
    		CultLogger.addRecordToLog("Ticket ANZEIGE Back Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
    	}
    	
    	return jo;
    }
}
