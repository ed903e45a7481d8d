/*
 * Implemented by the host activity; BrowserHistoryFragment casts its activity to it.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

/**
 * Opens a URL picked from the bookmark or history list (the host screen of those lists).
 */
public interface UrlOpener {
    void openUrl(String url);
}
