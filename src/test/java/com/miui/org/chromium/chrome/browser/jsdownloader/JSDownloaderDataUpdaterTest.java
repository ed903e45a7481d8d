/*
 * Checks that JSDownloaderDataUpdater fetches the script named by the home page settings from a
 * local MockWebServer. It keeps the script only when the content matches the MD5 prefix in the
 * file name; otherwise it falls back to the bundled script. settingsName passes settings JSON to
 * HomePageSettings.fromJson, which reaches the updater through the listener registered in setUp.
 * The fetch runs off the test thread, so waitForRequestAndWork first blocks until the server sees
 * the request, then waits briefly for the result to be stored. Every test resets the singleton by
 * reflection and unregisters it afterwards, so settings never reach an instance left over from
 * another test.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.config.callback.ConfigCallback;
import miui.globalbrowser.common_business.loader.HomePageSettingsLoader;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.HomePageSettings;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The page video script is updated when the home page settings name a newer one; until then the
 * bundled one is used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JSDownloaderDataUpdaterTest {
    /**
     * The body the server returns. The first 20 hex digits of its MD5 go into the file name that
     * the settings announce.
     */
    private static final String SCRIPT = "window.enableDownloader = function () { return 'videos'; };";
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
        // Registers a proxy AppConfig that answers false to every boolean method and null to
        // everything else, so callers that fetch AppConfig from the service manager get an object
        // back.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
        // Started before settingsName builds download addresses from server.url.
        server.start();
        // A process singleton: each test's application gets a fresh one, registered as the app
        // registers it at start (the one that an earlier test's app start registered hears no more).
        ObserverManager.unregister(ConfigCallback.class, JSDownloaderDataUpdater.getInstance());
        // Clears the private static field so that the next getInstance call creates a new updater.
        Field instance = JSDownloaderDataUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Registers the new instance the way the app does, so the settings parsed in each test
        // reach it.
        HomePageSettingsLoader.getInstance().registerListener(JSDownloaderDataUpdater.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        // Unhooks this test's instance so that later tests' settings do not reach it.
        ObserverManager.unregister(ConfigCallback.class, JSDownloaderDataUpdater.getInstance());
        server.shutdown();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Zero-pads the unsigned digest to 32 hex digits. For example, a digest whose first byte
        // is 0x0a would otherwise lose its leading 0.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private void settingsName(int version, String fileName) {
        // videoDownload is itself JSON, nested as a string value inside the settings JSON. The
        // Java "\\\"" becomes \" in the outer text and a plain quote once that string is parsed.
        String videoDownload = "{\\\"status\\\":1,\\\"version\\\":" + version + ",\\\"whiteList\\\":[\\\"video.example\\\"],"
                + "\\\"downloadUrl\\\":\\\"" + server.url("/js/" + fileName) + "\\\"}";
        HomePageSettings.fromJson("{\"expireTime\":6,\"videoDownload\":\"" + videoDownload + "\"}");
    }

    private void waitForRequestAndWork() throws Exception {
        // Gives the updater up to ten seconds to request the file; null means it never asked.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS) != null);
        // The request arriving does not mean the body has been checked and stored yet; this pause
        // covers that.
        Thread.sleep(300);
    }

    @Test
    public void aNewerScriptIsDownloadedAndUsed() throws Exception {
        server.enqueue(new MockResponse().setBody(SCRIPT));

        // The name carries the first 20 hex digits of the served body's MD5, so the body matches
        // its name and version 2 is kept.
        settingsName(2, "downloader." + md5(SCRIPT).substring(0, 20) + ".js");
        waitForRequestAndWork();

        assertEquals(2, KvPrefs.getJsDownloaderVersion());
        assertTrue(KvPrefs.getJsDownloaderWhiteList().contains("video.example"));
        assertEquals(SCRIPT, JSDownloaderDataUpdater.getInstance().getScript(app));
    }

    @Test
    public void aScriptThatDoesNotMatchItsNameIsThrownAwayForTheBundledOne() throws Exception {
        // The body is SCRIPT plus a trailing comment, while the name keeps SCRIPT's MD5 prefix, so
        // the content no longer matches the name.
        server.enqueue(new MockResponse().setBody(SCRIPT + "// changed on the way"));

        settingsName(3, "downloader." + md5(SCRIPT).substring(0, 20) + ".js");
        waitForRequestAndWork();

        // Version 3 is not recorded and no file remains at the download path.
        assertEquals(0, KvPrefs.getJsDownloaderVersion());
        assertFalse(new File(app.getFilesDir(), "data/jsdownloader/download.data").exists());
        String bundled = JSDownloaderDataUpdater.getInstance().getScript(app);
        assertTrue(JSDownloaderDataUpdater.getInstance().isValidScript(bundled));
        // A marker that only the bundled script is expected to contain shows that the fallback was
        // used.
        assertTrue(bundled.contains("onDownloaderVideoInfoReady"));
    }
}
