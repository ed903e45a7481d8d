/*
 * Sends one response from a MockWebServer: a JSON envelope whose data field holds the config
 * encrypted with CryptoUtil.encrypt. It then points ApiUrls.prefUrl at the server and calls
 * updateConfig. The test polls until KvPrefs shows the whitelist, then checks that both config
 * values were stored.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.provider.KvPrefs;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The remote config that the browser's start fetches: its encrypted data is applied to the settings. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Read before the test overwrites the static field, so tearDown can restore it.
     */
    private final String prefUrl = ApiUrls.prefUrl;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ApiUrls.prefUrl = prefUrl;
    }

    @Test
    public void theServersConfigIsDecryptedAndApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String config = "{\"fullscreen_host_whitelist\":\"video.example\",\"version_update_interval\":6}";
        // The config is wrapped in code, msg and data fields, so both reading the envelope and
        // decrypting the data field are exercised.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":\""
                + CryptoUtil.encrypt("YOUR_CONFIG_KEY", config) + "\"}"));
        server.start();
        ApiUrls.prefUrl = server.url("/browser/hp/v2/pref").toString();
        PrivacyManager.getInstance().agree();

        RemoteConfigManager.getInstance().updateConfig(context, true);

        // Up to 300 rounds of idling the main looper and sleeping 20 ms, about 6 s. The loop stops
        // as soon as the whitelist is non-null.
        for (int i = 0; i < 300 && KvPrefs.getFullscreenHostWhiteList() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("video.example", KvPrefs.getFullscreenHostWhiteList());
        // The config sends 6, and 6 * 60 * 60 * 1000 = 21,600,000 ms is stored, so the value is
        // read as hours.
        assertEquals(6 * 60 * 60 * 1000L, KvPrefs.getVersionUpdateInterval());
    }
}
