/*
 * A static helper that reduces URLs for analytics reports.
 */
package miui.globalbrowser.homepage.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Helpers for the home page's reports.
 */
public class HomepageUtil {
    private HomepageUtil() {
    }

    /**
     * The URL as a report carries it: scheme, host and path, without the query and fragment (which
     * may hold the user's data); "" for an empty URL, and the text itself when it has no host.
     */
    public static String getReportWrapperUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getHost())) {
            return url;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        return uri.getScheme() + "://" + uri.getHost() + path;
    }
}
