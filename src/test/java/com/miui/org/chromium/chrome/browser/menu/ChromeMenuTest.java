/*
 * Exercises the browser's main menu and bar buttons against a full ChromeTabbedActivity that
 * BrowserWindow builds with PAGE in one tab. The looper runs in PAUSED mode, so a tap is followed
 * by an idle through BrowserWindow before state is read, and the tests treat a null from shown as
 * the view not being up. Results are checked where they land: started intents, BrowserPreferences
 * values, the web view's user agent, the bookmark database and the tab model. setUp builds a new
 * window for each test and tearDown closes it.
 */
package com.miui.org.chromium.chrome.browser.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.FindOnPageBar;
import com.miui.org.chromium.chrome.browser.bookmark.BookmarkAndHistoryActivity;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;




/**
 * The main menu from the start: a page opened in a tab, the bottom bar's menu button opens the
 * menu, and each row or icon does its job on the tab, the settings or another screen; the bars'
 * other buttons beside it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChromeMenuTest {
    /**
     * An address on the reserved example domain; the night-mode, share and bookmark tests compare
     * against it verbatim.
     */
    private static final String PAGE = "https://pages.browser.example/article.html";
    private Application app;
    private BrowserWindow window;
    private ChromeTabbedActivity activity;

    @Before
    public void setUp() throws Exception {
        window = new BrowserWindow(PAGE);
        activity = window.activity;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        window.close();
    }

    /**
     * These helpers forward to BrowserWindow; openMenu alone adds a check of its own.
     */
    private static void idle() {
        BrowserWindow.idle();
    }

    private Tab tab() {
        return window.tab();
    }

    private WebView webView() {
        return window.webView();
    }

    private View shown(int id) {
        return window.shown(id);
    }

    private void openMenu() {
        // The bottom bar's menu button has the id bookmark_selector. The menu_group assertion
        // makes a test fail at opening rather than at a later row.
        window.tap(R.id.bookmark_selector);
        assertNotNull("the menu is open", shown(R.id.menu_group));
    }

    private void tap(int id) {
        window.tap(id);
    }

    private Intent nextStarted() {
        return window.nextStarted();
    }

    @Test
    public void menuButtonOpensTheMenuAndBackClosesIt() {
        openMenu();
        assertNotNull(shown(R.id.menu_bookmarks_history));
        assertNotNull(shown(R.id.menu_find_in_page));
        assertNotNull(shown(R.id.menu_settings));

        // Back with the menu open closes only the menu; the activity must not finish.
        activity.onBackPressed();
        idle();
        assertNull(shown(R.id.menu_group));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAddressBarsMenuButtonOpensTheSameMenu() {
        tap(R.id.more_menu);
        assertNotNull("the menu is open", shown(R.id.menu_group));
    }

    @Test
    public void theWebBarsDownloadsButtonOpensTheDownloadsTab() {
        tap(R.id.download_btn);
        Intent downloads = nextStarted();
        // Downloads open as a newtab address with tabIdx=3, sent to the Main component.
        assertEquals("mi-native://newtab/?tabIdx=3", downloads.getDataString());
        assertEquals("com.miui.android.apps.chrome.Main", downloads.getComponent().getClassName());
    }

    @Test
    public void bookmarksAndHistoryOpensTheirScreen() {
        openMenu();
        tap(R.id.menu_bookmarks_history);
        assertNull("a plain row closes the menu", shown(R.id.menu_group));
        assertEquals(BookmarkAndHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        openMenu();
        tap(R.id.menu_settings);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BrowserSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings is started for a result with request code 3.
        assertEquals(3, started.requestCode);
    }

    @Test
    public void switchRowsChangeTheSettingsAndKeepTheMenuOpen() {
        BrowserPreferences prefs = BrowserPreferences.getInstance();
        openMenu();

        // A switch row toggles its preference and its selected state but leaves the menu open,
        // unlike the plain rows.
        tap(R.id.menu_data_saver);
        assertTrue(prefs.isUseSaveBandwidthMode());
        assertTrue(shown(R.id.menu_data_saver).isSelected());
        assertNotNull("a switch row keeps the menu open", shown(R.id.menu_group));

        // The agent string is captured before the toggle so that both directions can be compared:
        // type 1 must change it, and type 0 must restore this exact value.
        String mobileAgent = webView().getSettings().getUserAgentString();
        tap(R.id.menu_desktop_mode);
        assertEquals(1, prefs.getUserAgentType());
        assertTrue(shown(R.id.menu_desktop_mode).isSelected());
        assertFalse("the page's web view takes the desktop agent",
                mobileAgent.equals(webView().getSettings().getUserAgentString()));
        tap(R.id.menu_desktop_mode);
        assertEquals(0, prefs.getUserAgentType());
        assertEquals(mobileAgent, webView().getSettings().getUserAgentString());
        // Tapping the data saver row again turns the mode off: each tap toggles.
        tap(R.id.menu_data_saver);
        assertFalse(prefs.isUseSaveBandwidthMode());
    }

    @Test
    public void nightModeSwitchesInPlace() {
        openMenu();
        tap(R.id.menu_night_mode);
        idle();
        assertTrue(BrowserPreferences.getInstance().isNightReadMode());
        // The window switches its own colours; it is not rebuilt, and its page stays.
        assertFalse(activity.isDestroyed());
        assertEquals(PAGE, tab().getUrl());

        openMenu();
        // The reopened menu shows the night-mode row selected, and a second tap must turn the mode
        // off, again without destroying the activity.
        assertTrue(shown(R.id.menu_night_mode).isSelected());
        tap(R.id.menu_night_mode);
        idle();
        assertFalse(BrowserPreferences.getInstance().isNightReadMode());
        assertFalse(activity.isDestroyed());
    }

    @Test
    public void findInPageSearchesThePageAndBackClosesTheBar() {
        openMenu();
        tap(R.id.menu_find_in_page);
        assertNull(shown(R.id.menu_group));
        View bar = shown(R.id.find_query);
        assertNotNull("the find bar is up", bar);
        ((EditText) bar).setText("browser");
        idle();
        // Robolectric's web view finds nothing; the bar shows what the page's find reports.
        FindOnPageBar findBar = (FindOnPageBar) bar.getParent();
        // The arguments follow WebView.FindListener's order: active match 0, 3 matches, counting
        // done. The label shows the index plus one over the total, giving 1/3, and find_next is
        // enabled.
        findBar.onFindResultReceived(0, 3, true);
        assertEquals("1/3", ((android.widget.TextView) shown(R.id.matches)).getText().toString());
        assertTrue(shown(R.id.find_next).isEnabled());

        activity.onBackPressed();
        idle();
        assertNull(shown(R.id.find_query));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareSendsThePageAddress() {
        openMenu();
        tap(R.id.menu_share);
        Intent chooser = nextStarted();
        // Share goes through a chooser that wraps an ACTION_SEND whose text includes the page
        // address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(PAGE));
    }

    /**
     * The page's bookmark id once the background save has made it (saved), or -1 once it has removed it;
     * the add waits 300 ms for a second tap first.
     */
    private long bookmarkId(boolean saved) throws InterruptedException {
        // id starts on the side opposite to the awaited one (-1 when waiting for a save, 0 when
        // waiting for a removal), so the loop runs at least once. It stops once id != -1 equals
        // saved, or after 50 rounds of about 20 ms, and returns the last read either way.
        long id = saved ? -1 : 0;
        for (int i = 0; i < 50 && (id != -1) != saved; i++) {
            idle();
            Thread.sleep(20);
            id = BookmarkDatabase.getBookmarkId(app, PAGE);
        }
        return id;
    }

    @Test
    public void addBookmarkSavesThePage() throws Exception {
        openMenu();
        tap(R.id.menu_add_bookmark);
        // The add row saves in the background; bookmarkId polls until the database holds an id for
        // PAGE.
        assertTrue("the page is a bookmark", bookmarkId(true) != -1);
    }

    @Test
    public void theAddressBarsBookmarkButtonAddsThePageAndRemovesItAgain() throws Exception {
        // The address bar's search_button toggles: the first tap adds the bookmark, and the second
        // removes it, which bookmarkId(false) sees as -1.
        tap(R.id.search_button);
        assertTrue("the page is a bookmark", bookmarkId(true) != -1);
        tap(R.id.search_button);
        assertEquals(-1, bookmarkId(false));
    }

    @Test
    public void theAddressFieldOfAPageKeepsTheActiveTabsMargin() {
        android.view.ViewGroup.MarginLayoutParams field = (android.view.ViewGroup.MarginLayoutParams)
                activity.findViewById(R.id.location_bar_mask_container).getLayoutParams();
        // On a web page the address field's end margin must equal
        // location_bar_tool_tab_activate_margin in pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.location_bar_tool_tab_activate_margin),
                field.getMarginEnd());
    }

    @Test
    public void aMenuItemLaysItsIconAboveItsTitle() {
        MenuItemView item = new MenuItemView(activity);
        item.setImageResource(R.drawable.omnibox_menu);
        item.setText(R.string.omnibox_menu_desc);
        // The item is measured and laid out at 200 by 200 by hand, because it is not attached to a
        // window.
        item.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        item.layout(0, 0, 200, 200);
        View icon = item.getChildAt(0), title = item.getChildAt(1);
        // left plus right is 200 when the icon is centred in the 200-pixel item. For example, an
        // icon spanning 80 to 120 gives 200; one pixel of rounding is allowed.
        assertTrue(Math.abs(icon.getLeft() + icon.getRight() - 200) <= 1);
        // The icon must end at or above the title's top, so the two don't overlap.
        assertTrue(icon.getBottom() <= title.getTop());
    }

    @Test
    public void exitClosesTheTabsAndTheBrowser() {
        // With confirm-for-exit on, exit must show a dialog and leave the activity running until
        // the positive button is clicked.
        BrowserPreferences.getInstance().setConfirmForExit(true);
        openMenu();
        // The menu's exit icon has the id that read mode's grid names readmode_panel_exit.
        tap(R.id.readmode_panel_exit);
        assertNotNull("exit asks first while confirm-for-exit is on", ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the activity finishes and the tab model holds no tabs.
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.getTabModelSelector().getTotalTabCount());
    }
}
