/*
 * Exercises RetrofitHelper's synchronous download helpers against a local MockWebServer and
 * inspects what the server recorded. The region in LanguageUtil and the helper's user agent are
 * static and shared across tests. setUp therefore sets the region to "US" and clears the agent
 * with updateUA(null), and tearDown puts the region back to null. Together the tests cover URL
 * signing, user-agent encoding, POST bodies, error statuses, truncated bodies and the region check
 * that stops every request.
 */
package miui.globalbrowser.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import miui.globalbrowser.common.util.LanguageUtil;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fetches through the retrofit and okhttp helpers from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RetrofitHelperTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // "US" lets requests go out. The EU test switches the region to "DE" to see them blocked.
        LanguageUtil.region = "US";
        RetrofitHelper.updateUA(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        LanguageUtil.region = null;
    }

    /**
     * Hex MD5 of UTF-8 text, padded to 32 digits. BigInteger with signum 1 reads the digest as
     * positive, and %032x restores the leading zeros that plain hex formatting would drop, so a
     * digest starting with byte 0x0a still begins "0a".
     */
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void getSignsTheUrlAndSendsTheUserAgent() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        RetrofitHelper.updateUA("Mobile Browser/1.0 (ü)");
        String url = server.url("/list?a=1").toString();

        assertEquals("hello", RetrofitHelper.downloadStringSyncByGet(url));

        RecordedRequest request = server.takeRequest();
        // The key is the MD5 of the full URL as requested, with scheme, host, port and existing
        // query, followed by the salt. It is appended after the existing parameter with &.
        assertEquals("/list?a=1&key=" + md5(url + "YOUR_URL_SIGN_SALT"), request.getPath());
        // The header arrives form-encoded: spaces become +, / becomes %2F, the parentheses become
        // %28 and %29, and ü becomes its UTF-8 bytes %C3%BC, which keeps the header ASCII.
        assertEquals("Mobile+Browser%2F1.0+%28%C3%BC%29", request.getHeader("User-Agent"));
    }

    @Test
    public void directUrlIsSentUnchangedAndPostCarriesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("a"));
        server.enqueue(new MockResponse().setBody("b"));
        // With the extra true argument the URL is sent as given: the recorded path "/plain"
        // carries no key parameter.
        assertEquals("a", RetrofitHelper.downloadStringSyncByGet(server.url("/plain").toString(), true));
        assertEquals("/plain", server.takeRequest().getPath());

        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "payload");
        assertEquals("b", RetrofitHelper.downloadStringSyncByPost(server.url("/post").toString(), body));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("payload", post.getBody().readUtf8());
    }

    @Test
    public void errorStatusGivesNullAndNoFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // A 404 with a body still yields null, so the body of an error response is not handed back
        // as content.
        assertNull(RetrofitHelper.downloadStringSyncByGet(server.url("/none").toString(), true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertFalse(RetrofitHelper.downloadFileSync(server.url("/file").toString(), out));
        // The 500 leaves the stream untouched, not even partly written.
        assertEquals(0, out.size());
    }

    @Test
    public void fileIsCopiedWhole() throws Exception {
        byte[] data = new byte[200_000];
        // Bytes follow the pattern i*31 truncated to a byte, so a dropped, repeated or reordered
        // chunk would change the copied array.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(RetrofitHelper.downloadFileSync(server.url("/file").toString(), out));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void aBodyCutOffPartwayIsNoDownload() throws Exception {
        // The server drops the connection partway through the body. downloadFileSync must report
        // false rather than treat the bytes received so far as a complete file.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200_000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertFalse(RetrofitHelper.downloadFileSync(server.url("/file").toString(), new ByteArrayOutputStream()));
    }

    @Test
    public void nothingIsFetchedInTheEuRegion() throws Exception {
        LanguageUtil.region = "DE";
        assertNull(RetrofitHelper.downloadStringSyncByGet(server.url("/x").toString()));
        assertFalse(RetrofitHelper.downloadFileSync(server.url("/x").toString(), new ByteArrayOutputStream()));
        // The server counts no requests at all, showing that the region check comes before any
        // network call.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void addSignatureKeepsAnExistingQuery() throws Exception {
        assertEquals("http://h/p?key=" + md5("http://h/pYOUR_URL_SIGN_SALT"), RetrofitHelper.addSignature("http://h/p"));
        // With no query the key starts the query with ?. With an existing query it is appended
        // with &, and the signed text includes that query.
        assertEquals("http://h/p?q=1&key=" + md5("http://h/p?q=1YOUR_URL_SIGN_SALT"), RetrofitHelper.addSignature("http://h/p?q=1"));
        // An empty URL yields null instead of a signed URL.
        assertNull(RetrofitHelper.addSignature(""));
    }
}
