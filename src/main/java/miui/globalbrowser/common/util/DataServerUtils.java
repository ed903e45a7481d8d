/*
 * Makes a GET request to a data server and returns the decrypted response text. DataWrapperUtils
 * builds the URL from the uri, an app key and the params, RetrofitHelper fetches it on the calling
 * thread, and the body is decrypted with a second key.
 */
package miui.globalbrowser.common.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import miui.globalbrowser.common.network.RetrofitHelper;

public class DataServerUtils {
    public DataServerUtils() {
    }

    public static String syncHttpRequestGet(String uri, Map<String, String> params) {
        // An empty uri, a null map or a map with no entries skips the request and gives null.
        if(!TextUtils.isEmpty(uri) && params != null && !params.isEmpty()) {
            String url = DataWrapperUtils.wrapperUriWithParameter(uri, "YOUR_APP_KEY", params);

            try {
                String content = RetrofitHelper.downloadStringSyncByGet(url, true);
                return TextUtils.isEmpty(content)?null: DataWrapperUtils.decryptResponseData("YOUR_DECRYPT_KEY", content);
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
