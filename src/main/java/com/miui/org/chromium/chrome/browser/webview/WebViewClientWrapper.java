/*
 * Wraps a WebViewClient, forwarding each callback to an optional delegate while also updating
 * MiWebView and MiWebViewGroup state. Page start and finish notify the group, errors mark the view
 * as showing an error page, renderer loss is handed to the view, and visited-history updates are
 * passed on. Two flags pair the page-start and page-finish analytics events, so repeated starts or
 * finishes within one load are logged once. Most callbacks cast the WebView to MiWebView, so this
 * client must only be installed on MiWebView instances.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;

public class WebViewClientWrapper extends WebViewClient {

    /**
     * Null means no delegate. Callbacks then return a neutral value or fall back to
     * WebViewClient's own handling.
     */
    private WebViewClient delegate = null;
    /**
     * Worked trace: start, start, finish logs one start event and one finish event, because the
     * second start finds loadStarted already true.
     */
    private boolean loadStarted;
    private boolean loadFinished;

    public WebViewClientWrapper(WebViewClient client) {
        this.delegate = client;
    }

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null)
            return;

        // The delegate sees the update before the group does, and with no delegate the group is
        // not told at all.
        delegate.doUpdateVisitedHistory(view, url, isReload);
        final MiWebView mWebView = (MiWebView) view;
        if (mWebView.getMiWebViewGroup() == null)
            return;

        mWebView.getMiWebViewGroup().notifyVisitedHistoryUpdated(view, url, isReload);
    }

    public void onLoadResource(WebView view, String url) {
        if (delegate == null)
            return;

        delegate.onLoadResource(view, url);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (delegate == null) {
            return;
        }

        delegate.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MiWebView mWebView = (MiWebView) view;

        // Without a group, this finish reaches neither the delegate nor the analytics flags.
        if (mWebView.getMiWebViewGroup() == null) return;

        mWebView.getMiWebViewGroup().notifyTabPageFinished();

        if (delegate == null) return;

        delegate.onPageFinished(view, url);
        // Only the first finish after a start is logged. A second onPageFinished with no
        // onPageStarted in between finds loadFinished true and is skipped.
        if (!loadFinished) {
            Analytics.track("page_load_event_finish");
        }
        loadStarted = false;
        loadFinished = true;
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        final MiWebView mWebView = (MiWebView) webview;
        if (mWebView.getMiWebViewGroup() == null) return;
        // Clear the render-process-gone flag when a new page starts loading
        mWebView.setRenderProcessGone(false);
        // The pending view resumes before the delegate check, so it runs even without a delegate.
        // The tab hears of the start only after the delegate has handled it.
        mWebView.getMiWebViewGroup().resumePendingView();

        if (delegate == null) return;

        delegate.onPageStarted(webview, url, favicon);

        mWebView.getMiWebViewGroup().notifyTabPageStarted();

        // Log the start event only once until the page finishes
        if (!loadStarted) {
            Analytics.track("page_load_event_start");
        }
        // Both flags are set after the check, so repeated starts before any finish do not log a
        // second start.
        loadStarted = true;
        loadFinished = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // This callback, HTTP auth and SSL errors fall back to the base WebViewClient when there
        // is no delegate, so the request still gets the default handling, which cancels it.
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MiWebView mWebView = (MiWebView) view;

        // The flag is set before the delegate check, so it is set even when there is no delegate.
        mWebView.setIsShowingErrorPage(true);

        if (delegate == null)
            return;

        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) {
            return;
        }

        delegate.onReceivedHttpError(view, request, errorResponse);
    }

    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null)
            return;

        delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Returning true tells WebView that the app has handled the renderer's exit, so the app
     * process is not terminated. Views that are not MiWebView get the base result.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view instanceof MiWebView) {
            ((MiWebView) view).onRenderProcessGone(detail);

            return true;
        } else {
            return super.onRenderProcessGone(view, detail);
        }
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null)
            return;

        delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // The base implementation runs first, and the delegate then receives the same cancel and
        // continue messages.
        super.onTooManyRedirects(view, cancelMsg, continueMsg);

        if (delegate == null)
            return;

        delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null)
            return null;

        return delegate.shouldInterceptRequest(view, url);
    }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null)
            return false;

        return delegate.shouldOverrideKeyEvent(view, event);
    }

    /**
     * False, like the null returned by shouldInterceptRequest, lets WebView load the URL itself.
     * This String overload and the WebResourceRequest overload below both forward only when a
     * delegate exists.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate == null)
            return false;

        return delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (delegate == null) {
            return false;
        }
        return delegate.shouldOverrideUrlLoading(view, request);
    }


}
