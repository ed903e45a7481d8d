/*
 * Immutable pair of media address and title, built only through parse.
 */
package com.miui.org.chromium.chrome.browser.detail;

import android.net.Uri;
import android.text.TextUtils;

/**
 * What a detail screen shows: the media's address and its title (the file name given with the
 * intent, else the last segment of the address).
 */
public class MediaDetailModel {
    private final String mUrl;
    private final String mTitle;

    private MediaDetailModel(String url, String title) {
        mUrl = url;
        mTitle = title;
    }

    /**
     * Null when the uri holds no address.
     */
    public static MediaDetailModel parse(Uri uri, String fileName) {
        // Both a null uri and an empty address give null, so callers must check the result.
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return null;
        }
        return new MediaDetailModel(uri.toString(),
                TextUtils.isEmpty(fileName) ? uri.getLastPathSegment() : fileName);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }
}
