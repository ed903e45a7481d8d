/*
 * Implements IBrowserProvider by forwarding each query to a browser-side helper. Language and
 * night reading mode come from BrowserPreferences, and scheme checks come from BookmarkDatabase.
 * The reported search engine name comes from the SearchEngineChecker instance obtained with the
 * application context, so no method needs a caller-supplied context.
 */
package com.miui.org.chromium.chrome.browser.impl;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.transaction.Interface.IBrowserProvider;

public class BrowserProviderImpl implements IBrowserProvider {
    @Override
    public String getLanguage() {
        return BrowserPreferences.getLanguage();
    }

    @Override
    public boolean isNightModeEnabled() {
        return BrowserPreferences.getInstance().isNightReadMode();
    }

    @Override
    public boolean urlHasAcceptableScheme(String url) {
        return BookmarkDatabase.urlHasAcceptableScheme(url);
    }

    @Override
    public String getReportSearchEngine() {
        return SearchEngineChecker.getInstance(AppInfo.getAppContext()).getEngineName();
    }
}
