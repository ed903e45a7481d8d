package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;

/**
 * Resolves a stored name to an engine. The fallback order is: allowed name, then default engine,
 * then built-in local engine.
 */
public class SearchEngines {
    public static SearchEngine getSearchEngine(Context context, String str) {
        LogUtil.d("SearchEngines", "get, name: " + str);
        // A null or empty name resolves to "google".
        String str2 = "google";
        if (!TextUtils.isEmpty(str)) {
            SearchEngineChecker checker = SearchEngineChecker.getInstance(context);
            if (checker.isRestricted()) {
                String[] allowedEngines = checker.getAllowedEngines();
                if (allowedEngines != null && allowedEngines.length > 0) {
                    List asList = Arrays.asList(allowedEngines);
                    // Lookup is lower-cased but a match keeps the caller's casing. With allowed
                    // {"bing","yandex"}, "Bing" stays "Bing" and "Google" becomes "bing". An empty
                    // allowed list keeps "google".
                    str2 = !asList.contains(str.toLowerCase()) ? (String) asList.get(0) : str;
                }
            } else {
                str2 = str;
            }
        }
        // Any substitution is persisted, including the "google" default for an empty name, so
        // later reads get the resolved name.
        if (!TextUtils.equals(str2, str)) {
            BrowserPreferences.getInstance().setSearchEngine(str2);
        }
        SearchEngineInfo createSearchEngineInfo = createSearchEngineInfo(context, str2);
        // The local engine's name is persisted as well, so the next lookup goes straight to it.
        if (createSearchEngineInfo == null) {
            SearchEngine defaultSearchEngine = getDefaultSearchEngine(context);
            if (defaultSearchEngine != null) {
                return defaultSearchEngine;
            }
            HashMap hashMap = new HashMap();
            hashMap.put("searchengine_name", str);
            hashMap.put("searchengine_error_info", "no GlobalSearchActivity or no SearchableInfo");
            Analytics.trackWithParams("error_get_defaultSearchEngine", hashMap);
            LocalSearchEngine localSearchEngine = new LocalSearchEngine(context);
            BrowserPreferences.getInstance().setSearchEngine(localSearchEngine.getName());
            return new ConfiguredSearchEngine(context, localSearchEngine);
        }
        return new ConfiguredSearchEngine(context, createSearchEngineInfo);
    }

    public static SearchEngine getDefaultSearchEngine(Context context) {
        return DefaultSearchEngine.create(context);
    }

    /**
     * Returns null only when the constructor throws IllegalArgumentException, which is also
     * reported to analytics. Other exceptions propagate.
     */
    public static SearchEngineInfo createSearchEngineInfo(Context context, String str) {
        SearchEngineInfo searchEngineInfo = null;
        try {
            return new SearchEngineInfo(context, str);
        } catch (IllegalArgumentException e) {
            HashMap hashMap = new HashMap();
            hashMap.put("searchengine_name", str);
            hashMap.put("searchengine_error_info", e.getMessage());
            Analytics.trackWithParams("error_get_searchengine", hashMap);
            if (LogUtil.enable()) {
                LogUtil.d("SearchEngines", "Cannot load search engine " + str, e);
                return searchEngineInfo;
            }
            return searchEngineInfo;
        }
    }
}
