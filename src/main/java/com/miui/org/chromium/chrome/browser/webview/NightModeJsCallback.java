/*
 * Receives night-mode callbacks from page JavaScript and passes each one to the MiWebView given at
 * construction. A page already in day mode calls onHide, and one already in night mode calls
 * onShow. Results of applying or removing night mode are stored on the view as booleans.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.webkit.JavascriptInterface;

public class NightModeJsCallback {

    private MiWebView webView;

    public NightModeJsCallback(MiWebView webView) {
        this.webView = webView;
    }

    /**
     * Every method ignores the call when the view is null, so a callback that arrives without a
     * view does nothing.
     */
    @JavascriptInterface
    public void onAlreadyDay() {
        if (webView != null) {
            webView.onHide();
        }
    }

    @JavascriptInterface
    public void onAlreadyNightMode() {
        if (webView != null) {
            webView.onShow();
        }
    }

    @JavascriptInterface
    public void onDisableNightModeResult(boolean success) {
        if (webView != null) {
            webView.setNightModeRemoved(success);
        }
    }

    @JavascriptInterface
    public void onNightModeResult(boolean success) {
        if (webView != null) {
            webView.setNightModeApplied(success);
        }
    }
}
