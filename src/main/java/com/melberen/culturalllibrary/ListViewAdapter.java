/*
 * Binds a list of string maps to ticketrow views, showing three text fields per row and colouring
 * a row red when its "color" entry is "new".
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

public class ListViewAdapter extends BaseAdapter {

    /**
     * Shared by all rows: each getView call reassigns these to the row being bound, so they only
     * describe the latest one.
     */
    TextView hausView;
    TextView vorstellungView;
    TextView datumView;
    /**
     * Every adapter method reads this list live, so after changing it the owner must call
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> list;
    Activity activity;

    public ListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        super();
        this.activity = activity;
        this.list = list;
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
        // The "id" entry must hold a decimal long; a missing or non-numeric id throws.
        return Long.parseLong(list.get(position).get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // Reuses a recycled row when the list passes one and inflates only when none is available.
        if (convertView == null) {

            // With a null parent, layout parameters of the row's root element are not taken from
            // the XML.
            convertView = inflater.inflate(R.layout.ticketrow, null);
        }

        // Views of the (possibly recycled) row
        hausView = (TextView) convertView.findViewById(R.id.haus);
        vorstellungView = (TextView) convertView.findViewById(R.id.vorstellung);
        datumView = (TextView) convertView.findViewById(R.id.datum);

        HashMap<String, String> map = list.get(position);

        hausView.setText(map.get("haus"));
        vorstellungView.setText(map.get("vorstellung"));
        datumView.setText(map.get("datum"));
        // Red for "new" rows, else the layout's black again, as a recycled row may have been red;
        // a missing "color" entry throws.
        if(map.get("color").equalsIgnoreCase("new")) {
            hausView.setTextColor(Color.RED);
            vorstellungView.setTextColor(Color.RED);
            datumView.setTextColor(Color.RED);
        } else {
            hausView.setTextColor(activity.getResources().getColor(R.color.black));
            vorstellungView.setTextColor(activity.getResources().getColor(R.color.black));
            datumView.setTextColor(activity.getResources().getColor(R.color.black));
        }

        return convertView;
    }

}
