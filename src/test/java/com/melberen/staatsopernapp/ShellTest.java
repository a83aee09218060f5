/*
 * Robolectric tests of the app shell: start-up of MainActivity, deep-link intents, the navigation
 * drawer, the maintenance window, device registration, the JavaScript shop bridge, the welcome
 * dialog and the server-error screen. Each test starts the app against the replacement server.
 * Where a test needs other server answers, it first changes the server's shared JSON state inside
 * synchronized(server), so the app reads the changed state on its next start. The assertions then
 * read back the shown URL, SharedPreferences, started services and activities, and dialog views.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {

    @Test
    public void startSetsTheAppGoingAndLoadsTheRequestedPages() throws Exception {
        // startApp hands back the controller rather than the activity, so the same MainActivity
        // can later receive new intents through controller.newIntent.
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        // PushService.appBase is a static field that the start sets to the server base; other
        // tests swap it for an unreachable base, so every request built from it follows the swap.
        assertEquals(server.baseUrl(), PushService.appBase);
        assertEquals(server.baseUrl(), shownUrl(main));
        assertEquals("StaatsoperAPP", prefs.getString("appId", ""));
        // getNextStartedService pops services in the order they were started, so the registration
        // service must be started before PushService; swapping these two lines would fail.
        assertEquals(MelberenRegistrationServiceIntent.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The vorstDetails action appends the VORST_NUM extra as a query to the base, e.g. 5002
        // gives the base followed by ?vorst_num=5002.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("AKTION", "vorstDetails").putExtra("VORST_NUM", "5002"));
        assertEquals(server.baseUrl() + "?vorst_num=5002", shownUrl(main));
        // The WahlaboVonMitteilung action loads the URL extra unchanged instead of building one
        // from a number.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("AKTION", "WahlaboVonMitteilung").putExtra("URL", server.baseUrl() + "?vorst_num=5001"));
        assertEquals(server.baseUrl() + "?vorst_num=5001", shownUrl(main));
        // A VIEW-style intent carrying only data loads that URI as it stands.
        controller.newIntent(new Intent(app, MainActivity.class).setData(Uri.parse(server.baseUrl() + "login")));
        assertEquals(server.baseUrl() + "login", shownUrl(main));
    }

    @Test
    public void drawerMarksTheScreenShowsTheNameGreysTicketsAndNavigates() throws Exception {
        MainActivity main = startApp().get();
        // The names are written after start-up, so updateDrawerTitles has to be called for the
        // drawer to read them again.
        prefs.edit().putString("vorname", "Anna").putString("nachname", "Berger").putBoolean("handleTickets", false).commit();
        main.updateDrawerTitles();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Position 0 is the main screen and is marked checked right after start.
        assertTrue(drawer.isItemChecked(0));
        // The name row joins vorname and nachname with one space.
        assertEquals("Anna Berger", text(drawer, 1));
        // Position 3 is the tickets entry; with handleTickets false its label is drawn in the
        // lightgrey colour.
        TextView tickets = (TextView) drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.drawer_itemName);
        assertEquals(main.getResources().getColor(R.color.lightgrey), tickets.getCurrentTextColor());
        TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle);
        assertEquals(main.getString(R.string.app_name), title.getText().toString());

        // Because the greyed tickets entry is clicked, no activity may start.
        shadowOf(drawer).performItemClick(3);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Position 17 is the help entry and opens HilfeActivity.
        shadowOf(drawer).performItemClick(17);
        assertEquals(HilfeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maintenanceWindowSwitchesTheServerCallsOffAndOnAgain() throws Exception {
        // The window starts before now and ends after it, so the app meets an active maintenance
        // at start.
        long now = ReplacementServer.now();
        synchronized (server) {
            server.state().put("maintenance", new JSONObject().put("start_time", now - 60).put("end_time", now + 3600));
        }
        startApp();
        // The default false makes the check fail if the flag was never written at all.
        assertTrue(prefs.getBoolean("WartungAktiv", false));
        String landSt = server.baseUrl() + "app_api/get_land_st_v1.mc?kunden_num=100123&user_code=a7f3k9q2";
        // While the flag is set, makeApiCall answers null instead of calling the server.
        assertNull(ApiUtils.makeApiCall(landSt, app));

        synchronized (server) {
            server.state().remove("maintenance");
        }
        // The second start reads the server again without the window, and that clears the flag.
        startApp();
        // The default here is true, so only a stored false passes.
        assertFalse(prefs.getBoolean("WartungAktiv", true));
        assertNotNull(ApiUtils.makeApiCall(landSt, app));
    }

    @Test
    public void deviceRegistrationStoresWhetherTheDeviceHandlesTickets() throws Exception {
        synchronized (server) {
            // The server answers "N" for anonymous devices, and the app must store it as the
            // boolean false; the default true in the check catches a missing key.
            server.state().put("anonymous_app_handles_tickets", "N");
        }
        startApp();
        assertFalse(prefs.getBoolean("handleTickets", true));
        synchronized (server) {
            // The start registers exactly one anonymous device with the server.
            assertEquals(1, server.state().getJSONObject("anonymous_devices").length());
        }
    }

    @Test
    public void shopBridgeAnswersFromDeviceAndPreferences() throws Exception {
        MainActivity main = startApp().get();
        MainActivity.WebAppInterface bridge = shopBridge(main);
        // Card info is bound to the page origin: with a page from appBase it is returned, while
        // the page from another host at the end of the test gets "".
        pageStarted(main, PushService.appBase);
        assertEquals("1", bridge.get_mobile_device_is_melberen_app());
        assertNotNull(bridge.get_mobile_device_cc());
        String installId = bridge.get_install_id();
        // The install id has 36 characters and is created once; the second call must return the
        // same value.
        assertEquals(36, installId.length());
        assertEquals(installId, bridge.get_install_id());

        assertTrue(bridge.isStoreCreditCardAllowed());
        // Declining flips the allowance, and it stays off for later calls.
        bridge.setStoreCreditCardDeclined();
        assertFalse(bridge.isStoreCreditCardAllowed());
        // Before any card info is stored the bridge returns the empty string, not null.
        assertEquals("", bridge.getKreditkartenInfo());
        bridge.setKreditkartenInfo("{\"card\":\"VISA\"}");
        assertEquals("{\"card\":\"VISA\"}", bridge.getKreditkartenInfo());
        pageStarted(main, "https://example.org/");
        assertEquals("", bridge.getKreditkartenInfo());

        bridge.ticket__cult__seating_plan__set_canvas_image("saal1", "{\"rows\":12}");
        // trim() allows for whitespace around the stored image text when it is read back by the
        // same key.
        assertEquals("{\"rows\":12}", bridge.ticket__cult__seating_plan__get_canvas_image("saal1").trim());
    }

    @Test
    public void shopBridgeAnswersThePhonePrefixAndNumberWhenPhoneStateIsGranted() throws Exception {
        // READ_PHONE_STATE is granted before start; the number methods depend on it, as the test
        // name states.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("436641234567");
        MainActivity.WebAppInterface bridge = shopBridge(startApp().get());
        // Trace: "436641234567" with SIM country "at" loses the leading 43, leaving "6641234567";
        // the first three digits "664" are the prefix and "1234567" is the rest.
        assertEquals("664", bridge.get_mobile_device_ac());
        assertEquals("1234567", bridge.get_mobile_device_tel());

        // a number shorter than its prefix is all prefix; the earlier prefix does not stay
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("4366");
        // A fresh start builds a new bridge that reads the changed number; "4366" minus 43 leaves
        // "66", which is shorter than three digits.
        bridge = shopBridge(startApp().get());
        assertEquals("66", bridge.get_mobile_device_ac());
        assertEquals("", bridge.get_mobile_device_tel());
    }

    @Test
    public void welcomeDialogShowsItsTextAndStartImage() throws Exception {
        MainActivity main = startApp().get();
        // The welcome dialog is a DialogFragment registered under the tag "willkommen" and is
        // already showing after the first start.
        DialogFragment willkommen = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("willkommen");
        assertTrue(willkommen.getDialog().isShowing());
        assertEquals(main.getString(R.string.willkommen), ((TextView) willkommen.getDialog().findViewById(R.id.willkommenText)).getText().toString());
        assertNotNull(((android.widget.ImageView) willkommen.getDialog().findViewById(R.id.willkommenBild)).getDrawable());
    }

    @Test
    public void serverErrorScreenShowsTheTextAndClosesOnOk() throws Exception {
        // AlertActivity is built directly with the SERVERERROR extra, without going through
        // MainActivity.
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class,
                new Intent(app, AlertActivity.class).putExtra("SERVERERROR", "<b>Fehler</b> 2016001")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The extra's HTML markup is stripped before display: "<b>Fehler</b> 2016001" shows as
        // "Fehler 2016001".
        assertEquals("Fehler 2016001", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        // The OK button must finish the activity, not only dismiss the dialog.
        assertTrue(alert.isFinishing());
    }

    /**
     * Builds the row at the given position without a recycled view and returns its drawer_itemName
     * label.
     */
    static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.drawer_itemName)).getText().toString();
    }
}
