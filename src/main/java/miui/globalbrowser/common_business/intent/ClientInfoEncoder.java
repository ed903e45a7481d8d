/*
 * Encrypts seed with CryptoUtil under key + timestamp, so "k" and "123" give key "k123". A null
 * timestamp leaves key alone.
 */
package miui.globalbrowser.common_business.intent;

import miui.globalbrowser.common.util.CryptoUtil;

/**
 * Encodes the client-info seed for the "client_info" header: encrypted like a request body, under
 * key + timestamp (see CryptoUtil), so the server reads it with the same timestamp header.
 */
public class ClientInfoEncoder {
    public static String encode(String seed, String key, String timestamp) {
        return CryptoUtil.encrypt(timestamp == null ? key : key + timestamp, seed);
    }
}
