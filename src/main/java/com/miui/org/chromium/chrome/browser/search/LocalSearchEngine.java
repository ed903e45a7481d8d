package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Built-in fallback engine, always named "google", whose data comes from a string array resource
 * instead of a name lookup.
 */
public class LocalSearchEngine extends SearchEngineInfo {
    private LocalSearchEngine(Context context, String str) throws IllegalArgumentException {
        super(context, str);
    }

    public LocalSearchEngine(Context context) {
        this(context, "google");
    }

    @Override // com.miui.org.chromium.chrome.browser.search.SearchEngineInfo
    protected void loadLocalizedStrings(Context context, String str) {
        this.searchEngineData = context.getResources().getStringArray(2130903065);
        Locale locale = context.getResources().getConfiguration().locale;
        // Builds the language tag, e.g. "en" plus "US" gives "en-US". With no country it stays
        // "en".
        StringBuilder sb = new StringBuilder(locale.getLanguage());
        if (!TextUtils.isEmpty(locale.getCountry())) {
            sb.append('-');
            sb.append(locale.getCountry());
        }
        String languageTag = sb.toString();
        String[] data = this.searchEngineData;
        // Slots 3 and 5 are templates; slot 4 holds the input encoding. Every occurrence of each
        // placeholder is replaced.
        data[3] = data[3].replace("{language}", languageTag);
        String[] localizedData = this.searchEngineData;
        localizedData[5] = localizedData[5].replace("{language}", languageTag);
        String str2 = this.searchEngineData[4];
        // An empty encoding becomes UTF-8 and is written back so slot 4 matches what was
        // substituted.
        if (TextUtils.isEmpty(str2)) {
            str2 = "UTF-8";
            this.searchEngineData[4] = "UTF-8";
        }
        String[] encodedData = this.searchEngineData;
        encodedData[3] = encodedData[3].replace("{inputEncoding}", str2);
        String[] encodedLocalizedData = this.searchEngineData;
        encodedLocalizedData[5] = encodedLocalizedData[5].replace("{inputEncoding}", str2);
    }
}
