/*
 * Drives the drawer of the started app to open information screens and checks which URL each
 * WebView loads, what it shows offline and what it caches in default SharedPreferences.
 * openFromDrawer clicks a drawer position, resolves the activity class named by the intent that
 * click started, and builds that activity through its full setup. web returns the WebView's
 * shadow, whose last URL or last loadDataWithBaseURL data the tests compare. Loss of network is
 * simulated by setting the active network to null.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.melberen.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTest {

    Activity openFromDrawer(Activity from, int position) throws Exception {
        shadowOf((ListView) from.findViewById(R.id.navigation_drawer)).performItemClick(position);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Loading the class by name lets one helper open any screen; setup runs create, start and
        // resume, so the WebView has already been told what to load.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static ShadowWebView web(Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id));
    }

    @Test
    public void helpOpensForTheShopPageShownLast() throws Exception {
        ActivityController<MainActivity> main = startApp();
        // A URL extra ending in login marks the shop page shown last, and the help page receives
        // it as context=login.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("URL", server.baseUrl() + "login"));
        Activity hilfe = openFromDrawer(main.get(), 17);
        assertEquals(server.baseUrl() + "app/help.md?context=login", web(hilfe, R.id.impressumview).getLastLoadedUrl());
    }

    @Test
    public void legalNoticeLoadsOnlineAndShowsItsBuiltInPageOffline() throws Exception {
        MainActivity main = startApp().get();
        Activity impressum = openFromDrawer(main, 13);
        assertEquals(server.baseUrl() + "app/privacy_policy_and_legal_notice.md", web(impressum, R.id.impressumview).getLastLoadedUrl());

        // With no active network the screen loads built-in HTML with loadDataWithBaseURL instead
        // of a URL, so the check moves to that data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        impressum = openFromDrawer(main, 13);
        assertTrue(web(impressum, R.id.impressumview).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.CultFirmengericht)));
    }

    @Test
    public void informationIsCachedAfterItsFirstLoad() throws Exception {
        MainActivity main = startApp().get();
        Activity information = openFromDrawer(main, 14);
        String url = server.baseUrl() + "app/information.md";
        ShadowWebView page = web(information, R.id.informationview);
        assertEquals(url, page.getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the client's onPageStarted is called by hand;
        // background work then stores the page in informationHtml, and runUntilIdle lets that work
        // finish.
        page.getWebViewClient().onPageStarted((WebView) information.findViewById(R.id.informationview), url, null);
        Host.runUntilIdle(5000);
        String cached = prefs.getString("informationHtml", "");
        // Containing a tag only checks that markup, not the empty default, was stored.
        assertTrue(cached.contains("<"));

        information = openFromDrawer(main, 14);
        // A second open hands exactly the stored copy to loadDataWithBaseURL.
        assertEquals(cached, web(information, R.id.informationview).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void ensemblePrivacyAndBundestheaterCardPagesLoadAndMarkTheirDrawerEntry() throws Exception {
        MainActivity main = startApp().get();
        assertEquals(server.baseUrl() + "app/ensemble.md", web(openFromDrawer(main, 12), R.id.ensembleview).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "static/privacy_policy_burg_app/1.mc", web(openFromDrawer(main, 11), R.id.datenschutzview).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "app/bat.md", web(openFromDrawer(main, 9), R.id.bundestheatercardview).getLastLoadedUrl());
        // each screen marks the drawer entry that opens it
        for (int pos : new int[]{9, 11, 13})
            assertTrue(((ListView) openFromDrawer(main, pos).findViewById(R.id.navigation_drawer)).isItemChecked(pos));
    }

    @Test
    public void privacyPageIsStoredOnlineAndShownOfflineByBothScreens() throws Exception {
        MainActivity main = startApp().get();
        openFromDrawer(main, 11);
        Host.runUntilIdle(5000);
        String stored = prefs.getString("datenschutzHtml", "");
        assertTrue(stored.contains("<"));

        // Stopping the server and dropping the network together leave the stored preference as the
        // only source of the page.
        server.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Positions 11 and 13 open different screens, yet both show the same stored privacy HTML.
        assertEquals(stored, web(openFromDrawer(main, 11), R.id.datenschutzview).getLastLoadDataWithBaseURL().data);
        assertEquals(stored, web(openFromDrawer(main, 13), R.id.impressumview).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void feedbackSendsAnEmailWithTheTextsAndTheEncryptedLog() throws Exception {
        Activity feedback = openFromDrawer(startApp().get(), 6);
        ((EditText) feedback.findViewById(R.id.frageEditText)).setText("Gibt es Stehplätze?");
        feedback.findViewById(R.id.absendenButton).performClick();

        // The click starts a chooser whose EXTRA_INTENT carries the ACTION_SEND email.
        Intent email = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.Frage) + "\nGibt es Stehplätze?"));
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melberen.staatsopernapp.fileprovider", log.getAuthority());
        // read() returns -1 on an empty stream, so a value of at least 0 proves that the log
        // attached through the file provider has content.
        assertTrue(app.getContentResolver().openInputStream(log).read() >= 0);

        AlertDialog danke = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the thank-you dialog leads back to MainActivity.
        danke.findViewById(R.id.okButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordResetLinkOpensTheShopPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.tickets.example/passwort.mc?code=R7X2")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The BROWSABLE link must resolve to the reset activity through the manifest; that
        // activity forwards to MainActivity, whose shop WebView loads the link unchanged.
        assertEquals(PasswortvergessenActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity reset = Robolectric.buildActivity(PasswortvergessenActivity.class, link).setup().get();
        Intent forwarded = shadowOf(reset).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        assertEquals("https://app.tickets.example/passwort.mc?code=R7X2", shownUrl(main));
    }
}
