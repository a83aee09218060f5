/*
 * Exercises invoices, credit notes and standby orders after the test user logs in. Tests first
 * edit the server's JSON state under a lock on the server, then click through screens and compare
 * list numbers, view texts and WebView HTML. storno makes a credit note and loadOlderCases fetches
 * an older case, so the invoices fall into two months. open turns the intents that clicks started
 * into built activities, and openOrder walks from the ticket list to one order. Printing goes
 * through a Robolectric shadow that records job names in its jobs list.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.StornoTask;
import com.melberen.stubs.Host;
import com.melberen.stubs.PrintServiceStandIn;
import com.melberen.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = PrintServiceStandIn.class)
public class InvoicesOrdersTest extends AppTest {

    /** Makes a credit note: cancels one seat of case 70001 as TicketStornierer does. */
    void storno(String vorst, String platz) throws Exception {
        // For storno("5001", "300101") the file name is ticket_70001_5001_300101.pkpass; the
        // listener ignores the answer, and runUntilIdle lets the task and the server finish before
        // the caller reads the result.
        new StornoTask((answer, file) -> { }, app, "ticket_70001_" + vorst + "_" + platz + ".pkpass", "70001", vorst, platz, null,
                MainActivity.cookie, MainActivity.userAgentStr, app.getString(R.string.leitungUnterbrochen), app.getString(R.string.Gutschrift),
                "StaatsoperAPP", false).execute("");
        Host.runUntilIdle(20000);
    }

    /** Loads the older case 70002 through the ticket list's "Fehlende Karten nachladen" footer. */
    void loadOlderCases() throws Exception {
        TicketlisteActivity list = Robolectric.buildActivity(TicketlisteActivity.class).setup().get();
        list.findViewById(R.id.fehlendeKartenNachladen).performClick();
        Host.runUntilIdle(30000);
    }

    <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        // A click can start several activities, so intents are taken from the queue until one
        // targets cls; an empty queue yields null and fails the test with an exception.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.runUntilIdle(10000);
        return activity;
    }

    RechnunglisteActivity openInvoices(MainActivity main) throws Exception {
        // Clearing the queue keeps open from picking up a list intent started earlier; drawer
        // position 10 opens the invoice list.
        shadowOf(main).clearNextStartedActivities();
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(10);
        return open(main, RechnunglisteActivity.class);
    }

    static List<String> numbers(RechnunglisteActivity list) {
        ListView lv = list.findViewById(R.id.rechnungListe);
        List<String> nr = new ArrayList<>();
        // Each row is built from the adapter with no recycled view, so rows off screen count too
        // and the order is the adapter's.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            nr.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.nr)).getText().toString());
        return nr;
    }

    /**
     * Concatenates texts depth first, each child's text followed by a space. A group holding
     * TextView A and a group with TextView B gives "A B  ", a lone TextView gives its text with no
     * space, and any other view gives an empty string.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
        return b.toString();
    }

    RechnungAnzeigeActivity openInvoice(RechnunglisteActivity list, String nr) throws Exception {
        ListView lv = list.findViewById(R.id.rechnungListe);
        // Rows are found by their number, so callers need not know the current sort order.
        shadowOf(lv).performItemClick(numbers(list).indexOf(nr));
        return open(list, RechnungAnzeigeActivity.class);
    }

    /** The order screen, opened from the ticket list the sync of the standby case shows. */
    BestellungActivity openOrder(MainActivity main, String code) throws Exception {
        TicketlisteActivity tickets = open(main, TicketlisteActivity.class);
        ListView lv = tickets.findViewById(R.id.ticketListe);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object row = lv.getAdapter().getItem(i);
            // Rows that are not HashMaps, or whose bestellungId is "-1", are skipped; the first
            // row that passes is used.
            if (row instanceof HashMap && !"-1".equals(((HashMap<?, ?>) row).get("bestellungId"))) {
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.ticketsAnzeigenButton).performClick();
                BestellungActivity order = open(tickets, BestellungActivity.class);
                // Each right-arrow click starts a new order screen, so order is replaced until its
                // HTML contains the wanted code.
                while (!page(order).contains(code)) {
                    order.findViewById(R.id.bestellungRechts).performClick();
                    order = open(order, BestellungActivity.class);
                }
                return order;
            }
        }
        throw new AssertionError("no order row in the ticket list");
    }

    static String page(Activity order) {
        // Orders are rendered as HTML data, so their text is read from the last
        // loadDataWithBaseURL call rather than from a URL.
        return shadowOf((WebView) order.findViewById(R.id.bestellungWebview)).getLastLoadDataWithBaseURL().data;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void addSecondOrder() throws Exception {
        // Every edit and read of the server state in these tests holds the lock on server.
        synchronized (server) {
            JSONObject sb = server.state().getJSONObject("standby");
            // The toString round trip copies 81001, so changing the id and pickup code leaves the
            // original untouched; callers run this before login so that the sync brings both
            // orders.
            sb.put("81002", new JSONObject(sb.getJSONObject("81001").toString()).put("SBTC_ID", 81002).put("ABHOL_CODE", "SB9Q4R"));
        }
    }

    // J20
    @Test
    public void invoiceListShowsInvoicesAndCreditNotesByMonthSearchesAndSorts() throws Exception {
        synchronized (server) {
            // Case 70001 is dated just before now, and next.rech fixes the number the next
            // document receives; the list assertions below rely on both.
            server.state().getJSONObject("cases").getJSONObject("70001").put("DATUM", ReplacementServer.now() - 60);
            server.state().getJSONObject("next").put("rech", 2400600);
        }
        MainActivity main = loginAnna();
        storno("5001", "300101");
        loadOlderCases();
        RechnunglisteActivity list = openInvoices(main);

        assertEquals(Arrays.asList("2400701", "2400600"), numbers(list));
        // Tapping the number header reorders the rows to 2400600, 2400701; tapping the date header
        // restores the first order.
        list.findViewById(R.id.nrHead).performClick();
        assertEquals(Arrays.asList("2400600", "2400701"), numbers(list));
        list.findViewById(R.id.datumHead).performClick();
        assertEquals(Arrays.asList("2400701", "2400600"), numbers(list));

        list.findViewById(R.id.lupe_icon).performClick();
        ((TextView) dialog().findViewById(R.id.suchbegriffText)).setText("traviata");
        dialog().findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(10000);
        assertEquals(Collections.singletonList("2400701"), numbers(list));
        // Search ignores case and the trailing space: "Traviata " finds the same single invoice as
        // "traviata".
        list.findViewById(R.id.lupe_icon).performClick();
        ((TextView) dialog().findViewById(R.id.suchbegriffText)).setText("Traviata ");
        dialog().findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(10000);
        assertEquals(Collections.singletonList("2400701"), numbers(list));
        list.findViewById(R.id.lupe_icon).performClick();
        // Cancelling the search dialog brings both rows back.
        dialog().findViewById(R.id.cancelButton).performClick();
        Host.runUntilIdle(10000);
        assertEquals(2, numbers(list).size());

        String month = text(list.findViewById(R.id.gewaehlterMonat));
        // The left arrow changes the shown month to one that lists only 2400702.
        list.findViewById(R.id.monatLinks).performClick();
        Host.runUntilIdle(10000);
        assertNotEquals(month, text(list.findViewById(R.id.gewaehlterMonat)));
        assertEquals(Collections.singletonList("2400702"), numbers(list));
    }

    // J21, J22
    @Test
    public void invoiceAndCreditNoteShowTheirPartsAndTheInvoicePrints() throws Exception {
        synchronized (server) {
            server.state().getJSONObject("cases").getJSONObject("70001").put("DATUM", ReplacementServer.now() - 60);
        }
        MainActivity main = loginAnna();
        storno("5001", "300101");
        loadOlderCases();
        RechnunglisteActivity list = openInvoices(main);

        // The second row in the default order opens with the credit-note title.
        RechnungAnzeigeActivity credit = openInvoice(list, numbers(list).get(1));
        assertEquals(app.getString(R.string.Gutschrift), text(credit.findViewById(R.id.titel)));
        assertTrue(text(credit.findViewById(R.id.rechnungDetailListe)).contains("Die Zauberflöte"));

        list.findViewById(R.id.monatLinks).performClick();
        Host.runUntilIdle(10000);
        RechnungAnzeigeActivity invoice = openInvoice(list, "2400702");
        assertEquals(app.getString(R.string.Rechnung), text(invoice.findViewById(R.id.titel)));
        assertEquals("Kartenbüro am Ring", text(invoice.findViewById(R.id.cultName)));
        String rows = text(invoice.findViewById(R.id.rechnungDetailListe));
        assertTrue(rows, rows.contains("Tosca") && rows.contains("Hänsel und Gretel") && rows.contains("1)"));
        // The total 112.50 equals the two payments checked below, 20 by voucher and 92.50 from the
        // customer account; the duplicate label carries the count 2.
        assertTrue(text(invoice.findViewById(R.id.gesamtZeile)).contains("112.50"));
        assertEquals(app.getString(R.string.Duplikat) + " 2", text(invoice.findViewById(R.id.duplikat)));
        String paid = text(invoice.findViewById(R.id.zahlartListe));
        assertTrue(paid, paid.contains("20 € mit Gutschein") && paid.contains("92.50 € mit Kundenkonto"));
        // The footnote is the number that the non-profit organiser's performance points to.
        java.util.regex.Matcher mark = java.util.regex.Pattern.compile("Hänsel und Gretel[^)]*?(\\d+)\\)").matcher(rows);
        // The lazy [^)]*? stops at the first closing parenthesis after the title, so group 1 is
        // that row's footnote number; for "Hänsel und Gretel 1)" it is 1.
        assertTrue(rows, mark.find());
        String footnotes = text(invoice.findViewById(R.id.rechnungVeranstListe));
        // The footnote list must begin with that number and the non-profit organiser's name, and
        // must not contain the generic organiser wording.
        assertTrue(footnotes, footnotes.startsWith(mark.group(1) + ") Gemeinnütziger Verein") && !footnotes.contains("Veranstalter der Vorstellung"));

        invoice.findViewById(R.id.drucken).performClick();
        PrintRechnungActivity print = open(invoice, PrintRechnungActivity.class);
        // mWebView is private, so it is read through reflection; renaming the field breaks this
        // test.
        Field f = PrintRechnungActivity.class.getDeclaredField("mWebView");
        f.setAccessible(true);
        WebView paper = (WebView) f.get(print);
        String html = shadowOf(paper).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("2400702") && html.contains("Tosca") && html.contains("Kartenbüro am Ring")
                && html.contains("Gemeinnütziger Verein") && html.contains(app.getString(R.string.Duplikat) + " 2") && html.contains("Gutschein"));
        // Earlier jobs are cleared so that only the job started by onPageFinished counts; the
        // shadow WebView never finishes a page by itself.
        PrintServiceStandIn.jobs.clear();
        shadowOf(paper).getWebViewClient().onPageFinished(paper, null);
        // Exactly one job is expected, named after the app followed by " Document".
        assertEquals(Collections.singletonList(app.getString(R.string.app_name) + " Document"), PrintServiceStandIn.jobs);
    }

    // J23
    @Test
    public void orderOpensFromTheTicketListAndPagesToItsNeighbours() throws Exception {
        addSecondOrder();
        MainActivity main = loginAnna();
        BestellungActivity first = openOrder(main, "SB7K2M");
        assertTrue(page(first).contains(String.format(app.getString(R.string.minMax), 1, 2)));

        // Which arrow is visible depends on where the first order sits between the two, so the
        // visible one is clicked and the opposite one later leads back.
        View right = first.findViewById(R.id.bestellungRechts), left = first.findViewById(R.id.bestellungLinks);
        (right.getVisibility() == View.VISIBLE ? right : left).performClick();
        BestellungActivity other = open(first, BestellungActivity.class);
        assertTrue(page(other).contains("SB9Q4R"));
        // Paging finishes the screen it leaves.
        assertTrue(first.isFinishing());
        (right.getVisibility() == View.VISIBLE ? other.findViewById(R.id.bestellungLinks) : other.findViewById(R.id.bestellungRechts)).performClick();
        assertTrue(page(open(other, BestellungActivity.class)).contains("SB7K2M"));
    }

    // J24
    @Test
    public void orderIsCancelledOnTheServerAndRemoved() throws Exception {
        MainActivity main = loginAnna();
        BestellungActivity order = openOrder(main, "SB7K2M");
        // Opening the actions dialog, choosing the cancel entry and confirming with OK sends the
        // cancellation.
        order.findViewById(R.id.bestellungAktionen).performClick();
        dialog().findViewById(R.id.stornoBisTextView).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(20000);

        assertEquals(app.getString(R.string.BestellungWurdeStorniert), text(dialog().findViewById(R.id.title)));
        synchronized (server) {
            // Success is checked on both sides: the server no longer has 81001, and the local
            // store holds no positive id for it.
            assertFalse(server.state().getJSONObject("standby").has("81001"));
        }
        assertTrue(new CultDbHelper(app).getStoredBestellungId(81001L) <= 0);
    }

    @Test
    public void cancelWithoutNetworkOrRefusedKeepsTheOrder() throws Exception {
        MainActivity main = loginAnna();
        BestellungActivity order = openOrder(main, "SB7K2M");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        order.findViewById(R.id.bestellungAktionen).performClick();
        dialog().findViewById(R.id.stornoBisTextView).performClick();
        // Offline, choosing cancel shows the StornierenNichtMoeglich message.
        assertEquals(app.getString(R.string.StornierenNichtMoeglich), text(dialog().findViewById(R.id.message)));
        dialog().findViewById(R.id.okButton).performClick();
        shadowOf(cm).setActiveNetworkInfo(online);

        synchronized (server) {
            // An ACCEPT_UNTIL in the past makes the server refuse; afterwards the order is still
            // stored, with istStornoInit still false.
            server.state().getJSONObject("standby").getJSONObject("81001").put("ACCEPT_UNTIL", ReplacementServer.now() - 60);
        }
        order.findViewById(R.id.bestellungAktionen).performClick();
        dialog().findViewById(R.id.stornoBisTextView).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(20000);

        assertEquals(app.getString(R.string.StornoBestellungNichtMehrMoeglich), text(dialog().findViewById(R.id.title)));
        CultDbHelper db = new CultDbHelper(app);
        Long id = db.getStoredBestellungId(81001L);
        assertTrue(id > 0);
        assertFalse(db.getBestellungZuId(id).istStornoInit);
    }

    // J25
    @Test
    public void changedOrderIsRefreshedAndShown() throws Exception {
        MainActivity main = loginAnna();
        BestellungActivity order = openOrder(main, "SB7K2M");
        order.findViewById(R.id.bestellungAktionen).performClick();
        dialog().findViewById(R.id.bestellungAendernTextView).performClick();
        BestellungAendernActivity change = open(order, BestellungAendernActivity.class);
        WebView form = change.findViewById(R.id.bestellungAendernWebview);
        // The change form is loaded by URL, with the order's pickup code as standby_code.
        assertEquals(server.baseUrl() + "cc/standby_ticket/update_standby.mc?standby_code=SB7K2M", shadowOf(form).getLastLoadedUrl());

        // Requesting save_standby directly sets MAX_REQUESTED_CARDS to 4 on the server, and the
        // reply must contain update_standby.
        try (InputStream in = new URL(server.baseUrl() + "cc/standby_ticket/save_standby.mc?standby_code=SB7K2M&MAX_REQUESTED_CARDS=4").openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("update_standby"));
        }
        ((BestellungAendernActivity.WebAppInterface) shadowOf(form).getJavascriptInterface("MelberenApp")).setUpdateStandbyStatus(1);
        // Status 1 through the page's JavaScript bridge makes the app refresh the orders and open
        // the order screen again.
        Host.runUntilIdle(20000);
        BestellungActivity refreshed = open(change, BestellungActivity.class);
        // minMax now shows 1 and 4, the 4 being the value sent to save_standby.
        assertTrue(page(refreshed).contains(String.format(app.getString(R.string.minMax), 1, 4)));
    }

    @Test
    public void refreshAfterAChangeBringsNewOrdersWithTheirCalendarEntryAndDropsTheOrdersTheServerNoLongerHas() throws Exception {
        addSecondOrder();
        MainActivity main = loginAnna();
        BestellungActivity order = openOrder(main, "SB7K2M");
        // After login, 81003 is added as a copy with a new id and code and 81002 is removed, so
        // the refresh must both add and drop an order.
        synchronized (server) {
            JSONObject sb = server.state().getJSONObject("standby");
            sb.put("81003", new JSONObject(sb.getJSONObject("81001").toString()).put("SBTC_ID", 81003).put("ABHOL_CODE", "SB3T8V"));
            sb.remove("81002");
        }
        order.findViewById(R.id.bestellungAktionen).performClick();
        dialog().findViewById(R.id.bestellungAendernTextView).performClick();
        BestellungAendernActivity change = open(order, BestellungAendernActivity.class);
        ((BestellungAendernActivity.WebAppInterface) shadowOf((WebView) change.findViewById(R.id.bestellungAendernWebview))
                .getJavascriptInterface("MelberenApp")).setUpdateStandbyStatus(1);
        Host.runUntilIdle(20000);

        // The order the server dropped now has a negative stored id.
        assertTrue(new CultDbHelper(app).getStoredBestellungId(81002L) < 0);
        // LIKE %SB3T8V matches titles ending in the new code; a count of exactly one proves the
        // new order got a single calendar entry.
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, CalendarContract.Events.TITLE + " LIKE ?", new String[]{"%SB3T8V"}, null)) {
            assertEquals(1, events.getCount());
        }
        BestellungActivity refreshed = open(change, BestellungActivity.class);
        // Two orders remain, 81001 and 81003, so whichever arrow is visible leads to the new one.
        View right = refreshed.findViewById(R.id.bestellungRechts);
        (right.getVisibility() == View.VISIBLE ? right : refreshed.findViewById(R.id.bestellungLinks)).performClick();
        assertTrue(page(open(refreshed, BestellungActivity.class)).contains("SB3T8V"));
    }
}
