/*
 * Builds the engine that the engine data names as default. The name comes from
 * SearchEngineDataProvider and the engine's data from SearchEngines, and a ConfiguredSearchEngine
 * wraps the result.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

/**
 * The default engine named by the engine data file.
 */
public class DefaultSearchEngine {
    private DefaultSearchEngine() {
    }

    /** Null when the data names no default engine or its data cannot be loaded. */
    public static SearchEngine create(Context context) {
        String name = SearchEngineDataProvider.getInstance(context).getDefaultEngineName();
        // A null or empty name ends the work here, before any engine data is looked up.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        SearchEngineInfo info = SearchEngines.createSearchEngineInfo(context, name);
        return info == null ? null : new ConfiguredSearchEngine(context, info);
    }
}
