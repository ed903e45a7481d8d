/*
 * Fetches a signed request over the network and returns the decrypted response text, or null.
 * requestDecrypted builds an ApiRequest through buildRequest, which hands an empty encrypted body
 * to buildRequestWithBody. It passes the request to RetrofitHelper.fetchString and decrypts a
 * non-empty reply with the same key string used to build the request. request makes the same call
 * with a null seed.
 */
package miui.globalbrowser.common_business.intent;

import android.text.TextUtils;

import java.util.Map;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

public class ApiRequestHelper {
    /**
     * An empty body means no encrypted body is set.
     */
    private static ApiRequest buildRequest(String url, Map<String, String> params, String signKey, String key, String seed) {
        return buildRequestWithBody(url, params, signKey, key, seed, "");
    }

    private static ApiRequest buildRequestWithBody(String url, Map<String, String> params, String signKey, String key, String seed, String body) {
        ApiRequest.Builder builder = new ApiRequest.Builder(url);
        builder.setSignKey(signKey);
        builder.addSignedParams(params);
        builder.setClientInfoSeed(seed);
        builder.setKey(key);
        builder.setEncryptedBody(body);
        return builder.build();
    }

    public static String request(String urlStr, Map<String, String> params) {
        return requestDecrypted(urlStr, params, null);
    }

    /**
     * Returns null for an empty URL, for an empty response and for any exception thrown while
     * fetching or decrypting, so callers cannot tell these cases apart.
     */
    public static String requestDecrypted(String urlStr, Map<String, String> params, String seed) {
        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }

        String responseData;
        try {
            responseData = RetrofitHelper.fetchString(buildRequest(urlStr, params,
                    "YOUR_SIGN_KEY", "YOUR_ENCRYPT_KEY", seed), true);
            if (TextUtils.isEmpty(responseData)) {
                return null;
            }

            // Decrypts with the same key string that buildRequest received as the request key.
            return CryptoUtil.decrypt("YOUR_ENCRYPT_KEY", responseData);
        } catch (Exception e) {
            return null;
        }

    }
}
