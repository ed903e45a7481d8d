/*
 * Ties the base activity helper to a ChromeActivity and passes URL handling straight through to
 * the base implementation.
 */
package com.miui.org.chromium.chrome.browser;

import browser.kernel.engine.api.delegate.activity.BaseActivityHelper;

public class ActivityHelper extends BaseActivityHelper {

    public ActivityHelper(ChromeActivity activity) {
        super(activity);
    }

    @Override
    protected void handleUrl(String url) {
        super.handleUrl(url);
    }
}
