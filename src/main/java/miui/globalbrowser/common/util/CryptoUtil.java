/*
 * Encrypts, decrypts and signs data-server traffic. encrypt and decrypt are inverses under the
 * same key string, and encryptBody adds a timestamp to the key. sign appends a sorted query string
 * with an MD5 sign. cipher builds a fresh Cipher on every call, and every public method logs a
 * failure and returns a fallback value instead of throwing.
 */
package miui.globalbrowser.common.util;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The data servers' protocol encryption, written plainly: AES-128/CBC/PKCS5 whose key is the first
 * 16 bytes of MD5(key) and whose IV is 16 zero bytes, carried as Base64 (NO_WRAP); a body sent with
 * a timestamp is encrypted under key + timestamp. Requests are signed with MD5 over the sorted
 * parameters followed by the sign key.
 */
public class CryptoUtil {
    /**
     * The plain text of a Base64 response, or null when it cannot be decrypted.
     */
    public static String decrypt(String key, String data) {
        // Null and "" return null, the same value as a failed decryption, so callers see a single
        // failure value.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Bad Base64, a wrong key that fails the padding check, and cipher setup errors all
            // land in the catch below.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e("CryptoUtil", "decrypt failed", e);
            return null;
        }
    }

    public static String encrypt(String key, String data) {
        try {
            // A null data throws inside the try, so it also ends in a null return.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("CryptoUtil", "encrypt failed", e);
            return null;
        }
    }

    /**
     * The body as sent: Base64 of its encryption under key + timestamp (key alone without one).
     */
    public static byte[] encryptBody(String key, String timestamp, String body) {
        // The timestamp is appended to the key string before it is hashed, so decryption needs the
        // same timestamp.
        String encrypted = encrypt(timestamp == null ? key : key + timestamp, body);
        // A failed encryption yields an empty body rather than an exception.
        return encrypted == null ? new byte[0] : encrypted.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * url?k1=v1&k2=v2...&sign=MD5(k1=v1&k2=v2...signKey), parameters sorted by name and URL-encoded.
     */
    public static String sign(String url, String signKey, Map<String, String> params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key or a null value are dropped from both the signed text
                // and the query.
                if (entry.getKey() != null && entry.getValue() != null) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
            }
        }
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                if (plain.length() > 0) {
                    plain.append('&');
                    query.append('&');
                }
                // The signed text uses raw values, while the query uses URL-encoded ones. For
                // example, {b:"2", a:"x y"} with signKey "k" signs "a=x y&b=2k" and appends
                // "a=x+y&b=2&sign=" followed by the digest.
                plain.append(entry.getKey()).append('=').append(entry.getValue());
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The sign key follows the last pair with no separator. With no parameters, the signed
            // text is the sign key alone and the query is just "sign=...".
            plain.append(signKey == null ? "" : signKey);
            if (query.length() > 0) {
                query.append('&');
            }
            query.append("sign=").append(md5Hex(plain.toString()));
        } catch (Exception e) {
            LogUtil.e("CryptoUtil", "sign failed", e);
            // Any failure returns the URL unsigned and unchanged.
            return url;
        }
        // When url already contains '?', the parameters are joined with '&' instead.
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // A null key is hashed as the empty string. An MD5 digest is always 16 bytes, so the whole
        // digest becomes the AES key.
        byte[] digest = MessageDigest.getInstance("MD5").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes exactly two lowercase hex digits, giving a 32-character string.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
