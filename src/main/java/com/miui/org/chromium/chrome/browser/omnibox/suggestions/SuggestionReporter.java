/*
 * Sends one analytics event, click_suggestion_button, with the clicked button's text and url as
 * its parameters. It has only static methods and cannot be instantiated.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common_business.analytics.Analytics;

/**
 * Reports clicks on the buttons of suggestion rows.
 */
public class SuggestionReporter {
    private SuggestionReporter() {
    }

    public static void reportButtonClick(Context context, String text, String url) {
        // A null text or url is put into the map as it is.
        Map<String, String> params = new HashMap<>();
        params.put("button", text);
        params.put("url", url);
        Analytics.trackWithParams("click_suggestion_button", params);
    }
}
