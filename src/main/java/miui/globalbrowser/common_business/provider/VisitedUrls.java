/*
 * Groups the content URIs for the browser's tables and reads the URLs of visited history entries.
 * The nested classes only hold URIs, several of which point at the same BrowserContract constants;
 * for example, Shortcuts.URI and Bookmarks.URI are the same value.
 */
package miui.globalbrowser.common_business.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import miui.globalbrowser.common_business.constants.BrowserContract;

public class VisitedUrls {
    public static final Uri URI = BrowserContract.baseUri;

    public static final class Searches {
        public static final Uri URI = Uri.withAppendedPath(VisitedUrls.URI, "searches");
    }

    public static final class Combined {
        public static final Uri URI = Uri.withAppendedPath(VisitedUrls.URI, "combined");
    }

    public static final class Thumbnails {
        public static final Uri URI = BrowserContract.HistoryDeleteContract.uri;
    }

    public static final class Bookmarks {
        public static final Uri URI = BrowserContract.BookmarksContract.uri;
    }

    public static final class Shortcuts {
        public static final Uri URI = BrowserContract.BookmarksContract.uri;
        public static final Uri ALT_URI = BrowserContract.BookmarksContract.folderUri;
    }

    public static final class History {
        public static final Uri URI = BrowserContract.HistoryContract.uri;
    }

    /**
     * Reads the url column of history rows with at least one visit, sizing the array from getCount
     * and filling it in cursor order. A null cursor or an IllegalStateException yields an empty
     * array, never null, and the cursor is closed on every path. The method is synchronized on the
     * class, so concurrent callers run one at a time.
     */
    public static synchronized String[] queryVisitedUrls(ContentResolver cr) {
        String[] urls;
        Cursor cursor = null;

        try {
            cursor = cr.query(History.URI, new String[]{"url"}, "visits > 0", null, null);
            if (cursor != null) {
                urls = new String[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); ++i) {
                    urls[i] = cursor.getString(0);
                }
            } else {
                urls = new String[0];
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            urls = new String[0];
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return urls;
    }
}
