/*
 * Removes history rows whose URL host equals a given host, using a coarse LIKE query to pick
 * candidates and an exact host check to keep only true matches.
 */
package com.miui.org.chromium.chrome.browser.bookmark.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.constants.BrowserContract;

/**
 * History rows in the browser provider.
 */
public class BrowserHistoryUtils {
    private BrowserHistoryUtils() {
    }

    /** Deletes the history of every page on the host (the host compared without case). */
    public static void deleteByDomain(ContentResolver resolver, String host) {
        if (resolver == null || TextUtils.isEmpty(host)) {
            return;
        }
        List<String> ids = new ArrayList<>();
        Cursor cursor = resolver.query(BrowserContract.HistoryContract.uri, new String[]{"_id", "url"},
                "url LIKE ?", new String[]{"%" + host + "%"}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String url = cursor.getString(1);
                String urlHost = url == null ? null : Uri.parse(url).getHost();
                if (host.equalsIgnoreCase(urlHost)) {
                    ids.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        // Rows are deleted one id at a time, and only after the cursor has been closed.
        for (String id : ids) {
            resolver.delete(BrowserContract.HistoryContract.uri, "_id = ?", new String[]{id});
        }
    }
}
