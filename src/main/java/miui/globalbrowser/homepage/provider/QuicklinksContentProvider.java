/*
 * Serves the homepage_quick table through a content provider built on SQLiteContentProvider. A URI
 * under the quicklinks authority matches either the whole table or a single row by id, and the id
 * form adds an _id condition to the caller's selection. Inserts, updates and deletes record the
 * URI with addPendingUri when rows change, and query cursors watch the shared quick-links URI.
 * Writes from callers other than the sync adapter set modified to 1, and updates also raise each
 * row's version by one.
 */
package miui.globalbrowser.homepage.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.SQLiteContentProvider;

public class QuicklinksContentProvider extends SQLiteContentProvider {
    /**
     * -1 is the code returned for no match; 150 and 151 are the table and single-row codes
     * registered in the static block.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
    /**
     * Set by createDbHelper; every other method uses it directly.
     */
    QuickLinkDbHelper dbHelper;
    /**
     * On corruption this handler only logs an error through QuickLinkDbHelper.
     */
    private DatabaseErrorHandler errorHandler = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase database) {
            QuickLinkDbHelper.logError(QuicklinksContentProvider.this.getContext(), "quick_links_db_error_on_corruption", null);
        }
    };

    @Override
    public int deleteImpl(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        this.dbHelper.getWritableDatabase();
        // Unknown URIs throw before anything is deleted. Code 151 adds the id taken from the end
        // of the path; for example, .../homepage_quick/7 adds _id=? with the argument 7.
        int match = URI_MATCHER.match(uri);
        if (match != 150) {
            if (match == 151) {
                selection = DatabaseUtils.concatenateWhere(selection, "homepage_quick._id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Long.toString(ContentUris.parseId(uri))});
            } else {
                throw new UnsupportedOperationException("Unknown delete URI " + uri);
            }
        }
        int deleteRows = deleteRows("homepage_quick", selection, selectionArgs, callerIsSyncAdapter);
        // Only an actual change queues a notification.
        if (deleteRows > 0) {
            LogUtil.d("QuicklinksContentProvider", "deleteInTransaction");
            addPendingUri(uri);
        }
        return deleteRows;
    }

    /**
     * The helper is created once and reused. The other methods read dbHelper directly, so they
     * depend on this having run first.
     */
    @Override
    public SQLiteOpenHelper createDbHelper(Context context) {
        if (this.dbHelper == null) {
            this.dbHelper = new QuickLinkDbHelper(context, this.errorHandler);
        }
        return this.dbHelper;
    }

    @Override
    public Uri insertImpl(Uri uri, ContentValues contentValues, boolean callerIsSyncAdapter) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Inserts from the sync adapter keep the caller's modified value; every other insert is
        // flagged modified=1, which overwrites any value passed in.
        if (!callerIsSyncAdapter) {
            contentValues.put("modified", Integer.valueOf(1));
        }
        // link_url is the null-column hack, used when contentValues is empty.
        long insertOrThrow = writableDatabase.insertOrThrow("homepage_quick", "link_url", contentValues);
        if (insertOrThrow < 0) {
            return null;
        }
        if (LogUtil.enable()) {
            LogUtil.d("QuicklinksContentProvider", "insertInTransaction id: " + insertOrThrow + " values: " + contentValues);
        }
        addPendingUri(uri);
        // Returns the request URI with the new row id appended, for example .../homepage_quick/12.
        return ContentUris.withAppendedId(uri, insertOrThrow);
    }

    @Override
    public boolean shouldDeferNotify(Uri uri) {
        // Notification is deferred only when the URI carries caller_is_syncadapter=true; a missing
        // parameter gives false.
        return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
    }

    @Override
    public int updateImpl(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        this.dbHelper.getWritableDatabase();
        // URI matching is the same as in deleteImpl: 150 updates by the caller's selection, 151
        // also restricts to the id in the path.
        int match = URI_MATCHER.match(uri);
        if (match != 150) {
            if (match == 151) {
                selection = DatabaseUtils.concatenateWhere(selection, "homepage_quick._id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Long.toString(ContentUris.parseId(uri))});
            } else {
                throw new UnsupportedOperationException("Unknown update URI " + uri);
            }
        }
        int updateRows = updateRows("homepage_quick", contentValues, selection, selectionArgs, callerIsSyncAdapter);
        if (updateRows > 0) {
            LogUtil.d("QuicklinksContentProvider", "updateInTransaction, values: " + contentValues);
            addPendingUri(uri);
        }
        return updateRows;
    }

    static {
        // # matches only a numeric segment, so a path such as homepage_quick/abc matches neither
        // code, and each method then throws.
        URI_MATCHER.addURI("miui.globalbrowser.homepage.provider.quicklinks", "homepage_quick", 150);
        URI_MATCHER.addURI("miui.globalbrowser.homepage.provider.quicklinks", "homepage_quick/#", 151);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
        int match = URI_MATCHER.match(uri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // limit and groupBy are read from the URI's query string and passed to the builder as they
        // are; each is null when absent.
        String limit = uri.getQueryParameter("limit");
        String groupBy = uri.getQueryParameter("groupBy");
        if (match != 150) {
            if (match == 151) {
                selection = DatabaseUtils.concatenateWhere(selection, "homepage_quick._id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Long.toString(ContentUris.parseId(uri))});
            } else {
                throw new UnsupportedOperationException("Unknown delete URI " + uri);
            }
        }
        queryBuilder.setTables("homepage_quick");
        Cursor cursor = queryBuilder.query(readableDatabase, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
        // Every cursor registers on the contract URI, whichever URI was queried.
        cursor.setNotificationUri(getContext().getContentResolver(), QuickLinksUris.quickLinksUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private int deleteRows(String table, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Returns 0 rows when no writable database is available.
        if (writableDatabase == null) {
            return 0;
        }
        return writableDatabase.delete(table, selection, selectionArgs);
    }

    /**
     * Queries the ids and versions of the matching rows, then updates each row by _id. For callers
     * other than the sync adapter, version is set to the stored value plus one, so version 4 is
     * written as 5. An exception is printed, and the count of rows updated so far is returned.
     */
    int updateRows(String table, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        Cursor cursor = writableDatabase.query(table, new String[]{"_id", "version"}, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            String[] idArgs = new String[1];
            // A modified value supplied by the caller is kept; only a missing one is filled in.
            if (!callerIsSyncAdapter && !values.containsKey("modified")) {
                values.put("modified", Integer.valueOf(1));
            }
            // Updates row by row so that each row's version can be bumped unless the sync adapter is the caller.
            while (cursor.moveToNext()) {
                idArgs[0] = Long.toString(cursor.getLong(0));
                if (!callerIsSyncAdapter) {
                    // The same values object is reused for every row, so version is overwritten
                    // before each row's update.
                    values.put("version", Long.valueOf(cursor.getLong(1) + 1L));
                }
                count += writableDatabase.update(table, values, "_id=?", idArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
