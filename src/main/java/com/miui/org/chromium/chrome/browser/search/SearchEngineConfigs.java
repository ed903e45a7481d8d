/*
 * Holds the engine list for external search mode. ExternalSearchEngineData's zip stream is parsed
 * as JSON into the same SearchEngineSet type the engine data file uses. Every reader goes through
 * getEngineSet, which loads on first use. A successful read sets loaded, so later calls reuse the
 * parsed set; a missing or failed read leaves loaded false, so the next read tries again. Titles
 * fall back to the engine's own name, so callers always get some text.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.miui.org.chromium.chrome.browser.datacache.ExternalSearchEngineData;

import java.io.InputStreamReader;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;

/**
 * The engine list used in external search mode, read from the external engine data
 * (ExternalSearchEngineData) in the same format as the engine data file.
 */
public class SearchEngineConfigs {
    private static final String TAG = "SearchEngineConfigs";
    private static SearchEngineConfigs instance;
    private final Context context;
    /**
     * Null until a read succeeds. A failed parse leaves any earlier set in place.
     */
    private SearchEngineDataProvider.SearchEngineSet engineSet;
    private boolean loaded;

    private SearchEngineConfigs(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SearchEngineConfigs getInstance(Context context) {
        if (instance == null) {
            instance = new SearchEngineConfigs(context);
        }
        return instance;
    }

    /**
     * Reads the external engine data; a missing or broken file leaves the list empty and the next
     * call tries again.
     */
    public synchronized void load() {
        ZipStreamHolder holder = ExternalSearchEngineData.getExternalInstance().openData(context, null, false);
        if (holder == null) {
            return;
        }
        try {
            // The stream is decoded as UTF-8. loaded is set only after deserialize returns, so an
            // exception leaves the flag false.
            engineSet = SearchEngineDataProvider.SearchEngineSet.deserialize(new JsonReader(new InputStreamReader(holder.getStream(), "UTF-8")));
            loaded = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Failed to read the external engines", e);
        } finally {
            // The holder is closed in every case, including a parse failure.
            holder.close();
        }
    }

    private SearchEngineDataProvider.SearchEngineSet getEngineSet() {
        // Loading happens here on first use, on the caller's thread, so the first reader pays for
        // the file read.
        if (!loaded) {
            load();
        }
        return engineSet;
    }

    /** The engine names, or null when there is no external data. */
    public String[] getSearchEngines() {
        SearchEngineDataProvider.SearchEngineSet set = getEngineSet();
        return set == null ? null : set.search_engines;
    }

    /** The engines offered in the title bar: its own list when the data has one, else all. */
    public String[] getLabels() {
        SearchEngineDataProvider.SearchEngineSet set = getEngineSet();
        if (set == null) {
            return null;
        }
        // title_bar_search_engines replaces search_engines only when it is non-null. An empty
        // array is returned as it is.
        return set.title_bar_search_engines != null ? set.title_bar_search_engines : set.search_engines;
    }

    /** The engine's title, or the name itself when the data has none. */
    public String getItemTitle(String name) {
        SearchEngineDataProvider.SearchEngineSet set = getEngineSet();
        // A missing level anywhere, from the whole set down to the item, gives back the plain
        // name.
        if (set == null || set.data == null || set.data.get(name) == null) {
            return name;
        }
        String title = set.data.get(name).getTitle();
        return TextUtils.isEmpty(title) ? name : title;
    }
}
