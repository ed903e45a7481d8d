/*
 * Runs a local data server that checks each request's sign and answers with an encrypted payload.
 * DataServerUtils.syncHttpRequestGet and DataWrapperUtils.decryptResponseData are tested against
 * it. The dispatcher recomputes the sign from the query and answers 403 when it does not match.
 * Otherwise it wraps data made by encrypt in a JSON envelope whose code comes from the code field,
 * so a test puts the server into failure mode by setting code. The data echoes the lang parameter,
 * so a correct decrypted answer also shows that the parameter arrived intact.
 */
package miui.globalbrowser.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A data server on this machine that speaks the protocol as the README describes it, written here apart
 * from the app's code: it checks the request's sign and answers with the payload encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServerUtilsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Code placed in each envelope, paired with msg "ok" when it is 0 and "bad" otherwise. JUnit
     * creates a new instance for each test, so it starts at 0 every time.
     */
    private int code;

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * AES in CBC mode with PKCS5 padding. The key is the 16-byte MD5 digest of the key string,
     * which gives AES-128, and the ciphertext is returned as standard Base64.
     */
    private static String encrypt(String key, String plain) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    HttpUrl url = request.getRequestUrl();
                    StringBuilder signed = new StringBuilder();
                    // Parameter names are sorted by the TreeSet and joined as name=value with &,
                    // leaving out sign. The client must sign exactly this canonical text, which
                    // for the first test is lang=en US&version=3. queryParameter gives decoded
                    // values, so the space in "en US" is signed as a space.
                    for (String name : new java.util.TreeSet<>(url.queryParameterNames())) {
                        if (name.equals("sign")) continue;
                        if (signed.length() > 0) signed.append('&');
                        signed.append(name).append('=').append(url.queryParameter(name));
                    }
                    // The app key is appended to the joined parameters before hashing. A missing
                    // or wrong sign is answered with 403.
                    if (!md5(signed + "YOUR_APP_KEY").equals(url.queryParameter("sign"))) {
                        return new MockResponse().setResponseCode(403);
                    }
                    JSONObject body = new JSONObject().put("code", code).put("msg", code == 0 ? "ok" : "bad")
                            .put("data", encrypt("YOUR_DECRYPT_KEY", "{\"engines\":[\"" + url.queryParameter("lang") + "\"]}"));
                    return new MockResponse().setBody(body.toString());
                } catch (Exception e) {
                    // Any failure while building the answer becomes a 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesAndDecryptsTheData() {
        Map<String, String> params = new HashMap<>();
        params.put("lang", "en US");
        params.put("version", "3");
        assertEquals("{\"engines\":[\"en US\"]}", DataServerUtils.syncHttpRequestGet(server.url("/config").toString(), params));
    }

    @Test
    public void failureCodeOrNoParametersGiveNull() {
        Map<String, String> params = new HashMap<>();
        assertNull(DataServerUtils.syncHttpRequestGet(server.url("/config").toString(), params));
        // With an empty parameter map the helper returns null without sending anything, as the
        // request count of 0 shows.
        assertEquals(0, server.getRequestCount());
        params.put("lang", "en");
        code = 1;
        // Code 1 marks the envelope as failed, and the helper returns null even though the data
        // inside is valid.
        assertNull(DataServerUtils.syncHttpRequestGet(server.url("/config").toString(), params));
    }

    @Test
    public void badDataGivesNull() {
        // Neither data that does not decrypt nor a body that is not JSON at all throws; both give
        // null.
        assertNull(DataWrapperUtils.decryptResponseData("YOUR_DECRYPT_KEY", "{\"code\":0,\"data\":\"bm90IGFlcw==\"}"));
        assertNull(DataWrapperUtils.decryptResponseData("YOUR_DECRYPT_KEY", "<html>"));
    }
}
