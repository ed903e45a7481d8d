/*
 * Exposes the news_flow_item table as a content provider with a single URI path, news. Every
 * operation maps the URI to the table through URI_MATCHER, runs SQL on the helper's writable
 * database and then notifies observers. Queries register their cursor on the request URI, so
 * delete, insert and update can tell that cursor when its data is out of date. onCreate must run
 * before any operation, because it fills contentResolver and dbHelper.
 */
package miui.globalbrowser.news.data.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;

public class NewsFlowProvider extends ContentProvider {
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    private ContentResolver contentResolver = null;
    private NewsFlowDbHelper dbHelper;

    private static UriMatcher buildUriMatcher() {
        // -1 is UriMatcher.NO_MATCH, so any URI other than authority/news falls to the default
        // branch below.
        UriMatcher uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.mi.globalbrowser.mini.newsflow", "news", 1);
        return uriMatcher;
    }

    private String getTableName(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "news_flow_item";
            default:
                // Every operation calls this first, so an unknown URI throws before the database
                // is touched.
                throw new UnsupportedOperationException("URL " + uri + " doesn't support op.");
        }
    }

    /**
     * The helper is created lazily and reused afterwards; onCreate calls this method to fill
     * dbHelper.
     */
    public NewsFlowDbHelper getDbHelper(Context context) {
        if (this.dbHelper == null) {
            this.dbHelper = new NewsFlowDbHelper(context);
        }

        return this.dbHelper;
    }

    @Override // android.content.ContentProvider
    public int delete(Uri uri, String str, String[] strArr) {
        String tableName = getTableName(uri);
        LogUtil.d("NewsFlowProvider", "delete " + tableName + ", uri: " + uri + ", selection: " + str);
        int delete = this.dbHelper.getWritableDatabase().delete(tableName, str, strArr);
        // Observers are notified even when no row was deleted.
        this.contentResolver.notifyChange(uri, null);
        return delete;
    }

    @Override // android.content.ContentProvider
    public String getType(Uri uri) {
        return null;
    }

    @Override // android.content.ContentProvider
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        LogUtil.d("NewsFlowProvider", "insert " + tableName + ", uri: " + uri + ", values: " + values);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        try {
            Uri withAppendedId = ContentUris.withAppendedId(uri, writableDatabase.insertOrThrow(tableName, null, values));
            this.contentResolver.notifyChange(withAppendedId, null);
            return withAppendedId;
        } catch (SQLException e) {
            // A failed insert is reported to analytics and returns null, which
            // NewsFlowTracker.insertData treats as failure.
            Analytics.trackWithParam("db_crash", "reason", e.getMessage());
            return null;
        }
    }

    @Override // android.content.ContentProvider
    public boolean onCreate() {
        // Returning true marks the provider as loaded. Opening the database is left to the first
        // getWritableDatabase call.
        this.contentResolver = getContext().getContentResolver();
        this.dbHelper = getDbHelper(getContext());
        return true;
    }

    @Override // android.content.ContentProvider
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String tableName = getTableName(uri);
        LogUtil.d("NewsFlowProvider", "query " + tableName + ", uri: " + uri);
        Cursor query = this.dbHelper.getWritableDatabase().query(tableName, projection, selection, args, null, null, sortOrder);
        // Registering the request URI lets a later notifyChange on it reach this cursor's
        // observers.
        query.setNotificationUri(this.contentResolver, uri);
        return query;
    }

    @Override // android.content.ContentProvider
    public void shutdown() {
        super.shutdown();
    }

    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        LogUtil.d("NewsFlowProvider", "update " + tableName + ", uri: " + uri + ", values: " + values + ", selection: " + selection);
        int update = this.dbHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
        this.contentResolver.notifyChange(uri, null);
        return update;
    }
}
