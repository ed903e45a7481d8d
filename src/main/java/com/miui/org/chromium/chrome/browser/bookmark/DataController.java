/*
 * Keeps one instance per process, bound to the application context, and runs every history write
 * on its own looper thread in the order posted. A visit looks the URL up, then either raises its
 * visit count and date or inserts a new row. A later title update rewrites the title of every row
 * with that URL. Callers return at once and get no result.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import miui.globalbrowser.common_business.constants.BrowserContract;

/**
 * Writes the history of visited pages on its own thread: a page seen again counts one more visit
 * at the new time, a new page gets a row with one visit, titled with its address until its title comes.
 */
public class DataController {
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from making
     * two instances and two looper threads.
     */
    private static DataController instance;

    private final Context context;
    private final Handler handler;

    public static synchronized DataController getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold an activity alive.
            instance = new DataController(context.getApplicationContext());
        }
        return instance;
    }

    private DataController(Context context) {
        this.context = context;
        // getLooper returns null for a thread not yet started, so start comes first.
        HandlerThread thread = new HandlerThread("DataController");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void updateVisitedHistory(final String url) {
        // Empty or null URLs are dropped before posting, so no empty row is inserted.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        handler.post(() -> doUpdateVisitedHistory(url));
    }

    /** The page's title, once the page has told it, on its row of the history. */
    public void updateHistoryTitle(final String url, final String title) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }
        handler.post(() -> {
            ContentValues values = new ContentValues();
            values.put("title", title);
            context.getContentResolver().update(BrowserContract.HistoryContract.uri, values, "url = ?", new String[]{url});
        });
    }

    private void doUpdateVisitedHistory(String url) {
        ContentResolver resolver = context.getContentResolver();
        long now = System.currentTimeMillis();
        Cursor cursor = resolver.query(BrowserContract.HistoryContract.uri, new String[]{"_id", "visits"},
                "url = ?", new String[]{url}, null);
        try {
            // An existing row with, e.g., visits 3 is updated to visits 4 and date now; the return
            // inside try still runs the finally that closes the cursor.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("visits", cursor.getInt(1) + 1);
                values.put("date", now);
                resolver.update(BrowserContract.HistoryContract.uri, values, "_id = ?",
                        new String[]{cursor.getString(0)});
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", url);
        values.put("visits", 1);
        values.put("date", now);
        values.put("created", now);
        resolver.insert(BrowserContract.HistoryContract.uri, values);
    }
}
