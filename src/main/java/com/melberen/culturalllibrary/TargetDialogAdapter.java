/*
 * Feeds a list view with one text row per string in the given list, inflating the targetlistrow
 * layout and reusing recycled rows through a ViewHolder kept in each row's tag. The font size for
 * all rows is worked out once, from the first row's default size in pixels plus the
 * preference-driven increase from TextUtil, and is then applied to every row.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter für eine Auswahlliste von Texten
 */

public class TargetDialogAdapter extends BaseAdapter {

    /**
     * Holds the same list reference the constructor received, so changes made to that list by the
     * caller show up in getCount and getView.
     */
    ArrayList<String> listarray = null;
    Activity activity;
    boolean textSizeIsSet;
    int favoredTextSize;

    public TargetDialogAdapter(Activity activity,
                               ArrayList<String> listarray) {
        super();
        this.activity = activity;
        this.listarray = listarray;

    }

    private static class ViewHolder {
        TextView titlename;
    }

    public int getCount() {
        return listarray.size();
    }

    public Object getItem(int position) {
        return listarray.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.targetlistrow, null);
            holder.titlename = (TextView) convertView
                    .findViewById(R.id.textView_titlename);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titlename.setText(listarray.get(position));
        // Only the first getView call computes the size; later rows reuse it, so this adapter
        // instance does not pick up a later change to the preference.
        if (!textSizeIsSet) {
            favoredTextSize=TextUtil.getTextSizeSpIncreaseByPref(activity, holder.titlename.getTextSize());
            textSizeIsSet=true;

        }
        // The int goes to setTextSize(float), which reads it as sp: e.g. 48px at density 3 is
        // 16sp, and the preference gross adds 2, giving 18sp.
        holder.titlename.setTextSize(favoredTextSize);
        return convertView;
    }

}
