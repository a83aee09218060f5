/*
 * Binds a list of string maps to rows of the bestellungrow layout, showing the "nr" and "datum"
 * values. The adapter keeps the caller's list object, so changes to it show after the next
 * refresh, and it computes one text size on the first bound row and applies it to every row.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BestellungListViewAdapter extends BaseAdapter
{
    Activity activity;
    public ArrayList<HashMap<String, String>> list = null;

    TextView nrView;
    TextView datumView;
    boolean textSizeIsSet;
    int favoredTextSize;

    public BestellungListViewAdapter( Activity activity, ArrayList<HashMap<String, String>> list)
    {
        this.activity = activity;
        this.list = list;
        textSizeIsSet = false;
    }

    public int getCount()
    {
        return list.size();
    }

    public Object getItem(int position)
    {
        return list.get(position);
    }

    /**
     * Every map needs a numeric "id" entry; a missing or non-numeric one throws here.
     */
    public long getItemId(int position)
    {
        return Long.parseLong(list.get(position).get("id"));
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.bestellungrow, null);
        }
        nrView = (TextView) convertView.findViewById(R.id.nr); // Nr
        datumView = (TextView) convertView.findViewById(R.id.datum); // DATUM

        HashMap<String, String> bestellung = list.get(position);
        nrView.setText(bestellung.get("nr"));
        datumView.setText(bestellung.get("datum"));

        // A missing "color" entry throws; the value "new" in any letter case turns both texts red,
        // and anything else turns them dark gray.
        String color = bestellung.get("color");
        if (color.equalsIgnoreCase("new")) {
            nrView.setTextColor(Color.RED);
            datumView.setTextColor(Color.RED);
        } else {
            nrView.setTextColor(Color.DKGRAY);
            datumView.setTextColor(Color.DKGRAY);
        }

        // The size is derived once from the first row's original text size and then reused,
        // because measuring a recycled row again would start from its already enlarged size.
        if (!textSizeIsSet) {
            favoredTextSize = TextUtil.getTextSizeSpIncreaseByPref(activity, nrView.getTextSize());
            textSizeIsSet = true;
        }
        nrView.setTextSize(favoredTextSize);
        datumView.setTextSize(favoredTextSize);

        return convertView;

    }
}
