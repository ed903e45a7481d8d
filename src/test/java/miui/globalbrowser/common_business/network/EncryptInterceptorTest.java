/*
 * Builds an OkHttpClient from the interceptors DefaultInterceptorProvider hands out, sends every
 * host name to a local MockWebServer, and reads back what arrived on the wire. setUp registers the
 * AppConfig proxy before the provider and client exist, so it is already registered when the first
 * call runs. The first test decrypts the query value and body with HostEncryptInterceptor.KEY
 * joined to the timestamp header that went out, then feeds back an answer encrypted under its own
 * timestamp. The second test shows that a host other than api.browser.example, or a request
 * carrying X-MI-XFLAG, passes untouched.
 */
package miui.globalbrowser.common_business.network;

import java.lang.reflect.Proxy;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.util.Collections;

import crypto.http.client.interceptor.HostEncryptInterceptor;
import miui.globalbrowser.common.util.CryptoUtil;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transport encryption as DefaultInterceptorProvider sets it up, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class EncryptInterceptorTest {
    private final MockWebServer server = new MockWebServer();
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        // The app registers its AppConfig at start; here one with privacy approved and encryption on.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? (Boolean) method.getName().equals("isHttpsEncryptEnabled") : null));
        // The server must be running before url() asks it for a port.
        server.start();
        DefaultInterceptorProvider provider = new DefaultInterceptorProvider();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                // The browser's host name resolves to the local server.
                .dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        // Application interceptors see each call once, as the caller built it; the network
        // interceptors added below see each request as it goes out.
        for (Interceptor interceptor : provider.getAppInterceptors()) {
            builder.addInterceptor(interceptor);
        }
        for (Interceptor interceptor : provider.getNetworkInterceptors()) {
            builder.addNetworkInterceptor(interceptor);
        }
        client = builder.build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private HttpUrl url(String host) {
        return new HttpUrl.Builder().scheme("http").host(host).port(server.getPort())
                .addPathSegment("bsr").addQueryParameter("q", "cats").addQueryParameter("r", "US").build();
    }

    @Test
    public void configuredHostGetsEncryptedRequestAndDecryptedAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("placeholder"));
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}");
        Request request = new Request.Builder().url(url("api.browser.example")).post(body).build();

        // The stub reads the request, then answers under the same timestamp.
        okhttp3.Response first = client.newCall(request).execute();
        // The first answer is closed unread; only the outgoing request is checked here.
        first.close();
        RecordedRequest recorded = server.takeRequest();
        // The key for this request is KEY followed by the timestamp sent with it, so both checks
        // below decrypt with KEY + ts.
        String ts = recorded.getHeader(HostEncryptInterceptor.HEADER_TIMESTAMP);
        HttpUrl sent = recorded.getRequestUrl();
        // Only q is encrypted; r reaches the server as written.
        assertEquals("US", sent.queryParameter("r"));
        assertEquals("cats", CryptoUtil.decrypt(HostEncryptInterceptor.KEY + ts, sent.queryParameter("q")));
        String sentBody = recorded.getBody().readUtf8();
        assertEquals("{\"a\":1}", CryptoUtil.decrypt(HostEncryptInterceptor.KEY + ts, sentBody));

        // The answer carries its own timestamp, 42, so the client must decrypt with KEY + "42",
        // not with the key its request used.
        server.enqueue(new MockResponse().setHeader(HostEncryptInterceptor.HEADER_TIMESTAMP, "42")
                .setBody(CryptoUtil.encrypt(HostEncryptInterceptor.KEY + "42", "plain answer")));
        assertEquals("plain answer", client.newCall(request).execute().body().string());
    }

    @Test
    public void otherHostsAndFlaggedRequestsStayPlain() throws Exception {
        server.enqueue(new MockResponse().setBody("a"));
        server.enqueue(new MockResponse().setBody("b"));
        client.newCall(new Request.Builder().url(url("other.example")).build()).execute().close();
        client.newCall(new Request.Builder().url(url("api.browser.example")).header("X-MI-XFLAG", "4").build()).execute().close();

        // Both requests arrive with q still reading cats and with no timestamp header.
        for (int i = 0; i < 2; i++) {
            RecordedRequest recorded = server.takeRequest();
            assertEquals("cats", recorded.getRequestUrl().queryParameter("q"));
            assertNull(recorded.getHeader(HostEncryptInterceptor.HEADER_TIMESTAMP));
        }
    }
}
