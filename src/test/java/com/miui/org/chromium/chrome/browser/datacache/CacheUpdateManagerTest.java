/*
 * Points the grid-layout and search-engine addresses in ApiUrls at a local MockWebServer, runs
 * CacheUpdateManager.startUpdate, and then polls, running the main looper, until the search engine
 * provider and the quick link provider return what the server sent. setUp resets the two
 * singletons by reflection before each test, and tearDown puts back the static URLs, because those
 * fields are shared by every test in the process. The dispatcher answers the grid path only while
 * grid is set. A test that leaves grid null therefore gets a 404 for quick links, while the search
 * engine path still succeeds.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.homepage.provider.QuickLinkDataProvider;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The data updates that the browser's start runs: the quick links and the search engines fetched
 * from the data server, a failed one leaving the bundled data, and none on a slow mobile network.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheUpdateManagerTest {
    /**
     * JUnit builds a new test object for each test, so every test gets its own server. It is
     * started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Read when the test object is built, before setUp overwrites the static fields, so tearDown
     * can restore the real addresses.
     */
    private final String gridLayoutUrl = ApiUrls.gridLayoutUrl;
    private final String searchEngineUrl = ApiUrls.searchEngineUrl;
    private Context context;
    /**
     * Body of the grid-layout response. Null makes the dispatcher fall through to a 404 for that
     * path.
     */
    private String grid;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Process singletons that keep the first context and state they are given, and outlive each
        // test's application: each test starts with new ones, as each start of the app does.
        java.lang.reflect.Constructor<CacheUpdateManager> manager = CacheUpdateManager.class.getDeclaredConstructor();
        manager.setAccessible(true);
        // CacheUpdateManager gets a new object from its private no-argument constructor. The
        // search engine provider's field is only cleared.
        Field instance = CacheUpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, manager.newInstance());
        instance = SearchEngineDataProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Paths are matched by prefix, so a request that adds a query string to either address
        // still gets its body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/browser/hp/v1/grid/layout") && grid != null) {
                    // The body is sent encrypted with CryptoUtil.encrypt, the form the update code
                    // is expected to accept.
                    return new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY", grid));
                }
                if (path.startsWith("/browser/hp/v1/search/engine")) {
                    return new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY",
                            "{\"search_engines\":[\"google\",\"ecosia\"],\"data\":{\"ecosia\":{\"title\":\"Ecosia\"}}}"));
                }
                // Any unknown path, and the grid path while grid is null, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        // The server must be started before server.url can give an address, because the address
        // includes the bound port.
        server.start();
        ApiUrls.gridLayoutUrl = server.url("/browser/hp/v1/grid/layout").toString();
        ApiUrls.searchEngineUrl = server.url("/browser/hp/v1/search/engine").toString();
        // The user has approved the privacy terms; until then the app sends no request.
        PrivacyManager.getInstance().agree();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ApiUrls.gridLayoutUrl = gridLayoutUrl;
        ApiUrls.searchEngineUrl = searchEngineUrl;
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected WiFi one. Without
     * this call the default Robolectric network is used.
     */
    private void onWifi() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 20 ms each time: about 10 s
     * in all. The final assert re-checks the condition, so a timeout fails the test instead of
     * passing silently.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Reads whatever quick link data the provider serves now, downloaded or bundled, as UTF-8. The
     * holder is closed even if the read throws.
     */
    private String quickLinks() throws Exception {
        ZipStreamHolder holder = QuickLinkDataProvider.getInstance().openDataStream(context, null);
        try {
            return IOUtils.toString(holder.getStream(), "UTF-8");
        } finally {
            holder.close();
        }
    }

    @Test
    public void quickLinksAndSearchEnginesComeFromTheDataServer() throws Exception {
        // One top site whose name, Weather, is what the wait at the end looks for.
        grid = "{\"topGrids\":[{\"gridType\":1,\"site\":{\"id\":500,\"name\":\"Weather\",\"link\":\"https://weather.example\"}}]}";
        onWifi();

        // Makes the search engine provider with this test's context before the update starts.
        SearchEngineDataProvider.getInstance(context);
        CacheUpdateManager.getInstance().startUpdate(context, false);

        // The null check comes first because getSearchEngines can be null before data arrives. A
        // length of 2 matches the two engines the server sends.
        await(() -> SearchEngineDataProvider.getInstance(context).getSearchEngines() != null
                && SearchEngineDataProvider.getInstance(context).getSearchEngines().length == 2);
        assertArrayEquals(new String[]{"google", "ecosia"}, SearchEngineDataProvider.getInstance(context).getSearchEngines());
        assertEquals("Ecosia", SearchEngineDataProvider.getInstance(context).getItemTitle("ecosia"));
        // Polled on its own because the quick link and search engine downloads can finish in
        // either order.
        await(() -> quickLinks().contains("Weather"));
    }

    @Test
    public void aFailedUpdateKeepsTheBundledQuickLinks() throws Exception {
        onWifi();

        // grid stays null here, so the grid request fails with 404 while the search engine request
        // succeeds.
        CacheUpdateManager.getInstance().startUpdate(context, false);

        // Waits until both requests have reached the server. The 200 ms sleep then gives the
        // failed response time to be handled before the checks.
        await(() -> server.getRequestCount() == 2);
        Thread.sleep(200);
        assertEquals("", QuickLinkDataProvider.getInstance().getLocalVersion(context));
        // The bundled quick links are still served, recognised by one of their entries.
        assertTrue(quickLinks().contains("\"name\": \"YouTube\""));
    }

    @Test
    public void nothingIsFetchedOnASlowMobileNetwork() throws Exception {
        // Robolectric's network: a mobile one of unknown speed, which the app counts as 2G.
        CacheUpdateManager.getInstance().startUpdate(context, false);

        // There is no condition to wait for, because the test expects nothing to happen. A fixed
        // sleep and one idle give any request a chance to appear before the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.getRequestCount());
    }
}
