/*
 * Fixes the steps for creating the database: subclasses supply the tables, and onCreate then runs
 * the onPrepare and onSetup hooks and finally the index step, in that order.
 */
package miui.globalbrowser.news.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class NewsDbHelperBase extends SQLiteOpenHelper {
    public NewsDbHelperBase(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int newVersion) {
        super(context, databaseName, factory, newVersion);
    }

    protected abstract void createTables(SQLiteDatabase sQLiteDatabase);

    private void createIndexes(SQLiteDatabase db) {
    }

    protected void onPrepare(SQLiteDatabase db) {
    }

    protected void onSetup(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first so that the hooks and the index step run against a schema that already
        // exists.
        createTables(db);
        onPrepare(db);
        onSetup(db);
        createIndexes(db);
    }
}
