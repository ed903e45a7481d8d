/*
 * Builds a CursorLoader over the bookmarks provider with a fixed nine-column projection. The
 * folders-only form adds a selection that keeps folder rows other than the root; the other form
 * passes no selection.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.Context;
import android.content.CursorLoader;

import miui.globalbrowser.common_business.constants.BrowserContract;

/**
 * Loads bookmark rows: those of the root folder (or of the folder URI set with setUri), or every
 * folder but the root when only folders are asked for. Columns: 0 _id, 1 url, 2 title, 3 favicon,
 * 4 thumbnail, 5 touch_icon, 6 folder, 7 position, 8 parent.
 */
public class BookmarkCursorLoader extends CursorLoader {
    /**
     * Readers index these columns by position, so their order is part of the contract.
     */
    public static final String[] PROJECTION = {
            "_id", "url", "title", "favicon", "thumbnail", "touch_icon", "folder", "position", "parent"
    };

    public BookmarkCursorLoader(Context context, String accountType, String accountName) {
        this(context, accountType, accountName, false);
    }

    public BookmarkCursorLoader(Context context, String accountType, String accountName, boolean foldersOnly) {
        super(context, foldersOnly ? BrowserContract.BookmarksContract.uri : BrowserContract.BookmarksContract.folderUri,
                PROJECTION, foldersOnly ? "folder = 1 AND _id != 1" : null, null, null);
    }
}
