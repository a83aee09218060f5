/*
 * Binds each map in list to a rechnungrow row, showing its "nr" and "datum" values in red when
 * "color" is "new" and in dark gray otherwise. getView reuses a recycled row when the list view
 * passes one in. It applies one text size to both fields, worked out on the first bind and kept
 * for the adapter's lifetime. Any exception while binding is swallowed, so the row is returned as
 * far as it was filled.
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

public class RechnungListViewAdapter extends BaseAdapter {
    /**
     * Only valid once textSizeIsSet is true; both fields are filled on the first getView call and
     * never reset afterwards.
     */
    int favoredTextSize;
    boolean textSizeIsSet = false;
    Activity activity;
    /**
     * Shared across getView calls; after each call they point at the views of the row bound last.
     */
    TextView nrView;
    TextView datumView;

    public ArrayList<HashMap<String, String>> list;

    public RechnungListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arraylist) {
        try {
            this.activity = activity;
            this.list = arraylist;
            this.textSizeIsSet = false;
        } catch (Exception e) {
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
    public long getItemId(int i) {
        // "id" must hold a decimal long; a missing or non-numeric value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(list.get(i).get("id"));
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = activity.getLayoutInflater();

            if (convertView == null)
                convertView = inflater.inflate(R.layout.rechnungrow, null);


            nrView = (TextView) convertView.findViewById(R.id.nr);
            datumView = (TextView) convertView.findViewById(R.id.datum);


            HashMap<String, String> resultp = list.get(position);

            // define listview row
            nrView.setText(resultp.get("nr"));
            datumView.setText(resultp.get("datum"));

            // Both branches set a color because a recycled row keeps the color it had before. A
            // missing "color" key throws here, so the text size step is skipped for that row.
            if (resultp.get("color").equalsIgnoreCase("new")) {
                nrView.setTextColor(Color.RED);
                datumView.setTextColor(Color.RED);
            }
            else {

                nrView.setTextColor(Color.DKGRAY);
                datumView.setTextColor(Color.DKGRAY);

            }



            // Computed once from the first inflated row's nrView, because recycled rows already
            // carry the size set here and would give a different base.
            if (!this.textSizeIsSet) {
                this.favoredTextSize = TextUtil.getTextSizeSpIncreaseByPref(this.activity,nrView.getTextSize());
                this.textSizeIsSet = true;
            }
            nrView.setTextSize(this.favoredTextSize);

            datumView.setTextSize(this.favoredTextSize);


        } catch (Exception e) {
        }

        return convertView;
    }
}
