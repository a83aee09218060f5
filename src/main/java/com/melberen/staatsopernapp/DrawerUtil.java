package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The drawer's shared state and its navigation; a position is the value a screen returns from
 * getNavDrawerPos() and an index into the drawer_titles array.
 */
public class DrawerUtil {

    public static boolean loggedIn;
    public static String mainAktion = "";
    public static String headerInfo = "";
    static boolean animateBurg;
    static int actionbarLayout = R.layout.common_actionbar;

    public static void onNavigationDrawerItemSelected(Activity a, int position) {
        DrawerLayout drawerLayout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
        // Entry 3 is greyed while the tickets live on another device.
        if (position == 3 && !PreferenceManager.getDefaultSharedPreferences(a).getBoolean("handleTickets", true))
            return;
        Intent intent;
        switch (position) {
            case 0:
                intent = new Intent(a, MainActivity.class);
                break;
            default:
                return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        a.startActivity(intent);
    }

    public static void restoreActionBar(AppCompatActivity a, String aktAktion) {
        ActionBar actionBar = a.getSupportActionBar();
        if (actionBar == null)
            return;
        View v = LayoutInflater.from(a).inflate(actionbarLayout, null);
        TextView title = (TextView) v.findViewById(R.id.actionbarTitle);
        title.setText(aktAktion == null ? "" : aktAktion);
        title.setTypeface(TypefaceUtil.openSans);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);
    }

    public static void setActionbarlayout(int layoutRes) {
        actionbarLayout = layoutRes;
    }

    public static void setAnimateBurg(boolean animate) {
        animateBurg = animate;
    }

    public static void removeAktionTextFromActionBar(AppCompatActivity a) {
        ActionBar actionBar = a.getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() != null)
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionbarTitle)).setText("");
    }
}
