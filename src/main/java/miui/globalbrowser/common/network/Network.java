/*
 * Fetches a URL as text through RetrofitHelper's signed GET; the context argument is unused.
 */
package miui.globalbrowser.common.network;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

public class Network {

    public static String downloadString(Context context, URL url) throws IOException {
       return RetrofitHelper.downloadStringSyncByGet(url.toString());
    }

}
