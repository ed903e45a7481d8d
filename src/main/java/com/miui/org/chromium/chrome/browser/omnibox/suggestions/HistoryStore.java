/*
 * Static helpers over the search history provider. Every save method ends in saveQuery, which
 * fills a missing title or address from the other and runs insert as a background task. insert
 * deletes any row with the same address and adds a new one stamped with the current time.
 * getHistoryItems reads the newest rows back as suggestion items. The remove and clear methods go
 * through SearchHistoryDataProvider.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.intent.UrlUtils;

/**
 * The address bar's search history, kept in SearchHistoryDataProvider: what was searched and which
 * suggested addresses were opened. Writes run off the caller's thread; one row per address, the
 * newest use first.
 */
public class HistoryStore {
    /** Rows shown as history when the address bar is empty. */
    private static final int MAX_HISTORY_ITEMS = 10;

    private HistoryStore() {
    }

    /** Records a searched phrase or an opened address of the given kind. */
    public static void saveQuery(Context context, final String title, final String type, final String url) {
        // A missing address falls back to the title, and further down a missing title falls back
        // to the address. When both are empty, nothing is saved.
        final String link = TextUtils.isEmpty(url) ? title : url;
        if (TextUtils.isEmpty(link)) {
            return;
        }
        // The application context's resolver is captured, so the background task holds no
        // activity.
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                insert(resolver, TextUtils.isEmpty(title) ? link : title, type, link);
            }
        });
    }

    /** Records a suggestion row that was opened. */
    public static void saveItem(Context context, SuggestItem item) {
        if (item != null) {
            saveQuery(context, item.title, item.type, item.getUrl());
        }
    }

    /** Records a site opened from a suggestion. */
    public static void recordVisit(Context context, String title, String url) {
        saveQuery(context, title, "website", url);
    }

    /** Records what was typed and submitted: an address, or else a phrase searched for. */
    public static void addEntry(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String trimmed = text.trim();
        // Text that is only whitespace trims to empty, and saveQuery then drops it.
        saveQuery(context, trimmed, UrlUtils.isSearchKeyword(trimmed) ? "search" : "website", trimmed);
    }

    private static void insert(ContentResolver resolver, String title, String type, String url) {
        // Delete then insert keeps one row per address and moves it to the top of the newest-first
        // order.
        resolver.delete(HistoryContract.CONTENT_URI, HistoryContract.URL + " = ?", new String[]{url});
        ContentValues values = new ContentValues();
        values.put(HistoryContract.URL, url);
        values.put(HistoryContract.TITLE, title);
        // input holds the title, so a later prefix match runs against the phrase or the page
        // title.
        values.put(HistoryContract.INPUT, title);
        values.put(HistoryContract.TYPE, type);
        values.put(HistoryContract.LAST_TIME, System.currentTimeMillis());
        resolver.insert(HistoryContract.CONTENT_URI, values);
    }

    /** The newest records, as rows that open their address (or search their phrase). */
    public static List<SuggestItem> getHistoryItems(Context context) {
        List<SuggestItem> items = new ArrayList<>();
        Uri uri = HistoryContract.CONTENT_URI.buildUpon().appendQueryParameter("limit", String.valueOf(MAX_HISTORY_ITEMS)).build();
        Cursor cursor = null;
        try {
            // Runs on the caller's thread. Rows come newest first, and indexes 1, 2 and 4 are url,
            // title and type in HistoryContract.PROJECTION.
            cursor = context.getContentResolver().query(uri, HistoryContract.PROJECTION, null, null, HistoryContract.LAST_TIME + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                items.add(new SuggestItem(cursor.getString(2), cursor.getString(1), cursor.getString(4)));
            }
        } catch (RuntimeException e) {
            // no provider: no history
        } finally {
            // The cursor is closed even when reading fails partway, and rows read before a failure
            // are still returned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    public static void removeRecord(Context context, SuggestItem item) {
        // Items without an address are ignored.
        if (item != null && !TextUtils.isEmpty(item.getUrl())) {
            SearchHistoryDataProvider.removeByUrl(context.getApplicationContext(), item.getUrl());
        }
    }

    /** Clears the whole search history and forgets the last query. */
    public static void clear(Context context) {
        SearchHistoryDataProvider.clearAll(context.getApplicationContext());
    }

    public static void clearRecords(Context context) {
        clear(context);
    }
}
