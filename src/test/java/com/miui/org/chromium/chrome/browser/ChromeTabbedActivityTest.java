/*
 * Drives ChromeTabbedActivity under Robolectric with the main looper paused, so posted work runs
 * only when a step calls idle(). Before each test, setUp resets static state tied to the previous
 * Application and stores first-run consent. Activities are started either directly or from the
 * intent that ChromeLauncherActivity forwards. Intents the window starts for itself are resolved
 * and handed back through newIntent. Page loads are simulated by calling the WebViewClient
 * callbacks on the web view that last received a URL.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.document.ChromeLauncherActivity;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.privacy.UserExperienceProgram;
import com.miui.org.chromium.chrome.browser.slots.SlotManager;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarLayout;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The browser from its start: the launcher opens the tabbed window on its home page; an address
 * from another app, one typed in the address bar and a web search open in a tab; the bottom bar
 * goes back and forward and stops a load, F5 reloads; the overview opens, switches, closes and
 * keeps incognito tabs; tabs come back after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChromeTabbedActivityTest {
    private Application app;
    /**
     * Set by start(); tearDown uses it, and null means there is no activity to run down.
     */
    private ActivityController<ChromeTabbedActivity> controller;

    /**
     * The window slots and the activity callbacks (installed at the application's start) belong to
     * one Application: Robolectric makes a new one per test, statics stay.
     */
    public static void freshSlots() throws Exception {
        // Clearing the private static instance makes the next use of SlotManager build one for the
        // current Application rather than keeping the previous test's.
        Field slots = SlotManager.class.getDeclaredField("instance");
        slots.setAccessible(true);
        slots.set(null, null);
        // Set back to false so that init(), called next, installs the activity callbacks again on
        // this test's Application.
        Field installed = AppContextHolder.class.getDeclaredField("sCallbacksInstalled");
        installed.setAccessible(true);
        installed.set(null, false);
        AppContextHolder.init();
    }

    /** What "Start browsing" and "Not now" store on the first start. */
    public static void passFirstRun() {
        // All three are stored before any activity starts, so the window opens directly on the
        // browser instead of the first-run screens.
        PrivacyManager.getInstance().agree();
        KvPrefs.setNeedShowGuidePage(false);
        UserExperienceProgram.getInstance().setEnabled(false);
    }

    @Before
    public void setUp() throws Exception {
        // The Application is fetched first so that freshSlots binds the callbacks to this test's
        // instance.
        app = RuntimeEnvironment.getApplication();
        freshSlots();
        passFirstRun();
    }

    @After
    public void tearDown() {
        // Tests that fail before start() leave this null, so nothing is torn down.
        if (controller != null) {
            // Android's lifecycle order; idle() then runs work posted during shutdown while this
            // test's Application is still current.
            controller.pause().stop().destroy();
            idle();
        }
    }

    /**
     * Advances the paused clock by 20 × 50 ms, one second in total, in small steps. Tasks posted
     * by earlier tasks with short delays therefore also run, while anything delayed beyond one
     * second stays pending.
     */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private ChromeTabbedActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the window visible; idle() then
        // lets the work those callbacks posted finish.
        controller = Robolectric.buildActivity(ChromeTabbedActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The launcher entry, as the system starts it: it hands the intent on and finishes. */
    private Intent fromLauncher(Intent intent) {
        // Only create() is needed, because the launcher forwards its intent and finishes from
        // onCreate.
        ChromeLauncherActivity launcher = Robolectric.buildActivity(ChromeLauncherActivity.class, intent).create().get();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent is read once.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        assertEquals(ChromeTabbedActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** An intent the app started for its own running window (singleTask): delivered as a new intent. */
    private void deliverStarted(ChromeTabbedActivity activity) {
        // A null here means the typed text started nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        // Resolved against the manifest: exactly one handler, the tabbed activity, must accept it,
        // as the system would require before routing it.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(next, 0);
        assertEquals(1, handlers.size());
        assertEquals(ChromeTabbedActivity.class.getName(), handlers.get(0).activityInfo.name);
        // Delivered to the running instance instead of creating a second window, which is how a
        // singleTask activity receives it.
        controller.newIntent(next);
        idle();
    }

    /** The web view told to load last in the tab: the shown one, else the one waiting to show. */
    private static WebView loadingView(Tab tab) {
        // A new navigation can put a web view in the pending slot before it is shown. In that case
        // the current view still holds the old page or the home view, so the pending one is
        // preferred.
        WebView pending = (WebView) ((MiWebViewGroup) tab.getView()).getPendingWebView();
        // With nothing pending, the current view must be a WebView; on the home page this cast
        // throws.
        return pending != null ? pending : (WebView) tab.getCurrentView();
    }

    /** What the real web view reports for a page: it starts, then finishes. */
    private static WebView loadPage(Tab tab) {
        WebView webView = loadingView(tab);
        // The URL passed is the one last given to loadUrl. idle() between the two callbacks lets
        // the app handle the page start before the finish arrives.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        idle();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
        return webView;
    }

    private static String addressBar(ChromeTabbedActivity activity) {
        return ((EditText) activity.findViewById(R.id.url_bar)).getText().toString();
    }

    /** The Tabs button of the bottom bar shown: the web page's or the home page's. */
    private static void openOverview(ChromeTabbedActivity activity) {
        // findViewById may return null when the web page's bar is not in the hierarchy, hence the
        // null check before isShown.
        View web = activity.findViewById(R.id.tab_switcher_button);
        // R.id.tab is the home page's Tabs button.
        click(activity, web != null && web.isShown() ? R.id.tab_switcher_button : R.id.tab);
        assertTrue(activity.isOverviewVisible());
    }

    private static void click(ChromeTabbedActivity activity, int id) {
        View view = activity.findViewById(id);
        // A hidden view fails here rather than being clicked through.
        assertTrue(view.isShown());
        // performClick returns true only when a click listener ran.
        assertTrue(view.performClick());
        idle();
    }

    /** Types the address into the bar and presses Enter, as the keyboard sends it. */
    private static void typeAndGo(ChromeTabbedActivity activity, String text) {
        EditText urlBar = activity.findViewById(R.id.url_bar);
        // Enter is sent as a key down followed by a key up, so a handler reacting to either action
        // sees it.
        urlBar.setText(text);
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void launcherOpensTheBrowserOnItsHomePage() {
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        // A launcher start yields exactly one tab, showing the shared home view with an empty
        // address bar.
        assertEquals(1, activity.getTabModel().getCount());
        Tab tab = activity.getCurrentTab();
        assertSame(activity.getHomeView(), tab.getCurrentView());
        assertEquals("", addressBar(activity));
    }

    @Test
    public void theHomeBarsSearchButtonPutsTheFocusInTheAddressBar() {
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        // The button shows on the incognito home page; its click is the same in either.
        assertTrue(activity.findViewById(R.id.search).performClick());
        idle();
        // Checked after idle(), because the focus request may be posted.
        assertTrue(activity.findViewById(R.id.url_bar).hasFocus());
    }

    @Test
    public void anAddressFromAnotherAppOpensInATabAndShowsInTheBar() {
        String url = "https://pages.browser.example/article.html";
        ChromeTabbedActivity activity = start(fromLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));

        Tab tab = activity.getCurrentTab();
        // The web view replaces the home view only once the page reports started and finished.
        WebView webView = loadPage(tab);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertSame(webView, tab.getCurrentView());
        assertEquals(url, tab.getUrl());
        assertEquals(url, addressBar(activity));
    }

    @Test
    public void anAddressTypedInTheAddressBarOpensInTheCurrentTab() {
        ChromeTabbedActivity activity = start(new Intent(app, ChromeTabbedActivity.class));
        Tab tab = activity.getCurrentTab();

        // Typed without a scheme; the app starts an intent to its own window, which deliverStarted
        // hands back.
        typeAndGo(activity, "pages.browser.example/typed.html");
        deliverStarted(activity);

        // The typed address reuses the current tab instead of opening another.
        assertSame(tab, activity.getCurrentTab());
        WebView webView = loadPage(tab);
        assertEquals("http://pages.browser.example/typed.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("pages.browser.example/typed.html", addressBar(activity));
        // The page's bottom bar takes the home page's place.
        assertTrue(activity.findViewById(R.id.tab_switcher_button).isShown());
        assertFalse(activity.findViewById(R.id.tab).isShown());
    }

    @Test
    public void aWebSearchSearchesWithTheChosenEngine() {
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "robolectric shadows");
        ChromeTabbedActivity activity = start(fromLauncher(search));

        // The expectation is built from whichever engine the preferences hold, so the test does
        // not depend on the engine; the message shows the value if it is not a URL.
        String expected = BrowserPreferences.getInstance().getSearchEngineInstance().getSearchUrl("robolectric shadows");
        assertTrue(expected, expected.startsWith("http"));
        // loadingView is used because the search page has not reported loading, so its web view
        // may still be pending.
        assertEquals(expected, shadowOf(loadingView(activity.getCurrentTab())).getLastLoadedUrl());

        // Words typed in the address bar are searched for the same way.
        typeAndGo(activity, "tabs and windows");
        deliverStarted(activity);
        assertEquals(BrowserPreferences.getInstance().getSearchEngineInstance().getSearchUrl("tabs and windows"),
                shadowOf(loadingView(activity.getCurrentTab())).getLastLoadedUrl());
    }

    @Test
    public void theBottomBarGoesBackForwardAndStopsAndF5Reloads() {
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.browser.example/"))));
        Tab tab = activity.getCurrentTab();
        WebView first = loadPage(tab);
        typeAndGo(activity, "https://b.browser.example/");
        deliverStarted(activity);
        WebView second = loadPage(tab);
        // Each navigation in the tab gets its own WebView, so back and forward swap views instead
        // of moving within one view's history.
        assertNotSame(first, second);
        assertEquals("https://b.browser.example/", addressBar(activity));

        click(activity, R.id.back_button);
        assertSame(first, tab.getCurrentView());
        assertEquals("https://a.browser.example/", tab.getUrl());

        click(activity, R.id.forward_button);
        assertSame(second, tab.getCurrentView());
        assertEquals("https://b.browser.example/", tab.getUrl());

        // Only the key down is dispatched; one reload on the second view is expected from it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        assertEquals(1, shadowOf(second).getReloadInvocations());

        // While a page loads, the forward slot is the stop button.
        ToolbarLayout toolbar = activity.findViewById(R.id.toolbar);
        // A start without a finish leaves the page loading, which turns on the toolbar's loading
        // animation.
        shadowOf(second).getWebViewClient().onPageStarted(second, "https://b.browser.example/", null);
        idle();
        assertTrue(toolbar.isLoadingAnimating());
        // controller_pending is the stop button shown in the forward slot while loading.
        click(activity, R.id.controller_pending);
        assertFalse(toolbar.isLoadingAnimating());
    }

    @Test
    public void backGoesToTheHomePageThenAsksOnceBeforeExiting() {
        // The user has been through the home page's download guide (its first back closes it).
        KvPrefs.putBooleanValue("key_need_show", false);
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        Tab tab = activity.getCurrentTab();
        typeAndGo(activity, "https://a.browser.example/");
        deliverStarted(activity);
        WebView first = loadPage(tab);

        // From a web page, back returns the same tab to the home view and clears the bar.
        pressBack(activity);
        assertSame(activity.getHomeView(), tab.getCurrentView());
        assertEquals("", addressBar(activity));
        assertFalse(activity.isFinishing());

        // No history left: the first press only warns, the second one within three seconds exits.
        pressBack(activity);
        // The warning is read from the latest toast shown.
        assertEquals(app.getString(R.string.exit_on_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
        // Exiting through back closes every tab in both modes.
        assertEquals(0, activity.getTabModelSelector().getTotalTabCount());
        assertNotSame(first, tab.getCurrentView());
    }

    /** The system's back (button or gesture). */
    private static void pressBack(ChromeTabbedActivity activity) {
        activity.onBackPressed();
        idle();
    }

    @Test
    public void theOverviewOpensSwitchesClosesAndKeepsIncognitoTabs() {
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://first.browser.example/"))));
        TabModel model = activity.getTabModel();
        Tab first = activity.getCurrentTab();
        loadPage(first);

        openOverview(activity);
        // New tab from the overview adds a tab on the home view and makes it current.
        click(activity, R.id.newtab_button);
        assertEquals(2, model.getCount());
        Tab second = activity.getCurrentTab();
        assertNotSame(first, second);
        assertSame(activity.getHomeView(), second.getCurrentView());

        // Back to the first tab through its card in the overview.
        openOverview(activity);
        // Cards are matched by tab identity anywhere under the overview's content view.
        View card = cardOf(activity, first);
        card.performClick();
        idle();
        assertSame(first, activity.getCurrentTab());

        // Its card's Close button closes it.
        openOverview(activity);
        cardOf(activity, first).findViewById(R.id.nav_tab_close).performClick();
        idle();
        assertEquals(1, model.getCount());
        // -1 from indexOf shows the tab was removed from the model, not just hidden.
        assertEquals(-1, model.indexOf(first));

        // The mode switch turns to incognito browsing: new tabs are incognito and the window
        // can't be captured, until it is switched off again.
        click(activity, R.id.mode_icon);
        assertTrue(activity.getTabModelSelector().isIncognitoSelected());
        click(activity, R.id.newtab_button);
        Tab incognito = activity.getCurrentTab();
        assertTrue(incognito.isIncognitoEnabled());
        // Two tabs in total: the remaining normal tab plus the new incognito one.
        assertEquals(2, activity.getTabModelSelector().getTotalTabCount());
        // FLAG_SECURE is tested as a bit in the window's flags; set means the window can't be
        // captured.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Each mode's overview lists its own tabs.
        openOverview(activity);
        cardOf(activity, incognito);
        // findCard returns null rather than failing, so it can show that a card is absent.
        assertNull(findCard(activity.findViewById(R.id.nav_screen_content), second));
        click(activity, R.id.mode_icon);
        assertFalse(activity.getTabModelSelector().isIncognitoSelected());
        assertFalse(second.isIncognitoEnabled());
        cardOf(activity, second);
        assertNull(findCard(activity.findViewById(R.id.nav_screen_content), incognito));
        // Switching back to normal browsing clears the FLAG_SECURE bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0);
    }

    @Test
    public void clearingAllIncognitoTabsStaysIncognito() {
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://first.browser.example/"))));
        loadPage(activity.getCurrentTab());
        openOverview(activity);
        click(activity, R.id.mode_icon);
        // Two incognito tabs are opened, each from the overview, before the mode's tabs are
        // cleared.
        click(activity, R.id.newtab_button);
        openOverview(activity);
        click(activity, R.id.newtab_button);

        // The overview's hint: the first tap opens it, the second clears the mode's tabs.
        openOverview(activity);
        click(activity, R.id.action_textview);
        click(activity, R.id.action_textview);

        // After clearing, the mode stays incognito and the current tab is an incognito one.
        assertTrue(activity.getTabModelSelector().isIncognitoSelected());
        assertTrue(activity.getCurrentTab().isIncognitoEnabled());
    }

    private static View cardOf(ChromeTabbedActivity activity, Tab tab) {
        View overview = activity.findViewById(R.id.nav_screen_content);
        View found = findCard(overview, tab);
        assertNotNull("no card for the tab in the overview", found);
        return found;
    }

    private static View findCard(View view, Tab tab) {
        // Depth-first search in child order: it returns the first NavTabView whose tab is the same
        // object, or null when no such view exists.
        if (view instanceof com.miui.org.chromium.chrome.browser.navscreen.NavTabView
                && ((com.miui.org.chromium.chrome.browser.navscreen.NavTabView) view).getTab() == tab) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCard(group.getChildAt(i), tab);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tabsComeBackAfterARestart() {
        ChromeTabbedActivity activity = start(fromLauncher(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://kept.browser.example/"))));
        loadPage(activity.getCurrentTab());
        openOverview(activity);
        click(activity, R.id.newtab_button);
        assertEquals(2, activity.getTabModel().getCount());
        // The tabs must outlive the activity's destroy to come back below.
        controller.pause().stop().destroy();
        idle();

        // Cleared so that if the restart fails, tearDown does not run the destroyed controller
        // down again.
        controller = null;
        ChromeTabbedActivity restarted = start(fromLauncher(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        TabModel model = restarted.getTabModel();
        assertEquals(2, model.getCount());
        // The restored tabs keep their order: the first page is still at index 0.
        assertEquals("https://kept.browser.example/", model.getTabAt(0).getUrl());
    }
}
