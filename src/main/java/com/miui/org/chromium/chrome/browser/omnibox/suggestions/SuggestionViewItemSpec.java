/*
 * Adds nothing to SuggestionViewItem; the separate class only gives spec app rows a view type of
 * their own.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;

/**
 * The row of a specified app ("app" rows of doc type "spec"): an ordinary suggestion row kept
 * apart in the list's view types.
 */
public class SuggestionViewItemSpec extends SuggestionViewItem {
    public SuggestionViewItemSpec(Context context) {
        super(context);
    }
}
