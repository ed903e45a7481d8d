/*
 * Checks ad blocking through the WebViewClient that a real browser window installs on its
 * AdblockWebView. Each test starts from the same setup: enough fake device memory, fresh helper
 * and updater singletons, and an update record dated now. A test then builds a window and starts a
 * page, which resets the page's count. It polls until the rules have loaded and blocked a request,
 * then checks which requests pass and what the counters hold. tearDown closes the window each test
 * opened.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common_business.provider.KvPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/**
 * Ad block in a page of the browser window: sub-requests the rules match are blocked and counted,
 * an exception rule lets its request through, and each new page counts from zero.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdblockWebViewTest {
    /**
     * Serves as both the window's first address and the URL given to onPageStarted, so the started
     * page matches the loaded one.
     */
    private static final String PAGE = "https://news.browser.example/story.html";
    /**
     * Assigned by each test; it stays null if a test fails before building its window.
     */
    private BrowserWindow window;

    @Before
    public void setUp() throws Exception {
        phoneWithAdBlockRules();
    }

    /**
     * A phone that ad block runs on, with today's rules: PageJobsTest's served pages take the same start.
     */
    public static void phoneWithAdBlockRules() throws Exception {
        // A phone with the memory ad block asks for (Robolectric's default device has too little).
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Shadow values last only for this test's Application, so every setUp has to set them
        // again.
        shadowOf(am).setMemoryClass(256);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2^31 bytes, which is 2 GiB of available memory.
        memory.availMem = 2L << 30;
        shadowOf(am).setMemoryInfo(memory);
        // The helper (memory checked, rules loaded) and the rules' server status are kept once per
        // process: new ones per test, as each test has its own Application.
        for (Class<?> c : new Class<?>[]{AdblockPlusHelper.class, AdblockUpdater.class}) {
            // The lookup goes by the field name "instance", so renaming that field in either class
            // makes getDeclaredField throw and fails every test at setup.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null target is how a static field is set; the next use builds a new singleton
            // against the current test's Application.
            instance.set(null, null);
        }
        // The rules were brought up to date today in this region, as the updater records it: its
        // first run in a new region deletes the bundled rules that the helper loads at the same time.
        RuntimeEnvironment.getApplication().getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit()
                .putLong("adblock_last_update_time", System.currentTimeMillis())
                .putString("adblock_last_update_region", AppConstants.REQUEST_FLAG).commit();
    }

    @After
    public void tearDown() {
        // A test that fails before creating its window leaves this null, so the check keeps
        // tearDown from hiding the real failure.
        if (window != null) window.close();
    }

    /**
     * Builds a GET request for a sub-resource, not the main frame, with no headers, gesture or
     * redirect, so only its URL is left for the rules to judge.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The rules load in the background on first use, on the app's shared pool: asks until they have. */
    private static void assertAdBlockedOnceRulesLoad(WebViewClient client, AdblockWebView webView) throws InterruptedException {
        WebResourceResponse blocked = null;
        // Gives up after 200 tries of about 100 ms each, roughly 20 seconds, and stops at the
        // first non-null response.
        for (int i = 0; i < 200 && blocked == null; i++) {
            blocked = client.shouldInterceptRequest(webView, request("https://ads.example/banner.png"));
            if (blocked == null) {
                // Between tries the window idles and the thread sleeps, giving the background rule
                // load time to finish.
                BrowserWindow.idle();
                Thread.sleep(100);
            }
        }
        assertNotNull("the ad request was not blocked", blocked);
    }

    @Test
    public void matchedRequestsAreBlockedAndCountedPerPage() throws Exception {
        // The user's ad block switch, as the settings page sets it.
        BrowserPreferences.getInstance().setAdblockEnabled(true);
        window = new BrowserWindow(PAGE);
        AdblockWebView webView = (AdblockWebView) window.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A page has to be started before any request is checked, because each start resets the
        // count that the assertions below read.
        client.onPageStarted(webView, PAGE, null);

        // The loop counts only once: tries made before the rules loaded returned null and added
        // nothing.
        assertAdBlockedOnceRulesLoad(client, webView);
        // A null response lets the request through. The same host as the blocked banner passes
        // here under this path, as an exception rule allows.
        assertNull(client.shouldInterceptRequest(webView, request("https://ads.example/allowed/logo.png")));
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.browser.example/app.js")));
        assertNotNull(client.shouldInterceptRequest(webView, request("https://stats.doubleclick.net/pixel.gif")));
        // 2 is the banner blocked in the polling loop plus this doubleclick pixel; the two
        // requests that passed add nothing.
        assertEquals(2, webView.getTotalBlockCount());

        client.onPageStarted(webView, "https://news.browser.example/next.html", null);
        // Starting the next page sets the count back to 0 without any block having happened.
        assertEquals(0, webView.getTotalBlockCount());
    }

    @Test
    public void aFinishedPageAddsItsCountToTheTipTotal() throws Exception {
        BrowserPreferences.getInstance().setAdblockEnabled(true);
        window = new BrowserWindow(PAGE);
        // The stored total is seeded after the window is built, so 120 is the starting point that
        // the finished page adds to.
        KvPrefs.setAdblockStatisticsCounts(120);
        AdblockWebView webView = (AdblockWebView) window.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        assertAdBlockedOnceRulesLoad(client, webView);

        // The page ends through the tab's own client: its count joins the total the tip shows.
        client.onPageFinished(webView, PAGE);
        // 120 seeded plus the 1 banner blocked on this page gives 121.
        assertEquals(121, KvPrefs.getAdblockStatisticsCounts());
        client.onPageFinished(webView, PAGE);
        // Finishing the same page a second time leaves 121: a page's count goes into the total
        // only once.
        assertEquals(121, KvPrefs.getAdblockStatisticsCounts());
    }

    @Test
    public void nothingIsBlockedWithTheSwitchOff() throws Exception {
        BrowserPreferences.getInstance().setAdblockEnabled(false);
        window = new BrowserWindow(PAGE);
        AdblockWebView webView = (AdblockWebView) window.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);

        // With the switch off even the banner passes, and the page's count stays at 0.
        assertNull(client.shouldInterceptRequest(webView, request("https://ads.example/banner.png")));
        assertEquals(0, webView.getTotalBlockCount());
    }
}
