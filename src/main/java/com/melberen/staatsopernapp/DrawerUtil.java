/*
 * Holds static drawer and action bar state shared by every screen, and turns a drawer position
 * into an activity start. The drawer is closed before anything else. Position 3 is ignored while
 * the handleTickets preference is false, several positions share one screen, and positions without
 * a case do nothing. Action bar titles are custom views inflated from a settable layout.
 */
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
        // Because closing happens first, the drawer also closes for positions that start nothing.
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
            case 1:
            // Positions 1 and 3 open the same ticket list.
            case 3:
                intent = new Intent(a, TicketlisteActivity.class);
                break;
            case 2:
            case 5:
                intent = new Intent(a, MitteilungslisteActivity.class);
                // Positions 2 and 5 share one list screen and are told apart by the extras: 2
                // gives typ 1 with the Mitteilung title, 5 gives typ 2 with the Angebot title.
                intent.putExtra("typ", position == 2 ? 1 : 2);
                intent.putExtra("aktion", a.getString(position == 2 ? R.string.Mitteilung : R.string.Angebot));
                break;
            case 4:
                intent = new Intent(a, BenutzerEinstellungen.class);
                break;
            case 6:
                intent = new Intent(a, FeedbackActivity.class);
                break;
            case 7:
            case 14:
                intent = new Intent(a, InformationActivity.class);
                break;
            case 8:
                intent = new Intent(a, AktuelleStueckeActivity.class);
                break;
            case 9:
                intent = new Intent(a, BundestheaterCardActivity.class);
                break;
            case 10:
                intent = new Intent(a, RechnunglisteActivity.class);
                break;
            case 11:
                intent = new Intent(a, DatenschutzActivity.class);
                break;
            case 12:
                intent = new Intent(a, EnsembleActivity.class);
                break;
            case 13:
                intent = new Intent(a, ImpressumActivity.class);
                break;
            case 17:
                intent = new Intent(a, HilfeActivity.class);
                break;
            // Positions 15, 16, negatives and anything above 17 start nothing.
            default:
                return;
        }
        // REORDER_TO_FRONT brings an already running instance of the screen forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        a.startActivity(intent);
    }

    public static void restoreActionBar(AppCompatActivity a, String aktAktion) {
        ActionBar actionBar = a.getSupportActionBar();
        if (actionBar == null)
            return;
        // Each call inflates a fresh view from the layout currently set by setActionbarlayout, so
        // a layout change shows on the next call.
        View v = LayoutInflater.from(a).inflate(actionbarLayout, null);
        TextView title = (TextView) v.findViewById(R.id.actionbarTitle);
        title.setText(aktAktion == null ? "" : aktAktion);
        title.setTypeface(TypefaceUtil.openSans);
        // The built-in title is hidden so that only the custom view's text shows.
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
        // Only the text is cleared, and only when a custom view exists; the view itself stays in
        // place.
        if (actionBar != null && actionBar.getCustomView() != null)
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionbarTitle)).setText("");
    }
}
