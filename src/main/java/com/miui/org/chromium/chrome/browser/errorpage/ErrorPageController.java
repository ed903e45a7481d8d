/*
 * Exposes one JavaScript-callable method to the error page and hands the work to ErrorPageHelper
 * on the UI thread.
 */
package com.miui.org.chromium.chrome.browser.errorpage;

import android.webkit.JavascriptInterface;

import miui.globalbrowser.common.util.ThreadUtils;

/**
 * The error page's bridge ("errorPageController"): its Reload button calls {@link #reload}.
 */
public class ErrorPageController {
    private final ErrorPageHelper helper;

    public ErrorPageController(ErrorPageHelper helper) {
        this.helper = helper;
    }

    /**
     * Called from the page on a web view thread; the load runs on the main thread.
     */
    @JavascriptInterface
    public void reload() {
        // The WebView's loadUrl must be called on the UI thread, so the reload is posted there
        // rather than run here.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                helper.reload();
            }
        });
    }
}
