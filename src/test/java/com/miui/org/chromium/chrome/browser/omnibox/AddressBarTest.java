/*
 * Drives the address bar of a full browser window opened on the new-tab page. Tests type into
 * UrlBar and read the suggestion popup that Robolectric records as the latest PopupWindow. Site
 * suggestions come from a MockWebServer whose URL replaces ApiUrls.siteAutocompleteUrl for the
 * test and is put back in tearDown; its bodies are encrypted with CryptoUtil before being served.
 * Singletons holding a suggestion wrapper, row factory or engine data are cleared by reflection so
 * that each test builds them anew. Background work is awaited by polling loops bounded by TRIES,
 * idling the paused looper between sleeps. Opened results are checked by replaying the
 * ACTION_SEARCH intent into the window and reading what the tab loads.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.datacache.SearchEngineDataUpdater;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.HistoryStore;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestItem;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionViewBookmarks;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionViewFactory;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionViewItem;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionViewOfficalWebsite;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionWrapper;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The address bar of the browser window: typed text shows suggestions (the search history and the
 * suggestion server, a local stub); picking one or pressing Go opens it; an address opens as an
 * address and a phrase is searched with the chosen engine.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddressBarTest {
    /** Polls of 50 ms that a background worker gets (30 s): a loaded machine may be slow. */
    private static final int TRIES = 600;
    /**
     * Serves the site-autocomplete replies; each test enqueues at most one.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Saved in setUp and written back in tearDown, because siteAutocompleteUrl is a static field
     * shared by every test in the run.
     */
    private String originalAutocompleteUrl;
    private BrowserWindow window;

    @Before
    public void setUp() throws Exception {
        // A new Application per test: the suggestion wrapper (made once, and the one that sets itself
        // as the listener of the suggestion providers) is made afresh for this one.
        Field wrapper = SuggestionWrapper.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its access; for a static field
        // the first argument of set, the receiver, is ignored.
        wrapper.setAccessible(true);
        wrapper.set(null, null);
        // So is the row factory, which keeps the websites and bookmarks row of this Application's list.
        Field factory = SuggestionViewFactory.class.getDeclaredField("instance");
        factory.setAccessible(true);
        factory.set(null, null);
        server.start();
        originalAutocompleteUrl = ApiUrls.siteAutocompleteUrl;
        // Points the bar's site lookups at the mock server for this test only.
        ApiUrls.siteAutocompleteUrl = server.url("/browser/sbox/v1/site/autocomplete").toString();
        window = new BrowserWindow("mi-native://newtab/");
    }

    @After
    public void tearDown() throws Exception {
        window.close();
        ApiUrls.siteAutocompleteUrl = originalAutocompleteUrl;
        server.shutdown();
    }

    private UrlBar urlBar() {
        UrlBar bar = window.activity.findViewById(R.id.url_bar);
        assertNotNull(bar);
        return bar;
    }

    private UrlBar type(String text) {
        UrlBar bar = urlBar();
        // The bar is clicked and focused, then the looper is idled, so that focus handling has run
        // before text goes in. The assert catches a bar that refused focus.
        bar.performClick();
        bar.requestFocus();
        BrowserWindow.idle();
        assertTrue("the address field takes the focus", bar.hasFocus());
        // append adds after any existing text, as typed keys would, rather than replacing it.
        bar.append(text);
        return bar;
    }

    /** The rows of the suggestion list, once the workers have answered. */
    private List<SuggestItem> suggestions(String title) throws InterruptedException {
        List<SuggestItem> rows = new ArrayList<>();
        // Each round rebuilds rows from scratch and returns as soon as a row with the given title
        // appears. On timeout it returns the last rows read, possibly empty, for the caller's
        // asserts to report.
        for (int i = 0; i < TRIES; i++) {
            BrowserWindow.idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            rows.clear();
            // The popup may not exist yet or may hold another view, so each condition is checked
            // before the cast.
            if (popup != null && popup.isShowing() && popup.getContentView() instanceof ListView) {
                ListAdapter adapter = ((ListView) popup.getContentView()).getAdapter();
                for (int p = 0; p < adapter.getCount(); p++) {
                    rows.add((SuggestItem) adapter.getItem(p));
                }
                for (SuggestItem row : rows) {
                    if (title.equals(row.title)) return rows;
                }
            }
            Thread.sleep(50);
        }
        return rows;
    }

    /** The search intent the bar sent to the browser window, delivered as the system delivers it. */
    private String openedUrl() {
        Intent sent = shadowOf(window.activity).getNextStartedActivity();
        assertNotNull("the address bar sent nothing", sent);
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        // newIntent delivers the bar's ACTION_SEARCH back to the same activity, which loads the
        // target into the tab.
        window.controller.newIntent(sent);
        BrowserWindow.idle();
        Tab tab = window.tab();
        // A load may still sit on a pending web view that hasn't been swapped in yet; its last
        // loaded URL is read first, and otherwise the tab's own URL.
        WebView pending = (WebView) ((MiWebViewGroup) tab.getView()).getPendingWebView();
        if (pending != null) {
            return shadowOf(pending).getLastLoadedUrl();
        }
        return tab.getUrl();
    }

    @Test
    public void typedTextShowsTheSearchHistoryAndTheServersSites() throws Exception {
        HistoryStore.addEntry(RuntimeEnvironment.getApplication(), "youtube music");
        // The record is written in the background: typed before it is there, the bar wouldn't find it.
        for (int i = 0; i < TRIES && HistoryStore.getHistoryItems(RuntimeEnvironment.getApplication()).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The body is encrypted JSON naming one site with status 0.
        server.enqueue(new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY",
                "{\"sites\":[{\"title\":\"YouTube\",\"url\":\"https://m.youtube.com/\"}],\"status\":0}")));

        type("you");
        // Waits for the server-supplied row; the history row is then checked in the same list.
        List<SuggestItem> rows = suggestions("YouTube");

        List<String> titles = new ArrayList<>();
        for (SuggestItem row : rows) titles.add(row.title);
        assertTrue(titles.toString(), titles.contains("youtube music"));
        assertTrue(titles.toString(), titles.contains("YouTube"));
        assertNull("typing opens nothing", window.nextStarted());
    }

    @Test
    public void offlineTypedTextShowsTheSearchHistory() throws Exception {
        HistoryStore.addEntry(RuntimeEnvironment.getApplication(), "youtube music");
        for (int i = 0; i < TRIES && HistoryStore.getHistoryItems(RuntimeEnvironment.getApplication()).isEmpty(); i++) {
            Thread.sleep(50);
        }
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline, so only local history can
        // fill the list.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        type("you");
        List<String> titles = new ArrayList<>();
        // Waits on the history row itself, because no server row can arrive.
        for (SuggestItem row : suggestions("youtube music")) titles.add(row.title);
        assertTrue(titles.toString(), titles.contains("youtube music"));
    }

    @Test
    public void theEmptyBarsBookmarksPageOpensABookmark() throws Exception {
        type("");
        // The list fills the window under the bar, and its websites and bookmarks row that height: the
        // bookmarks page shows.
        SuggestionViewBookmarks bookmarks = null;
        // Polls until the popup's content holds a SuggestionViewBookmarks anywhere in its tree.
        for (int i = 0; i < TRIES && bookmarks == null; i++) {
            BrowserWindow.idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                bookmarks = BrowserWindow.find(popup.getContentView(), SuggestionViewBookmarks.class);
            }
            Thread.sleep(50);
        }
        assertNotNull("no bookmarks page", bookmarks);
        assertTrue(bookmarks.getHeight() > 0);
        // A bookmark added while the page is there joins it.
        BookmarkDatabase.addBookmark(RuntimeEnvironment.getApplication(), false, "https://news.example/today", "Today", null, 1L);
        BrowserWindow.idle();
        // The page's adapter must pick up the new bookmark without retyping; one add gives a count
        // of 1.
        assertEquals(1, bookmarks.getAdapter().getCount());
        // Laid out by hand at 720 by 1280 so the list creates child views; performItemClick needs
        // child 0 to exist.
        bookmarks.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        bookmarks.layout(0, 0, 720, 1280);
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, bookmarks.getItemIdAtPosition(0));
        BrowserWindow.idle();

        assertEquals("https://news.example/today", openedUrl());
    }

    @Test
    public void pickingASuggestedSiteOpensIt() throws Exception {
        server.enqueue(new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY",
                "{\"sites\":[{\"title\":\"Wikipedia\",\"url\":\"https://en.m.wikipedia.org/\"}],\"status\":0}")));
        type("wiki");
        suggestions("Wikipedia");

        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            if ("Wikipedia".equals(((SuggestItem) list.getAdapter().getItem(i)).title)) {
                // The row as the list shows it.
                row = list.getAdapter().getView(i, null, list);
            }
        }
        assertNotNull("no Wikipedia row", row);
        // Clicking the row view runs its own click handler, the same one a tap on the visible row
        // would run.
        row.performClick();
        BrowserWindow.idle();

        assertEquals("https://en.m.wikipedia.org/", openedUrl());
    }

    @Test
    public void aBracketTypedKeyByKeyStaysAsTyped() {
        UrlBar bar = type("");
        // One character per append mimics key-by-key input; the bar must not add or complete a
        // closing bracket, leaving exactly f(x).
        for (char c : "f(x)".toCharArray()) {
            bar.append(String.valueOf(c));
        }
        BrowserWindow.idle();

        assertEquals("f(x)", bar.getText().toString());
    }

    @Test
    public void aTypedAddressOpensAsAnAddress() {
        UrlBar bar = type("news.browser.example/today");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);

        assertEquals("http://news.browser.example/today", openedUrl());
    }

    @Test
    public void aPhraseIsSearchedWithTheChosenEngine() throws Exception {
        // A new Application per test: the engine data is read through this one.
        Field provider = SearchEngineDataProvider.class.getDeclaredField("instance");
        provider.setAccessible(true);
        provider.set(null, null);
        // The engine list comes from the engine data update; the settings list sets the choice.
        assertTrue(SearchEngineDataUpdater.getInstance().applyRemoteUpdate(RuntimeEnvironment.getApplication(),
                "{\"data\":{\"bing\":{\"label\":\"bing\",\"title\":\"Bing\",\"encoding\":\"UTF-8\","
                        + "\"search_uri\":\"https://www.bing.com/search?q={searchTerms}\",\"suggest_uri\":\"\"}},"
                        + "\"search_engines\":[\"bing\"]}"));
        assertEquals("bing", SearchEngineDataProvider.getInstance(RuntimeEnvironment.getApplication()).getSearchEngines()[0]);
        // The label set here is the one the previous assert found first in the engine list.
        BrowserPreferences.getInstance().setSearchEngine("bing");
        UrlBar bar = type("cheap flights");
        // ENTER down and up are both dispatched, as a hardware key would send them.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        // The phrase replaces {searchTerms} in the engine's search_uri, with its space encoded as
        // a plus sign.
        assertEquals("https://www.bing.com/search?q=cheap+flights", openedUrl());
        // What was searched is kept in the search history.
        assertEquals("cheap flights", HistoryStore.getHistoryItems(RuntimeEnvironment.getApplication()).get(0).title);
    }
    @Test
    public void theClearButtonOfTheSearchHistoryEmptiesIt() throws Exception {
        HistoryStore.addEntry(RuntimeEnvironment.getApplication(), "old search");
        // The record is written in the background: the empty bar reads the history once, when it is typed in.
        for (int i = 0; i < TRIES && HistoryStore.getHistoryItems(RuntimeEnvironment.getApplication()).isEmpty(); i++) {
            Thread.sleep(50);
        }
        type("");
        // The empty bar shows the search history row, with its clear button after the records.
        View clear = null;
        for (int i = 0; i < TRIES && clear == null; i++) {
            BrowserWindow.idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing() && popup.getContentView() instanceof ListView) {
                ListView list = (ListView) popup.getContentView();
                for (int p = 0; p < list.getAdapter().getCount() && clear == null; p++) {
                    // Rows of type history make up the search-history row; the clear control is
                    // taken as the parent of the text view inside a freshly made view of that row.
                    if ("history".equals(((SuggestItem) list.getAdapter().getItem(p)).type)) {
                        View text = list.getAdapter().getView(p, null, list).findViewById(R.id.text);
                        clear = text == null ? null : (View) text.getParent();
                    }
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no search history row with a clear button", clear);
        clear.performClick();

        // The rows go in the background.
        for (int i = 0; i < TRIES && !HistoryStore.getHistoryItems(RuntimeEnvironment.getApplication()).isEmpty(); i++) {
            BrowserWindow.idle();
            Thread.sleep(50);
        }
        assertTrue(HistoryStore.getHistoryItems(RuntimeEnvironment.getApplication()).isEmpty());
    }

    private static SuggestItem labelled(String... labels) {
        // Every labelled item shares one title, address and type; only the label texts vary, with
        // one Label per argument.
        SuggestItem item = new SuggestItem("Harbour news", "https://harbour.example/", "official");
        item.labels = new SuggestItem.Label[labels.length];
        for (int i = 0; i < labels.length; i++) {
            item.labels[i] = new SuggestItem.Label();
            item.labels[i].text = labels[i];
        }
        return item;
    }

    private static int shown(android.view.ViewGroup row, String text) {
        // Counts direct TextView children with exactly this text, so a duplicate label left by a
        // second bind counts 2.
        int n = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) n++;
        }
        return n;
    }

    @Test
    public void aRecycledRowShowsItsLabelsOnce() {
        SuggestionViewItem row = new SuggestionViewItem(window.activity);
        // Binding the same item twice is what a recycled row goes through; the labels must be
        // replaced, not added to.
        row.bind(labelled("Official"));
        row.bind(labelled("Official"));
        assertEquals(1, shown(row, "Official"));
    }

    @Test
    public void anOfficialSitesRowPutsItsLabelsSideBySide() {
        SuggestionViewOfficalWebsite row = new SuggestionViewOfficalWebsite(window.activity);
        row.bind(labelled("Official", "Verified"));
        // A height spec of 0 is UNSPECIFIED with size 0, so the row takes the height its content
        // needs.
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, 720, row.getMeasuredHeight());
        // Children 2 and 3 are read as the two label views; the first must end at or before the
        // second begins, so they sit side by side rather than overlap or stack.
        View first = row.getChildAt(2), second = row.getChildAt(3);
        assertTrue(first.getRight() + " <= " + second.getLeft(), first.getRight() <= second.getLeft());
    }

    @Test
    public void anOfficialSitesRowReboundWithoutLinksFitsItsItem() {
        SuggestionViewOfficalWebsite row = new SuggestionViewOfficalWebsite(window.activity);
        SuggestItem item = labelled();
        // The first item carries one activity link. After rebinding to an item with none, the row
        // must measure the same height as a fresh row bound only to that item.
        item.activityUrls = new SuggestItem.CommonUrl[] {new SuggestItem.CommonUrl()};
        item.activityUrls[0].text = "Timetable";
        row.bind(item);
        row.bind(labelled());
        SuggestionViewOfficalWebsite fresh = new SuggestionViewOfficalWebsite(window.activity);
        fresh.bind(labelled());
        int spec = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        row.measure(spec, 0);
        fresh.measure(spec, 0);
        assertEquals(fresh.getMeasuredHeight(), row.getMeasuredHeight());
    }
}
