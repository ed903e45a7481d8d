/*
 * Robolectric tests of MiuiSuggestionProvider on its own, with no UI: setUp does the app-start
 * registration the provider needs, points the site autocomplete address at a local MockWebServer,
 * and keeps the provider's current listener. query installs a listener that stores the items and
 * releases a latch, starts the query and waits for that answer. tearDown puts back the address and
 * the listener, since the provider is shared across tests.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Typed text asks the suggestion server (a local stub) for sites and phrases. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MiuiSuggestionProviderTest {
    /**
     * Each test queues exactly one answer for the one request its query makes.
     */
    private final MockWebServer server = new MockWebServer();
    private String originalUrl;
    /**
     * Read in setUp, before any test replaces it, and written back in tearDown.
     */
    private Object originalListener;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AppInfo and KvPrefs are set up first, as other setup steps and the provider may read
        // them.
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
        // What the app registers at start: its AppConfig (privacy approval given) and the
        // network interceptors.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
        server.start();
        originalUrl = ApiUrls.siteAutocompleteUrl;
        // Redirected before any query is made, so every request goes to the stub.
        ApiUrls.siteAutocompleteUrl = server.url("/browser/sbox/v1/site/autocomplete").toString();
        originalListener = listenerField().get(MiuiSuggestionProvider.getInstance(app));
    }

    /**
     * Reflection on the private "listener" field; setAccessible is called each time a new Field
     * object is made.
     */
    private static java.lang.reflect.Field listenerField() throws Exception {
        java.lang.reflect.Field field = MiuiSuggestionProvider.class.getDeclaredField("listener");
        field.setAccessible(true);
        return field;
    }

    @After
    public void tearDown() throws Exception {
        ApiUrls.siteAutocompleteUrl = originalUrl;
        // The provider is a singleton: give back the listener the app had set (query() replaced it).
        listenerField().set(MiuiSuggestionProvider.getInstance(RuntimeEnvironment.getApplication()), originalListener);
        server.shutdown();
    }

    private List<SuggestItem> query(String text) throws Exception {
        // A latch of one, plus a one-slot array the anonymous listener can write to, since it may
        // only capture effectively final locals.
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[1];
        MiuiSuggestionProvider provider = MiuiSuggestionProvider.getInstance(RuntimeEnvironment.getApplication());
        provider.setListener(new MiuiSuggestionProvider.SuggestionListener() {
            @Override
            public void onSuggestionsReady(CharSequence request, long requestId, List<SuggestItem> items) {
                result[0] = items;
                done.countDown();
            }
        });
        // The answer comes back on the listener, not from this call, so the test waits on the
        // latch below.
        provider.query(7, text);
        // Fails with "no answer" if the listener is not called within 10 seconds, for example if a
        // failed request gave no callback at all.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        @SuppressWarnings("unchecked")
        List<SuggestItem> items = (List<SuggestItem>) result[0];
        return items;
    }

    @Test
    public void sitesComeBackAsWebsitesAndPhrasesAsSearches() throws Exception {
        // One site with a URL and one with an empty URL, to show how the provider sorts the two
        // kinds.
        String body = "{\"sites\":[{\"title\":\"Facebook\",\"url\":\"https://facebook.com/\"},"
                + "{\"title\":\"facebook login\",\"url\":\"\"}],\"status\":0}";
        server.enqueue(new MockResponse().setBody(CryptoUtil.encrypt("YOUR_ENCRYPT_KEY", body)));

        // The text has spaces around it; the request sent to the server must carry only "face".
        List<SuggestItem> items = query("  face ");

        assertEquals(2, items.size());
        assertEquals("Facebook", items.get(0).title);
        assertEquals("https://facebook.com/", items.get(0).getUrl());
        // A site with a URL comes back as a "website" row, one with an empty URL as a "search"
        // row.
        assertEquals("website", items.get(0).type);
        assertEquals("facebook login", items.get(1).title);
        assertEquals("search", items.get(1).type);
        // Waits up to 5 seconds for the request the query made, then checks its prefix query
        // parameter.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("face", request.getRequestUrl().queryParameter("prefix"));
    }

    @Test
    public void aFailingServerGivesNoSuggestions() throws Exception {
        // An HTTP 500 must still reach the listener, as an empty list rather than no call at all.
        server.enqueue(new MockResponse().setResponseCode(500));

        assertTrue(query("news").isEmpty());
    }
}
