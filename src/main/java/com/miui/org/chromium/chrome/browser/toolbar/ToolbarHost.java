package com.miui.org.chromium.chrome.browser.toolbar;

import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * State the toolbar reads from its owner: current tab, incognito, URL, security level and bookmark.
 */
public interface ToolbarHost {

    Tab getCurrentTab();

    boolean isIncognito();

    String getUrl();

    int getSecurityLevel();

    boolean hasCurrentTab();

    boolean isBookmarked();

}
