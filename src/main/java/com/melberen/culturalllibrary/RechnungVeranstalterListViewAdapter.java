/*
 * Shows the list of maps as rows. getView reuses a recycled row or inflates a new one, then fills
 * its single TextView with the item's HTML in the shared Georgia typeface.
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

/**
 * Adapter for the organiser footnote rows of an invoice; each item map needs "veranst" (HTML) and
 * "id" parsing as a long.
 */
public class RechnungVeranstalterListViewAdapter extends BaseAdapter {
    Activity activity;
    /**
     * The list is public and shared with the caller, so later changes show only after
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> list;

    /**
     * This field holds the view of the row built last; every getView call overwrites it.
     */
    TextView veranstView;

    public RechnungVeranstalterListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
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
        // A missing or non-numeric "id" throws NumberFormatException here.
        return Long.parseLong(list.get(position).get("id"));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // A recycled row already has the layout, so it is inflated only when no view is passed in.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.rechnung_veranstrow, parent, false);
        veranstView = (TextView) convertView.findViewById(R.id.veranst);

        HashMap<String, String> item = list.get(position);

        // A null entry in the list gives an empty row instead of failing.
        if (item != null)
            veranstView.setText(Html.fromHtml(item.get("veranst")));
        else
            veranstView.setText("");

        veranstView.setTypeface(TypefaceUtil.georgia);

        return convertView;
    }
}
