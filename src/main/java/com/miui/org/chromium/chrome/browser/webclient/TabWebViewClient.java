/*
 * A WebViewClient bound to one tab and its activity. Navigations go first to
 * ExternalIntentLauncher. Page start, finish, resource loads and history updates are passed to the
 * tab, and history is written to DataController only outside incognito. Load errors show
 * MiWebView's error page, and certificate errors mark the tab and cancel the load.
 */
package com.miui.org.chromium.chrome.browser.webclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.ExternalIntentLauncher;
import com.miui.org.chromium.chrome.browser.adblock.AdblockWebView;
import com.miui.org.chromium.chrome.browser.bookmark.DataController;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.webview.MiWebView;

import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * A tab's page events: links another app handles leave the browser, and the tab hears of each
 * page's start, end, history and security.
 */
public class TabWebViewClient extends WebViewClient {
    private final TabModel tabModel;
    private final Tab tab;
    private final ChromeActivity activity;

    public TabWebViewClient(TabModel tabModel, Tab tab, ChromeActivity activity) {
        this.tabModel = tabModel;
        this.tab = tab;
        this.activity = activity;
    }

    /**
     * Web addresses load in the page; other schemes (tel:, sms:, mailto:, intent:, market: ...)
     * go to the app that handles them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The launcher's answer is returned as it is: true stops the WebView from loading the url.
        return ExternalIntentLauncher.openExternalLink(activity, url, tab);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload converts the url to a string and reuses the string path, so
        // both overloads behave alike.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The tab learns of the new url when the page starts, before any content arrives.
        tab.onUrlChanged(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Page features are set up before the tab announces the finished load.
        tab.initPageFeatures(view, url);
        tab.notifyLoadFinished();
        // The page's count is added before onBlockCountReported is called on the view; a stored
        // total of 40 and 5 blocked on this page give 45.
        if (view instanceof AdblockWebView) {
            // The page's blocked requests join the total the address bar's ad block tip shows.
            KvPrefs.setAdblockStatisticsCounts(KvPrefs.getAdblockStatisticsCounts() + ((AdblockWebView) view).getTotalBlockCount());
            ((AdblockWebView) view).onBlockCountReported();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Every resource url the page loads passes through the tab's mixed-content check.
        tab.checkMixedContent(url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Back availability is re-read from the WebView on every history update, reloads included.
        tab.setHasBackHistory(view.canGoBack());
        if (!tab.isIncognitoEnabled()) {
            DataController.getInstance(activity).updateVisitedHistory(url);
        }
    }

    /**
     * A page that failed to load is replaced by the browser's error page.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only a MiWebView that has an error page helper shows the error page; other views get
        // nothing from here.
        if (view instanceof MiWebView && ((MiWebView) view).getErrorPageHelper() != null) {
            ((MiWebView) view).getErrorPageHelper().showErrorPage(view, errorCode, failingUrl);
        }
    }

    /**
     * A page with a bad certificate is not loaded.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The tab's security state is set before cancel, which stops the page from loading.
        tab.setSecurityState(Tab.SecurityState.SECURITY_STATE_BAD_CERTIFICATE, error);
        handler.cancel();
    }
}
