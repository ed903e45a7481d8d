/*
 * Runs AdblockUpdater against a local MockWebServer answering as the config server. Each test
 * queues an encrypted version answer and, when rules are expected, a zip with the block and hide
 * lists, then schedules an update and waits for the requests. setUp points the version address at
 * the server, registers an AppConfig proxy and clears the updater's singleton by reflection.
 * tearDown restores the address and region flag it changed. Results are read back from the
 * VersionableDataInfo preferences and from files under data/adblock in the app's files directory.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Scheduled ad block rule updates from the config server (a local stub). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdblockUpdaterTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own server and response
     * queue.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    /**
     * Saved so that tearDown puts back these static values, which other tests read.
     */
    private String originalUrl;
    private String originalRegion;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
        // The proxy answers every AppConfig call: methods returning boolean get false, and all
        // others get null.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
        server.start();
        originalUrl = ApiUrls.adblockVersionUrl;
        originalRegion = AppConstants.REQUEST_FLAG;
        // Only the version address is redirected; the rules address comes from the downloadUrl in
        // the answer body, which points at this same server.
        ApiUrls.adblockVersionUrl = server.url("/browser/adblock/v1/version").toString();
        // The updater is a process singleton; each test's application gets a fresh one.
        Field instance = AdblockUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        ApiUrls.adblockVersionUrl = originalUrl;
        AppConstants.REQUEST_FLAG = originalRegion;
        server.shutdown();
    }

    private void answerVersion(int version, int status) {
        // For example, answerVersion(3, 1) yields
        // {"version":3,"status":1,"downloadUrl":"…/rules.zip"}. It is encrypted with CryptoUtil
        // before queuing. Status 1 is what the download tests use, and status 0 is what switches
        // blocking off.
        String body = "{\"version\":" + version + ",\"status\":" + status + ",\"downloadUrl\":\"" + server.url("/rules.zip") + "\"}";
        server.enqueue(new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY", body)));
    }

    /**
     * The server answers in queue order, so this must be queued after answerVersion. The entries
     * are named adblock_blocklist.txt and adblock_hidelist.txt, but the tests read them back
     * installed as miui_blocklist.txt and miui_hidelist.txt.
     */
    private void answerRules(String blockList, String hideList) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("adblock_blocklist.txt"));
            zip.write(blockList.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("adblock_hidelist.txt"));
            zip.write(hideList.getBytes("UTF-8"));
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("VersionableDataInfo", 0);
    }

    /** Runs a scheduled update and waits until the server was asked for the version. */
    private void scheduleAndWait(int expectedRequests) throws Exception {
        AdblockUpdater.getInstance(app).scheduleUpdate();
        // Two expected requests means the version check plus the rules download; one means the
        // version answer alone. Each request waits up to 10 seconds, and a failure names the
        // missing index.
        for (int i = 0; i < expectedRequests; i++) {
            assertTrue("request " + i + " missing", server.takeRequest(10, TimeUnit.SECONDS) != null);
        }
        // the run ends after its last request; give it a moment to move the files
        Thread.sleep(300);
    }

    private int rulesVersion() {
        // A result of -1 means no rules version has been recorded.
        return prefs().getInt("adblock_last_update_version", -1);
    }

    private String read(String name) throws Exception {
        return IOUtils.toString(new java.io.FileInputStream(new File(app.getFilesDir(), "data/adblock/" + name)), "UTF-8");
    }

    @Test
    public void newRulesAreDownloadedAndInstalled() throws Exception {
        answerVersion(3, 1);
        answerRules("||ads.example^\n", "##.ad-banner\n");

        scheduleAndWait(2);

        assertEquals(3, rulesVersion());
        assertEquals("||ads.example^\n", read("miui_blocklist.txt"));
        assertEquals("##.ad-banner\n", read("miui_hidelist.txt"));
        assertTrue(AdblockUpdater.getInstance(app).isEnabled());
        // Nothing else was queued, and a zero-timeout take returning null shows no third request
        // was made.
        assertTrue(server.takeRequest(0, TimeUnit.SECONDS) == null);
    }

    @Test
    public void theNextStartBlocksByTheNewRules() throws Exception {
        answerVersion(5, 1);
        answerRules("||promo.example^\n", "##.promo\n");
        scheduleAndWait(2);

        // The next start's helper reads the lists that the update swapped in, not the bundled ones.
        AdblockWebViewTest.phoneWithAdBlockRules();
        BrowserPreferences.getInstance().setAdblockEnabled(true);
        String page = "https://news.browser.example/story.html";
        boolean blocked = false;
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the new rule takes effect.
        for (int i = 0; i < 100 && !blocked; i++, Thread.sleep(100)) {
            blocked = AdblockPlusHelper.getInstance().shouldBlock("https://promo.example/offer.png", page, "image", app);
        }
        assertTrue(blocked);
        // ads.example is not in the new list, so it is not blocked; only the downloaded lists
        // apply.
        assertFalse(AdblockPlusHelper.getInstance().shouldBlock("https://ads.example/banner.png", page, "image", app));
    }

    @Test
    public void theServerCanSwitchBlockingOff() throws Exception {
        answerVersion(4, 0);

        scheduleAndWait(1);

        assertFalse(AdblockUpdater.getInstance(app).isEnabled());
        // With status 0, only the version request is made: blocking is off, no version is recorded
        // and no list file is written.
        assertEquals(-1, rulesVersion());
        assertFalse(new File(app.getFilesDir(), "data/adblock/miui_blocklist.txt").exists());
    }

    @Test
    public void aNewRegionGetsItsRulesEvenAtTheSameVersion() throws Exception {
        // REQUEST_FLAG serves as the region sent with the update; tearDown restores it.
        AppConstants.REQUEST_FLAG = "US";
        answerVersion(3, 1);
        answerRules("||us-ads.example^\n", "##.us\n");
        scheduleAndWait(2);
        assertEquals("||us-ads.example^\n", read("miui_blocklist.txt"));

        // Same day, other region: the rules of that region, numbered like the old ones.
        AppConstants.REQUEST_FLAG = "IN";
        // The version is the same 3 as before, but because the region changed the updater still
        // downloads (two requests) and replaces the installed list.
        answerVersion(3, 1);
        answerRules("||in-ads.example^\n", "##.in\n");
        scheduleAndWait(2);

        assertEquals(3, rulesVersion());
        assertEquals("||in-ads.example^\n", read("miui_blocklist.txt"));
    }
}
