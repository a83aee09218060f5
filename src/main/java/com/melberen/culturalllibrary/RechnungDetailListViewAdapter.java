/*
 * Binds string maps to rows of the rechnung_detailrow layout: a performance column shown as HTML
 * and five plain columns for count, net sum, rate, tax and gross sum, all in the georgia typeface.
 * Each map must hold an "id", and the value "9999" marks the total row.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RechnungDetailListViewAdapter extends BaseAdapter {
    Activity activity;
    public ArrayList<HashMap<String, String>> list;

    TextView vorstellungView;
    TextView anzahlView;
    TextView summeNettoView;
    TextView prozentView;
    TextView mwstView;
    TextView summeView;

    public RechnungDetailListViewAdapter (Activity activity,
                                           ArrayList<HashMap<String, String>> list) {
        this.activity = activity;
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The "id" must parse as a long, or this throws.
        return Long.parseLong(list.get(position).get("id"));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null)
            convertView = inflater.inflate(R.layout.rechnung_detailrow, parent, false);
        // Views are found again on each call, also for recycled rows, and stored in fields that
        // then point at the last row bound.
        vorstellungView = (TextView) convertView.findViewById(R.id.vorstellung);

        anzahlView = (TextView) convertView.findViewById(R.id.anzahl);
        summeNettoView = (TextView) convertView.findViewById(R.id.summeNetto);
        prozentView = (TextView) convertView.findViewById(R.id.prozent);
        mwstView = (TextView) convertView.findViewById(R.id.mwst);
        summeView = (TextView) convertView.findViewById(R.id.summe);

        // There is no null check here; a null entry, or one without "id", throws below.
        HashMap<String, String> item = list.get(position);

        vorstellungView.setText(Html.fromHtml(item.get("vorstellung")));
        // The typeface is reset before the bold check so that a recycled view from the total row
        // does not stay bold on a normal row.
        vorstellungView.setTypeface(TypefaceUtil.georgia);
        // the total row is shown in bold
        if (item.get("id").equals ("9999")) {
            vorstellungView.setTypeface(vorstellungView.getTypeface(), Typeface.BOLD);
        }
        // The count and amount columns are shown as given, without HTML parsing.
        anzahlView.setText(item.get("anzahl"));
        anzahlView.setTypeface(TypefaceUtil.georgia);
        summeNettoView.setText(item.get("summeNetto"));
        summeNettoView.setTypeface(TypefaceUtil.georgia);
        prozentView.setText(item.get("prozent"));
        prozentView.setTypeface(TypefaceUtil.georgia);
        mwstView.setText(item.get("mwst"));
        mwstView.setTypeface(TypefaceUtil.georgia);
        summeView.setText(item.get("summe"));
        summeView.setTypeface(TypefaceUtil.georgia);

        return convertView;
    }
}
