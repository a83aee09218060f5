/*
 * Robolectric tests of how customer data comes from the server into app files, the database and
 * the calendar: shop login, purchase handover, and cases that stay pending while offline or
 * unreachable and are loaded later on a restart, on opening the ticket list or from its reload
 * button. The tests change the server's JSON state inside synchronized(server), trigger the app,
 * then wait with Host.runUntilIdle for the background work. Results are read back from file names
 * in the files directory (ticket_<case>_… passes and rechnung_<case> invoices), from CultDbHelper
 * flags and from the calendar provider. The purchase helper asks the server's shop page for a new
 * case number. purchaseWhileUnreachable hands a case over while the static PushService.appBase
 * points at a base that no server answers.
 */
package com.melberen.staatsopernapp;

import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.UserUtils;
import com.melberen.stubs.Host;
import com.melberen.stubs.ReplacementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {

    /**
     * File.list returns null when the directory cannot be listed; turning that into an empty array
     * lets the tests assert a length of 0.
     */
    String[] files(final String prefix) {
        String[] names = app.getFilesDir().list((dir, name) -> name.startsWith(prefix));
        return names == null ? new String[0] : names;
    }

    /** The shop hands over case gf while the server can't be reached, so the case stays pending. */
    void purchaseWhileUnreachable(MainActivity main, String gf) throws Exception {
        // appBase is static and shared by all requests, so the original is kept and put back after
        // the background work has finished.
        String appBase = PushService.appBase;
        PushService.appBase = "http://127.0.0.1:1/";
        shopBridge(main).shopPurchase(gf);
        // The wait must come before the restore; otherwise background calls could still reach the
        // real server and the case would not stay pending.
        Host.runUntilIdle(20000);
        PushService.appBase = appBase;
    }

    @Test
    public void shopLoginBringsTheCustomersTicketsInvoicesOrdersAndCalendarEntries() throws Exception {
        loginAnna();
        // Anna's customer number from the server is stored as a long under kundennummer.
        assertEquals(100123L, prefs.getLong("kundennummer", 0));
        assertTrue(DrawerUtil.loggedIn);
        assertEquals("anna.berger@example.org", UserUtils.email);

        String[] passes = files("ticket_70001_");
        // The login writes one pass file per seat of case 70001, three in all.
        assertEquals(3, passes.length);
        for (String pass : passes)
            try (ZipFile zip = new ZipFile(new File(app.getFilesDir(), pass))) {
                // Each pass is a zip archive, and every one must contain pass.json.
                assertNotNull(zip.getEntry("pass.json"));
            }
        assertEquals(1, files("rechnung_70001").length);
        CultDbHelper db = new CultDbHelper(app);
        // The standby order 81001 gets a local row, so its stored id is positive.
        assertTrue(db.getStoredBestellungId(81001L) > 0);
        assertTrue(db.isGfCompleted(70001));
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            // At least two events are expected; tickets and the order both write calendar entries.
            assertTrue(events.getCount() >= 2);
        }
    }

    @Test
    public void aVoucherBeforeTheOtherTicketsOfItsPerformanceLeavesThemTheirPasses() throws Exception {
        synchronized (server) {
            JSONObject cs = server.state().getJSONObject("cases").getJSONObject("70001");
            // The copy is made through toString so that the original first ticket is left
            // unchanged; the copy becomes a voucher (GUTSCHEIN_JN "J") with its own seat number
            // 300100.
            JSONArray tickets = new JSONArray().put(new JSONObject(cs.getJSONArray("tickets").getJSONObject(0).toString())
                    .put("PLATZ_SEQ_NUM", 300100).put("GUTSCHEIN_JN", "J"));
            // The original tickets follow the voucher, so the case now holds four entries and the
            // voucher comes first.
            for (int i = 0; i < cs.getJSONArray("tickets").length(); i++) tickets.put(cs.getJSONArray("tickets").get(i));
            cs.put("tickets", tickets);
        }
        loginAnna();
        // Even with the voucher first, the three real seats must still get three pass files.
        assertEquals(3, files("ticket_70001_").length);
    }

    @Test
    public void ordersWithDecimalBonusPointsOrASeatTypeThatIsNoObjectAreStored() throws Exception {
        synchronized (server) {
            JSONObject sb = server.state().getJSONObject("standby");
            // Order 81002 is a copy of 81001 with its own SBTC_ID and pickup code, so the two
            // orders differ only where the test changes them.
            sb.put("81002", new JSONObject(sb.getJSONObject("81001").toString()).put("SBTC_ID", 81002).put("ABHOL_CODE", "SB9Q4R"));
            // Bonus points arrive as the text "50.0" instead of a whole number.
            sb.getJSONObject("81001").put("GEBOTENE_BONUSPUNKTE", "50.0");
            // Entry "3" of PLATZ_ART_NUM is given a plain string where the other entries are
            // objects.
            sb.getJSONObject("81002").getJSONObject("PLATZ_ART_NUM").put("3", "Stehplatz");
        }
        loginAnna();
        CultDbHelper db = new CultDbHelper(app);
        // "50.0" must be stored as the integer 50.
        assertEquals(50, (int) db.getBestellungZuId(db.getStoredBestellungId(81001L)).bonuspunkte);
        assertTrue(db.getStoredBestellungId(81002L) > 0);
    }

    @Test
    public void purchaseHandsOverACaseThatIsDownloadedAndListed() throws Exception {
        MainActivity main = loginAnna();
        // The server creates a new case with two tickets for performance 5005 and returns its
        // number.
        String gf = purchase(5005, 2);
        // Activities started during login are cleared, so the next check sees only the one started
        // by the handover.
        shadowOf(main).clearNextStartedActivities();

        shopBridge(main).shopPurchase(gf);
        Host.runUntilIdle(20000);
        // Pass file names carry the case and the performance number, e.g. ticket_<gf>_5005_
        // followed by the seat.
        assertEquals(2, files("ticket_" + gf + "_5005_").length);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketlisteActivity.class.getName(), list.getComponent().getClassName());
        // The list is opened with CALLER "mainactivity", which tells it where it was started from.
        assertEquals("mainactivity", list.getStringExtra("CALLER"));
    }

    @Test
    public void pendingAndMissingCasesAreLoadedAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so that the network can be switched back on later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        MainActivity main = startApp().get();
        // A null active network makes the app consider itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shopBridge(main).shopLogin(ANNA, ANNA_CODE);
        Host.runUntilIdle(20000);
        CultDbHelper db = new CultDbHelper(app);
        // Offline, the login only marks case 70001 as pending and writes no passes.
        assertTrue(db.isGfPending(70001));
        assertEquals(0, files("ticket_70001_").length);
        // a start while still offline leaves the case to the next one
        startApp();

        shadowOf(cm).setActiveNetworkInfo(online);
        // Only a start with the network back loads the pending case.
        startApp();
        assertEquals(3, files("ticket_70001_").length);
        assertFalse(db.isGfPending(70001));

        // Case 70002 is not loaded on start; only the list's reload button fetches missing cases,
        // hence the longer wait.
        assertEquals(0, files("ticket_70002_").length);
        TicketlisteActivity list = Robolectric.buildActivity(TicketlisteActivity.class).setup().get();
        list.findViewById(R.id.fehlendeKartenNachladen).performClick();
        Host.runUntilIdle(30000);
        assertTrue(files("ticket_70002_").length > 0);
    }

    @Test
    public void casesTheReloadMeetsOfflineKeepTheirInvoiceFlag() throws Exception {
        loginAnna();
        String gf = purchase(5005, 1);
        synchronized (server) {
            // a case older than the overview's year is only among the ticket cases
            server.state().getJSONObject("cases").getJSONObject(gf).put("DATUM", ReplacementServer.now() - 400 * 86400L);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The reload task runs while offline, so it can only record pending cases and their
        // invoice flag.
        new FehlendeTicketsTask(app, null).execute("");
        Host.runUntilIdle(20000);
        CultDbHelper db = new CultDbHelper(app);
        // 70002 keeps its invoice flag; the purchased case, seen only among the ticket cases, is
        // recorded without one.
        assertTrue(db.isPendingGfMitRechnung(70002));
        assertFalse(db.isPendingGfMitRechnung(Integer.parseInt(gf)));
    }

    @Test
    public void aTicketWhoseConfirmFailedIsConfirmedLaterFromTheList() throws Exception {
        MainActivity main = loginAnna();
        String gf = purchase(5005, 1);
        shopBridge(main).shopPurchase(gf);
        // the case is read from the server; then the server can't be reached while its ticket is confirmed
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 200 ms until no AsyncTask pool thread is busy, so the case has been read
        // before the base is switched; only the later ticket confirm then meets the unreachable
        // server.
        do Thread.sleep(200); while (tasks.getActiveCount() > 0);
        String appBase = PushService.appBase;
        PushService.appBase = "http://127.0.0.1:1/";
        Host.runUntilIdle(20000);
        PushService.appBase = appBase;
        CultDbHelper db = new CultDbHelper(app);
        // The pass is written even though its confirm failed.
        assertEquals(1, files("ticket_" + gf + "_").length);
        assertTrue(db.isAnyTicketToConfirm());

        // Opening the list sends the outstanding confirm once the base works again.
        Robolectric.buildActivity(TicketlisteActivity.class).setup();
        Host.runUntilIdle(20000);
        assertFalse(db.isAnyTicketToConfirm());
    }

    @Test
    public void theReloadButtonWorksAgainAfterAStandbyOnlyCase() throws Exception {
        loginAnna();
        TicketlisteActivity list = Robolectric.buildActivity(TicketlisteActivity.class).setup().get();
        // The button is pressed twice, so the second press checks that the first run over a
        // standby-only case did not leave the reload blocked.
        for (int i = 0; i < 2; i++) {
            list.findViewById(R.id.fehlendeKartenNachladen).performClick();
            Host.runUntilIdle(30000);
        }
        // A finished reload writes the flag as false; the default true makes a missing key fail.
        assertFalse(prefs.getBoolean("fehlendeTicketsNachladen", true));
    }

    @Test
    public void aPendingStandbyOnlyCaseLetsTheNextPendingCaseLoad() throws Exception {
        MainActivity main = loginAnna();
        String standby = purchase(5005, 1), gf = purchase(5005, 2);
        synchronized (server) {
            // Marks the first case as standby-only before it is handed over.
            server.state().getJSONObject("cases").getJSONObject(standby).put("STANDBY", true);
        }
        purchaseWhileUnreachable(main, standby);
        Robolectric.buildActivity(TicketlisteActivity.class).setup();
        // The list's background run meets the pending standby case first.
        Host.runUntilIdle(20000);

        purchaseWhileUnreachable(main, gf);
        Robolectric.buildActivity(TicketlisteActivity.class).setup();
        Host.runUntilIdle(20000);
        // The next pending case must still be loaded, with its two passes.
        assertEquals(2, files("ticket_" + gf + "_").length);
    }

    @Test
    public void aPurchaseHandedOverWhileTheServerIsUnreachableIsLoadedLater() throws Exception {
        MainActivity main = loginAnna();
        String gf = purchase(5005, 3);
        purchaseWhileUnreachable(main, gf);
        // The handover left nothing on disk while the server was unreachable.
        assertEquals(0, files("ticket_" + gf + "_").length);

        Robolectric.buildActivity(TicketlisteActivity.class).setup();
        Host.runUntilIdle(20000);
        assertEquals(3, files("ticket_" + gf + "_").length);
    }

    @Test
    public void aCaseWhoseTicketCallFailsStaysPendingAndIsLoadedLater() throws Exception {
        MainActivity main = loginAnna();
        String gf = purchase(5005, 2);
        JSONObject seat;
        synchronized (server) {
            // seat is the live object inside the server state, so removing HOLDER from it changes
            // what the server answers.
            seat = server.state().getJSONObject("cases").getJSONObject(gf).getJSONArray("tickets").getJSONObject(0);
        }
        // a seat without holder makes only the ticket call answer with an error
        Object holder = seat.remove("HOLDER");
        shopBridge(main).shopPurchase(gf);
        Host.runUntilIdle(20000);
        // the list's background run meets the same error
        Robolectric.buildActivity(TicketlisteActivity.class).setup();
        Host.runUntilIdle(20000);
        CultDbHelper db = new CultDbHelper(app);
        // After both failed runs the case is still pending and not completed.
        assertTrue(db.isGfPending(Integer.parseInt(gf)));
        assertFalse(db.isGfCompleted(Integer.parseInt(gf)));

        // Putting the holder back lets the next list run load both passes.
        seat.put("HOLDER", holder);
        Robolectric.buildActivity(TicketlisteActivity.class).setup();
        Host.runUntilIdle(20000);
        assertEquals(2, files("ticket_" + gf + "_").length);
    }

    @Test
    public void aShopLoginAfterAnotherCustomersReadsTheNewCustomersData() throws Exception {
        // A second login as customer 100456 follows Anna's and must replace her data.
        shopBridge(loginAnna()).shopLogin("100456", "m4x8p1z6");
        Host.runUntilIdle(30000);
        // The invoice of case 70010 is read as UTF-8 JSON, and its user_data must name the new
        // customer.
        String invoice = new String(Files.readAllBytes(new File(app.getFilesDir(), "rechnung_70010.json").toPath()), "UTF-8");
        assertEquals("Huber", new JSONObject(invoice).getJSONObject("user_data").getString("NACHNAME"));
    }

    String purchase(int vorstNum, int anzahl) throws Exception {
        String page;
        // Asks the server's shop page to create a purchase of anzahl tickets for vorstNum, on
        // Anna's account.
        try (InputStream in = new URL(server.baseUrl() + "shop/purchase.mc?kunden_num=" + ANNA + "&user_code=" + ANNA_CODE + "&vorst_num=" + vorstNum + "&anzahl=" + anzahl).openStream()) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // page as one string.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // Captures the digits inside shopPurchase("…"); e.g. a page containing shopPurchase("123")
        // returns "123".
        Matcher purchase = Pattern.compile("shopPurchase\\(\"(\\d+)\"\\)").matcher(page);
        assertTrue(purchase.find());
        return purchase.group(1);
    }
}
