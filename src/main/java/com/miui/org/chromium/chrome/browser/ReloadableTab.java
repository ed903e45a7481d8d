/*
 * One-method contract: reload asks the implementer to reload the page of its current tab.
 */
package com.miui.org.chromium.chrome.browser;

/**
 * A screen that can reload the page of its current tab.
 */
public interface ReloadableTab {
    void reload();
}
