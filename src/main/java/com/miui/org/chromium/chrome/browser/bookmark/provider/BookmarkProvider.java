/*
 * Serves the browser's SQLite data through a UriMatcher that maps each path to a table or to the
 * combined view. query builds its where on a SQLiteQueryBuilder; insertImpl, updateImpl and
 * deleteImpl write through db and then queue change notices with notify. The URI's flags pick the
 * write path: user writes mark rows dirty and soft-delete bookmarks, sync writes go through
 * mergeFromServer or delete outright, and is_invalidate_dirty clears dirty marks after a push.
 * Icon columns never reach the history table, because moveImages and moveRowImages put them into
 * images under the page's URL.
 */
package com.miui.org.chromium.chrome.browser.bookmark.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.provider.SQLiteContentProvider;

/**
 * The browser's content provider (authority com.miui.browser.mini). It keeps the bookmarks and
 * folders (folder 1 is the root), the history, the history deletions still to be told to the sync
 * server (history_delete: delete_id is the history row, 0 for "all cleared"), the icons by URL
 * (images), and the downloads (downloadmanagement). "combined" is the history with each row's
 * bookmark flag and icons.
 * <p>
 * Writes by the user mark bookmark and history rows dirty, so the sync pushes them; a deleted
 * bookmark stays as a dirty row with deleted = 1 (hidden from queries unless show_deleted=true)
 * until the sync has pushed it. Writes with caller_is_syncadapter=true come from the server: they
 * are stored clean, an update of a row that isn't here inserts it, deleted = 1 removes the row,
 * and a local change newer than the server's is kept. is_invalidate_dirty=true marks rows synced.
 */
public class BookmarkProvider extends SQLiteContentProvider {
    public static final String AUTHORITY = "com.miui.browser.mini";
    /**
     * DatabaseHelper.onCreate creates this row with parent 0; softDeleteBookmarks never marks it
     * deleted, and inserts without a parent go under it.
     */
    public static final long ROOT_FOLDER_ID = 1;

    /**
     * Flag parameters are read by flag, so only the text true, in any case, turns one on.
     */
    private static final String PARAM_SYNC_ADAPTER = "caller_is_syncadapter";
    private static final String PARAM_SHOW_DELETED = "show_deleted";
    private static final String PARAM_INVALIDATE_DIRTY = "is_invalidate_dirty";
    /**
     * Passed to the query as its SQL LIMIT clause.
     */
    private static final String PARAM_LIMIT = "limit";

    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_HISTORY_DELETE = "history_delete";
    private static final String TABLE_IMAGES = "images";
    private static final String TABLE_DOWNLOADS = "downloadmanagement";
    private static final String VIEW_COMBINED = "combined";

    /**
     * notify treats every code from BOOKMARKS to HISTORY_ID as touching the combined view, so new
     * codes must keep that range to bookmark and history paths.
     */
    private static final int BOOKMARKS = 1000;
    private static final int BOOKMARKS_ID = 1001;
    private static final int BOOKMARKS_FOLDER = 1002;
    private static final int BOOKMARKS_FOLDER_ID = 1003;
    private static final int HISTORY = 2000;
    private static final int HISTORY_ID = 2001;
    private static final int HISTORY_DELETE = 3000;
    private static final int COMBINED = 4000;
    private static final int IMAGES = 5000;
    private static final int DOWNLOADS = 6000;
    private static final int DOWNLOADS_ID = 6001;

