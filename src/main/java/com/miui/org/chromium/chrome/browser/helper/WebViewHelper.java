/*
 * Holds the browser activity it was made for. In this code the helper keeps only that reference
 * and does nothing else.
 */
package com.miui.org.chromium.chrome.browser.helper;

import com.miui.org.chromium.chrome.browser.ChromeActivity;

/**
 * The web view helper of a browser activity. The activity creates it once its views exist and
 * hands it out through getWebViewHelper().
 */
public class WebViewHelper {
    private final ChromeActivity activity;

    public WebViewHelper(ChromeActivity activity) {
        this.activity = activity;
    }
}
