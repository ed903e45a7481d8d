/*
 * Static prefix test that tells the browser's native pages apart from web addresses.
 */
package com.miui.org.chromium.chrome.browser;

/**
 * Rules on the addresses a tab is asked to load.
 */
public class UrlRules {
    /** Scheme of the browser's own pages, shown by native views instead of a web view. */
    public static final String NATIVE_SCHEME = "mi-native://";

    private UrlRules() {
    }

    /**
     * True for an address of the browser's own pages (the home page "mi-native://newtab/..."),
     * which a tab shows in its home view rather than loading in a web view.
     */
    public static boolean isSpecialUrl(String url) {
        return url != null && url.startsWith(NATIVE_SCHEME);
    }
}
