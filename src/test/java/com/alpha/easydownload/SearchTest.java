/*
 * Drives Search under Robolectric against a StandInServer made fresh for each test. It covers
 * typing and tapping Search or Stop, picking suggestions, the result dialog's three actions,
 * Google verification, the saved-downloads list, the update prompt and the menu. searchFor and the
 * tests wait with Run.until until isStopped is set or the form's butSearch is back, and they read
 * results as Search.Download items from list_view.
 */
package com.alpha.easydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    StandInServer server;
    Search search;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    Search open() {
        // The activity is also kept in the field, because the other helpers read it from there.
        return search = Robolectric.buildActivity(Search.class).setup().get();
    }

    void type(String text) {
        ((SearchView) search.findViewById(R.id.search)).setQuery(text, false);
    }

    /** Types the text, taps Search and waits until the search has ended. */
    void searchFor(String text) {
        type(text);
        search.findViewById(R.id.butSearch).performClick();
        Run.until(() -> search.isStopped || search.findViewById(R.id.butSearch) != null);
    }

    ListView results() {
        return search.findViewById(R.id.list_view);
    }

    String name(int position) {
        return ((Search.Download) results().getItemAtPosition(position)).name;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the suggestion for what was typed, once it shows. */
    void pickSuggestion(String text, String suggestion) {
        open();
        type(text);
        // The adapter is set only when suggestions arrive, so this waits for them.
        Run.until(() -> search.searchAutoComplete.getAdapter() != null);
        assertEquals(suggestion, search.searchAutoComplete.getAdapter().getItem(0));
        // Clicking the first row of the latest popup is what tapping the suggestion does.
        ListView dropDown = (ListView) shadowOf(search.getApplication()).getLatestPopupWindow().getContentView();
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
    }

    @Test
    public void movieSuggestionStartsSearch() {
        pickSuggestion("hea", "Heat 1995");
        // The picked movie is lower-cased and given a trailing space, and the search starts
        // without a tap on Search.
        assertEquals("heat 1995 ", search.query);
        Run.until(() -> search.isStopped);
        assertEquals("Heat 1995.mp4", name(0));
    }

    @Test
    public void seriesSuggestionAsksSeasonThenSearches() {
        pickSuggestion("Fri", "Friends");
        // A series asks for a season first: there are 10 choices, and position 1 means season 2,
        // written as s02e01.
        assertEquals(10, dialog().getListView().getCount());
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("friends s02e01", search.query);
        Run.until(() -> search.isStopped);
        assertEquals("Friends.S02E01.720p.mkv", name(0));
    }

    @Test
    public void searchListsSizedFilesMostSimilarFirst() {
        open();
        searchFor("Heat 1995");
        ListView list = results();
        // Three sized files match; the exact title comes first and the less similar trailer last,
        // and 3670016 bytes show as 3.7 MB.
        assertEquals(3, list.getCount());
        assertEquals("Heat 1995.mp4", name(0));
        assertEquals("Heat.Trailer.mp4", name(2));
        TextView size = list.getAdapter().getView(0, null, list).findViewById(R.id.tvSize);
        assertEquals("3.7 MB", size.getText().toString());
    }

    @Test
    public void searchWithoutResultsOrWordsShowsFormAgain() {
        open();
        searchFor("zzzz");
        assertEquals("No results found!", ShadowToast.getTextOfLatestToast());
        assertNotNull(search.findViewById(R.id.butSearch));
        // Cleared first so that only work started by the empty query could fill it; a query with
        // no words must start nothing.
        search.tasks.clear();
        type("");
        search.findViewById(R.id.butSearch).performClick();
        assertTrue(search.tasks.isEmpty());
    }

    @Test
    public void stopEndsSearch() {
        open();
        type("heat");
        // Stop is tapped without waiting, so it ends a running search and the form returns with no
        // results.
        search.findViewById(R.id.butSearch).performClick();
        search.findViewById(R.id.butStop).performClick();
        assertTrue(search.isStopped);
        assertTrue(search.tasks.isEmpty());
        assertNotNull(search.findViewById(R.id.butSearch));
    }

    @Test
    public void refusedSearchOpensVerificationWhosePageStartsParsers() throws Exception {
        // The server now refuses searches, so Search shows a toast and opens its WebView on the
        // refused intitle URL.
        server.refuseSearch = true;
        open();
        type("heat 1995");
        search.findViewById(R.id.butSearch).performClick();
        Run.until(() -> search.browser != null);
        assertEquals("Complete Google verification to continue!", ShadowToast.getTextOfLatestToast());
        String refused = shadowOf(search.browser).getLastLoadedUrl();
        assertTrue(refused, refused.startsWith(Util.URL_G + "intitle"));
        server.refuseSearch = false;
        // The page is fetched after the refusal ends and handed to the JavaScript interface, as
        // the WebView would; that dismisses the dialog and starts the parsing.
        search.new MyJavaScriptInterface().processHTML(GoogleCrawler.getSearchContent(refused));
        assertTrue(shadowOf(search.dialog).hasBeenDismissed());
        Run.until(() -> search.isStopped);
        assertEquals("Heat 1995.mp4", name(0));
    }

    @Test
    public void latestDownloadsListWhatWasSaved() {
        open();
        // With nothing saved, only a toast and the form appear; after one saved entry, the list
        // shows its decoded name and shows 204800 bytes as 204.8 kB.
        shadowOf(search).clickMenuItem(R.id.list);
        Run.until(() -> search.findViewById(R.id.butSearch) != null);
        assertEquals("Latest Downloads List Not Available!", ShadowToast.getTextOfLatestToast());
        server.saved.add(Map.of("url", server.base + "/music/Ring%20My%20Bell.mp3", "size", "204800"));
        shadowOf(search).clickMenuItem(R.id.list);
        Run.until(() -> search.isStopped);
        assertEquals("Ring My Bell.mp3", name(0));
        assertEquals("204.8 kB", ((Search.Download) results().getItemAtPosition(0)).size);
    }

    @Test
    public void resultActions() {
        // 5000 available blocks fit the 3670016-byte file, but the 500 set later do not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 5000, 5000);
        open();
        searchFor("Heat 1995");
        String url = ((Search.Download) results().getItemAtPosition(0)).url;

        // Each tap on a result opens a dialog whose rows are download here, open elsewhere and
        // copy link.
        results().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 0, 0);
        Intent download = shadowOf(search).getNextStartedActivity();
        // Downloading here sends a VIEW intent that resolves to Main, then reports the url, size
        // and filtered query to the server.
        assertEquals(url, download.getDataString());
        assertEquals(Main.class.getName(), search.getPackageManager().resolveActivity(download, 0).activityInfo.name);
        Run.until(() -> server.saved.size() == 1);
        assertEquals(Map.of("url", url, "size", "3670016", "query", "heat 1995"), server.saved.get(0));

        results().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 1, 1);
        Intent thirdParty = shadowOf(search).getNextStartedActivity();
        assertEquals(url, thirdParty.getDataString());
        // No package is set, so any app able to view the URL may take it.
        assertNull(thirdParty.getPackage());

        results().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 2, 2);
        ClipboardManager clipboard = (ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link Copied!", ShadowToast.getTextOfLatestToast());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 500, 500);
        results().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 0, 0);
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals("Phone don't have enough free space to download this file!", message.getText().toString());
        // Too little space shows a message dialog instead, and no activity starts.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void otherVersionAsksForUpdate() {
        // Any version but 3 makes needUpdate true, so Search shows a dialog instead of searching,
        // and its positive button opens the market link.
        server.version = "4";
        open();
        Run.until(search::needUpdate);
        type("heat");
        search.findViewById(R.id.butSearch).performClick();
        assertTrue(search.tasks.isEmpty());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One idle pass runs what the button posted.
        Run.until(() -> true);
        assertEquals("market://details?id=com.alpha.easydownload", shadowOf(search).getNextStartedActivity().getDataString());
        // From here on, unresolved intents fail to start, so openUpdate finds no market app and
        // shows a toast.
        shadowOf(search.getApplication()).checkActivities(true);
        search.openUpdate();
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsTipsAndPolicy() throws Exception {
        open();
        shadowOf(search).clickMenuItem(R.id.tips);
        assertTrue(dialog().isShowing());
        search.getAssets().open("tips.html").close();
        shadowOf(search).clickMenuItem(R.id.policy);
        assertEquals(Policy.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
