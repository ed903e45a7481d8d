/*
 * Runs BookmarkProvider under its authority and uses it through the content resolver and the app's
 * helpers. The tests cover bookmarks, folders, history, downloads and the sync rules. Behavior is
 * chosen by query parameters added to the table URIs: show_deleted shows rows that are hidden as
 * deleted, is_invalidate_dirty clears rows already taken by the server, and caller_is_syncadapter
 * applies the server's rows. column reads single columns in _id order, so the tests can compare
 * them as plain lists.
 */
package com.miui.org.chromium.chrome.browser.bookmark.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.org.chromium.chrome.browser.bookmark.util.BookmarkHelper;
import com.miui.org.chromium.chrome.browser.bookmark.util.BrowserHistoryUtils;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.constants.Constants;

/**
 * The browser's provider as the app uses it: bookmarks and folders through BookmarkDatabase, the
 * history the pages leave, the downloads table, and the sync rules (what a user change leaves for
 * the push, how the server's rows merge in).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkProviderTest {
    private Context context;
    private ContentResolver resolver;
    /**
     * The bookmarks table. Its child URIs by id address single rows.
     */
    private final Uri bookmarks = BrowserContract.BookmarksContract.uri;
    /**
     * History rows; the deletions that history leaves are read through HistoryDeleteContract.
     */
    private final Uri history = BrowserContract.HistoryContract.uri;
    /** The downloads' table and columns, as the download manager reads them. */
    private final Uri downloads = Uri.withAppendedPath(BrowserContract.baseUri, "downloadmanagement");
    /**
     * The column set that the downloads test asks the table for.
     */
    private static final String[] DOWNLOAD_COLUMNS = {"_id", "createtime", "update_time", "totalsize", "filename",
            "localuri", "url", "status", "currentdownloadsize", "downloadedsize", "useragent", "ordertime", "referer", "mimetype"};

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Registers the provider under its authority, so the resolver sends these URIs to a fresh
        // instance in each test.
        Robolectric.setupContentProvider(BookmarkProvider.class, BookmarkProvider.AUTHORITY);
    }

    private static Uri with(Uri uri, String param) {
        // Each flag is sent as the value "true".
        return uri.buildUpon().appendQueryParameter(param, "true").build();
    }

    private List<String> column(Uri uri, String column, String where, String... args) {
        List<String> values = new ArrayList<>();
        // A call with no args passes null, not an empty array, as selection arguments; rows come
        // in _id order, so the expected lists follow insertion order.
        try (Cursor c = resolver.query(uri, new String[]{column}, where, args.length == 0 ? null : args, "_id ASC")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private long addFolder(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("folder", 1);
        // The new row's id is read from the URI that insert returns. No parent is given, and the
        // assertions below find the folder listed under the root.
        return ContentUris.parseId(resolver.insert(bookmarks, values));
    }

    @Test
    public void bookmarkAddEditMoveAndDelete() {
        // Parent 1 is the root folder, the row titled Bookmarks that remains after the delete
        // below.
        assertTrue(BookmarkDatabase.addBookmark(context, false, "https://a.example/", "A", null, 1L));
        long id = BookmarkDatabase.getBookmarkId(context, "https://a.example/");
        assertTrue(BookmarkDatabase.isBookmarked(context, "https://a.example/"));

        assertTrue(BookmarkDatabase.updateBookmark(context, id, "https://b.example/", "B"));
        // The update changes the url, so the old address no longer counts as bookmarked.
        assertFalse(BookmarkDatabase.isBookmarked(context, "https://a.example/"));
        assertEquals(List.of("B"), column(ContentUris.withAppendedId(bookmarks, id), "title", null));

        long folder = addFolder("News");
        ContentValues move = new ContentValues();
        move.put("parent", folder);
        // A move is just an update of the parent column on the row's URI.
        resolver.update(ContentUris.withAppendedId(bookmarks, id), move, null, null);
        assertEquals(List.of("https://b.example/"),
                column(ContentUris.withAppendedId(BrowserContract.BookmarksContract.folderUri, folder), "url", null));
        assertEquals("a folder is listed once under the root", List.of("News"),
                column(BrowserContract.BookmarksContract.folderUri, "title", null));
        assertTrue(BookmarkDatabase.bookmarkExists(context, "News", null, 1L, true, 0L));
        // The check gives false when its last argument is the folder's own id.
        assertFalse(BookmarkDatabase.bookmarkExists(context, "News", null, 1L, true, folder));

        // Deleting the folder takes the page in it along; it is told at the table's URI, which every
        // list of bookmarks (a folder's too) hears.
        boolean[] told = {false};
        // The observer is registered on the table URI without descendants, so it hears only
        // changes notified on that URI itself.
        resolver.registerContentObserver(bookmarks, false, new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        BookmarkDatabase.deleteBookmark(context, resolver, null, folder);
        assertTrue(told[0]);
        assertFalse(BookmarkDatabase.isBookmarked(context, "https://b.example/"));
        // The folder and the page in it are both gone; only the root is left.
        assertEquals(List.of("Bookmarks"), column(bookmarks, "title", null));
    }

    @Test
    public void userChangesStayForThePushUntilMarkedSynced() {
        BookmarkDatabase.addBookmark(context, false, "https://a.example/", "A", null, 1L);
        long id = BookmarkDatabase.getBookmarkId(context, "https://a.example/");
        // A delete by url, with -1 standing in for the id.
        BookmarkDatabase.deleteBookmark(context, resolver, "https://a.example/", -1);

        // Hidden from the app, still there for the push as a dirty deletion.
        assertEquals(0, column(bookmarks, "_id", "_id = ?", String.valueOf(id)).size());
        Uri all = with(bookmarks, "show_deleted");
        // The row is still there as a deletion marked dirty, and it shows up only with
        // show_deleted.
        assertEquals(List.of("1"), column(all, "deleted", "_id = ?", String.valueOf(id)));
        assertEquals(List.of("1"), column(all, "dirty", "_id = ?", String.valueOf(id)));

        // Once the server took it, the deletion is gone for good.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        // The flagged update removes the row outright instead of updating it.
        resolver.update(with(bookmarks, "is_invalidate_dirty"), values, "_id = ?", new String[]{String.valueOf(id)});
        assertEquals(0, column(all, "_id", "_id = ?", String.valueOf(id)).size());

        // Clearing every bookmark leaves only the root, and clearData drops the pending deletions.
        BookmarkDatabase.addBookmark(context, false, "https://c.example/", "C", null, 1L);
        BookmarkHelper.clearBookmarks(resolver);
        // Two rows are left: the root and C's deletion, which is still pending. A's deletion was
        // removed above.
        assertEquals(2, column(all, "_id", null).size());
        BookmarkProvider.clearData(resolver);
        // clearData removes the pending deletions too, and the root stays.
        assertEquals(List.of("Bookmarks"), column(all, "title", null));
    }

    @Test
    public void serverRowsMergeIntoTheBookmarks() {
        Uri fromServer = with(bookmarks, "caller_is_syncadapter");
        BookmarkDatabase.addBookmark(context, false, "https://local.example/", "Local", null, 1L);
        long local = BookmarkDatabase.getBookmarkId(context, "https://local.example/");
        long localTime = Long.parseLong(column(bookmarks, "modified", "_id = ?", String.valueOf(local)).get(0));

        // A bookmark made on another device is added, clean.
        ContentValues remote = new ContentValues();
        // No row with id 500 exists, yet the sync update reports 1 row, so the provider inserts
        // it.
        remote.put("_id", 500);
        remote.put("title", "Remote");
        remote.put("url", "https://remote.example/");
        remote.put("folder", 0);
        remote.put("parent", 1);
        remote.put("modified", 10L);
        remote.put("deleted", 0);
        assertEquals(1, resolver.update(fromServer, remote, "_id = ?", new String[]{"500"}));
        // A row from the server is stored clean, so there is nothing to push for it.
        assertEquals(List.of("0"), column(bookmarks, "dirty", "_id = 500"));

        // An older server copy doesn't undo a local change not yet pushed; a newer one wins.
        ContentValues stale = new ContentValues();
        stale.put("title", "Server");
        // One less than the local modified time makes the server copy older, so the unpushed local
        // title stays.
        stale.put("modified", localTime - 1);
        resolver.update(fromServer, stale, "_id = ?", new String[]{String.valueOf(local)});
        assertEquals(List.of("Local"), column(bookmarks, "title", "_id = ?", String.valueOf(local)));
        stale.put("modified", localTime + 1);
        resolver.update(fromServer, stale, "_id = ?", new String[]{String.valueOf(local)});
        assertEquals(List.of("Server"), column(bookmarks, "title", "_id = ?", String.valueOf(local)));

        // A deletion from the server removes the row and leaves nothing to push.
        ContentValues gone = new ContentValues();
        gone.put("deleted", 1);
        // Long.MAX_VALUE is newer than any local time, so the deletion always wins the time
        // comparison.
        gone.put("modified", Long.MAX_VALUE);
        resolver.update(fromServer, gone, "_id = ?", new String[]{"500"});
        // Even show_deleted does not find the row, so it was removed and not kept as a dirty
        // deletion.
        assertEquals(0, column(with(bookmarks, "show_deleted"), "_id", "_id = 500").size());
        // A deletion for an id that was never stored affects 0 rows and creates nothing.
        assertEquals(0, resolver.update(fromServer, gone, "_id = ?", new String[]{"501"}));
    }

    @Test
    public void historyByVisitWithBookmarkFlagAndDeletionsKeptForSync() {
        ContentValues page = new ContentValues();
        page.put("url", "https://news.example/a");
        page.put("title", "A");
        page.put("visits", 2);
        page.put("favicon", new byte[]{1, 2});
        long a = ContentUris.parseId(resolver.insert(history, page));
        page.put("url", "https://other.example/b");
        // The second row is the same page under another url, with no favicon.
        page.remove("favicon");
        long b = ContentUris.parseId(resolver.insert(history, page));
        // Only the first url is bookmarked, and that decides the flag read back below.
        BookmarkDatabase.addBookmark(context, false, "https://news.example/a", "A", null, 1L);

        // In HISTORY_PROJECTION, index 1 holds the url, index 4 the bookmark flag and index 6 the
        // favicon, as the assertions show.
        try (Cursor c = resolver.query(history, Constants.BrowserContract.HISTORY_PROJECTION, "visits > 0", null, "_id ASC")) {
            assertTrue(c.moveToFirst());
            assertEquals("https://news.example/a", c.getString(1));
            assertEquals(1, c.getInt(4));
            assertEquals(2, c.getBlob(6).length);
            assertTrue(c.moveToNext());
            // The second row's url is not bookmarked, so its flag is 0.
            assertEquals(0, c.getInt(4));
        }

        // The domain is matched without regard to case: NEWS.example removes the news.example row.
        BrowserHistoryUtils.deleteByDomain(resolver, "NEWS.example");
        assertEquals(List.of(String.valueOf(b)), column(history, "_id", null));
        // The removed row's id is recorded in the history-delete table.
        assertEquals(List.of(String.valueOf(a)), column(BrowserContract.HistoryDeleteContract.uri, "delete_id", null));

        resolver.delete(history, null, null);
        assertEquals(0, column(history, "_id", null).size());
        // Deleting with no selection is recorded as a 0 entry after a's id.
        assertEquals(List.of(String.valueOf(a), "0"), column(BrowserContract.HistoryDeleteContract.uri, "delete_id", null));
    }

    @Test
    public void downloadsTableServesTheDownloadsColumns() {
        ContentValues values = new ContentValues();
        values.put("url", "https://files.example/a.zip");
        values.put("filename", "a.zip");
        values.put("status", 2);
        values.put("totalsize", 100L);
        // coverurl is not in DOWNLOAD_COLUMNS, yet the insert with it still returns a row.
        values.put("coverurl", "https://files.example/a.png");
        Uri row = resolver.insert(downloads, values);
        assertNotNull(row);

        ContentValues progress = new ContentValues();
        progress.put("currentdownloadsize", 40L);
        // A progress update by _id changes exactly one row.
        assertEquals(1, resolver.update(downloads, progress, "_id=?",
                new String[]{String.valueOf(ContentUris.parseId(row))}));
        try (Cursor c = resolver.query(downloads, DOWNLOAD_COLUMNS, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.zip", c.getString(c.getColumnIndexOrThrow("filename")));
            assertEquals(40L, c.getLong(c.getColumnIndexOrThrow("currentdownloadsize")));
        }
        // Deleting through the row's own URI removes only that row.
        assertEquals(1, resolver.delete(row, null, null));
    }
}
