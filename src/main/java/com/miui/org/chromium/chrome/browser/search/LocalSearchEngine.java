/*
 * Builds a search engine entry from the bundled local search engine string array, then fills in
 * that array's language and input-encoding placeholders. The public constructor always passes the
 * name "google".
 */
package com.miui.org.chromium.chrome.browser.search;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class LocalSearchEngine extends SearchEngineInfo {
    private LocalSearchEngine(Context context, String name) throws IllegalArgumentException {
        super(context, name);
    }

    public LocalSearchEngine(Context context) {
        this(context, "google");
    }

    @Override // com.miui.org.chromium.chrome.browser.search.SearchEngineInfo
    protected void loadLocalizedStrings(Context context, String name) {
        this.searchEngineData = context.getResources().getStringArray(R.array.local_search_engine);
        Locale locale = context.getResources().getConfiguration().locale;
        StringBuilder sb = new StringBuilder(locale.getLanguage());
        if (!TextUtils.isEmpty(locale.getCountry())) {
            sb.append('-');
            sb.append(locale.getCountry());
        }
        String languageTag = sb.toString();
        // Only entries 3 and 5 have their {language} and {inputEncoding} placeholders filled.
        // Entry 4 holds the encoding that gets substituted.
        this.searchEngineData[3] = this.searchEngineData[3].replace("{language}", languageTag);
        this.searchEngineData[5] = this.searchEngineData[5].replace("{language}", languageTag);
        String encoding = this.searchEngineData[4];
        // An empty encoding falls back to UTF-8. It is also written back to entry 4, so that entry
        // always matches what was substituted.
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
            this.searchEngineData[4] = "UTF-8";
        }
        this.searchEngineData[3] = this.searchEngineData[3].replace("{inputEncoding}", encoding);
        this.searchEngineData[5] = this.searchEngineData[5].replace("{inputEncoding}", encoding);
    }
}
