/*
 * Builds a new BrowserWebView with the default web view style and JavaScript enabled on each call;
 * the factory keeps no reference to what it builds.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.webkit.WebView;

/**
 * Makes the off-screen web views in which read mode loads a page's next parts and runs the
 * article extraction script on them.
 */
public class BrowserWebViewFactory {
    private final Context context;

    public BrowserWebViewFactory(Context context) {
        this.context = context;
    }

    public WebView createWebView(boolean privateBrowsing) {
        // privateBrowsing is passed straight to BrowserWebView; the attribute set is null because
        // the view is not inflated from XML.
        WebView webView = new BrowserWebView(context, null, android.R.attr.webViewStyle, privateBrowsing);
        // The extraction script and the page's own scripts must run in it.
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }
}
