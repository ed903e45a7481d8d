/*
 * Static helpers that edit the bookmark table through a ContentResolver: one wipes every row but
 * the root folder, the other adds a domain as a page bookmark unless the same URL is already
 * there. Both return quietly when the resolver is null.
 */
package com.miui.org.chromium.chrome.browser.bookmark.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import miui.globalbrowser.common_business.constants.BrowserContract;

/**
 * Bookmark rows in the browser provider. Bookmarks and folders share one table; folder 1 is the
 * root that new bookmarks and folders go under, and it is never removed.
 */
public class BookmarkHelper {
    private static final long ROOT_FOLDER_ID = 1;

    private BookmarkHelper() {
    }

    /**
     * Deletes every bookmark and folder except the root folder.
     */
    public static void clearBookmarks(ContentResolver resolver) {
        if (resolver == null) {
            return;
        }
        // One delete with _id != 1 removes pages and folders alike, so everything but the root
        // goes in a single call.
        resolver.delete(BrowserContract.BookmarksContract.uri, "_id != ?",
                new String[]{String.valueOf(ROOT_FOLDER_ID)});
    }

    /**
     * Bookmarks the site of domain (as http://domain/) under the root folder, titled with the
     * domain. Nothing is added when that URL is already bookmarked.
     */
    public static void addDomainBookmark(ContentResolver resolver, String domain) {
        if (resolver == null || TextUtils.isEmpty(domain)) {
            return;
        }
        String url = "http://" + domain + "/";
        Cursor cursor = null;
        try {
            cursor = resolver.query(BrowserContract.BookmarksContract.uri, new String[]{"_id"},
                    "url = ? AND folder = 0", new String[]{url}, null);
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("title", domain);
        values.put("url", url);
        values.put("folder", 0);
        values.put("parent", ROOT_FOLDER_ID);
        resolver.insert(BrowserContract.BookmarksContract.uri, values);
    }
}
