/*
 * Adapts a SearchEngineInfo to the SearchEngine interface by handing name, search uri and label to
 * it.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;

/**
 * An engine described by its data (SearchEngineInfo): searching builds the engine's search uri.
 */
public class ConfiguredSearchEngine implements SearchEngine {
    private final SearchEngineInfo info;

    /**
     * The context is accepted but not kept.
     */
    public ConfiguredSearchEngine(Context context, SearchEngineInfo info) {
        this.info = info;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getSearchUrl(String query) {
        return info.getSearchUriForQuery(query);
    }

    public String getLabel() {
        return info.getLabel();
    }
}
