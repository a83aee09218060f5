/*
 * Feeds rows for a list of messages or offers. Each row is a string map read by the keys id,
 * titel, datum, gueltigBis and gelesen. getView binds the texts and makes unread rows bold, then
 * applies a text size computed once per adapter. Each row's button calls startMitteilungAnzeige
 * with its position, so the activity must be a MitteilungslisteActivity.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberen.culturalllibrary.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MitteilungListViewAdapter extends BaseAdapter {

	/**
	 * The list is held by reference, so changes made by the owner appear once the adapter is
	 * notified.
	 */
	public ArrayList<HashMap<String, String>> list;
	Activity activity;
	TextView titelView, datumView, gueltigBisView;
	TextView anzeigenView;
	int favoredTextSize;
	boolean textSizeIsSet;
	int typ;

	public MitteilungListViewAdapter(Activity activity,
			ArrayList<HashMap<String, String>> list, int typ) {
		super();
		this.activity = activity;
		this.list = list;
		textSizeIsSet = false;
		this.typ = typ; // 1: Mitteilung, otherwise Angebot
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
		HashMap<String, String> map = list.get(position);
		// Every map needs an "id" holding a decimal number, or Long.parseLong throws.
		return Long.parseLong(map.get("id"));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = activity.getLayoutInflater();

		// A recycled row is reused, so every field must be set again below to clear the previous
		// item's values.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.mitteilungrow, null);

		titelView = (TextView) convertView.findViewById(R.id.titel);
		datumView = (TextView) convertView.findViewById(R.id.datum);
		gueltigBisView = (TextView) convertView.findViewById(R.id.gueltigBis);

		HashMap<String, String> map = list.get(position);
		titelView.setText(Html.fromHtml(map.get("titel")));
		titelView.setTypeface(TypefaceUtil.helvetica);
		datumView.setText(map.get("datum"));
		datumView.setTypeface(TypefaceUtil.helvetica);

		gueltigBisView.setText(map.get("gueltigBis"));
		gueltigBisView.setTypeface(TypefaceUtil.helvetica);

		// Only a "gelesen" value of "false", in any case, gives bold text; any other value gives
		// normal weight. The key must be present, because a null value throws here. The georgia
		// typeface set here replaces the helvetica one set above.
		if (map.get("gelesen").equalsIgnoreCase("false")) {

			datumView.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
			titelView.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
			gueltigBisView.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
		} else {
			datumView.setTypeface(TypefaceUtil.georgia, Typeface.NORMAL);
			titelView.setTypeface(TypefaceUtil.georgia, Typeface.NORMAL);
			gueltigBisView.setTypeface(TypefaceUtil.georgia, Typeface.NORMAL);
		}

		// The size is computed from the first bound row's date view and reused for every later
		// row. A preference change therefore takes effect only with a new adapter.
		if (!textSizeIsSet) {
			favoredTextSize = TextUtil.getTextSizeSpIncreaseByPref(activity,datumView.getTextSize());
			textSizeIsSet = true;
		}
		titelView.setTextSize(favoredTextSize);

		datumView.setTextSize(favoredTextSize);
		gueltigBisView.setTextSize(favoredTextSize);
		anzeigenView = (TextView) convertView.findViewById(R.id.anzeigenButton);
		// A typ of 1 labels the button for a message, and any other value labels it for an offer.
		if (typ == 1)
			anzeigenView.setText(activity.getString(R.string.MitteilungAnzeigen));
		else
			anzeigenView.setText(activity.getString(R.string.AngebotAnzeigen));
		anzeigenView.setTextColor(ContextCompat
				.getColor(activity.getApplicationContext(), R.color.white));
		anzeigenView.setBackgroundColor(MainActivity.burgfarbe);
		anzeigenView.setTypeface(TypefaceUtil.openSans);
		anzeigenView.setTextSize(favoredTextSize);
		// The final position captured here ties each click to the row's current item, even after
		// the row is recycled and bound again.
		anzeigenView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MitteilungslisteActivity) activity).startMitteilungAnzeige(position);
			}

		});

		return convertView;
	}
}
