/*
 * Wraps the address bar's text in an immutable value that setUrlBarData reads. create maps null
 * and empty text to the shared EMPTY, so displayText is never null.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.text.TextUtils;

/**
 * The text the address bar shows, as one immutable value: the display text, or empty.
 */
public class UrlBarData {
    public static final UrlBarData EMPTY = new UrlBarData("");

    public final CharSequence displayText;

    private UrlBarData(CharSequence displayText) {
        this.displayText = displayText == null ? "" : displayText;
    }

    public static UrlBarData create(CharSequence displayText) {
        return TextUtils.isEmpty(displayText) ? EMPTY : new UrlBarData(displayText);
    }
}
