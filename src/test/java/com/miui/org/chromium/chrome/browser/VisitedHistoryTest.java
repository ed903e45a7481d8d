/*
 * Checks that the visited-history callback of a tab's web view ends up as a row in the browser
 * history provider with a running visit count. setUp stores the first-start choices, so the
 * launcher goes straight on to the tabbed activity. The test then opens an address through the
 * launcher and follows the intent it starts. It idles the paused looper until the tab has loaded
 * the address. The visit count is polled from the provider rather than read once.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.document.ChromeLauncherActivity;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.privacy.UserExperienceProgram;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * A page the tab's web view puts in its history is written to the browser's history (the list the
 * bookmarks and history screen shows), one row per address with its visit count.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VisitedHistoryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ChromeTabbedActivityTest.freshSlots();
        app = RuntimeEnvironment.getApplication();
        // KvPrefs is initialised against this test's application before the first-start flags
        // below are written to it.
        KvPrefs.initPrefs(app);
        // What "Start browsing" and "Not now" store on the first start.
        PrivacyManager.getInstance().agree();
        KvPrefs.setNeedShowGuidePage(false);
        UserExperienceProgram.getInstance().setEnabled(false);
    }

    /**
     * Reads the visits column of the history row whose url matches exactly; with no row it returns
     * 0, so a missing row and zero visits look alike. The cursor is closed by try-with-resources.
     */
    private int visits(String url) {
        try (Cursor c = app.getContentResolver().query(BrowserContract.HistoryContract.uri,
                new String[]{"visits"}, "url = ?", new String[]{url}, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Polls up to 100 times, 10 ms apart (about one second), and then returns the last count read,
     * so a timed-out assertion shows the real value.
     */
    private int waitForVisits(String url, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && visits(url) != expected; i++) {
            Thread.sleep(10);
        }
        return visits(url);
    }

    @Test
    public void aVisitedPageIsWrittenToHistory() throws Exception {
        String url = "https://pages.browser.example/article.html";
        ChromeLauncherActivity launcher = Robolectric.buildActivity(ChromeLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The launcher only hands on an intent; Robolectric does not start that activity itself,
        // so the test builds it from the intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ChromeTabbedActivity activity = Robolectric.buildActivity(ChromeTabbedActivity.class, next).setup().get();
        // Twenty steps of 50 ms give the main looper one second of virtual time for the load to
        // run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Tab tab = activity.getCurrentTab();
        // The tab's view may still hold a pending web view that has not been swapped in; the
        // address was loaded into that one if it exists, otherwise into the current view.
        WebView pending = (WebView) ((MiWebViewGroup) tab.getView()).getPendingWebView();
        WebView webView = pending != null ? pending : (WebView) tab.getCurrentView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // What the web view tells its client as the page enters its history, twice.
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, url, false);
        assertEquals(1, waitForVisits(url, 1));
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, url, true);
        assertEquals(2, waitForVisits(url, 2));
    }
}
