/*
 * Binds each map in list to a rechnung_preiszahlartrow row, rendering its "preisZahlart" and
 * "zahlartBez" values as HTML with the TypefaceUtil.georgia typeface. getView reuses a recycled
 * row when one is passed in. It catches nothing, so an exception while binding reaches the list
 * view.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RechnungZahlartPreisListViewAdapter extends BaseAdapter {
    Activity activity;
    TextView preisZahlart;
    TextView zahlartBez;

    /**
     * Holds the caller's list itself, so rows follow changes to it once the adapter is notified.
     */
    public ArrayList<HashMap<String, String>> list;

    public RechnungZahlartPreisListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arraylist) {
        this.activity = activity;
        this.list = arraylist;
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
    public long getItemId(int i) {
        // "id" must hold a decimal long; a missing or non-numeric value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(list.get(i).get("id"));
    }

    public View getView(final int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null)
            convertView = inflater.inflate(R.layout.rechnung_preiszahlartrow, null);


        preisZahlart = (TextView) convertView.findViewById(R.id.preisZahlart);
        zahlartBez = (TextView) convertView.findViewById(R.id.zahlartBez);


        HashMap<String, String> resultp = list.get(position);

        // A null list entry gives a row with both texts cleared, so a recycled row does not keep
        // its earlier text.
        if (resultp != null) {
            preisZahlart.setText(Html.fromHtml(resultp.get("preisZahlart")));
            zahlartBez.setText(Html.fromHtml(resultp.get("zahlartBez")));
        }
        else {
            preisZahlart.setText("");
            zahlartBez.setText("");
        }

        // Set on every bind, recycled rows included, after the texts for this position are in
        // place.
        preisZahlart.setTypeface(TypefaceUtil.georgia);
        zahlartBez.setTypeface(TypefaceUtil.georgia);


        return convertView;
    }
}