    /**
     * Unmatched URIs give NO_MATCH, which every switch below turns into IllegalArgumentException,
     * except getType, which returns null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        MATCHER.addURI(AUTHORITY, "bookmarks/#", BOOKMARKS_ID);
        // The # pattern matches digits only, so bookmarks/folder never matches bookmarks/#.
        MATCHER.addURI(AUTHORITY, "bookmarks/folder", BOOKMARKS_FOLDER);
        MATCHER.addURI(AUTHORITY, "bookmarks/folder/#", BOOKMARKS_FOLDER_ID);
        MATCHER.addURI(AUTHORITY, "history", HISTORY);
        MATCHER.addURI(AUTHORITY, "history/#", HISTORY_ID);
        MATCHER.addURI(AUTHORITY, "history_delete", HISTORY_DELETE);
        MATCHER.addURI(AUTHORITY, "combined", COMBINED);
        MATCHER.addURI(AUTHORITY, "images", IMAGES);
        MATCHER.addURI(AUTHORITY, "downloadmanagement", DOWNLOADS);
        MATCHER.addURI(AUTHORITY, "downloadmanagement/#", DOWNLOADS_ID);
    }

    /**
     * Removes for good the bookmarks that are only kept as deletions for the sync, e.g. after
     * every bookmark was cleared.
     */
    public static void clearData(ContentResolver resolver) {
        // A null resolver is ignored.
        if (resolver == null) {
            return;
        }
        // The sync flag makes deleteImpl delete the rows outright; without it the request would go
        // to softDeleteBookmarks, which skips rows already marked deleted, and nothing would be
        // removed.
        Uri uri = BrowserContract.BookmarksContract.uri.buildUpon()
                .appendQueryParameter(PARAM_SYNC_ADAPTER, "true").build();
        resolver.delete(uri, "deleted = ?", new String[]{"1"});
    }

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "browser.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // deleted and dirty carry the sync state: a user delete sets deleted = 1, and dirty =
            // 1 marks rows the sync still has to push.
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                    + " folder INTEGER NOT NULL DEFAULT 0, parent INTEGER, position INTEGER NOT NULL DEFAULT 0,"
                    + " created INTEGER, modified INTEGER, version INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " favicon BLOB, thumbnail BLOB, touch_icon BLOB)");
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT NOT NULL,"
                    + " created INTEGER, date INTEGER, visits INTEGER NOT NULL DEFAULT 0,"
                    + " user_entered INTEGER, dirty INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE history_delete (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " delete_id INTEGER, modified INTEGER)");
            // url_key is unique, which is what lets an images insert replace the row for the same
            // URL.
            db.execSQL("CREATE TABLE images (url_key TEXT UNIQUE NOT NULL, favicon BLOB, thumbnail BLOB,"
                    + " touch_icon BLOB)");
            db.execSQL("CREATE TABLE downloadmanagement (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " createtime INTEGER, update_time INTEGER, totalsize INTEGER, filename TEXT, localuri TEXT,"
                    + " url TEXT, status INTEGER, currentdownloadsize INTEGER, downloadedsize INTEGER,"
                    + " filenametail TEXT, useragent TEXT, ordertime INTEGER, referer TEXT, mimetype TEXT,"
                    + " coverurl TEXT)");
            // The bookmark column is true when some non-deleted, non-folder bookmark has the same
            // URL; the left join keeps history rows with no images row, whose icon columns are
            // then null.
            db.execSQL("CREATE VIEW combined AS SELECT history._id AS _id, history.url AS url,"
                    + " history.visits AS visits, history.date AS date,"
                    + " (SELECT COUNT(*) FROM bookmarks WHERE bookmarks.url = history.url AND bookmarks.folder = 0"
                    + " AND bookmarks.deleted = 0) > 0 AS bookmark, history.title AS title,"
                    + " images.favicon AS favicon, images.thumbnail AS thumbnail, images.touch_icon AS touch_icon,"
                    + " history.user_entered AS user_entered, history.created AS created, history.dirty AS dirty"
                    + " FROM history LEFT OUTER JOIN images ON history.url = images.url_key");
            // The root is inserted with _id 1, so later AUTOINCREMENT ids follow it.
            ContentValues root = new ContentValues();
            root.put("_id", ROOT_FOLDER_ID);
            root.put("title", "Bookmarks");
            root.put("folder", 1);
            root.put("parent", 0);
            root.put("created", System.currentTimeMillis());
            root.put("modified", System.currentTimeMillis());
            db.insert(TABLE_BOOKMARKS, null, root);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public SQLiteOpenHelper createDbHelper(Context context) {
        // Kept for query, which reads through its readable database.
        dbHelper = new DatabaseHelper(context);
        return dbHelper;
    }

    private SQLiteOpenHelper dbHelper;

    private static boolean flag(Uri uri, String name) {
        return Boolean.parseBoolean(uri.getQueryParameter(name));
    }

    /** The base notification URI of a match, keeping the caller's query (sync observers read it). */
    private void notify(Uri uri) {
        addPendingUri(uri);
        // A row's change (bookmarks/5) is told at its table's URI too, whose lists (bookmarks/folder/3)
        // hear of it.
        if (uri.getPathSegments().size() > 1) {
            addPendingUri(uri.buildUpon().path(uri.getPathSegments().get(0)).build());
        }
        // The combined view (history with its bookmark flag) changes with both tables.
        int match = MATCHER.match(uri);
        // UriMatcher looks only at the path, so query parameters never change the match.
        if (match >= BOOKMARKS && match <= HISTORY_ID) {
            addPendingUri(Uri.withAppendedPath(BrowserContract.baseUri, VIEW_COMBINED));
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            // Folder listings are directory types like the bookmarks table; images and
            // history_delete have no type and get null.
            case BOOKMARKS:
            case BOOKMARKS_FOLDER:
            case BOOKMARKS_FOLDER_ID:
                return "vnd.android.cursor.dir/bookmark";
            case BOOKMARKS_ID:
                return "vnd.android.cursor.item/bookmark";
            case HISTORY:
            case COMBINED:
                return "vnd.android.cursor.dir/browser-history";
            case HISTORY_ID:
                return "vnd.android.cursor.item/browser-history";
            case DOWNLOADS:
                return "vnd.android.cursor.dir/download";
            case DOWNLOADS_ID:
                return "vnd.android.cursor.item/download";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch (match) {
            case BOOKMARKS:
            case BOOKMARKS_ID:
            case BOOKMARKS_FOLDER:
            case BOOKMARKS_FOLDER_ID: {
                qb.setTables(TABLE_BOOKMARKS);
                // Rows marked deleted are hidden unless show_deleted=true, in which case where may
                // stay null.
                String where = flag(uri, PARAM_SHOW_DELETED) ? null : "deleted = 0";
                if (match == BOOKMARKS_ID) {
                    where = concat(where, "_id = ?");
                    // The id argument is put first, matching the appended where's place before the
                    // caller's selection.
                    selectionArgs = withIdArgs(uri, selectionArgs);
                } else if (match == BOOKMARKS_FOLDER) {
                    where = concat(where, "parent = " + ROOT_FOLDER_ID);
                } else if (match == BOOKMARKS_FOLDER_ID) {
                    where = concat(where, "parent = ?");
                    // e.g. bookmarks/folder/7 with selection title = ? queries with deleted = 0
                    // AND parent = ? ahead of (title = ?), and args 7 then the title.
                    selectionArgs = withIdArgs(uri, selectionArgs);
                }
                if (where != null) {
                    qb.appendWhere(where);
                }
                // Lists default to folders first, then by position, then by id; a single row needs
                // no order.
                if (sortOrder == null && match != BOOKMARKS_ID) {
                    sortOrder = "folder DESC, position ASC, _id ASC";
                }
                break;
            }
            case HISTORY:
            case HISTORY_ID:
            case COMBINED:
                // All three read the combined view, so history rows come with their bookmark flag
                // and icons; history/5 matches the view's _id, which is the history row's.
                qb.setTables(VIEW_COMBINED);
                if (match == HISTORY_ID) {
                    qb.appendWhere("_id = ?");
                    selectionArgs = withIdArgs(uri, selectionArgs);
                }
                break;
            case HISTORY_DELETE:
                qb.setTables(TABLE_HISTORY_DELETE);
                break;
            case IMAGES:
                qb.setTables(TABLE_IMAGES);
                break;
            case DOWNLOADS:
            case DOWNLOADS_ID:
                qb.setTables(TABLE_DOWNLOADS);
                if (match == DOWNLOADS_ID) {
                    qb.appendWhere("_id = ?");
                    selectionArgs = withIdArgs(uri, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        // The limit parameter, if any, is handed on as text; a missing one gives no limit.
        Cursor cursor = qb.query(readDb, projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter(PARAM_LIMIT));
        // The cursor watches the requested URI, which is why notify also queues the table and
        // combined URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insertImpl(Uri uri, ContentValues values, boolean deferred) {
        boolean syncAdapter = flag(uri, PARAM_SYNC_ADAPTER);
        // Copied so the defaults and removals below never change the caller's values.
        values = values == null ? new ContentValues() : new ContentValues(values);
        long now = System.currentTimeMillis();
        long id;
        switch (MATCHER.match(uri)) {
            case BOOKMARKS:
            case BOOKMARKS_FOLDER: {
                // Defaults for a new bookmark: under the root, stamped now, and after the last
                // position in its parent.
                if (!values.containsKey("parent")) {
                    values.put("parent", ROOT_FOLDER_ID);
                }
                if (!values.containsKey("created")) {
                    values.put("created", now);
                }
                if (!values.containsKey("modified")) {
                    values.put("modified", now);
                }
                if (!values.containsKey("position")) {
                    values.put("position", nextPosition(values.getAsLong("parent")));
                }
                // A user insert is dirty and never starts deleted; a sync insert is clean and
                // keeps any deleted value it brings.
                values.put("dirty", syncAdapter ? 0 : 1);
                if (!syncAdapter) {
                    values.put("deleted", 0);
                }
                id = db.insert(TABLE_BOOKMARKS, null, values);
                break;
            }
            case HISTORY: {
                // Runs first because the history table has no icon or bookmark columns, and the
                // insert would fail on them.
                moveImages(values);
                if (!values.containsKey("created")) {
                    values.put("created", now);
                }
                if (!values.containsKey("date")) {
                    values.put("date", now);
                }
                values.put("dirty", syncAdapter ? 0 : 1);
                id = db.insert(TABLE_HISTORY, null, values);
                break;
            }
            case HISTORY_DELETE:
                id = db.insert(TABLE_HISTORY_DELETE, null, values);
                break;
            case IMAGES:
                // A row with an existing url_key replaces the old row rather than failing.
                id = db.insertWithOnConflict(TABLE_IMAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case DOWNLOADS:
                id = db.insert(TABLE_DOWNLOADS, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A failed insert returns null and sends no notice.
        if (id < 0) {
            return null;
        }
        notify(uri);
        // The id goes on the path's first segment, so an insert at bookmarks/folder returns
        // bookmarks/ plus the new id.
        return ContentUris.withAppendedId(baseUri(uri), id);
    }

    private static Uri baseUri(Uri uri) {
        return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                .path(uri.getPathSegments().get(0)).build();
    }

    private long nextPosition(Long parent) {
        // Counts all rows in the parent, deleted ones too; e.g. positions 0, 1 and 4 give 5, and
        // an empty parent gives 0 since MAX is null.
        Cursor c = db.rawQuery("SELECT MAX(position) FROM bookmarks WHERE parent = ?",
                new String[]{String.valueOf(parent == null ? ROOT_FOLDER_ID : parent)});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) + 1 : 0;
        } finally {
            c.close();
        }
    }

    /** Icons given with a history row are kept by URL in images. */
    private void moveImages(ContentValues values) {
        ContentValues image = new ContentValues();
        // Icon columns are taken out of the row; bookmark is dropped too, since it exists only in
        // the view.
        for (String key : new String[]{"favicon", "thumbnail", "touch_icon"}) {
            if (values.containsKey(key)) {
                image.put(key, values.getAsByteArray(key));
                values.remove(key);
            }
        }
        values.remove("bookmark");
        String url = values.getAsString("url");
        // With no URL there is no key, and the icons are dropped. Updating first keeps the icon
        // columns not given here; the insert happens only when no row had the URL.
        if (image.size() > 0 && !TextUtils.isEmpty(url)) {
            image.put("url_key", url);
            int n = db.update(TABLE_IMAGES, image, "url_key = ?", new String[]{url});
            if (n == 0) {
                db.insert(TABLE_IMAGES, null, image);
            }
        }
    }

    /** Icons given to an update without a url are kept under the url of each updated row. */
    private void moveRowImages(ContentValues values, String selection, String[] selectionArgs) {
        // Without a url in the values, each matched history row gets the icons under its own URL,
        // e.g. two matched rows give two images rows. This runs before the update, while the
        // selection still finds the rows.
        if (!values.containsKey("url")) {
            Cursor c = db.query(TABLE_HISTORY, new String[]{"url"}, selection, selectionArgs,
                    null, null, null);
            try {
                while (c.moveToNext()) {
                    ContentValues row = new ContentValues(values);
                    row.put("url", c.getString(0));
                    moveImages(row);
                }
            } finally {
                c.close();
            }
        }
        // Strips the icon columns from values; with a url present, it also stores them under that
        // URL.
        moveImages(values);
    }

    @Override
    public int updateImpl(Uri uri, ContentValues values, String selection, String[] selectionArgs,
            boolean deferred) {
        int match = MATCHER.match(uri);
        // Copied, since updateSyncable and moveRowImages add and remove columns.
        values = values == null ? new ContentValues() : new ContentValues(values);
        int count;
        switch (match) {
            // Folder URIs are not listed here, so updates to them throw.
            case BOOKMARKS:
            case BOOKMARKS_ID:
                selection = withId(match == BOOKMARKS_ID ? uri : null, selection);
                selectionArgs = withIdArgs(match == BOOKMARKS_ID ? uri : null, selectionArgs);
                // true: bookmarks are soft-deleted and stamped modified on user updates.
                count = updateSyncable(uri, TABLE_BOOKMARKS, values, selection, selectionArgs, true);
                break;
            case HISTORY:
            case HISTORY_ID:
                selection = withId(match == HISTORY_ID ? uri : null, selection);
                selectionArgs = withIdArgs(match == HISTORY_ID ? uri : null, selectionArgs);
                moveRowImages(values, selection, selectionArgs);
                // false: history has no deleted column, and its sync time is date.
                count = updateSyncable(uri, TABLE_HISTORY, values, selection, selectionArgs, false);
                break;
            case HISTORY_DELETE:
                count = db.update(TABLE_HISTORY_DELETE, values, selection, selectionArgs);
                break;
            case IMAGES:
                count = db.update(TABLE_IMAGES, values, selection, selectionArgs);
                break;
            case DOWNLOADS:
            case DOWNLOADS_ID:
                selection = withId(match == DOWNLOADS_ID ? uri : null, selection);
                selectionArgs = withIdArgs(match == DOWNLOADS_ID ? uri : null, selectionArgs);
                count = db.update(TABLE_DOWNLOADS, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No notice is sent when nothing changed.
        if (count > 0) {
            notify(uri);
        }
        return count;
    }

    private static String withId(Uri idUri, String selection) {
        if (idUri == null) {
            return selection;
        }
        String where = "_id = ?";
        // e.g. bookmarks/5 with title = ? gives _id = ? AND (title = ?), and withIdArgs gives args
        // 5 then the title.
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /** The arguments of a selection that withId, or a where put before it, starts with the URI's id. */
    private static String[] withIdArgs(Uri idUri, String[] selectionArgs) {
        if (idUri == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        // parseId takes the last path segment as the number.
        args[0] = String.valueOf(ContentUris.parseId(idUri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    private int updateSyncable(Uri uri, String table, ContentValues values, String selection,
            String[] selectionArgs, boolean softDelete) {
        // Checked first, so a push confirmation writes none of the given values and only clears
        // dirty on the selected rows.
        if (flag(uri, PARAM_INVALIDATE_DIRTY)) {
            // The pushed rows are on the server now: clean, and pushed deletions are gone.
            ContentValues clean = new ContentValues();
            clean.put("dirty", 0);
            // The returned count is of cleaned rows; deleted rows removed afterwards are not added
            // to it.
            int count = db.update(table, clean, selection, selectionArgs);
            if (softDelete) {
                // The extra term has no placeholder, so the same args still line up.
                db.delete(table, concat(selection, "deleted = 1"), selectionArgs);
            }
            return count;
        }
        if (flag(uri, PARAM_SYNC_ADAPTER)) {
            return mergeFromServer(table, values, selection, selectionArgs, softDelete);
        }
        // A user update is always dirty; bookmarks also get a modified stamp if the caller gave
        // none, which mergeFromServer compares later.
        values.put("dirty", 1);
        if (softDelete && !values.containsKey("modified")) {
            values.put("modified", System.currentTimeMillis());
        }
        return db.update(table, values, selection, selectionArgs);
    }

    /**
     * A server row: deleted ones are removed, a row not here is added, and one changed here later
     * than on the server keeps the local change (the next push sends it).
     */
    private int mergeFromServer(String table, ContentValues values, String selection,
            String[] selectionArgs, boolean softDelete) {
        String timeColumn = softDelete ? "modified" : "date";
        Long serverTime = values.getAsLong(timeColumn);
        Long deleted = values.getAsLong("deleted");
        values.put("dirty", 0);
        if (!softDelete) {
            // History has no deleted column, so the value is taken out after being read.
            values.remove("deleted");
        }
        List<Long> ids = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        List<Boolean> dirty = new ArrayList<>();
        Cursor c = db.query(table, new String[]{"_id", timeColumn, "dirty"}, selection, selectionArgs,
                null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                // A row with no time reads as 0, so a server row with any positive time wins over
                // it.
                times.add(c.isNull(1) ? 0 : c.getLong(1));
                dirty.add(c.getInt(2) != 0);
            }
        } finally {
            c.close();
        }
        // With no local row, a server deletion does nothing and returns 0; anything else is
        // inserted from values alone and counts 1 if it worked.
        if (ids.isEmpty()) {
            if (deleted != null && deleted != 0) {
                return 0;
            }
            return db.insert(table, null, values) >= 0 ? 1 : 0;
        }
        int count = 0;
        for (int i = 0; i < ids.size(); i++) {
            String[] idArg = new String[]{String.valueOf(ids.get(i))};
            // Only a dirty row newer than the server's keeps its change: e.g. dirty at 2000
            // against server 1500 is skipped, and against 2500 it is overwritten. With no server
            // time, nothing is skipped.
            if (dirty.get(i) && serverTime != null && times.get(i) > serverTime) {
                continue;
            }
            if (deleted != null && deleted != 0) {
                count += db.delete(table, "_id = ?", idArg);
            } else {
                // Updated rows turn clean through the dirty = 0 put above.
                count += db.update(table, values, "_id = ?", idArg);
            }
        }
        return count;
    }

    private static String concat(String selection, String where) {
        // e.g. concat of a = ? and deleted = 1 gives (a = ?) AND deleted = 1; an empty selection
        // gives the term alone.
        return TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND " + where;
    }

    @Override
    public int deleteImpl(Uri uri, String selection, String[] selectionArgs, boolean deferred) {
        int match = MATCHER.match(uri);
        boolean syncAdapter = flag(uri, PARAM_SYNC_ADAPTER);
        int count;
        switch (match) {
            case BOOKMARKS:
            case BOOKMARKS_ID:
                selection = withId(match == BOOKMARKS_ID ? uri : null, selection);
                selectionArgs = withIdArgs(match == BOOKMARKS_ID ? uri : null, selectionArgs);
                // Sync deletes remove rows; user deletes only mark them, so the sync can push the
                // deletion.
                if (syncAdapter) {
                    count = db.delete(TABLE_BOOKMARKS, selection, selectionArgs);
                } else {
                    count = softDeleteBookmarks(selection, selectionArgs);
                }
                break;
            case HISTORY:
            case HISTORY_ID:
                selection = withId(match == HISTORY_ID ? uri : null, selection);
                selectionArgs = withIdArgs(match == HISTORY_ID ? uri : null, selectionArgs);
                if (!syncAdapter) {
                    // Recorded before the delete, while the selection can still find the rows;
                    // sync-driven deletes are not recorded.
                    recordHistoryDeletes(selection, selectionArgs);
                }
                count = db.delete(TABLE_HISTORY, selection, selectionArgs);
                break;
            case HISTORY_DELETE:
                count = db.delete(TABLE_HISTORY_DELETE, selection, selectionArgs);
                break;
            case IMAGES:
                count = db.delete(TABLE_IMAGES, selection, selectionArgs);
                break;
            case DOWNLOADS:
            case DOWNLOADS_ID:
                selection = withId(match == DOWNLOADS_ID ? uri : null, selection);
                selectionArgs = withIdArgs(match == DOWNLOADS_ID ? uri : null, selectionArgs);
                count = db.delete(TABLE_DOWNLOADS, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            notify(uri);
        }
        return count;
    }

    /** Marks the rows, and everything inside the folders among them, deleted and dirty. */
    private int softDeleteBookmarks(String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<>();
        // The root and rows already deleted are never picked.
        Cursor c = db.query(TABLE_BOOKMARKS, new String[]{"_id"},
                concat(selection, "deleted = 0 AND _id != " + ROOT_FOLDER_ID),
                selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("dirty", 1);
        values.put("modified", System.currentTimeMillis());
        int count = 0;
        // ids grows while it is walked, so folders are followed breadth first: folder 3 holding 8
        // and folder 9, which holds 10, gives 3, 8, 9, 10 and a count of 4.
        for (int i = 0; i < ids.size(); i++) {
            long id = ids.get(i);
            // The deleted = 0 term means a row queued twice, e.g. both selected and inside a
            // selected folder, is counted once; marking a row before its child query keeps it from
            // being queued again through its own children.
            count += db.update(TABLE_BOOKMARKS, values, "_id = ? AND deleted = 0",
                    new String[]{String.valueOf(id)});
            Cursor children = db.query(TABLE_BOOKMARKS, new String[]{"_id"}, "parent = ? AND deleted = 0",
                    new String[]{String.valueOf(id)}, null, null, null);
            try {
                while (children.moveToNext()) {
                    ids.add(children.getLong(0));
                }
            } finally {
                children.close();
            }
        }
        return count;
    }

    /** Keeps the deleted history rows for the sync; clearing all of it is one row with delete_id 0. */
    private void recordHistoryDeletes(String selection, String[] selectionArgs) {
        long now = System.currentTimeMillis();
        // An empty selection deletes all history, which is recorded as one delete_id 0 row rather
        // than a row per id.
        if (TextUtils.isEmpty(selection)) {
            ContentValues values = new ContentValues();
            values.put("delete_id", 0);
            values.put("modified", now);
            db.insert(TABLE_HISTORY_DELETE, null, values);
            return;
        }
        Cursor c = db.query(TABLE_HISTORY, new String[]{"_id"}, selection, selectionArgs, null, null, null);
        try {
            // Every matched row gets its own record, all with the same time.
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("delete_id", c.getLong(0));
                values.put("modified", now);
                db.insert(TABLE_HISTORY_DELETE, null, values);
            }
        } finally {
            c.close();
        }
    }
}
