package com.miui.org.chromium.chrome.browser.search;

/**
 * The engine that a typed phrase is searched with.
 */
public interface SearchEngine {
    /** The engine's name as stored in the preferences, e.g. "google". */
    String getName();

    /** The address that searches for the query, or null when the engine cannot build one. */
    String getSearchUrl(String query);
}
