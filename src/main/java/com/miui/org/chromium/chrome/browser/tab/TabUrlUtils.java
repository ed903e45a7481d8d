/*
 * Marks a local file URL as restricted when it points into app data, or into bundled assets unless
 * it exactly matches a readModeUrls entry.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class TabUrlUtils {
    public static final List<String> readModeUrls = Arrays.asList("file:///android_asset/readmode/ReadingMode.html");

    public static boolean isRestrictedLocalUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        if (url.startsWith("file:///data/data")) {
            return true;
        } else if (url.startsWith("file:///android_asset")) {
            // This is an exact string match, so the reading-mode page with a query string appended
            // counts as restricted.
            return !readModeUrls.contains(url);
        }
        return false;
    }
}
