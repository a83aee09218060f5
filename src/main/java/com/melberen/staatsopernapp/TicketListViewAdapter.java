/*
 * Feeds a list of ticket entries, each a map of string fields, into rows of a TicketlisteActivity
 * list. getView builds each row and gives every TextView a font from TypefaceUtil and a size
 * scaled by the user's preference. It then fills the texts and colors the action label by whether
 * the entry is a single ticket (bestellungId "-1") or part of an order, and whether that order was
 * rejected. A tap on the label calls back into the activity to show either the ticket or the
 * order.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class TicketListViewAdapter extends BaseAdapter{
	
	/**
	 * Stored by reference, so later changes the caller makes to this list change what getCount and
	 * getView report.
	 */
	public ArrayList<HashMap<String, String>> list;
    Activity activity;
    /**
     * These are reassigned on every getView call, so they only ever hold the views of the most
     * recently built row.
     */
    TextView hausView,vorstellungView,tagView,wochentagView,anzahlView,autorView,monatView,ticketAnzeigeView;
    Button ticketAnzeigeButton;
    
    public static String bestFarbStr="#efebe8";
    public static int bestfarbe=Color.parseColor(bestFarbStr);
    
    public static String bestFarbAbgelehntStr="#DD3355";
    public static int bestfarbeAbgelehnt=Color.parseColor(bestFarbAbgelehntStr);
    
    public static String pseudoFarbStr="#ffaa00";
    public static int pseudofarbe=Color.parseColor(pseudoFarbStr);
    

	public TicketListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list){
		try{
	        this.activity = activity;
	        this.list = list;
	        // Creates the shared typefaces that getView later reads from TypefaceUtil's static
	        // fields.
	        TypefaceUtil.create(activity);
		}catch(Exception ex){
			CultLogger.addRecordToLog("TicketListViewAdapter Exception = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),activity);
		}
	}
	
	@Override
	public int getCount() {
        return list.size();
	}

    @Override
	public Object getItem(int position) {
        return list.get(position);
	}

    @Override
	public long getItemId(int position) {
    	  // Each map needs a numeric "id" entry, or Long.parseLong throws NumberFormatException.
    	  return Long.parseLong(list.get(position).get("id"));       
	}

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
    	
        // Every call inflates a new row from the layout.
        LayoutInflater inflater = activity.getLayoutInflater();
        final HashMap<String, String> map=list.get(position);
        
    	String hausText=map.get("haus");
	    hausText+=" | ";
	    String uhrzeit=map.get("uhrzeit");
	    // The house line reads "haus | 19.30" for uhrzeit "19:30", because colons become dots.
	    hausText+=uhrzeit.replace(":", ".");

	    View view;

        view = inflater.inflate(R.layout.ticketrow_burg, null);


        try{
		    hausView = (TextView) view.findViewById(R.id.hausText);
		    hausView.setTypeface(TypefaceUtil.openSans);
		    // Html.fromHtml renders any markup in the house name instead of showing it literally.
		    hausView.setText(Html.fromHtml(hausText));
			// Each view's size from the layout is passed through TextUtil's preference scaling and
			// set back; the same three steps repeat for every text view below.
			float fontSize=hausView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    hausView.setTextSize(fontSize);
		    
		    vorstellungView = (TextView) view.findViewById(R.id.vorstellung);
		    vorstellungView.setTypeface(TypefaceUtil.cardo);
		    fontSize=vorstellungView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    vorstellungView.setTextSize(fontSize);
		    
		    wochentagView = (TextView) view.findViewById(R.id.wochentag); 
		    wochentagView.setTypeface(TypefaceUtil.openSans);
		    fontSize=wochentagView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    wochentagView.setTextSize(fontSize);
		    
		    anzahlView = (TextView) view.findViewById(R.id.anzahl); 
		    anzahlView.setTypeface(TypefaceUtil.openSans);
		    fontSize=anzahlView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    anzahlView.setTextSize(fontSize);
		    
		    autorView=(TextView) view.findViewById(R.id.autor);
		    autorView.setTypeface(TypefaceUtil.cardoItalic);
		    fontSize=autorView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    autorView.setTextSize(fontSize);		
		    
		    tagView=(TextView) view.findViewById(R.id.tagText);
		    tagView.setTypeface(TypefaceUtil.cardo);
		    fontSize=tagView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    tagView.setTextSize(fontSize);	
		    
		    monatView=(TextView) view.findViewById(R.id.monat);
		    monatView.setTypeface(TypefaceUtil.openSans);
		    fontSize=monatView.getTextSize();
		    fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    monatView.setTextSize(fontSize);	
		    
		    ticketAnzeigeView=(TextView) view.findViewById(R.id.ticketsAnzeigenButton);
		    
		    // Labels of single tickets keep their layout text on MainActivity.burgfarbe. Labels of
		    // order entries get order-specific text, a color for rejected or normal orders, and
		    // black text.
		    if(map.get("bestellungId").equals("-1")){
		    	//kein Teil einer Bestellung
		    	ticketAnzeigeView.setBackgroundColor(MainActivity.burgfarbe);
		    }else{
		    	if(map.get("bestellungAbgelehnt").equals("1")){
		    		ticketAnzeigeView.setText(activity.getString(R.string.AbgelehnteBestellungAnzeigen));
		    		ticketAnzeigeView.setBackgroundColor(bestfarbeAbgelehnt);
		    	}else{
		    		ticketAnzeigeView.setText(activity.getString(R.string.BestellungAnzeigen));
		    		ticketAnzeigeView.setBackgroundColor(bestfarbe);
		    	}
		    	ticketAnzeigeView.setTextColor(ContextCompat.getColor(activity,R.color.black));
		    }
		    ticketAnzeigeView.setTypeface(TypefaceUtil.openSans);
		    fontSize=ticketAnzeigeView.getTextSize();
			fontSize=TextUtil.getTextSizeSpIncreaseByPref(activity, fontSize);
		    ticketAnzeigeView.setTextSize(fontSize);
		    
		    // Wraps the performance title in single angle quotation marks.
		    String vorstText="\u2039"+map.get("vorstellung")+"\u203A";
		    vorstellungView.setText(vorstText);

		    String currDat=map.get("datum");
		    // The day shown is the text before the first dot, e.g. "14" from "14.x"; a date
		    // without a dot makes substring throw.
		    int posPunkt=currDat.indexOf(".");
		    currDat=currDat.substring(0,posPunkt);
		    
		    tagView.setText(currDat);
		    wochentagView.setText(map.get("wochentag"));
		    String anz=map.get("anzahl");
		    // Counts of 0 or 1 take the singular word: "3" becomes "3 " plus the Tickets string,
		    // and "1" becomes "1 " plus the Ticket string.
		    int anzn=Integer.parseInt(anz);
		    anz+=" ";
		    if(map.get("bestellungId").equals("-1")){
		    	//kein Teil einer Bestellung
		    	if(anzn<2){
		    		anz+=activity.getString(R.string.Ticket);
		    	}else{
		    		anz+=activity.getString(R.string.Tickets);
		    	}	    	
		    }else{
		    	if(anzn<2){
		    		anz+=activity.getString(R.string.Bestellung);
		    	}else{
		    		anz+=activity.getString(R.string.BestellungenGeteilt);
		    	}
		    }
		    anzahlView.setText(anz);
		    
		    String autorText=map.get("autor");
		    // The placeholder ". -" means no author, so an empty line is shown instead.
		    if(autorText.equals(". -")){
		    	autorText="";
		    }
		    autorView.setText(autorText);
		    
		    monatView.setText(map.get("monat"));	    
		    
		    String farbe=map.get("color");
		    // The listener captures this row's final map, not the shared view fields, so each row
		    // opens its own entry.
		    ticketAnzeigeView.setOnClickListener(new View.OnClickListener() {
				      @Override
				      public void onClick(View v) {
				    	  try{
					    	  // The activity must be a TicketlisteActivity; any other host makes
					    	  // the cast throw, and the tap then does nothing.
					    	  if(map.get("bestellungId").equals("-1")){
					    		  ((TicketlisteActivity) activity).startTicketAnzeige(map.get("fileName"), map.get("haus"), map.get("vorstellung"), map.get("datum"), map.get("uhrzeit"), map.get("autor"), map.get("ort"), map.get("beschreibung"));
					    	  }else{
					    		  try{
					    			  // A non-numeric bestellungId means the tap does nothing.
					    			  Long bestellIdL=Long.parseLong(map.get("bestellungId"));
					    			  ((TicketlisteActivity) activity).startBestellungAnzeige(bestellIdL);
					    		  }catch(java.lang.NumberFormatException nfe){
					    			 
					    		  }				    		  
					    	  }
				    	  }catch(Exception ex){
				    		  
				    	  }			    	  
				      }
		    });
		    
		    farbe.equalsIgnoreCase("new");
        }catch(Exception ex){
        	CultLogger.addRecordToLog("TICKETLISTE Adapter Exception:" +ex, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),activity);
        }
        
        // The row is returned even if setup failed partway, showing whatever was filled before the
        // exception.
        return view;
	}

}
