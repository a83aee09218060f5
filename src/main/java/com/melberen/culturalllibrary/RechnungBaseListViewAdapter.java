/*
 * Binds a list of string maps to rows of the rechnung_baserow layout, putting the col1, col2 and
 * col3 values into three text views as HTML in the georgia typeface, with the middle column bold.
 * The list is stored as given, not copied.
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

public class RechnungBaseListViewAdapter extends BaseAdapter {
    Activity activity;
    public ArrayList<HashMap<String, String>> list;

    TextView col1View;
    TextView col2View;
    TextView col3View;

    public RechnungBaseListViewAdapter (Activity activity,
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
        // Every map must carry an "id" that parses as a long, or this throws.
        return Long.parseLong(list.get(position).get("id"));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // A recycled row view is reused; its text views are looked up again on each call and kept
        // in the fields, which therefore point at the last row bound.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.rechnung_baserow, parent, false);
        col1View = (TextView) convertView.findViewById(R.id.col1);
        col2View = (TextView) convertView.findViewById(R.id.col2);
        col3View = (TextView) convertView.findViewById(R.id.col3);

        HashMap<String, String> item = list.get(position);

        // A null entry blanks all three columns.
        if (item != null) {
            col1View.setText(Html.fromHtml(item.get("col1")));
            col2View.setText(Html.fromHtml(item.get("col2")));
            col3View.setText(Html.fromHtml(item.get("col3")));
        }
        else {
            col1View.setText("");
            col2View.setText("");
            col3View.setText("");
        }

        col1View.setTypeface(TypefaceUtil.georgia);
        col2View.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
        col3View.setTypeface(TypefaceUtil.georgia);

        return convertView;
    }
}
