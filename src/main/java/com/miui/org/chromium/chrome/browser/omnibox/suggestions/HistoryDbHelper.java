/*
 * Creates the search history table, with HistoryContract's columns, when the database is first
 * opened. It rebuilds the table when the version changes.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the search history database.
 */
public class HistoryDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "searchhistory.db";
    private static final int DB_VERSION = 1;

    public HistoryDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url has no unique constraint; HistoryStore keeps one row per address by deleting before
        // it inserts. last_time holds milliseconds.
        db.execSQL("CREATE TABLE " + HistoryContract.TABLE + " ("
                + HistoryContract.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HistoryContract.URL + " TEXT, "
                + HistoryContract.TITLE + " TEXT, "
                + HistoryContract.INPUT + " TEXT, "
                + HistoryContract.TYPE + " TEXT, "
                + HistoryContract.LAST_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DB_VERSION drops every stored row; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + HistoryContract.TABLE);
        onCreate(db);
    }
}
