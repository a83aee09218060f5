/*
 * Robolectric tests of the ticket list and ticket screens and of the actions on a ticket: code or
 * fingerprint lock, forwarding to a contact, box-office deposit, storno, resale, offline queueing
 * and calendar entries. The helpers move through the app as a user would: openList clicks the
 * drawer's tickets entry, openTicket steps the month arrow until the title shows and clicks that
 * row's show button, and actions opens the actions dialog after waiting for background work.
 * dialogWith picks the newest showing dialog that holds a given view. seat returns a live ticket
 * object from the server state of case 70001, so tests use it both to change the server's answers
 * beforehand and to read the server's results afterwards. Pass files are named
 * ticket_<case>_<performance>_<seat>.pkpass; a storno or forward that cannot reach the server
 * leaves a reqstorno_ or reqfwd_ file with the same suffix.
 */
package com.melberen.staatsopernapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.stubs.ContactsProviderStandIn;
import com.melberen.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketsTest extends AppTest {

    static final String ZAUBERFLOETE = "Die Zauberflöte", TRAVIATA = "La Traviata", DON_GIOVANNI = "Don Giovanni";

    /** The ticket list as the user opens it: the drawer's tickets entry. */
    TicketlisteActivity openList(MainActivity main) {
        // Position 3 is the drawer's tickets entry, as in the shell tests.
        shadowOf((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(3);
        // The list is built from the intent the drawer actually started, so its extras are the
        // ones the app sets.
        return Robolectric.buildActivity(TicketlisteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    List<View> rows(TicketlisteActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.ticketListe);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh without a recycled view; only rows that have a vorstellung
            // view are counted as performance rows.
            View row = lv.getAdapter().getView(i, null, lv);
            if (row.findViewById(R.id.vorstellung) != null) rows.add(row);
        }
        return rows;
    }

    List<String> titles(TicketlisteActivity list) {
        List<String> t = new ArrayList<>();
        // The ‹ › marks are removed so that titles compare equal to the plain constants.
        for (View row : rows(list)) t.add(((TextView) row.findViewById(R.id.vorstellung)).getText().toString().replaceAll("[‹›]", ""));
        return t;
    }

    /** Steps with the month arrow to the performance's month and opens its tickets from the row (not an order's row). */
    TicketanzeigeActivity openTicket(TicketlisteActivity list, String title) {
        // Steps forward at most three months; the assertion message lists the month list, the
        // shown month and the titles to show where the search stopped.
        for (int i = 0; i < 3 && !titles(list).contains(title); i++) list.findViewById(R.id.monatRechts).performClick();
        assertTrue(TicketFilter.monat + " " + ((TextView) list.findViewById(R.id.gewaehlterMonat)).getText() + " " + titles(list), titles(list).contains(title));
        for (View row : rows(list))
            if (((TextView) row.findViewById(R.id.vorstellung)).getText().toString().contains(title)
                    && ((TextView) row.findViewById(R.id.ticketsAnzeigenButton)).getText().toString().equals(list.getString(R.string.anzeigen)))
                row.findViewById(R.id.ticketsAnzeigenButton).performClick();
        return Robolectric.buildActivity(TicketanzeigeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    TicketanzeigeActivity openTicket(String title) throws Exception {
        return openTicket(openList(loginAnna()), title);
    }

    /** The newest shown dialog that has the view. */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards; dismissed dialogs stay in the list, which
        // is why isShowing is checked. Returns null when none matches, and message() then fails.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        return null;
    }

    static String message() {
        return ((TextView) dialogWith(R.id.message).findViewById(R.id.message)).getText().toString();
    }

    /** Opens the actions dialog and waits for the ticket options from the server. */
    Dialog actions(TicketanzeigeActivity ticket) throws Exception {
        // The first wait lets earlier background work settle before the click; the second waits
        // for the ticket options loaded after it.
        Host.runUntilIdle(10000);
        ticket.findViewById(R.id.kartenAktionen).performClick();
        Host.runUntilIdle(10000);
        // The actions dialog is recognised by its storno entry.
        return dialogWith(R.id.stornoBisTextView);
    }

    JSONObject seat(long platzSeq) throws Exception {
        // The lookup holds the server lock, but the returned object is still part of the server
        // state, so later changes to it reach the server's answers; null when no seat has that
        // number.
        synchronized (server) {
            JSONArray ts = server.state().getJSONObject("cases").getJSONObject("70001").getJSONArray("tickets");
            for (int i = 0; i < ts.length(); i++)
                if (ts.getJSONObject(i).getLong("PLATZ_SEQ_NUM") == platzSeq) return ts.getJSONObject(i);
        }
        return null;
    }

    boolean exists(String name) {
        return new File(app.getFilesDir(), name).exists();
    }

    /**
     * Anna's Traviata pass: case 70001, performance 5002, seat 300201.
     */
    static final String TRAVIATA_FILE = "ticket_70001_5002_300201.pkpass";

    @Test
    public void listShowsTheTicketsPerPerformanceByMonthAndFilters() throws Exception {
        TicketlisteActivity list = openList(loginAnna());
        // Titles of the first shown month, then of each further month, are added by stepping the
        // arrow once per remaining month.
        List<String> all = new ArrayList<>(titles(list));
        assertTrue(all.contains(TRAVIATA));
        for (int i = 1; i < TicketFilter.monat.size(); i++) {
            list.findViewById(R.id.monatRechts).performClick();
            all.addAll(titles(list));
        }
        // Anna's three seats in two rows, and her standby order for Don Giovanni.
        Collections.sort(all);
        // Sorting makes the check independent of month order; each title appears once because one
        // row covers all tickets of a performance.
        assertEquals(java.util.Arrays.asList("Die Zauberflöte", "Don Giovanni", "La Traviata"), all);
        while (list.findViewById(R.id.monatLinks).getVisibility() == View.VISIBLE) list.findViewById(R.id.monatLinks).performClick();

        list.findViewById(R.id.lupe_icon).performClick();
        Dialog filter = dialogWith(R.id.suchbegriffText);
        ((EditText) filter.findViewById(R.id.suchbegriffText)).setText("Traviata");
        filter.findViewById(R.id.okButton).performClick();
        // With the search term only the matching performance remains, and the criteria line
        // repeats the term.
        assertEquals(Collections.singletonList(TRAVIATA), titles(list));
        assertTrue(((TextView) list.findViewById(R.id.suchKriterien)).getText().toString().contains("Traviata"));
        // The Traviata row counts one ticket.
        assertTrue(((TextView) rows(list).get(0).findViewById(R.id.anzahl)).getText().toString().startsWith("1"));
    }

    @Test
    public void theChoiceOfExpiredTicketsHidesTheCurrentOnes() throws Exception {
        TicketlisteActivity list = openList(loginAnna());
        assertTrue(titles(list).contains(TRAVIATA));
        // Switching to expired tickets leaves no rows, since all of Anna's tickets are current;
        // switching back restores them.
        list.setTicketListeWahl(list.getString(R.string.AbgelaufeneTickets));
        assertEquals(Collections.emptyList(), titles(list));
        list.setTicketListeWahl(list.getString(R.string.AktuelleTickets));
        assertTrue(titles(list).contains(TRAVIATA));
    }

    @Test
    public void ticketShowsItsQrCodeEnlargesTurnsAndSwipesToItsNeighbour() throws Exception {
        TicketanzeigeActivity ticket = openTicket(ZAUBERFLOETE);
        assertNotNull(((ImageView) ticket.findViewById(R.id.imageView1)).getDrawable());
        assertEquals(ZAUBERFLOETE, ((TextView) ticket.findViewById(R.id.vorstellungText)).getText().toString());
        // The Zauberflöte row opens seat 11 with a price containing 89.
        assertEquals("11", ((TextView) ticket.findViewById(R.id.platzText)).getText().toString());
        assertTrue(((TextView) ticket.findViewById(R.id.preisText)).getText().toString().contains("89"));

        long t = SystemClock.uptimeMillis();
        // A swipe from x 400 to x 100 within 50 ms, right to left, opens the neighbouring ticket,
        // here seat 300102.
        ticket.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        ticket.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
        Intent next = shadowOf(ticket).getNextStartedActivity();
        assertEquals("ticket_70001_5001_300102.pkpass", next.getStringExtra("FILENAME"));

        // Tapping the QR code opens the enlarged view, whose next button passes the connected
        // files including 300102.
        ticket.findViewById(R.id.imageView1).performClick();
        TicketQRAnzeigeActivity qr = Robolectric.buildActivity(TicketQRAnzeigeActivity.class, shadowOf(ticket).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) qr.findViewById(R.id.imageView3)).getDrawable());
        qr.findViewById(R.id.nextTicket).performClick();
        assertTrue(shadowOf(qr).getNextStartedActivity().getStringExtra("CONNECTED_FILES_TOTAL").contains("300102"));

        TicketanzeigeActivity front = Robolectric.buildActivity(TicketanzeigeActivity.class, next).setup().get();
        assertEquals("12", ((TextView) front.findViewById(R.id.platzText)).getText().toString());
        // Tapping the title turns the ticket to its back side, which lists at least one entry.
        front.findViewById(R.id.vorstellungText).performClick();
        TicketanzeigeBackActivity back = Robolectric.buildActivity(TicketanzeigeBackActivity.class, shadowOf(front).getNextStartedActivity()).setup().get();
        assertTrue(((LinearLayout) back.findViewById(R.id.ticketBackListe)).getChildCount() > 0);
        back.findViewById(R.id.zurVorderseite).performClick();
        // Turning back starts the front of the same ticket file again.
        assertEquals("ticket_70001_5001_300102.pkpass", shadowOf(back).getNextStartedActivity().getStringExtra("FILENAME"));
    }

    @Test
    public void ticketsWithAQuotedNoteOrTheirSeatInThePassShowSeatAndBackSide() throws Exception {
        synchronized (server) {
            // A note with quote marks is set on the Traviata seat, and it must be shown unchanged
            // on the back side.
            seat(300201).put("WARENKORB_TEXT", "Bitte den \"Eingang Kärntner Straße\" benützen");
            // Seat 300101 gets an odd LOGE value; its seat number must still show as 11.
            seat(300101).put("LOGE", "narf");
        }
        TicketlisteActivity list = openList(loginAnna());
        TicketanzeigeActivity traviata = openTicket(list, TRAVIATA);
        assertEquals("7", ((TextView) traviata.findViewById(R.id.platzText)).getText().toString());
        traviata.findViewById(R.id.vorstellungText).performClick();
        TicketanzeigeBackActivity back = Robolectric.buildActivity(TicketanzeigeBackActivity.class, shadowOf(traviata).getNextStartedActivity()).setup().get();
        assertTrue(InvoicesOrdersTest.text(back.findViewById(R.id.ticketBackListe)).contains("\"Eingang Kärntner Straße\""));

        TicketanzeigeActivity zauberfloete = openTicket(list, ZAUBERFLOETE);
        assertEquals("11", ((TextView) zauberfloete.findViewById(R.id.platzText)).getText().toString());
    }

    @Test
    public void actionsDialogOpensOnlyBehindTheCodeOrFingerprintLock() throws Exception {
        TicketanzeigeActivity ticket = openTicket(TRAVIATA);
        // The lock compares the entered code's SHA-1 with checkCodeStr, here the hash of 4711.
        prefs.edit().putBoolean("checkCode", true).putString("checkCodeStr", EncryptUtil.getSha1("4711")).commit();
        ticket.findViewById(R.id.kartenAktionen).performClick();
        ((EditText) dialogWith(R.id.input).findViewById(R.id.input)).setText("1234");
        dialogWith(R.id.input).findViewById(R.id.okButton).performClick();
        // A wrong code shows CodeUngueltig and no actions dialog.
        assertEquals(ticket.getString(R.string.CodeUngueltig), message());
        assertTrue(dialogWith(R.id.stornoBisTextView) == null);
        ticket.findViewById(R.id.kartenAktionen).performClick();
        ((EditText) dialogWith(R.id.input).findViewById(R.id.input)).setText("4711");
        dialogWith(R.id.input).findViewById(R.id.okButton).performClick();
        assertNotNull(dialogWith(R.id.stornoBisTextView));
        // The actions dialog is closed so that the fingerprint part starts from the ticket screen.
        dialogWith(R.id.closeX).findViewById(R.id.closeX).performClick();

        // With the code lock off and the fingerprint lock on, the app needs the permission and an
        // enrolled finger before it asks.
        prefs.edit().putBoolean("checkCode", false).putBoolean("checkFingerprint", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setHasEnrolledFingerprints(true);
        ticket.findViewById(R.id.kartenAktionen).performClick();
        assertEquals(ticket.getString(R.string.BitteIdentifizierenFingerabdruck), message());
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        assertNotNull(dialogWith(R.id.stornoBisTextView));
    }

    @Test
    public void forwardToAContactHandsTheTicketToTheOtherCustomer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The contact's email lets the server find the recipient customer.
        ContactsProviderStandIn.addContact(app.getContentResolver(), "Max Huber", "max.huber@example.org", null);
        TicketanzeigeActivity ticket = openTicket(TRAVIATA);
        actions(ticket).findViewById(R.id.ticketWeitergebenTextView).performClick();
        Host.runUntilIdle(10000);
        ListView contacts = (ListView) dialogWith(R.id.contactList).findViewById(R.id.contactList);
        shadowOf(contacts).performItemClick(0);
        Host.runUntilIdle(15000);

        assertEquals(ticket.getString(R.string.ticketWeitergegeben), message());
        // On the server the seat now belongs to customer 100456.
        assertEquals(100456L, seat(300201).getLong("HOLDER"));
        assertFalse(exists(TRAVIATA_FILE));
        // After a successful forward neither the pass nor a queued request file remains.
        assertFalse(exists("reqfwd_70001_5002_300201.pkpass"));
        // The local extra info keeps the recipient's name.
        assertTrue(new CultDbHelper(app).getTicketZusatzinfo(TRAVIATA_FILE).contains("Max Huber"));
    }

    @Test
    public void unknownRecipientIsOfferedTheBoxOfficeAndARefusalRollsBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStandIn.addContact(app.getContentResolver(), "Eva Steiner", "eva.steiner@example.org", null);
        ContactsProviderStandIn.addContact(app.getContentResolver(), "Anna Berger", "anna.berger@example.org", null);
        TicketanzeigeActivity ticket = openTicket(TRAVIATA);

        // Anna herself: the server refuses, the ticket stays.
        actions(ticket).findViewById(R.id.ticketWeitergebenTextView).performClick();
        Host.runUntilIdle(10000);
        shadowOf((ListView) dialogWith(R.id.contactList).findViewById(R.id.contactList)).performItemClick(0);
        Host.runUntilIdle(15000);
        assertTrue(message().contains("an sich selbst"));
        assertTrue(exists(TRAVIATA_FILE));
        // The refusal message is closed before the second attempt.
        dialogWith(R.id.message).findViewById(R.id.okButton).performClick();

        actions(ticket).findViewById(R.id.ticketWeitergebenTextView).performClick();
        Host.runUntilIdle(10000);
        shadowOf((ListView) dialogWith(R.id.contactList).findViewById(R.id.contactList)).performItemClick(1);
        Host.runUntilIdle(15000);
        Dialog deposit = dialogWith(R.id.vornameText);
        // The deposit dialog is filled in with the contact's first name.
        assertEquals("Eva", ((EditText) deposit.findViewById(R.id.vornameText)).getText().toString());
        deposit.findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(15000);
        // Confirming puts the seat at the box office under the contact's full name and removes the
        // local pass.
        assertEquals("kassa", seat(300201).getString("STATUS"));
        assertEquals("Eva Steiner", seat(300201).getString("KASSA_NAME"));
        assertFalse(exists(TRAVIATA_FILE));
    }

    @Test
    public void stornoCancelsTheTicketAndBringsItsCreditNote() throws Exception {
        TicketanzeigeActivity ticket = openTicket(TRAVIATA);
        actions(ticket).findViewById(R.id.stornoBisTextView).performClick();
        // Only the first ten characters of the credit text are compared, so the rest of the
        // message may differ.
        assertTrue(message().contains(ticket.getString(R.string.KaufpreisKreditkarteGutgeschrieben).substring(0, 10)));
        dialogWith(R.id.okButton).findViewById(R.id.okButton).performClick();
        // The wait covers the storno call and the download of the credit note.
        Host.runUntilIdle(20000);

        assertEquals("storniert", seat(300201).getString("STATUS"));
        assertFalse(exists(TRAVIATA_FILE));
        // Case invoices start with rechnung_7000, so the only other invoice file is the credit
        // note.
        String[] credit = app.getFilesDir().list((dir, name) -> name.startsWith("rechnung_") && !name.startsWith("rechnung_7000"));
        assertEquals(1, credit.length);
    }

    @Test
    public void resaleListsTheTicketWithinItsPriceRangeAndWithdrawsIt() throws Exception {
        TicketanzeigeActivity ticket = openTicket(TRAVIATA);
        actions(ticket).findViewById(R.id.commissionTextView).performClick();
        Host.runUntilIdle(10000);
        Dialog sale = dialogWith(R.id.gewuenschterPreisEditText);
        ((EditText) sale.findViewById(R.id.gewuenschterPreisEditText)).setText("200");
        sale.findViewById(R.id.okButton).performClick();
        // A desired price of 200 lies outside the allowed range, so the seat stays active and a
        // message appears.
        assertEquals("aktiv", seat(300201).getString("STATUS"));
        // The message is dismissed so that the same sale dialog can be used again.
        dialogWith(R.id.message).dismiss();
        ((EditText) sale.findViewById(R.id.gewuenschterPreisEditText)).setText("100");
        sale.findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(10000);
        // 100 is accepted: the server lists the seat for resale and the local database marks it.
        assertEquals("kommission", seat(300201).getString("STATUS"));
        assertTrue(new CultDbHelper(app).isTicketInKommission(TRAVIATA_FILE));

        // Withdrawing sets the seat back to aktiv on the server and clears the local mark.
        actions(ticket).findViewById(R.id.commissionCancelTextView).performClick();
        Host.runUntilIdle(10000);
        assertEquals("aktiv", seat(300201).getString("STATUS"));
        assertFalse(new CultDbHelper(app).isTicketInKommission(TRAVIATA_FILE));
    }

    @Test
    public void forwardAndStornoQueuedWhileOfflineAreSentLater() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStandIn.addContact(app.getContentResolver(), "Max Huber", "max.huber@example.org", null);
        TicketlisteActivity list = openList(loginAnna());
        TicketanzeigeActivity traviata = openTicket(list, TRAVIATA);
        Dialog actions = actions(traviata);
        String base = PushService.appBase;
        // The base is switched after the actions dialog loaded, so only the storno call meets the
        // unreachable server.
        PushService.appBase = "http://127.0.0.1:1/";
        actions.findViewById(R.id.stornoBisTextView).performClick();
        dialogWith(R.id.okButton).findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(20000);
        assertEquals(traviata.getString(R.string.leitungUnterbrochen), ((TextView) dialogWith(R.id.title).findViewById(R.id.title)).getText().toString());
        // The failed storno leaves a reqstorno_ file with the pass's suffix for a later attempt.
        assertTrue(exists("reqstorno_70001_5002_300201.pkpass"));
        PushService.appBase = base;

        TicketanzeigeActivity zauberfloete = openTicket(list, ZAUBERFLOETE);
        actions = actions(zauberfloete);
        actions.findViewById(R.id.ticketWeitergebenTextView).performClick();
        Host.runUntilIdle(10000);
        shadowOf((ListView) dialogWith(R.id.contactList).findViewById(R.id.contactList)).performItemClick(0);
        // The check has its address already; the line drops before the transfer itself.
        PushService.appBase = "http://127.0.0.1:1/";
        Host.runUntilIdle(20000);
        PushService.appBase = base;
        assertTrue(exists("reqfwd_70001_5001_300101.pkpass"));
        // The Traviata storno has not reached the server yet.
        assertEquals("aktiv", seat(300201).getString("STATUS"));

        // The queued requests are sent by helpers attached to a fresh PushService.
        PushService push = Robolectric.buildService(PushService.class).create().get();
        // a folder beside the requests is no request
        assertTrue(new File(app.getFilesDir(), "bilder").mkdir());
        TicketStornierer stornierer = new TicketStornierer(push);
        TicketForwarder forwarder = new TicketForwarder(push);
        stornierer.checkForFilesToStorno();
        forwarder.checkForFilesToForward();
        Host.runUntilIdle(20000);
        // fileList holds only the request files found, one each.
        assertEquals(Collections.singletonList("reqstorno_70001_5002_300201.pkpass"), stornierer.fileList);
        assertEquals(Collections.singletonList("reqfwd_70001_5001_300101.pkpass"), forwarder.fileList);
        assertEquals("storniert", seat(300201).getString("STATUS"));
        // Afterwards both queued actions have reached the server and their request files are gone.
        assertEquals(100456L, seat(300101).getLong("HOLDER"));
        assertFalse(exists("reqstorno_70001_5002_300201.pkpass"));
        assertFalse(exists("reqfwd_70001_5001_300101.pkpass"));
    }

    /** Anna's balcony seat is for Don Giovanni, for which she also has an open standby order. */
    void ticketBesideTheOrder() throws Exception {
        synchronized (server) {
            // Moving seat 300201 to performance 5005 puts it beside Anna's standby order for the
            // same performance.
            seat(300201).put("VORST_NUM", 5005);
        }
    }

    @Test
    public void aTicketAndAnOrderOfOnePerformanceMakeTwoRows() throws Exception {
        ticketBesideTheOrder();
        TicketlisteActivity list = openList(loginAnna());
        for (int i = 0; i < 3 && !titles(list).contains(DON_GIOVANNI); i++) list.findViewById(R.id.monatRechts).performClick();
        List<String> rows = new ArrayList<>();
        // Each row is reduced to count and button label; sorting makes the check independent of
        // row order.
        for (View row : rows(list)) rows.add(((TextView) row.findViewById(R.id.anzahl)).getText() + " / " + ((TextView) row.findViewById(R.id.ticketsAnzeigenButton)).getText());
        Collections.sort(rows);
        // The ticket and the order of one performance make two rows with different labels.
        assertEquals(java.util.Arrays.asList("1 Bestellung / Bestellung anzeigen", "1 Ticket / " + list.getString(R.string.anzeigen)), rows);
    }

    @Test
    public void stornoRemovesTheTicketsCalendarEntryButNotTheOrders() throws Exception {
        ticketBesideTheOrder();
        TicketanzeigeActivity ticket = openTicket(DON_GIOVANNI);
        actions(ticket).findViewById(R.id.stornoBisTextView).performClick();
        // The first OK confirms the storno, and the second closes the result message after the
        // wait.
        dialogWith(R.id.okButton).findViewById(R.id.okButton).performClick();
        Host.runUntilIdle(20000);
        dialogWith(R.id.okButton).findViewById(R.id.okButton).performClick();

        List<String> titles = new ArrayList<>();
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE}, null, null, null)) {
            while (events.moveToNext()) if (events.getString(0).contains(DON_GIOVANNI)) titles.add(events.getString(0));
        }
        // Only the order's calendar entry for Don Giovanni remains, titled with its booking code.
        assertEquals(Collections.singletonList("Bestellung für Don Giovanni Buchungscode SB7K2M"), titles);
    }

    @Test
    public void queuedCalendarQuestionsAreAskedOnTheList() throws Exception {
        // With pref_kalender set to "fragen", every calendar entry is asked about first.
        prefs.edit().putString("pref_kalender", "fragen").commit();
        TicketlisteActivity list = openList(loginAnna());
        // The first question concerns one of the two ticket performances.
        assertTrue(message().contains(TRAVIATA) || message().contains(ZAUBERFLOETE));
        int before;
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            before = events.getCount();
        }
        dialogWith(R.id.okButton).findViewById(R.id.okButton).performClick();
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            // Accepting adds exactly one calendar event.
            assertEquals(before + 1, events.getCount());
        }
        // The other performance and the standby order are asked one after the other.
        int asked = 1;
        // Cancels each further question, with at most five as a bound; trace: asked 1, a cancel
        // makes 2, another makes 3, then no question is left.
        for (; dialogWith(R.id.cancelButton) != null && asked < 5; asked++) dialogWith(R.id.cancelButton).findViewById(R.id.cancelButton).performClick();
        assertEquals(3, asked);
        assertTrue(MainActivity.kalVorstellungList.isEmpty());
        assertFalse(MainActivity.kalenderFrageOffen);
        // Answering all questions empties the queue and clears the open flag without closing the
        // list.
        assertFalse(list.isFinishing());
    }
}
