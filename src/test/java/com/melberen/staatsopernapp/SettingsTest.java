/*
 * Robolectric tests of the settings screen BenutzerEinstellungen against the ReplacementServer
 * stub. openSettings must run first: it logs a customer in through the shop bridge, opens drawer
 * entry 4 and fills the main, settings and frag fields that every other helper reads. click, enter
 * and choose tap a preference row and answer its own dialog. The app then usually shows a
 * confirmation AlertDialog, which dialog, message and press read and answer before
 * Host.runUntilIdle lets server traffic finish. Results are checked in the preferences, in
 * summaries, in calendar events, in files under getFilesDir and in a copy of the server's customer
 * record.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.culturalllibrary.UserUtils;
import com.melberen.stubs.Host;
import com.melberen.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * The second test customer's number and code. ANNA and ANNA_CODE come from AppTest.
     */
    static final String MAX = "100456", MAX_CODE = "m4x8p1z6";

    /**
     * Set by openSettings and replaced on each call, so a test that logs in twice works with the
     * second screen.
     */
    MainActivity main;
    BenutzerEinstellungen settings;
    BenutzerEinstellungen.BenutzerEinstellungenFrag frag;

    /** Logs the customer in through the shop page, then opens the settings through drawer entry 4. */
    void openSettings(String kdnr, String code) throws Exception {
        // The calendar and fingerprint permissions are granted before the app starts, so no
        // permission prompt gets in the way of the screens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.USE_FINGERPRINT);
        main = startApp().get();
        shopBridge(main).shopLogin(kdnr, code);
        // Login through the shop page runs in the background; the long idle lets it finish before
        // the drawer is used.
        Host.runUntilIdle(30000);
        // Clears the activities that login started, so the next started activity is the settings
        // screen from entry 4.
        shadowOf(main).clearNextStartedActivities();
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(4);
        settings = Robolectric.buildActivity(BenutzerEinstellungen.class, shadowOf(main).getNextStartedActivity()).setup().get();
        frag = (BenutzerEinstellungen.BenutzerEinstellungenFrag) settings.getFragmentManager().findFragmentById(R.id.container);
        // Lets the fragment finish loading the calendar list and customer data into its
        // preferences.
        Host.runUntilIdle(5000);
    }

    Preference pref(String key) {
        // findPreference returns null for a key the fragment removed, which is how tests assert
        // that a row is hidden.
        return frag.findPreference(key);
    }

    /** Taps the settings row of this key. */
    void click(String key) {
        // Searches the fragment's visible rows, so a preference that exists but is not shown fails
        // the test. Category rows without a key simply do not match.
        ListView list = (ListView) frag.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        fail("no row " + key);
    }

    /**
     * Opens the row's text dialog, types the value and confirms. The app's own confirmation dialog
     * is left open for the caller.
     */
    void enter(String key, String value) {
        click(key);
        EditTextPreference p = (EditTextPreference) pref(key);
        p.getEditText().setText(value);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Selects an entry by its stored value rather than by position, through findIndexOfValue.
     */
    void choose(String key, String value) {
        click(key);
        ListPreference p = (ListPreference) pref(key);
        shadowOf(((AlertDialog) p.getDialog()).getListView()).performItemClick(p.findIndexOfValue(value));
        idle();
    }

    /**
     * Runs only the tasks already posted to the main looper, which is enough for dialogs and UI.
     * Server round trips need Host.runUntilIdle instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The most recently shown AlertDialog. The app's dialogs use their own layout, so message and
     * press look up R.id.message and the button ids in it.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    static void press(AlertDialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /**
     * Copy of one customer's server record, taken under the server lock.
     */
    JSONObject customer(String kdnr) throws Exception {
        synchronized (server) {
            return new JSONObject(server.state().getJSONObject("customers").getJSONObject(kdnr).toString());
        }
    }

    String[] files(final String prefix) {
        // File.list returns null when the directory cannot be read, which is turned into an empty
        // array so callers can use length.
        String[] names = app.getFilesDir().list((dir, name) -> name.startsWith(prefix));
        return names == null ? new String[0] : names;
    }

    @Test
    public void userDataShowAndAChangeReachesTheServer() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        assertEquals("100123", pref("pref_knr").getSummary().toString());
        assertEquals("Anna", pref("pref_vorname").getSummary().toString());
        assertEquals("1234567", pref("pref_tel1").getSummary().toString());
        ListPreference land = (ListPreference) pref("pref_landVorwahl1");
        assertEquals(5, land.getEntries().length);
        assertEquals("43(AT)", land.getValue());

        enter("pref_ort", "Graz");
        assertEquals(settings.getString(R.string.aendernAuf, settings.getString(R.string.Ort), "Graz"), message(dialog()));
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(5000);
        assertEquals("Graz", customer(ANNA).getString("ORT"));
        assertEquals("Graz", prefs.getString("ort", ""));
        assertEquals("Graz", pref("pref_ort").getSummary().toString());

        choose("pref_landVorwahl1", "49(DE)");
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(5000);
        assertEquals("+49", customer(ANNA).getString("LAND_VORWAHL_TEL1"));
        assertEquals("+49", pref("pref_landVorwahl1").getSummary().toString());

        // the phone number leaves the area code alone
        enter("pref_tel1", "7654321");
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(5000);
        assertEquals("7654321", customer(ANNA).getString("TEL_1"));
        assertEquals(7654321L, UserUtils.tel1);
        assertEquals(664L, UserUtils.vorwahlTel1);
    }

    @Test
    public void aRefusedChangeShowsTheServersTextAndKeepsTheOldValue() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        enter("pref_email", "max.huber@example.org");
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(5000);
        assertEquals("Dieser Wert ist bereits einem anderen Konto zugeordnet.", message(dialog()));
        assertEquals("anna.berger@example.org", customer(ANNA).getString("EMAIL"));
        assertEquals("anna.berger@example.org", prefs.getString("email", ""));
        assertEquals("anna.berger@example.org", pref("pref_email").getSummary().toString());
    }

    @Test
    public void calendarChoicesListTheDevicesCalendarsAndMissingEntriesGoIntoTheChosenOne() throws Exception {
        prefs.edit().putString("pref_kalender", "nie").commit();
        openSettings(ANNA, ANNA_CODE);
        android.preference.MultiSelectListPreference kalender = (android.preference.MultiSelectListPreference) pref("kalender_wahl_list");
        assertEquals(Arrays.asList("Privat"), Arrays.asList(kalender.getEntries()));
        assertEquals(Arrays.asList("1"), Arrays.asList(kalender.getEntryValues()));
        assertFalse(kalender.isEnabled());
        assertEquals(0, events(null));

        choose("pref_kalender", "immer");
        assertTrue(kalender.isEnabled());
        assertEquals(settings.getString(R.string.moechtenSieKalendereintraegeNachtragenOhneGewaehlte), message(dialog()));
        press(dialog(), R.id.okButton);
        assertEquals(0, events(null));

        click("kalender_wahl_list");
        AlertDialog wahl = (AlertDialog) kalender.getDialog();
        shadowOf(wahl.getListView()).performItemClick(0);
        wahl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singleton("1"), prefs.getStringSet("kalender_wahl_list", null));
        assertEquals(events(null), events("calendar_id = 1"));
        assertEquals(2, events("calendar_id = 1 AND title LIKE ?", "% Geschäftsfall 70001"));
        // the queue is emptied whole, the entries' time flags too
        assertTrue(MainActivity.kalUnterdrueckeZeitList.isEmpty());
    }

    /**
     * Counts calendar events; a null selection counts all of them, and args fill the ?
     * placeholders.
     */
    int events(String where, String... args) {
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void notificationAndFontSizeSettingsTakeEffect() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        click("pref_notif_sound");
        click("pref_notif_vibrate");
        assertFalse(prefs.getBoolean("pref_notif_sound", true));
        assertFalse(prefs.getBoolean("pref_notif_vibrate", true));
        long now = ReplacementServer.now();
        server.push(100123L, "message", new JSONObject().put("remoteId", 9101).put("typ", 1).put("titel", "Neue Saison").put("text", "Programm")
                .put("zeit", now).put("gueltigAb", now).put("gueltigBis", now + 86400));
        Host.runUntilIdle(5000);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Neue Saison", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(n.vibrate);
        assertNull(n.sound);

        TextView abmelden = (TextView) settings.findViewById(R.id.abmeldenButton);
        float standard = abmelden.getTextSize();
        choose("pref_schriftgroesse", "amGroessten");
        assertEquals("amGroessten", prefs.getString("pref_schriftgroesse", ""));
        assertTrue(abmelden.getTextSize() > standard);
    }

    @Test
    public void virusCheckShowsItsResult() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        click("pref_virencheck");
        Host.runUntilIdle(5000);
        assertEquals(settings.getString(R.string.VirenschutzAktivieren), message(dialog()));
    }

    @Test
    public void codeLockSwitchesOnAndOffOnlyWithTheRightCode() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        assertNull(pref("pref_fingerprint"));
        CheckBoxPreference code = (CheckBoxPreference) pref("pref_code");

        click("pref_code");
        CodeAlertDialog.getEditText().setText("4711");
        CodeAlertDialog.getEdit2Text().setText("4712");
        press(dialog(), R.id.okButton);
        assertEquals(settings.getString(R.string.CodesStimmenNichtUeberein), message(dialog()));
        assertFalse(code.isChecked());

        click("pref_code");
        CodeAlertDialog.getEditText().setText("4711");
        CodeAlertDialog.getEdit2Text().setText("4711");
        press(dialog(), R.id.okButton);
        assertTrue(code.isChecked());
        assertTrue(prefs.getBoolean("checkCode", false));
        assertEquals(EncryptUtil.getSha1("4711"), prefs.getString("checkCodeStr", ""));

        click("pref_code");
        BurgAlertDialog.getEditText().setText("0000");
        press(dialog(), R.id.okButton);
        assertEquals(settings.getString(R.string.CodeUngueltig), message(dialog()));
        assertTrue(prefs.getBoolean("checkCode", false));

        click("pref_code");
        BurgAlertDialog.getEditText().setText("4711");
        press(dialog(), R.id.okButton);
        assertFalse(code.isChecked());
        assertFalse(prefs.getBoolean("checkCode", true));
    }

    @Test
    public void fingerprintLockSwitchesOnAndNeedsTheFingerToSwitchOff() throws Exception {
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        openSettings(ANNA, ANNA_CODE);
        assertNull(pref("pref_code"));
        CheckBoxPreference finger = (CheckBoxPreference) pref("pref_fingerprint");

        click("pref_fingerprint");
        assertTrue(finger.isChecked());
        assertTrue(prefs.getBoolean("checkFingerprint", false));

        click("pref_fingerprint");
        assertEquals(settings.getString(R.string.BitteIdentifizierenFingerabdruck), message(dialog()));
        fm.authenticationFails();
        idle();
        assertEquals(settings.getString(R.string.IdentifizierungFehlgeschlagen), message(dialog()));
        assertTrue(prefs.getBoolean("checkFingerprint", false));

        click("pref_fingerprint");
        fm.authenticationSucceeds();
        idle();
        assertFalse(finger.isChecked());
        assertFalse(prefs.getBoolean("checkFingerprint", true));
    }

    @Test
    public void bonusPointsShowWithQrAndBarCode() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        click("pref_bonuspunkte");
        Host.runUntilIdle(5000);
        AlertDialog d = dialog();
        assertEquals(settings.getString(R.string.AktuellerBonuspunktestand, 240), message(d));
        assertNotNull(((ImageView) d.findViewById(R.id.imageView1)).getDrawable());
        assertNotNull(((ImageView) d.findViewById(R.id.imageView2)).getDrawable());
        press(d, R.id.okButton);
        assertFalse(d.isShowing());
    }

    @Test
    public void subscriptionSwitchSetsTheServersFlagAndLoadsTheMissingTickets() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        CheckBoxPreference abo = (CheckBoxPreference) pref("pref_abos_zyklen");
        assertTrue(abo.isEnabled());
        assertEquals(0, files("ticket_70002_").length);

        click("pref_abos_zyklen");
        assertEquals("Ihre Abokarten werden ab jetzt in der App angezeigt.", message(dialog()));
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(30000);
        assertEquals(1, customer(ANNA).getInt("ABO_FIXED"));
        assertTrue(abo.isChecked());
        assertTrue(files("ticket_70002_").length > 0);

        click("pref_abos_zyklen");
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(5000);
        assertEquals(0, customer(ANNA).getInt("ABO_FIXED"));
        assertFalse(abo.isChecked());
    }

    /**
     * Marks the first customer as subscribed on the server; tests call it before openSettings so
     * that login picks it up.
     */
    void subscribeAnna() throws Exception {
        synchronized (server) {
            server.state().getJSONObject("customers").getJSONObject(ANNA).put("ABO_FIXED", 1);
        }
    }

    @Test
    public void aSubscribedCustomerSeesTheSwitchOnWithTheServersText() throws Exception {
        subscribeAnna();
        openSettings(ANNA, ANNA_CODE);
        CheckBoxPreference abo = (CheckBoxPreference) pref("pref_abos_zyklen");
        assertTrue(abo.isChecked());
        assertEquals("Meine Abokarten in der App", abo.getSummary().toString());
    }

    @Test
    public void aCustomerWithoutCardOrSubscriptionRightGetsCardConsentAndNoToggles() throws Exception {
        openSettings(MAX, MAX_CODE);
        assertNull(pref("pref_einzieher"));
        assertFalse(pref("pref_abos_zyklen").isEnabled());

        click("pref_bonuspunkte");
        Host.runUntilIdle(5000);
        assertEquals(settings.getString(R.string.NochKeineBundestheaterCard), message(dialog()));
        press(dialog(), R.id.okButton);

        shopBridge(main).setKreditkartenInfo("{\"card\":\"VISA\"}");
        pageStarted(main, PushService.appBase);
        click("pref_kreditkarte");
        assertEquals(settings.getString(R.string.KreditkartendatenLoeschen), message(dialog()));
        press(dialog(), R.id.okButton);
        assertFalse(prefs.getBoolean("kkAvail", true));
        assertEquals("", shopBridge(main).getKreditkartenInfo());
        assertFalse(shopBridge(main).isStoreCreditCardAllowed());
    }

    @Test
    public void directDebitCustomerSeesTheDebitNoteInsteadOfCardConsent() throws Exception {
        openSettings(ANNA, ANNA_CODE);
        assertNull(pref("pref_kreditkarte"));
        assertNotNull(pref("pref_einzieher"));
        assertEquals(settings.getString(R.string.Einziehungsauftrag), pref("pref_key_kreditkarte_settings").getTitle().toString());
    }

    @Test
    public void logoutClearsTheCustomerFromAppAndServer() throws Exception {
        prefs.edit().putStringSet("kalender_wahl_list", Collections.singleton("1")).commit();
        openSettings(ANNA, ANNA_CODE);
        assertTrue(events("calendar_id = 1") > 0);
        settings.findViewById(R.id.abmeldenButton).performClick();
        idle();
        assertEquals(settings.getString(R.string.abmeldenInfo), message(dialog()));
        press(dialog(), R.id.okButton);
        assertEquals(settings.getString(R.string.kalenderEintraegeLoeschenFrage), message(dialog()));
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(20000);

        assertEquals(0, events("calendar_id = 1"));
        assertEquals(0L, prefs.getLong("kundennummer", -1));
        assertEquals(0, UserUtils.kundennummer);
        assertEquals("", prefs.getString("vorname", ""));
        assertEquals(0, files("ticket_").length);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        JSONObject logins = customer(ANNA).getJSONObject("push_logins");
        assertFalse(logins.getJSONObject(logins.keys().next()).getBoolean("logged_in"));
    }

    @Test
    public void afterLogoutTheNextCustomerSeesNothingOfTheFirst() throws Exception {
        subscribeAnna();
        prefs.edit().putString("pref_kalender", "nie").commit();
        openSettings(ANNA, ANNA_CODE);
        settings.findViewById(R.id.abmeldenButton).performClick();
        idle();
        press(dialog(), R.id.okButton);
        Host.runUntilIdle(20000);
        assertFalse(prefs.contains("pref_abos_zyklen") || prefs.contains("aboMenuText"));

        openSettings(MAX, MAX_CODE);
        assertFalse(((CheckBoxPreference) pref("pref_abos_zyklen")).isChecked());
        String invoice = new String(Files.readAllBytes(new File(app.getFilesDir(), "rechnung_70010.json").toPath()), "UTF-8");
        assertTrue(invoice, invoice.contains("Huber") && !invoice.contains("Berger"));
    }
}
