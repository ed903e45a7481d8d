/*
 * Works out which engines the user may pick by reading the engine data's "specified" flags each
 * time it is asked; nothing is cached here. getAllowedEngines is the single source for every
 * answer: the restriction checks, fallback values, fallback entries and labels all come from it.
 * resolveEngine falls back through it to the data's default engine and then to google. One shared
 * instance holds the application context.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decides which engines may be offered. The engine data may mark engines as "specified"; when it
 * does, only those are allowed: the engine lists show just them and any other choice is replaced
 * by the first of them.
 */
public class SearchEngineChecker {
    private static final String DEFAULT_ENGINE = "google";
    /**
     * Created on first use under the class lock in getInstance. It keeps the application context,
     * so no activity is held.
     */
    private static SearchEngineChecker instance;
    private final Context context;

    private SearchEngineChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SearchEngineChecker getInstance(Context context) {
        if (instance == null) {
            instance = new SearchEngineChecker(context);
        }
        return instance;
    }

    /** The specified engines' names, lower-cased, in the data's order; empty when none. */
    public String[] getAllowedEngines() {
        SearchEngineDataProvider provider = SearchEngineDataProvider.getInstance(context);
        String[] engines = provider.getSearchEngines();
        List<String> allowed = new ArrayList<>();
        // Any of the three parts may be missing. A missing part yields an empty list, and an empty
        // list turns the restriction off.
        if (engines != null && provider.searchEngineSet != null && provider.searchEngineSet.data != null) {
            for (String engine : engines) {
                // The lookup uses the name as listed, before lower-casing, so the data's keys must
                // match its list exactly. A listed engine without an item is skipped.
                SearchEngineDataProvider.SearchEngineItem item = provider.searchEngineSet.data.get(engine);
                if (item != null && item.specified) {
                    // Locale.US keeps the lower-casing the same on every device locale, for
                    // example avoiding a dotless i under a Turkish locale.
                    allowed.add(engine.toLowerCase(Locale.US));
                }
            }
        }
        return allowed.toArray(new String[0]);
    }

    public boolean isRestricted() {
        // Each call rebuilds the allowed list, so every check that depends on it rereads the
        // engine data.
        return getAllowedEngines().length > 0;
    }

    public boolean isEnabled() {
        return isRestricted();
    }

    /** The preference lists the allowed engines instead of the whole list. */
    public boolean isFallbackNeeded() {
        return isRestricted();
    }

    public List<String> getFallbackValues() {
        List<String> values = new ArrayList<>();
        for (String engine : getAllowedEngines()) {
            values.add(engine);
        }
        return values;
    }

    /** Titles of the allowed engines: the "search_" string resource when there is one. */
    public CharSequence[] getFallbackEntries() {
        String[] allowed = getAllowedEngines();
        CharSequence[] entries = new CharSequence[allowed.length];
        for (int i = 0; i < allowed.length; i++) {
            // Example: the allowed name "bing" looks up the string resource search_bing in this
            // package. getIdentifier returns 0 when there is none, and the title then comes from
            // the engine data.
            int id = context.getResources().getIdentifier("search_" + allowed[i], "string", context.getPackageName());
            entries[i] = id != 0 ? context.getString(id) : SearchEngineDataProvider.getInstance(context).getItemTitle(allowed[i]);
        }
        return entries;
    }

    public boolean hasLabels() {
        return isRestricted();
    }

    public String[] getLabels() {
        return getAllowedEngines();
    }

    /**
     * The engine to use for a label the data does not know: the first allowed engine, else the
     * data's default engine, else google.
     */
    public String resolveEngine(String label) {
        // The result is chosen from the data alone. With allowed engines ["yahoo", "bing"] it is
        // "yahoo"; with none it is the data's default name, and with no default it is "google".
        String[] allowed = getAllowedEngines();
        if (allowed.length > 0) {
            return allowed[0];
        }
        String defaultEngine = SearchEngineDataProvider.getInstance(context).getDefaultEngineName();
        return TextUtils.isEmpty(defaultEngine) ? DEFAULT_ENGINE : defaultEngine;
    }

    /** The chosen engine's name. */
    public String getEngineName() {
        return BrowserPreferences.getInstance().getSearchEngineName();
    }
}
