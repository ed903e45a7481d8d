/*
 * Reads the app's download records from DownloadStorageItem's content provider, asking for at most
 * 100 rows and the columns _id, download_id and update_time. getDownloadIdFromCursor reads
 * download_id by its index in that projection.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DownloadItemDataUtil {
    /**
     * Sent as the "limit" query parameter on the URI. It is the provider that applies it.
     */
    public static final String DOWNLOAD_ITEMS_LIMIT = Integer.toString(100);

    private interface DownloadQuery {
        public static final String[] PROJECTION = new String[] {
                "_id",
                "download_id",
                "update_time"
        };
    }

    /**
     * The cursor must come from getDownloadItems so that column 1 follows PROJECTION.
     */
    public static long getDownloadIdFromCursor(Cursor cursor) {
        return cursor.getLong(1);
    }

    public static final Cursor getDownloadItems(Context context) {
        Uri uri = DownloadStorageItem.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", DOWNLOAD_ITEMS_LIMIT)
                .build();

        // No selection or sort order is given, so row order is whatever the provider returns.
        return context.getContentResolver().query(uri, DownloadQuery.PROJECTION, null, null, null);
    }
}
