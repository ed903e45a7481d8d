/*
 * Holds one HTTP request's URL, signing key, signed parameters, body and body/query maps, which
 * are put together by the nested Builder. Callers set values on a Builder and call build(), which
 * copies them into a fresh ApiRequest and may add a client_info entry. RetrofitHelper then reads
 * the result through buildSignedUrl, getBodyBytes and the param getters. The key is shared by body
 * encryption and client-info encoding, and the timestamp entry in signedParams ties the two
 * together.
 */
package miui.globalbrowser.common_business.network;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.intent.ClientInfoEncoder;

public final class ApiRequest {

    public static void setListener(RequestListener listener) {
    }

    /**
     * Returns a fresh copy, so callers cannot change the request's own map; a request built
     * without body params gives an empty map.
     */
    public Map<String, Object> getBodyParams() {
        return bodyParams == null ? new HashMap<String, Object>() : new HashMap<>(bodyParams);
    }

    public Map<String, String> getQueryParams() {
        return queryParams == null ? new HashMap<String, String>() : new HashMap<>(queryParams);
    }

    /**
     * Filled only by build(). Signing reads all of it, and body encryption reads its timestamp
     * entry.
     */
    private Map<String, String> signedParams = new HashMap<>();

    private String key;

    private String body;

    private String url;

    private String signKey;

    /**
     * When true, getBodyBytes passes the body through CryptoUtil.encryptBody with the key and
     * timestamp; when false, the body is sent as bytes in the platform default charset.
     */
    private boolean encrypt;

    private Map<String, Object> bodyParams;

    private Map<String, String> queryParams;

    /**
     * Null or empty body gives a zero-length array. The "timestamp" parameter is set by build only on
     * the client-info seed path, unless the caller added it.
     */
    public byte[] getBodyBytes() {
        if (TextUtils.isEmpty(body)) {
            return new byte[0];
        } else if (encrypt) {
            return CryptoUtil.encryptBody(key, signedParams.get("timestamp"), body);
        }
        return body.getBytes();
    }

    public String buildSignedUrl() {
        return CryptoUtil.sign(url, signKey, signedParams);
    }

    public interface RequestListener {
    }

    /**
     * Collects values across setter calls. Each build() snapshots them into a new ApiRequest, so
     * one Builder can produce several requests.
     */
    public static class Builder {

        private Map<String, String> signedParams = new HashMap<>();

        private String key;

        private String signKey;

        private String body;

        private String url;

        private boolean encrypt;

        private Map<String, Object> bodyParams;

        private Map<String, String> queryParams;

        private String clientInfoSeed;

        private String clientInfoJson;

        static {
            new HashSet<>(Arrays.asList("uuid", "imei", "gaid"));
        }

        public Builder(String url) {
            if (isValidUrl(url)) {
                this.url = url;
            }
        }

        public ApiRequest build() {
            ApiRequest request = new ApiRequest();
            request.url = url;
            request.signKey = signKey;
            request.signedParams.putAll(signedParams);
            request.key = key;
            request.body = body;
            request.encrypt = encrypt;
            // Copied so that the client_info put below changes only the request's map, not the map
            // the caller passed in.
            request.bodyParams = bodyParams == null ? null : new HashMap<>(bodyParams);
            request.queryParams = queryParams == null ? null : new HashMap<>(queryParams);

            // client_info goes into the body only when body params exist. Otherwise a set seed
            // goes into the signed parameters, with the timestamp it was encoded with.
            if (!TextUtils.isEmpty(clientInfoJson) && request.bodyParams != null) {
                request.bodyParams.put("client_info", clientInfoJson);
            } else if (!TextUtils.isEmpty(clientInfoSeed)) {
                // One timestamp serves the parameter, the client-info encoding and the body
                // encryption in getBodyBytes.
                String timestamp = String.valueOf(System.currentTimeMillis());
                request.signedParams.put("timestamp", timestamp);
                request.signedParams.put("client_info", ClientInfoEncoder.encode(clientInfoSeed, key, timestamp));
            }

            // Only the signed parameters are cleared. A second build() keeps the key, body, params and seed, but
            // carries only signed parameters added since.
            signedParams.clear();
            return request;
        }

        public Builder setClientInfoSeed(String clientInfoSeed) {
            this.clientInfoSeed = clientInfoSeed;
            return this;
        }

        /**
         * A null map is ignored, so it never clears params set earlier. The map is held by
         * reference until build() copies it.
         */
        public Builder setBodyParams(Map<String, Object> bodyParams) {
            if (bodyParams != null) {
                this.bodyParams = bodyParams;
            }
            return this;
        }

        public Builder setQueryParams(Map<String, String> queryParams) {
            if (queryParams != null) {
                validateHeaders(queryParams);
                this.queryParams = queryParams;
            }
            return this;
        }

        public Builder setEncryptedBody(String body) {
            return setBody(body, true, false);
        }

        /**
         * The encrypt flag is stored before the body check, so an empty body changes only the flag
         * and leaves any earlier body in place.
         */
        public Builder setBody(String body, boolean encrypt, boolean isEncoded) {
            this.encrypt = encrypt;
            if (!TextUtils.isEmpty(body)) {
                if (isEncoded) {
                    this.body = body;
                } else if (isValidUrl(body)) {
                    this.body = body;
                }
            }
            return this;
        }

        /**
         * Merges into the existing signed parameters; a repeated name keeps the later value.
         */
        public Builder addSignedParams(Map<String, String> params) {
            if (params != null) {
                validateHeaders(params);
                this.signedParams.putAll(params);
            }
            return this;
        }

        /**
         * Read both by getBodyBytes for encryption and by build() for the client-info encoding, so
         * it must be set before build().
         */
        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setSignKey(String signKey) {
            this.signKey = signKey;
            return this;
        }

        private boolean isValidUrl(String url) {
            return true;
        }

        private void validateHeaders(Map<String, String> headers) {
        }
    }
}
