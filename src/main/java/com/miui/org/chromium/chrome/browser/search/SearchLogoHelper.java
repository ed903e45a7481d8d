/*
 * Caches one logo bitmap per icon type, with one shared instance per type kept in a static
 * EnumMap. The bitmap is fetched only when update is called. getLogo therefore returns null until
 * the first update, and the previous logo until the next one.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the current engine's logo of one icon type; update() reloads it after the engine data or
 * the chosen engine changed.
 */
public class SearchLogoHelper {
    private static final Map<SearchEngineDataProvider.IconType, SearchLogoHelper> instances = new EnumMap<>(SearchEngineDataProvider.IconType.class);
    private final SearchEngineDataProvider.IconType type;
    private Bitmap logo;

    private SearchLogoHelper(SearchEngineDataProvider.IconType type) {
        this.type = type;
    }

    /**
     * The context is not used here. The map lookup and insert are guarded by the class lock, so
     * each type gets exactly one helper.
     */
    public static synchronized SearchLogoHelper getInstance(Context context, SearchEngineDataProvider.IconType type) {
        SearchLogoHelper helper = instances.get(type);
        if (helper == null) {
            helper = new SearchLogoHelper(type);
            instances.put(type, helper);
        }
        return helper;
    }

    public void update(Context context) {
        logo = SearchEngineDataProvider.getInstance(context).getCurrentEngineIcon(type);
    }

    public Bitmap getLogo() {
        return logo;
    }
}
