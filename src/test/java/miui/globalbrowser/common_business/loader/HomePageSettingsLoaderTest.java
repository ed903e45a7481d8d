/*
 * Points ApiUrls.hpSettingMintUrl at a local server and drives HomePageSettingsLoader through it.
 * The server answers with a JSON envelope whose data is encrypted with CryptoUtil. The first test
 * checks that the loader decrypts it, stores the fields in KvPrefs so they survive a reload of the
 * preferences, reports them to its Callback2 and announces them to registered ConfigCallback
 * listeners. The second checks that error envelopes and empty data reach the callback as errors.
 * setUp initialises AppInfo and KvPrefs, registers an AppConfig service built as a proxy, and
 * installs the default interceptor provider.
 */
package miui.globalbrowser.common_business.loader;

import java.lang.reflect.Proxy;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.config.callback.ConfigCallback;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.HomePageSettings;
import miui.globalbrowser.common_business.provider.KvPrefs;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home page settings fetched from a server on this machine, decrypted, kept and announced. */
@RunWith(RobolectricTestRunner.class)
public class HomePageSettingsLoaderTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Every settings object announced to the registered observer is collected here.
     */
    private final List<HomePageSettings> told = new ArrayList<>();
    private final ConfigCallback observer = told::add;

    /**
     * Records the outcome of one load. load() keeps polling until either field is set.
     */
    static class Result implements DataLoader.Callback2<HomePageSettings> {
        List<HomePageSettings> items;
        ResponseThrowable error;

        @Override
        public void onSuccess(List<HomePageSettings> result) {
            items = result;
        }

        @Override
        public void onError(ResponseThrowable throwable) {
            error = throwable;
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
        // The app registers its AppConfig at start; here one whose privacy approval is given.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
        server.start();
        // Set after start, because only then does the server's URL carry its port.
        ApiUrls.hpSettingMintUrl = server.url("/browser/hp/v1/setting").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the envelope with code, msg and data. A null data drops the key altogether, since
     * org.json's put with a null value removes the name.
     */
    private static String envelope(int code, String data) throws Exception {
        return new JSONObject().put("code", code).put("msg", "m").put("data", data).toString();
    }

    /**
     * Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
     * the posted callback can run.
     */
    private Result load() throws Exception {
        Result result = new Result();
        HomePageSettingsLoader.getInstance().load(result);
        for (int i = 0; i < 500 && result.items == null && result.error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void fetchedSettingsAreDecryptedKeptAcrossRestartAndAnnounced() throws Exception {
        // The plaintext carries expireTime 5, an h123 URL and a videoDownload flag; the assertions
        // below check the first two.
        String plain = "{\"expireTime\":5,\"h123\":\"https://h123.example\",\"videoDownload\":\"on\"}";
        server.enqueue(new MockResponse().setBody(envelope(0, CryptoUtil.encrypt("API_KEY_PLACEHOLDER", plain))));
        HomePageSettingsLoader.getInstance().registerListener(observer);

        Result result = load();

        assertNull(result.error);
        assertEquals("https://h123.example", result.items.get(0).getH123());
        // One fetch announces to the observer exactly once.
        assertEquals(1, told.size());
        assertTrue(server.takeRequest().getPath().contains("sign="));
        // A restart reads the preferences afresh.
        KvPrefs.initPrefs(RuntimeEnvironment.getApplication());
        // Both values read back come from the stored preferences; h123 is stored under its
        // prefixed key.
        assertEquals(5, HomePageSettings.getExpireTime());
        assertEquals("https://h123.example", KvPrefs.getStringValue(HomePageSettings.prefixedKey("h123"), ""));
    }

    @Test
    public void serverErrorCodeAndEmptyDataReachTheCallerAsErrors() throws Exception {
        server.enqueue(new MockResponse().setBody(envelope(7, null)));
        Result failed = load();
        assertNotNull(failed.error);
        // A code of 7 with no data reaches the caller as an error that carries the server's 7.
        assertEquals(7, failed.error.code);

        server.enqueue(new MockResponse().setBody(envelope(0, CryptoUtil.encrypt("API_KEY_PLACEHOLDER", ""))));
        // Data that decrypts to an empty string also fails, and the error is an EmptyException.
        assertTrue(load().error instanceof EmptyException);
    }
}
