/*
 * The tests run a BrowserWindow on pages served by a FileServer from src/test/resources. The
 * WebEngine shadow stands in for the web view, letting tests click or press page elements and read
 * page text. The main looper is paused, so BrowserWindow.idle has to run after each step before
 * its effects show. Results that arrive on other threads, such as history rows, ad rule loading,
 * notifications and dialogs, are polled in short sleep loops with a fixed number of rounds. State
 * kept across tests, such as preferences, remote config singletons and the downloader updater, is
 * set or reset at the start of the tests that depend on it.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.globalbrowser.mini.WebEngine;
import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.adblock.AdblockWebViewTest;
import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderDataUpdater;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.readmode.ReadModeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.provider.KvPrefs;
import stub.files.FileServer;

/**
 * The jobs of a served page in a tab, with the start command's web engine loading the pages of
 * src/test/resources/pages from a local server: visited pages in history with their titles and the
 * bottom bar's back; the long-press menu on a link; the ad blocker on a page's requests, and its offer on a page
 * that shows ads while it is off; read mode from
 * an article; find in page; the geolocation prompt; a page's video offered for download, and downloaded with its
 * cover; a file field filled from the system's file picker; a page's cookie gone after Clear cookies; a page's new window in a tab of its own,
 * which its page closes; a page's video in full screen, with its rotate button.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {WebEngine.class, WebEngine.FileChooserResult.class})
public class PageJobsTest {
    // Serves the whole resources folder, so pages live under /pages and media or config files
    // under sibling paths.
    private final FileServer server = new FileServer(new File("src/test/resources"));
    // Set by open. It stays null when a test fails before opening a page, hence the null check in
    // tearDown.
    private BrowserWindow window;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        if (window != null) window.close();
        server.shutdown();
    }

    // Builds the served address of a page file, for example two.html under the server's base URL
    // and /pages.
    private String page(String name) {
        return server.baseUrl() + "/pages/" + name;
    }

    // Constructing the window starts loading the page; idling lets the load finish before the test
    // reads the web view.
    private WebView open(String name) throws Exception {
        window = new BrowserWindow(page(name));
        BrowserWindow.idle();
        return window.webView();
    }

    // Polls the history provider up to 100 times, 10 ms apart, for the row with this address. A
    // title equal to the address counts as not yet set, so the loop keeps waiting for the page's
    // real title and returns null if it never comes.
    private String historyTitle(String url) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BrowserContract.HistoryContract.uri,
                    new String[]{"title"}, "url = ?", new String[]{url}, null)) {
                if (c.moveToFirst() && !url.equals(c.getString(0))) return c.getString(0);
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void visitedPagesAreInHistoryWithTheirTitlesAndBackReturns() throws Exception {
        WebView webView = open("one.html");
        // Following the link must move the tab to the second page before back is tried.
        WebEngine.click(webView, "a#two");
        BrowserWindow.idle();
        assertEquals(page("two.html"), window.tab().getUrl());

        window.tap(R.id.back_button);
        assertEquals(page("one.html"), window.tab().getUrl());
        // Both visits are stored with their page titles, not their addresses.
        assertEquals("Tide tables", historyTitle(page("one.html")));
        assertEquals("The moon and the tides", historyTitle(page("two.html")));
    }

    @Test
    public void aLongPressedLinkIsCopied() throws Exception {
        WebView webView = open("one.html");
        // The press marks the link as the target; the touch events below then make the web view
        // see a real long press.
        WebEngine.press(webView, "a#two");
        long t = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the paused looper past the long-press timeout, plus 100 ms of margin, so the
        // long-press callback fires before the finger lifts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu items are matched by their label text, since the dialog's list holds only
            // strings; the copy-link entry is clicked.
            if (window.activity.getString(R.string.contextmenu_copy_link).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
            }
        }
        ClipboardManager clipboard = (ClipboardManager) window.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the pressed link's address, not the current page's.
        assertEquals(page("two.html"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPagesAdRequestsAreBlockedAndCounted() throws Exception {
        AdblockWebViewTest.phoneWithAdBlockRules();
        BrowserPreferences.getInstance().setAdblockEnabled(true);
        // Images load (an earlier test may have left data saver on, which blocks them on mobile data).
        BrowserPreferences.getInstance().setSaveBandwidthMode(false);
        // Network state is read again so the data saver change just made takes effect before the
        // page loads.
        BrowserPreferences.getInstance().updateNetworkState();
        open("ads.html");
        // The rules load in the background on the first page: the page is loaded again until they have.
        for (int i = 0; i < 50 && KvPrefs.getAdblockStatisticsCounts() == 0; i++) {
            Thread.sleep(100);
            window.tab().reload();
            BrowserWindow.idle();
        }
        // A baseline, so counts from the warm-up loads above do not matter; only the next reload's
        // blocks are compared.
        int counted = KvPrefs.getAdblockStatisticsCounts();
        window.tab().reload();
        BrowserWindow.idle();
        // The tracker script and the banner, not the page's own picture.
        assertEquals(counted + 2, KvPrefs.getAdblockStatisticsCounts());
    }

    @Test
    public void aPageThatShowsAdsWhileAdBlockIsOffOffersToTurnItOn() throws Exception {
        AdblockWebViewTest.phoneWithAdBlockRules();
        // Block ads off (an earlier test may have turned it on), and the published remote config turns the app's ad check on.
        BrowserPreferences.getInstance().setAdblockEnabled(false);
        // The singletons are cleared before the server URL is set, so the next config instance
        // fetches from the local file.
        resetRemoteConfig();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.serverUrl = server.baseUrl() + "/remoteconfig/adblock_prompt.json";
        try {
            open("sponsored.html");
            // The rules load in the background on the first check, and each check looks the page's selectors up in
            // the background: the page is loaded again until a check has run on the loaded rules.
            for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(100);
                BrowserWindow.idle();
                // Reloads only while no dialog is up, so a prompt that has just appeared is not
                // disturbed by a new load.
                if (ShadowDialog.getLatestDialog() == null) window.tab().reload();
                BrowserWindow.idle();
            }
            // Another dialog showing up would fail here; only the ad block prompt passes.
            assertTrue(ShadowDialog.getLatestDialog() instanceof com.miui.org.chromium.chrome.browser.adblock.AdblockPromptDialog);
        } finally {
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.serverUrl = null;
            resetRemoteConfig();
        }
    }

    /** The app's remote config made anew, as at a start (it is kept once per process). */
    private static void resetRemoteConfig() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(RemoteConfigManager.class, "sInstance", null);
    }

    @Test
    public void anArticleOpensInReadMode() throws Exception {
        open("article.html");
        // On an article page this control starts ReadModeActivity, which nextStarted returns.
        window.tap(R.id.controller_refresh);
        Intent reader = window.nextStarted();
        assertEquals(ReadModeActivity.class.getName(), reader.getComponent().getClassName());
        // The extras carry the page's title and its address.
        assertEquals("How tides work", reader.getStringExtra("TITLE"));
        assertEquals(page("article.html"), reader.getStringExtra("ORIGIN_URL"));
        // The reader opens on it (and, paused, lets read mode start again).
        org.robolectric.android.controller.ActivityController<ReadModeActivity> opened =
                org.robolectric.Robolectric.buildActivity(ReadModeActivity.class, reader).setup();
        BrowserWindow.idle();
        // The reader activity is taken through its full lifecycle so it does not outlive the test.
        opened.pause().stop().destroy();
    }

    @Test
    public void findInPageCountsAndStepsThroughTheMatches() throws Exception {
        open("find.html");
        // The menu holding find in page opens from this control.
        window.tap(R.id.bookmark_selector);
        window.tap(R.id.menu_find_in_page);
        EditText query = (EditText) window.shown(R.id.find_query);
        query.setText("harbour");
        BrowserWindow.idle();
        TextView matches = (TextView) window.shown(R.id.matches);
        // Four matches with the first one current.
        assertEquals("1/4", matches.getText().toString());
        window.tap(R.id.find_prev);
        // Stepping back from the first match wraps round to the last.
        assertEquals("4/4", matches.getText().toString());
        window.tap(R.id.find_next);
        // Stepping forward from the last wraps to the first.
        assertEquals("1/4", matches.getText().toString());

        query.setText("");
        BrowserWindow.idle();
        // An empty query hides the match count.
        assertTrue(matches.getVisibility() != View.VISIBLE);
    }

    @Test
    public void thePagesLocationRequestGoesThroughThePrompt() throws Exception {
        // Without these permissions the page's request would not reach the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        // The simulated fix is the position the page must report when access is allowed.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        WebView webView = open("where.html");
        assertNotNull("the prompt is shown", window.shown(R.id.geolocation_deny));
        // Not remembered: the next visit asks again.
        ((android.widget.CheckBox) window.shown(2131297069)).setChecked(false);
        window.tap(R.id.geolocation_deny);
        // The denial reaches the page's error callback, whose message the page prints.
        assertTrue(WebEngine.text(webView), WebEngine.text(webView).contains("No location: User denied Geolocation."));

        window.tab().reload();
        BrowserWindow.idle();
        // With the choice not remembered, the reload shows the prompt again; after this tap the
        // page reports the simulated coordinates.
        window.tap(2131297149);
        assertTrue(WebEngine.text(webView), WebEngine.text(webView).contains("You are at 48.8584, 2.2945."));
    }

    @Test
    public void aVideoOnAWhiteListedSiteIsOfferedForDownload() throws Exception {
        // No update yet: the bundled downloader script, on the hosts of the white list.
        Field instance = JSDownloaderDataUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The local server's host is put on the white list, so the downloader runs on the test
        // page.
        KvPrefs.setJsDownloaderWhiteList(java.util.Collections.singleton("127.0.0.1"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        WebView webView = open("video.html");
        WebEngine.click(webView, ".downloader-video-button");
        // The page's report is read in the background; the download dialog takes the video it names.
        android.app.Fragment dialog = null;
        // Polls at most 100 rounds of 20 ms for the dialog fragment tagged jsdialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            BrowserWindow.idle();
            dialog = window.activity.getFragmentManager().findFragmentByTag("jsdialog");
        }
        assertNotNull("the download dialog of the page's video", dialog);
        // The dialog's arguments carry the video's address and a file name taken from its last
        // path segment.
        assertEquals(server.baseUrl() + "/exo/sample.mp4", dialog.getArguments().getString("INTENT_EXTRA_DOWNLOAD_URL"));
        assertEquals("sample.mp4", dialog.getArguments().getString("INTENT_EXTRA_FILENAME"));

        // Its Download hands the download service the video with its poster as the cover the lists show.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ((android.app.AlertDialog) ((android.app.DialogFragment) dialog).getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserWindow.idle();
        miui.globalbrowser.download2.DownloadItem item = null;
        // Started services are taken in order until one carries a download item; item stays null
        // if none does.
        for (Intent sent; item == null && (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            item = (miui.globalbrowser.download2.DownloadItem) sent.getSerializableExtra("download_item");
        }
        assertEquals(server.baseUrl() + "/exo/sample.mp4", item.getUrl());
        // The poster image's address is stored as the item's task key, the cover the lists show.
        assertEquals(server.baseUrl() + "/media/photo.png", item.getTaskKey());
    }

    @Test
    public void aFileFieldGetsTheFileThatThePickerAnswers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView webView = open("upload.html");
        WebEngine.click(webView, "input#picture");
        BrowserWindow.idle();
        // The file field starts a chooser for a result; the picker intent sits inside it as
        // EXTRA_INTENT.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(window.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The field accepts images only, so the picker asks for image types.
        assertEquals("image/*", pick.getType());

        // The chooser is answered with a file URI, as a picker would return it.
        shadowOf(window.activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File("src/test/resources/media/photo.png"))));
        BrowserWindow.idle();
        // The page reports the name and byte size of the file it received.
        assertTrue(WebEngine.text(webView), WebEngine.text(webView).contains("Chosen: photo.png, 234 bytes"));
    }

    @Test
    public void aPagesScriptCookieIsGoneAfterClearCookies() throws Exception {
        // The first load sets a script cookie that counts visits, so the reload shows visit 2.
        WebView webView = open("visits.html");
        window.tab().reload();
        BrowserWindow.idle();
        assertTrue(WebEngine.text(webView), WebEngine.text(webView).contains("Visit number 2"));

        BrowserPreferences.getInstance().clearCookies();
        window.tab().reload();
        BrowserWindow.idle();
        // With the cookie cleared, the count starts again at 1.
        assertTrue(WebEngine.text(webView), WebEngine.text(webView).contains("Visit number 1"));
    }

    @Test
    public void aPagesNewWindowOpensInATabThatItsPageCloses() throws Exception {
        WebView webView = open("windows.html");
        // Kept so the test can check that focus returns to this tab once the new window closes.
        Tab opener = window.tab();
        WebEngine.click(webView, "a#blank");
        BrowserWindow.idle();
        // A target-blank link opens a separate tab, which becomes the current one.
        assertNotSame(opener, window.tab());
        assertEquals(page("timetable.html"), window.tab().getUrl());
        assertEquals("Ferry timetable", historyTitle(page("timetable.html")));

        WebEngine.click(window.webView(), "button#close");
        BrowserWindow.idle();
        // The page closing its own window removes that tab and brings back the opener.
        assertSame(opener, window.tab());
    }

    @Test
    public void aPagesVideoGoesFullScreenTurnsAndLeavesIt() throws Exception {
        WebView webView = open("fullscreen.html");
        WebEngine.click(webView, "button#full");
        BrowserWindow.idle();
        // The video's full screen request puts the activity into full screen.
        assertTrue(window.activity.isFullscreen());
        ViewGroup decor = (ViewGroup) window.activity.getWindow().getDecorView();
        // The full screen layer is the decor view's last child; its first ImageButton is the
        // rotate button.
        BrowserWindow.find(decor.getChildAt(decor.getChildCount() - 1), ImageButton.class).performClick();
        // Rotating asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, window.activity.getRequestedOrientation());

        window.activity.onBackPressed();
        BrowserWindow.idle();
        assertFalse(window.activity.isFullscreen());
        // Leaving full screen resets the orientation to unspecified and lets the page run its exit
        // handler.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, window.activity.getRequestedOrientation());
        assertTrue(WebEngine.text(webView), WebEngine.text(webView).contains("Back in the page after full screen."));

        // The page leaves full screen itself (once the two seconds have passed in which the browser takes no new request).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        WebEngine.click(webView, "button#full");
        BrowserWindow.idle();
        assertTrue(window.activity.isFullscreen());
        webView.evaluateJavascript("document.exitFullscreen()", null);
        BrowserWindow.idle();
        assertFalse(window.activity.isFullscreen());
    }
}
