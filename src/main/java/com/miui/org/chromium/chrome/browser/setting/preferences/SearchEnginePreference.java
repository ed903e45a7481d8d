/*
 * A list preference that builds its entries when constructed. Engine keys come from
 * SearchEngineConfigs when BrowserPreferences.isExternalSearch() is true, and from
 * SearchEngineDataProvider otherwise. The checker's fallback labels and values are used instead
 * when it reports that fallback is needed or when the source returns null. Pairs with an empty
 * label or value are dropped before the arrays are set.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import com.miui.org.chromium.chrome.browser.search.SearchEngineConfigs;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import miui.support.preference.ListPreference;

public class SearchEnginePreference extends ListPreference {

    public SearchEnginePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<CharSequence> labels = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        String[] searchEngines = null;
        SearchEngineChecker checker = SearchEngineChecker.getInstance(context);
        boolean needFallBack = checker.isFallbackNeeded();

        if (BrowserPreferences.isExternalSearch()) {
            searchEngines = SearchEngineConfigs.getInstance(context).getSearchEngines();
        } else {
            searchEngines = SearchEngineDataProvider.getInstance(context).getSearchEngines();
        }
        if (needFallBack || searchEngines == null) {
            // The fallback array is wrapped in an ArrayList because the list from Arrays.asList
            // does not support the iterator removals below.
            labels = new ArrayList<CharSequence>(Arrays.asList(checker.getFallbackEntries()));
            values = new ArrayList<CharSequence>(checker.getFallbackValues());
        } else {
            // Each label is looked up from the same source as the keys, so labels and values keep
            // the same order.
            for (String engine : searchEngines) {
                if (BrowserPreferences.isExternalSearch()) {
                    labels.add(SearchEngineConfigs.getInstance(context).getItemTitle(engine));
                } else {
                    labels.add(SearchEngineDataProvider.getInstance(context).getItemTitle(engine));
                }
                values.add(engine);
            }
        }
        // Steps through both lists in step and removes a pair together, so the indexes stay
        // aligned. For example, labels [A, "", C] with values [a, b, c] become [A, C] and [a, c].
        // Iteration stops at the shorter list.
        Iterator<CharSequence> iterator1 = labels.iterator();
        Iterator<CharSequence> iterator2 = values.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            CharSequence item1 = iterator1.next();
            CharSequence item2 = iterator2.next();
            if (TextUtils.isEmpty(item1) || TextUtils.isEmpty(item2)) {
                iterator1.remove();
                iterator2.remove();
            }
        }
        setEntryValues(values.toArray(new CharSequence[values.size()]));
        setEntries(labels.toArray(new CharSequence[labels.size()]));
    }
}
