/*
 * Builds signed request URLs and unwraps encrypted server responses, handing both jobs to
 * CryptoUtil. ApiResponse reads the response envelope.
 */
package miui.globalbrowser.common.util;

import java.util.Map;

import miui.globalbrowser.common.http.ApiResponse;

/**
 * The data servers' request and response wrapping. A request URL carries its parameters, sorted by
 * name, and a sign over them (CryptoUtil.sign). A response is the envelope
 * {"code": 0, "msg": "...", "data": "..."} whose data is the payload encrypted under the secret key
 * (CryptoUtil.encrypt, AES carried as Base64).
 */
public class DataWrapperUtils {

    /**
     * uri?k1=v1&k2=v2...&sign=MD5(k1=v1&k2=v2...signKey).
     */
    public static String wrapperUriWithParameter(String uri, String signKey, Map<String, String> params) {
        return CryptoUtil.sign(uri, signKey, params);
    }

    /**
     * Takes the whole response body and returns the decrypted payload. Returns null when the body
     * is not an envelope, its code is not success, it has no data, or the data does not decrypt.
     */
    public static String decryptResponseData(String key, String content) {
        try {
            ApiResponse response = ApiResponse.parse(content);
            // A failure code and missing data differ only in the log. The caller gets null either
            // way, the same as for a decryption failure inside CryptoUtil.decrypt.
            if (!response.isSuccess() || response.getData() == null) {
                LogUtil.w("DataWrapperUtils", "response code " + response.getCode() + ": " + response.getMessage());
                return null;
            }
            return CryptoUtil.decrypt(key, response.getData());
        } catch (Exception e) {
            LogUtil.w("DataWrapperUtils", "not a data server response", e);
            return null;
        }
    }
}
