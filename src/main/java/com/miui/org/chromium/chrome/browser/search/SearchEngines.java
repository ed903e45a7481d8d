/*
 * Resolves a SearchEngine by name. A restriction checker may replace the name with one from its
 * allowed list, and a replacement is saved back to preferences. The code then tries to build a
 * SearchEngineInfo. If that fails, it falls back to the default search engine, and if that is also
 * null, to the bundled LocalSearchEngine, reporting the failure to Analytics.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;

public class SearchEngines {
    public static SearchEngine getSearchEngine(Context context, String name) {
        LogUtil.d("SearchEngines", "get, name: " + name);
        // A null or empty name skips the checker and resolves to "google". Because "google"
        // differs from the null or empty name, the preference is then overwritten with "google".
        String engineName = "google";
        if (!TextUtils.isEmpty(name)) {
            SearchEngineChecker checker = SearchEngineChecker.getInstance(context);
            if (checker.isRestricted()) {
                String[] allowedEngines = checker.getAllowedEngines();
                if (allowedEngines != null && allowedEngines.length > 0) {
                    List allowed = Arrays.asList(allowedEngines);
                    // The lower-cased name is matched against the allowed list, but a match keeps
                    // the caller's original casing. Example with allowed list ["google","bing"]:
                    // "Bing" stays "Bing", while "yahoo" becomes "google". A restricted checker
                    // with a null or empty list leaves "google".
                    engineName = !allowed.contains(name.toLowerCase()) ? (String) allowed.get(0) : name;
                }
            } else {
                engineName = name;
            }
        }
        // The preference is written only when the resolved name differs from the requested one, so
        // the stored choice matches the engine returned.
        if (!TextUtils.equals(engineName, name)) {
            BrowserPreferences.getInstance().setSearchEngine(engineName);
        }
        SearchEngineInfo info = createSearchEngineInfo(context, engineName);
        // A null info means the SearchEngineInfo constructor threw IllegalArgumentException for
        // this name.
        if (info == null) {
            SearchEngine defaultSearchEngine = getDefaultSearchEngine(context);
            if (defaultSearchEngine != null) {
                return defaultSearchEngine;
            }
            HashMap params = new HashMap();
            params.put("searchengine_name", name);
            params.put("searchengine_error_info", "no GlobalSearchActivity or no SearchableInfo");
            Analytics.trackWithParams("error_get_defaultSearchEngine", params);
            // This is the last resort. The local engine is built from bundled resources, and the
            // preference is switched to its name.
            LocalSearchEngine localSearchEngine = new LocalSearchEngine(context);
            BrowserPreferences.getInstance().setSearchEngine(localSearchEngine.getName());
            return new ConfiguredSearchEngine(context, localSearchEngine);
        }
        return new ConfiguredSearchEngine(context, info);
    }

    public static SearchEngine getDefaultSearchEngine(Context context) {
        return DefaultSearchEngine.create(context);
    }

    /**
     * Returns null instead of throwing on IllegalArgumentException, after sending the name and the
     * exception message to Analytics, so callers must null-check. Any other exception type
     * propagates.
     */
    public static SearchEngineInfo createSearchEngineInfo(Context context, String name) {
        try {
            return new SearchEngineInfo(context, name);
        } catch (IllegalArgumentException e) {
            HashMap hashMap = new HashMap();
            hashMap.put("searchengine_name", name);
            hashMap.put("searchengine_error_info", e.getMessage());
            Analytics.trackWithParams("error_get_searchengine", hashMap);
            if (LogUtil.enable()) {
                LogUtil.d("SearchEngines", "Cannot load search engine " + name, e);
                return null;
            }
            return null;
        }
    }
}
