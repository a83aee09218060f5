/*
 * Renders the navigation drawer rows: each title is parsed as HTML, and the row's position decides
 * its icon, weight, size and grey state. Titles are read from the adapter's own copy, mObjects,
 * which updateTitles replaces. isEnabled checks the same handleTickets preference as the grey
 * styling, so a greyed row at position 3 also cannot be selected.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberen.culturalllibrary.TextUtil;

import java.util.ArrayList;

public class DrawerListAdapter extends ArrayAdapter<String> {

    /**
     * Copy of the titles that getView reads; the four-argument constructor and updateTitles fill
     * it, and with the two-argument constructor it stays empty.
     */
    ArrayList<String> mObjects = new ArrayList<>();
    TextView txtView;
    ImageView ivIcon;
    NavigationDrawerFragment mFragment;

    public DrawerListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public DrawerListAdapter(Context context, int resource, ArrayList<String> items, NavigationDrawerFragment mFragment) {
        super(context, resource, items);
        mObjects.clear();
        mObjects.addAll(items);
        this.mFragment=mFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        LayoutInflater vi;
        vi = LayoutInflater.from(getContext());
        // A fresh row is inflated on every call, so the margin and colour changes below never
        // carry over from an earlier row.
        v = vi.inflate(R.layout.drawer_item, null);
        txtView = (TextView) v.findViewById(R.id.drawer_itemName);
        CharSequence cs = Html.fromHtml(mObjects.get(position));
        txtView.setText(cs);

        boolean bold = false;
        boolean lightgrey=false;
        Drawable icon = null;
        // Positions 0, 1 and 7 get an icon and bold text. Position 3 turns grey only when
        // handleTickets is stored as false (the default is true). Every other position gets the
        // plain style.
        switch (position){
            case 0:
                icon = getContext().getResources().getDrawable(R.drawable.icon_tickets);
                bold=true;
                break;
            case 1:
                icon = getContext().getResources().getDrawable(R.drawable.icon_meine_burg);
                bold=true;
                break;
            case 3:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean handleTickets = preferences.getBoolean("handleTickets", true);
                if (!handleTickets) lightgrey = true;
                break;
            case 5:
                break;
            case 7:
                icon = getContext().getResources().getDrawable(R.drawable.icon_ueber_uns);
                bold=true;
                break;
        }
        if (bold){
            ivIcon=(ImageView) v.findViewById(R.id.drawer_icon);
            ivIcon.setImageDrawable(icon);
            // With a text increase of 2, bold rows are 22sp and plain rows are 18sp.
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20+ TextUtil.getTextIncreaseByPref(getContext()));
            txtView.setTypeface(TypefaceUtil.openSansBold);
        }
        else{
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16+ TextUtil.getTextIncreaseByPref(getContext()));
            txtView.setTypeface(TypefaceUtil.openSans);
        }
        if (lightgrey){
            txtView.setClickable(false);
            txtView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
        }
        // When logged in, position 5 gets 8 extra pixels of bottom margin, added to the margin
        // from the layout.
        if (DrawerUtil.loggedIn&&position==5){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txtView.getLayoutParams();
            layoutParams.bottomMargin += 8;
            txtView.setLayoutParams(layoutParams);
        }

        return v;
    }

    /**
     * Position 3 takes no taps while it is greyed (handleTickets stored as false).
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 3 || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("handleTickets", true);
    }

    public void updateTitles(ArrayList<String> items){
        mObjects.clear();
        mObjects.addAll(items);
        // Redraws the visible rows with the new titles.
        notifyDataSetChanged();
    }

}
