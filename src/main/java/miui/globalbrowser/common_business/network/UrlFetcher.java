/*
 * Fetches a URL's body as text through RetrofitHelper, using a request with no signed params and
 * with the MD5 key appended. Returns null when blocked or on a non-2xx response.
 */
package miui.globalbrowser.common_business.network;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

public class UrlFetcher {

  public static String fetch(Context context, URL url) throws IOException {
    return RetrofitHelper.fetchString(
                new ApiRequest.Builder(url.toString()).build());
  }
}
