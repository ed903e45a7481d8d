/*
 * Static helpers that reach news_flow_item through the ContentResolver and NewsFlowContract's URI,
 * so every write goes through NewsFlowProvider and its change notifications. Writes are turned
 * into booleans based on affected rows or the returned row id. Reads turn each cursor row into a
 * ListItem with NewsItemParser.
 */
package miui.globalbrowser.news.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.news.model.NewsItemParser;
import miui.globalbrowser.news.model.feed.ListItem;

public class NewsFlowTracker {
    public static boolean delete(Context context, String whereClause, String[] whereArgs) {
        // True only if at least one row matched and was deleted.
        return context.getContentResolver().delete(NewsFlowContract.NewsFlowUris.CONTENT_URI, whereClause, whereArgs) > 0;
    }

    public static boolean insertData(Context context, Uri uri, ContentValues values) {
        Uri insert = context.getContentResolver().insert(uri, values);
        if (insert == null) {
            return false;
        }

        boolean insertId = Long.valueOf(insert.getPathSegments().get(1)) > 0L;
        if (!insertId) {
            LogUtil.d("NewsFLowTracker", "insertData err: " + values + ", uri: " + uri);
        }

        return insertId;
    }

    public static boolean insert(Context context, ContentValues item) {
        return insertData(context, NewsFlowContract.NewsFlowUris.CONTENT_URI, item);
    }

    public static boolean insertAll(Context context, List<ContentValues> items) {
        boolean isSuccess = true;
        Iterator<ContentValues> contentValuesIterator = items.iterator();
        while (contentValuesIterator.hasNext()) {
            ContentValues tmp = contentValuesIterator.next();
            // Once one insert fails, the short-circuit skips insert for every remaining item, so
            // the items after it are not written and the method returns false.
            if (!isSuccess || !insert(context, tmp)) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    public static List<ListItem> query(Context context, String whereClause, String[] whereArgs) {
        // A null projection selects all columns, and a null sort order leaves the database order.
        return queryWithProjection(context, null, whereClause, whereArgs, null);
    }

    /**
     * Returns null when the resolver gives no cursor or the query throws. Otherwise it returns a
     * list that may be empty.
     */
    public static List<ListItem> queryWithProjection(Context context, String[] projection, String whereClause, String[] whereArgs, String sortOrder) {
        ArrayList arrayList;
        LogUtil.d("NewsFLowTracker", "queryNewsFlow");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(NewsFlowContract.NewsFlowUris.CONTENT_URI, projection, whereClause, whereArgs, sortOrder);
            if (cursor == null) {
                if (cursor != null)
                    cursor.close();
                return null;
            }
            NewsItemParser newsItemParser = new NewsItemParser();
            arrayList = new ArrayList();
            while (cursor.moveToNext()) {
                ListItem resultItem = newsItemParser.parse(cursor);
                // Rows the parser cannot turn into an item come back as null and are skipped, so
                // the list can be shorter than the cursor.
                if (resultItem != null)
                    arrayList.add(resultItem);
            }
            if (cursor != null)
                cursor.close();
            return arrayList;
        } catch (Exception e) {
            LogUtil.d("NewsFLowTracker", "queryNewsFlow Exception: " + e);
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean updateData(Context context, Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        int i = context.getContentResolver().update(uri, values, whereClause, whereArgs);
        // True only when at least one row was changed; zero matches gives false.
        if (i > 0) {
            return true;
        }

        return false;
    }

    public static boolean update(Context context, ContentValues values, String whereClause, String[] whereArgs) {
        return updateData(context, NewsFlowContract.NewsFlowUris.CONTENT_URI, values, whereClause, whereArgs);
    }
}
