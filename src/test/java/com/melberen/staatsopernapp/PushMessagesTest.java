/*
 * Robolectric tests that log a customer in against the ReplacementServer stub, feed it push
 * payloads through server.push ("message", "color", "performanceChange", "stornoTicket"), and let
 * Host.runUntilIdle drain the app's background work. They then check what came out: posted
 * notifications, rows in CultDbHelper, calendar events, stored ticket files, static fields of
 * MainActivity and the server's own state. The small helpers read server state only inside
 * synchronized(server) and copy it through a toString round trip, so an assertion works on a
 * snapshot and not on JSON the server may still be changing. Most tests start with loginAnna so
 * the app is connected before anything is pushed.
 */
package com.melberen.staatsopernapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.stubs.Host;
import com.melberen.stubs.ReplacementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessagesTest extends AppTest {

    /**
     * Snapshot of the server's pending push queue. Copying the array inside the lock means later
     * pushes cannot change what a caller iterates over. Throws if the state has no "push" array.
     */
    JSONArray queued() throws Exception {
        synchronized (server) {
            return new JSONArray(server.state().getJSONArray("push").toString());
        }
    }

    /**
     * optJSONArray gives null while no receipt has arrived yet, so that case comes back as an
     * empty array and callers can simply check length() == 0.
     */
    JSONArray readReceipts() throws Exception {
        synchronized (server) {
            JSONArray r = server.state().optJSONArray("read_receipts");
            return r == null ? new JSONArray() : new JSONArray(r.toString());
        }
    }

    /**
     * The app is expected to post its message notification under id 1. After cancelAll this
     * returns null, which is how the duplicate check further down sees that nothing was posted.
     */
    Notification lastNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * A drawer click in Robolectric only records the Intent, so the list activity is built from
     * that Intent by hand. Entry 2 lists the type 1 messages and entry 5 the type 2 offers, as the
     * remoteIds used in the tests show. The 3000 ms idle lets the list finish loading.
     */
    MitteilungslisteActivity openList(MainActivity main, int drawerEntry) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(drawerEntry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MitteilungslisteActivity list = Robolectric.buildActivity(MitteilungslisteActivity.class, intent).setup().get();
        Host.runUntilIdle(3000);
        return list;
    }

    /**
     * Asks the adapter for a fresh row (convertView null), so the typeface reflects the adapter's
     * current read state and not a recycled view.
     */
    TextView rowTitle(MitteilungslisteActivity list, int position) {
        ListView rows = (ListView) list.findViewById(R.id.mitteilungsListe);
        return (TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.titel);
    }

    @Test
    public void loginFetchesMessagesOfferAndColourOverThePushConnectionAndNotifies() throws Exception {
        loginAnna();
        JSONObject logins;
        synchronized (server) {
            logins = server.state().getJSONObject("customers").getJSONObject(ANNA).getJSONObject("push_logins");
        }
        assertTrue(logins.getJSONObject(logins.keys().next()).getBoolean("logged_in"));
        for (int i = 0; i < queued().length(); i++)
            assertEquals(100456L, queued().getJSONObject(i).getLong("kdnr"));

        CultDbHelper db = new CultDbHelper(app);
        assertEquals(9001L, db.getMitteilungen(1).get(0).remoteId);
        assertEquals(9002L, db.getMitteilungen(2).get(0).remoteId);
        assertEquals(Color.parseColor("#8B1A1A"), MainActivity.burgfarbe);
        Notification n = lastNotification();
        assertNotNull(n);
        assertNotNull(n.vibrate);
        assertNotNull(n.sound);
    }

    @Test
    public void notificationsFollowTheSoundAndVibrationSettingsAndComeOncePerMessage() throws Exception {
        loginAnna();
        prefs.edit().putBoolean("pref_notif_vibrate", true).putBoolean("pref_notif_sound", false).commit();
        long now = ReplacementServer.now();
        JSONObject message = new JSONObject().put("remoteId", 9010).put("typ", 1).put("titel", "Neue Premiere")
                .put("text", "<p>x</p>").put("zeit", now).put("gueltigAb", now).put("gueltigBis", now + 86400);
        server.push(100123, "message", message);
        Host.runUntilIdle(5000);
        Notification n = lastNotification();
        assertEquals("Neue Premiere", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.vibrate);
        assertNull(n.sound);
        assertNotNull(n.contentIntent);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId());
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The repeat is sent as a fresh copy without any "id" field, so only its remoteId can mark
        // it as already known. No notification may follow, and type 1 still holds two rows: 9001
        // and 9010.
        JSONObject again = new JSONObject(message.toString());
        again.remove("id");
        server.push(100123, "message", again);
        Host.runUntilIdle(5000);
        assertNull(lastNotification());
        assertEquals(2, new CultDbHelper(app).getMitteilungen(1).size());
    }

    /**
     * Counts as bold either when the typeface style carries the BOLD bit or when the paint fakes
     * bold, because the list may render unread rows either way.
     */
    static boolean bold(TextView v) {
        return (v.getTypeface().getStyle() & Typeface.BOLD) != 0 || v.getPaint().isFakeBoldText();
    }

    @Test
    public void listIsSortedShowsUnreadBoldRemovesExpiredAndReportsTheRead() throws Exception {
        MainActivity main = loginAnna();
        long now = ReplacementServer.now();
        server.push(100123, "message", new JSONObject().put("remoteId", 9011).put("typ", 1).put("titel", "Abgelaufen")
                .put("text", "<p>alt</p>").put("zeit", now - 5 * 86400).put("gueltigAb", now - 5 * 86400).put("gueltigBis", now - 2 * 86400));
        Host.runUntilIdle(5000);

        MitteilungslisteActivity list = openList(main, 2);
        assertEquals(2, list.liste.size());
        list.titelHead.performClick();
        assertEquals("Abgelaufen", list.liste.get(0).get("titel"));
        assertTrue(bold(rowTitle(list, 1)));
        assertEquals(1, new CultDbHelper(app).getMitteilungen(1).size());

        ((ListView) list.findViewById(R.id.mitteilungsListe)).performItemClick(null, 1, 1);
        Host.runUntilIdle(5000);
        assertEquals(MitteilungActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(bold(rowTitle(list, 1)));
        assertEquals(9001L, readReceipts().getJSONObject(0).getLong("remoteId"));
        assertFalse(new CultDbHelper(app).isAnyMessageReadStored());
    }

    @Test
    public void messageTimesAreViennaWallClockOnADeviceInVienna() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            MainActivity main = loginAnna();
            // mittag is noon of the UTC day that contains now, e.g. now = 20000*86400 + 30000
            // gives 20000*86400 + 43200. Validity ends 11 h 59 min later, so on a Vienna device
            // the list must show 12:00 and 23:59 with no offset added.
            long now = ReplacementServer.now(), mittag = now - now % 86400 + 12 * 3600;
            server.push(100123, "message", new JSONObject().put("remoteId", 9012).put("typ", 1).put("titel", "Heute")
                    .put("text", "<p>x</p>").put("zeit", mittag).put("gueltigAb", mittag).put("gueltigBis", mittag + 11 * 3600 + 59 * 60));
            // 9013 ended half an hour ago. It is dropped, which leaves two type 1 rows: 9001 and
            // "Heute".
            server.push(100123, "message", new JSONObject().put("remoteId", 9013).put("typ", 1).put("titel", "Vorbei")
                    .put("text", "<p>y</p>").put("zeit", now - 3600).put("gueltigAb", now - 3600).put("gueltigBis", now - 1800));
            Host.runUntilIdle(5000);

            MitteilungslisteActivity list = openList(main, 2);
            String shown = "";
            for (HashMap<String, String> row : list.liste)
                if (row.get("titel").equals("Heute")) shown = row.get("datum") + " - " + row.get("gueltigBis");
            // The shown text is passed as the failure message, so a wrong time appears in the test
            // report.
            assertTrue(shown, shown.matches(".* 12:00 - .* 23:59"));
            assertEquals(2, new CultDbHelper(app).getMitteilungen(1).size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readReceiptMadeOfflineIsQueuedAndResentOnTheNextConnection() throws Exception {
        MainActivity main = loginAnna();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MitteilungslisteActivity offers = openList(main, 5);
        offers.startMitteilungAnzeige(0);
        Host.runUntilIdle(3000);
        CultDbHelper db = new CultDbHelper(app);
        assertTrue(db.isMessageReadStored(9002));
        assertEquals(0, readReceipts().length());

        // The connection is lost and comes back at another server address; a Firebase wake-up reconnects.
        server.stop();
        // The field is replaced so later helper calls query the new server. The app reads the new
        // port from the "pushPort" preference, and only the "com.melberen.pushWake" broadcast
        // makes it reconnect, deliver the queued receipt and clear the local flag.
        server = ReplacementServer.start();
        prefs.edit().putInt("pushPort", server.pushPort()).commit();
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent("com.melberen.pushWake"));
        Host.runUntilIdle(8000);
        assertEquals(9002L, readReceipts().getJSONObject(0).getLong("remoteId"));
        assertFalse(db.isAnyMessageReadStored());
    }

    @Test
    public void messageLinksOpenScheduleSubscriptionCurrentProductionsAndATicket() throws Exception {
        MainActivity main = loginAnna();
        MitteilungslisteActivity list = openList(main, 2);
        list.startMitteilungAnzeige(0);
        MitteilungActivity detail = Robolectric.buildActivity(MitteilungActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Besetzungsänderung Die Zauberflöte", ((TextView) detail.findViewById(R.id.mitteilungTitel)).getText().toString());
        MitteilungActivity.WebAppInterface links = (MitteilungActivity.WebAppInterface)
                shadowOf((WebView) detail.findViewById(R.id.mitteilungWebview)).getJavascriptInterface("MelberenApp");

        links.msgOpenURL(server.baseUrl() + "?vorst_num=5001", "spielplan-karten");
        Intent spielplan = shadowOf(detail).getNextStartedActivity();
        assertEquals("SpielplanVonMitteilung", spielplan.getStringExtra("AKTION"));
        links.msgOpenURL(server.baseUrl() + "wahlabo", "wahlabo");
        assertEquals("WahlaboVonMitteilung", shadowOf(detail).getNextStartedActivity().getStringExtra("AKTION"));
        links.msgOpenURL(server.baseUrl() + "app/aktuell.md", "aktuelleStuecke");
        Intent aktuell = shadowOf(detail).getNextStartedActivity();
        AktuelleStueckeActivity stuecke = Robolectric.buildActivity(AktuelleStueckeActivity.class, aktuell).setup().get();
        assertEquals(server.baseUrl() + "app/aktuell.md", shadowOf((WebView) stuecke.findViewById(R.id.aktStueckeWebview)).getLastLoadedUrl());
        links.msgOpenURL("5001", "eintrittskarte");
        Intent ticket = shadowOf(detail).getNextStartedActivity();
        assertEquals(TicketanzeigeActivity.class.getName(), ticket.getComponent().getClassName());
    }

    @Test
    public void currentProductionsScreenIsDrawerEntry8AndShowsTheShop() throws Exception {
        MainActivity main = startApp().get();
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(8);
        AktuelleStueckeActivity stuecke = Robolectric.buildActivity(AktuelleStueckeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(server.baseUrl(), shadowOf((WebView) stuecke.findViewById(R.id.aktStueckeWebview)).getLastLoadedUrl());
        assertTrue(((ListView) stuecke.findViewById(R.id.navigation_drawer)).isItemChecked(8));
    }

    @Test
    public void ticketForwardedByMaxArrivesInAnnasApp() throws Exception {
        loginAnna();
        String url = server.baseUrl() + "app_api/set_transfer_ticket_v1.mc?gf_seq=70010&vorst_num=5003&platz_seq_num=300302"
                + "&kunden_num=100456&user_code=m4x8p1z6&email=anna.berger%40example.org&box_office=N";
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"ok\""));
        }
        Host.runUntilIdle(15000);
        assertTrue(new File(app.getFilesDir(), "ticket_70010_5003_300302.pkpass").exists());
        assertTrue(new CultDbHelper(app).getPendingPushTickets().isEmpty());
        for (int i = 0; i < queued().length(); i++)
            assertFalse("getTicket".equals(queued().getJSONObject(i).getString("key")));
    }

    @Test
    public void cancelledTicketIsRemovedAndChangedPerformanceMovesItsCalendarEntry() throws Exception {
        loginAnna();
        JSONObject perf = server.performance(5001), ordered = server.performance(5005);
        String ticketEntry = "Die Zauberflöte Buchungscode K4T9XZ", orderEntry = "Bestellung für Don Giovanni Buchungscode SB7K2M";
        ArrayList<Long> before = starts(ticketEntry), orderBefore = starts(orderEntry);
        assertEquals(1, before.size());
        for (JSONObject p : new JSONObject[]{perf, ordered}) {
            p.put("VORST_DATZT", p.getLong("VORST_DATZT") + 3600).put("AUSTRITTSZEITPUNKT", p.getLong("AUSTRITTSZEITPUNKT") + 3600);
            server.push(100123, "performanceChange", p);
        }
        server.push(100123, "stornoTicket", new JSONObject().put("GF_SEQ", 70001).put("VORST_NUM", 5002).put("PLATZ_SEQ_NUM", 300201));
        Host.runUntilIdle(8000);

        // every entry of the performance, its ticket's and its order's, moves and keeps its title
        assertEquals(Collections.singletonList(before.get(0) + 3600000L), starts(perf.getString("VORST_BEZ")));
        assertEquals(Collections.singletonList(before.get(0) + 3600000L), starts(ticketEntry));
        assertEquals(Collections.singletonList(orderBefore.get(0) + 3600000L), starts(orderEntry));
        CultDbHelper db = new CultDbHelper(app);
        // The database keeps the performance time as VORST_DATZT read as UTC seconds and printed
        // as ISO local date-time. For example, VORST_DATZT 0 would be stored as
        // "1970-01-01T00:00:00".
        assertEquals(LocalDateTime.ofEpochSecond(perf.getLong("VORST_DATZT"), 0, ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                db.getVorstellungInfoFromId(db.getVorstellungIdFromTicket("ticket_70001_5001_300101.pkpass"), app).get("datum"));
        assertFalse(new File(app.getFilesDir(), "ticket_70001_5002_300201.pkpass").exists());
        assertTrue(new CultDbHelper(app).getTicketFilesForVorst("5002", false, false).isEmpty());
        assertEquals(1, queued().length());
    }

    /**
     * Scans every calendar event and matches title prefixes, because entries carry suffixes after
     * the title. Collects DTSTART in milliseconds. The cursor is closed by try-with-resources.
     */
    ArrayList<Long> starts(String titel) {
        ArrayList<Long> list = new ArrayList<Long>();
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext())
                if (c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)).startsWith(titel))
                    list.add(c.getLong(c.getColumnIndex(CalendarContract.Events.DTSTART)));
        }
        return list;
    }

    @Test
    public void firebaseServiceBindsPushServiceKeepsItsTokenAndHandsOnPayloads() throws Exception {
        loginAnna();
        ServiceController<CultFirebaseService> controller = Robolectric.buildService(CultFirebaseService.class).create();
        Host.runUntilIdle(2000);
        controller.get().onNewToken("fcm-token-1");
        Host.runUntilIdle(3000);
        assertEquals("fcm-token-1", prefs.getString("firebaseToken", ""));
        JSONObject logins;
        synchronized (server) {
            logins = server.state().getJSONObject("customers").getJSONObject(ANNA).getJSONObject("push_logins");
        }
        assertEquals("fcm-token-1", logins.getJSONObject(logins.keys().next()).getString("token"));

        controller.destroy();
        CultFirebaseService again = Robolectric.buildService(CultFirebaseService.class).create().get();
        Host.runUntilIdle(2000);
        Bundle data = new Bundle();
        data.putString("color", new JSONObject().put("color", "#1A3C8B").put("validFrom", 0).put("validUntil", 0).toString());
        again.onMessageReceived(new RemoteMessage(data));
        Host.runUntilIdle(3000);
        assertEquals(Color.parseColor("#1A3C8B"), MainActivity.burgfarbe);
    }

    @Test
    public void colourIsAppliedOnlyWhileValid() throws Exception {
        loginAnna();
        long now = ReplacementServer.now();
        server.push(100123, "color", new JSONObject().put("color", "#22AA22").put("validFrom", now + 86400).put("validUntil", now + 2 * 86400));
        Host.runUntilIdle(5000);
        assertEquals(Color.parseColor("#8B1A1A"), MainActivity.burgfarbe);
        assertEquals(1, queued().length());
        // the times are Vienna wall clock: valid from half an hour ago, and one that ended ten minutes ago
        server.push(100123, "color", new JSONObject().put("color", "#AA2222").put("validFrom", now - 1800).put("validUntil", 0));
        server.push(100123, "color", new JSONObject().put("color", "#2222AA").put("validFrom", now - 86400).put("validUntil", now - 600));
        Host.runUntilIdle(5000);
        assertEquals(Color.parseColor("#AA2222"), MainActivity.burgfarbe);
        startApp();
        assertEquals(Color.parseColor("#AA2222"), MainActivity.burgfarbe);
    }

    @Test
    public void storedColourIsTakenAtTheNextStartAndAnUnreadableOneIsNotStored() throws Exception {
        loginAnna();
        long now = ReplacementServer.now();
        server.push(100123, "color", new JSONObject().put("color", "#225588").put("validFrom", now - 86400).put("validUntil", now + 7 * 86400));
        server.push(100123, "color", new JSONObject().put("color", "dunkelblau").put("validFrom", now - 86400).put("validUntil", now + 7 * 86400));
        Host.runUntilIdle(5000);
        MainActivity.burgfarbe = Color.rgb(180, 0, 30);
        startApp();
        assertEquals(Color.parseColor("#225588"), MainActivity.burgfarbe);
    }

    @Test
    public void bootAndPushStartStartTheServiceAndTheReferrerIsKept() throws Exception {
        WifiListener listener = new WifiListener();
        listener.onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        listener.onReceive(app, new Intent("com.melberen.pushStart"));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        listener.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=plakat"));
        assertEquals("utm_source=plakat", MainActivity.referrer);
    }

    @Test
    public void ringerGoesToVibrateAndBackBeforeAnyBroadcastReachedTheReceiver() {
        // Clearing the static AudioManager makes setPhoneVibrate and setPhoneNormal fetch one
        // themselves instead of relying on an earlier onReceive.
        WifiListener.myAudioManager = null; // as in a new process
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        WifiListener.setPhoneVibrate(app);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        WifiListener.setPhoneNormal(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void gcmRegistrationGetsATokenAndRecordsIt() throws Exception {
        startApp();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(MelberenRegistrationServiceIntent.class.getName(), registration.getComponent().getClassName());
        // create() only runs onCreate, so onHandleIntent is called directly with the same Intent
        // that startApp produced. Its result is the SENT_TOKEN_TO_SERVER flag in the preferences.
        Robolectric.buildService(MelberenRegistrationServiceIntent.class, registration).create().get().onHandleIntent(registration);
        assertTrue(prefs.getBoolean(MelberenRegistrationServiceIntent.SENT_TOKEN_TO_SERVER, false));
    }
}
