/*
 * Registers NotesProvider under test.notes and drives it through the application's
 * ContentResolver, reading results back through query. The three *Impl methods write through the
 * db the SQLiteContentProvider base supplies, while query reads straight from the helper this
 * class keeps once createDbHelper has set it. Each write calls addPendingUri, and the first test
 * checks that an observer on NOTES hears of the changes. The second test gives insert a column the
 * table lacks and expects null and an untouched table.
 */
package miui.globalbrowser.common_business.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Insert, query, update and delete through a small provider on SQLiteContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {
    static final Uri NOTES = Uri.parse("content://test.notes/notes");

    /** Test-only provider: one table, each change marks its URI for notification. */
    public static class NotesProvider extends SQLiteContentProvider {
        private SQLiteOpenHelper helper;

        @Override
        public SQLiteOpenHelper createDbHelper(Context context) {
            // A null name makes SQLiteOpenHelper keep the database in memory, so each provider
            // created in setUp starts with an empty table; the helper is stored because query uses
            // it directly.
            return helper = new SQLiteOpenHelper(context, null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // An INTEGER PRIMARY KEY column holds the rowid, which is the value
                    // insertOrThrow returns and the id the inserted URI ends in.
                    db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, text TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }

        @Override
        public Uri insertImpl(Uri uri, ContentValues values, boolean deferred) {
            addPendingUri(uri);
            // insertOrThrow throws instead of returning -1 when the insert fails, as it does with
            // the unknown column in the second test.
            return ContentUris.withAppendedId(uri, db.insertOrThrow("notes", null, values));
        }

        @Override
        public int updateImpl(Uri uri, ContentValues values, String selection, String[] args, boolean deferred) {
            addPendingUri(uri);
            return db.update("notes", values, selection, args);
        }

        @Override
        public int deleteImpl(Uri uri, String selection, String[] args, boolean deferred) {
            addPendingUri(uri);
            return db.delete("notes", selection, args);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Reads bypass the base class and register no pending URI.
            return helper.getReadableDatabase().query("notes", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The authority given here must match NOTES for the resolver to route calls to this
        // provider.
        Robolectric.buildContentProvider(NotesProvider.class).create("test.notes");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private String texts() {
        StringBuilder sb = new StringBuilder();
        // Sorting by _id keeps rows in insert order; each text is followed by ';', so two rows
        // read "one;two;" and an empty table reads "".
        try (Cursor c = resolver.query(NOTES, new String[] {"text"}, null, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void insertQueryUpdateDeleteAndNotify() {
        // Observed rather than read from the resolver's list, which the app's own start also
        // writes to from its background threads.
        List<Uri> notified = new ArrayList<>();
        // notifyForDescendants is true, so changes reported on URIs under NOTES, such as a row's
        // own URI, are caught as well.
        resolver.registerContentObserver(NOTES, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });
        ContentValues values = new ContentValues();
        values.put("text", "one");
        Uri first = resolver.insert(NOTES, values);
        values.put("text", "two");
        resolver.insert(NOTES, values);
        assertEquals("one;two;", texts());
        // Checks only that NOTES was among the URIs heard, not how many notices the two inserts
        // produced.
        assertTrue(notified.contains(NOTES));

        values.put("text", "uno");
        assertEquals(1, resolver.update(NOTES, values, "_id = ?", new String[] {first.getLastPathSegment()}));
        assertEquals("uno;two;", texts());

        assertEquals(1, resolver.delete(NOTES, "text = ?", new String[] {"two"}));
        assertEquals("uno;", texts());
    }

    @Test
    public void failedInsertIsRolledBackAndReturnsNull() {
        ContentValues values = new ContentValues();
        // missing_column is not in the notes table, so the insert fails.
        values.put("missing_column", "x");
        assertEquals(null, resolver.insert(NOTES, values));
        assertEquals("", texts());
    }
}
