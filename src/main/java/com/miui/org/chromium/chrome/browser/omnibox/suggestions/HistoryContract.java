/*
 * Holds the names that the history database, the content provider and the readers share. These are
 * the provider's authority and content address, the table, its columns, and the projection whose
 * order fixes the column indexes readers use.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.net.Uri;

/**
 * The search history table of SearchHistoryDataProvider. Each row is a phrase searched or an
 * address opened from the address bar: "input" is what a typed prefix is matched against, "url"
 * what the row opens (the phrase itself for a search), "type" its kind, "last_time" when it was
 * last used.
 */
public final class HistoryContract {
    public static final String AUTHORITY = "com.miui.browser.mini.searchhistory";
    /**
     * getHistoryItems queries this address with a limit query parameter added.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/searchhistory");
    public static final String TABLE = "searchhistory";
    public static final String ID = "_id";
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String INPUT = "input";
    public static final String TYPE = "type";
    public static final String LAST_TIME = "last_time";
    /** Column 1 is the url (the site, or the phrase of a search), 2 the title, 4 the type. */
    public static final String[] PROJECTION = {ID, URL, TITLE, INPUT, TYPE, LAST_TIME};

    private HistoryContract() {
    }
}
