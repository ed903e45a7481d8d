package miui.globalbrowser.common_business.constants;

import android.net.Uri;

public interface BrowserContract {
    /**
     * Default projection for the browser content provider. Index positions follow this order, so
     * reordering it shifts every index-based read.
     */
    String[] columns = new String[] { "_id", "url", "visits", "date", "bookmark", "title", "favicon", "thumbnail", "touch_icon", "user_entered" };
    Uri baseUri = Uri.parse("content://com.miui.browser.mini");

    interface BookmarksContract {
        Uri uri = Uri.withAppendedPath(baseUri, "bookmarks");
        /**
         * Folder queries are a sub-path of the bookmarks URI, so changing the bookmarks path moves
         * this one too.
         */
        Uri folderUri = Uri.withAppendedPath(uri, "folder");
    }

    interface HistoryContract {
        Uri uri = Uri.withAppendedPath(baseUri, "history");
    }

    interface HistoryDeleteContract {
        Uri uri = Uri.withAppendedPath(baseUri, "history_delete");
    }

    interface ImagesContract {
        Uri uri = Uri.withAppendedPath(baseUri, "images");
    }
}
