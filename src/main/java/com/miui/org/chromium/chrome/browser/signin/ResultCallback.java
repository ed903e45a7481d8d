/*
 * Reports only success or failure, with no result value.
 */
package com.miui.org.chromium.chrome.browser.signin;

public interface ResultCallback {
    void onFailure();

    void onSuccess();
}
