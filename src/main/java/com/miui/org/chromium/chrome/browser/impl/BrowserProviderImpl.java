package com.miui.org.chromium.chrome.browser.impl;

import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.search.DefaultSearchEnginesUtil;
import com.miui.org.chromium.chrome.browser.util.BookmarkUtils;

import miui.globalbrowser.common.Env;
import miui.globalbrowser.common_business.transaction.Interface.IBrowserProvider;

/**
 * Adapter that exposes browser settings, bookmark URL checks and the search engine used for
 * reporting to common business code through IBrowserProvider.
 */
public class BrowserProviderImpl implements IBrowserProvider {
    @Override
    public String getLanguage() {
        return BrowserSettings.getLanguage();
    }

    @Override
    public boolean isNightModeEnabled() {
        return BrowserSettings.getInstance().isNightModeEnabled();
    }

    @Override
    public boolean urlHasAcceptableScheme(String url) {
        return BookmarkUtils.urlHasAcceptableScheme(url);
    }

    @Override
    public String getReportSearchEngine() {
        return DefaultSearchEnginesUtil.getInstance(Env.getContext()).getReportSearchEngine();
    }
}
