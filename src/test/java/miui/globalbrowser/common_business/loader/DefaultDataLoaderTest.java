/*
 * Runs a DefaultDataLoader subclass end to end against a local server. The server returns a JSON
 * envelope with code 0 and data encrypted by CryptoUtil. The loader must send a signed request,
 * decrypt the data and hand the plain text to parseData. Results come back through a Callback2
 * delivered via the main looper, so the test idles that looper while it polls.
 */
package miui.globalbrowser.common_business.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.util.CryptoUtil;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A DefaultDataLoader fetch through HttpMethods from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDataLoaderTest {
    private final MockWebServer server = new MockWebServer();

    /** Test-only loader: the plain payload is its single item. */
    class TextLoader extends DefaultDataLoader<String> {
        @Override
        public String getUrl() {
            // The URL is built from the running server, so it carries the port chosen when the
            // server started in setUp.
            return server.url("/feed").toString();
        }

        @Override
        public List<String> parseData(String data) {
            // The decrypted payload becomes the loader's single item, so the result can be
            // compared with the plaintext directly.
            return Collections.singletonList(data);
        }

        @Override
        protected String getLoaderName() {
            return "text";
        }
    }

    @Before
    public void setUp() throws Exception {
        AppInfo.init(RuntimeEnvironment.getApplication(), "test", 1, "release");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchIsSignedAndDecrypted() throws Exception {
        // The payload is encrypted with the key the loader decrypts with. With any other key the
        // assertions on got and error would fail.
        String data = CryptoUtil.encrypt("YOUR_SECRET_KEY", "hello feed");
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":\"" + data + "\"}"));
        final String[] got = new String[1];
        final ResponseThrowable[] error = new ResponseThrowable[1];
        new TextLoader().doRefresh(Collections.singletonMap("channel", "top"), new DataLoader.Callback2<String>() {
            @Override
            public void onSuccess(List<String> result) {
                got[0] = result.get(0);
            }

            @Override
            public void onError(ResponseThrowable throwable) {
                error[0] = throwable;
            }
        });
        // Polls up to 500 rounds of 10 ms, about five seconds, and stops as soon as either
        // callback has fired. Each round idles the main looper so that callbacks posted there get
        // to run.
        for (int i = 0; i < 500 && got[0] == null && error[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(error[0]);
        assertEquals("hello feed", got[0]);
        RecordedRequest request = server.takeRequest();
        // The parameter from the map appears in the query, and sign follows another parameter with
        // &, so the sign was added after the request's own parameters.
        assertTrue(request.getPath().contains("channel=top"));
        assertTrue(request.getPath().contains("&sign="));
    }
}
