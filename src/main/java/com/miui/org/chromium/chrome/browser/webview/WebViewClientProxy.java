/*
 * Wraps an optional WebViewClient and forwards each navigation and error callback to it. Page
 * start and finish also drive the owning MiWebViewGroup's load state, and each send at most one
 * analytics report per start-to-finish cycle. The passed view is always cast to MiWebView, so this
 * proxy works only on MiWebView instances. Start and finish events are dropped entirely once the
 * view has been detached from its group.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import miui.globalbrowser.common_business.report.BrowserReportUtils;

public class WebViewClientProxy extends WebViewClient {
    /**
     * May be null. Null makes boolean hooks return false and void hooks do nothing, except where
     * the base class is called instead.
     */
    private WebViewClient mWebViewClient = null;
    /**
     * Holds the URL from the last onPageFinished that reached the delegate.
     */
    private String mLastFinishUrl;
    /**
     * The two flags pair up to suppress repeat reports. For the events start, start (redirect),
     * finish, finish, only the first start and the first finish are reported.
     */
    private boolean onPageStarted;
    private boolean onPageFinished;


    public WebViewClientProxy(WebViewClient client) {
        mWebViewClient = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets WebView load the URL itself.
        return mWebViewClient != null
                && mWebViewClient.shouldOverrideUrlLoading(view, url);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return mWebViewClient != null
                && mWebViewClient.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A view detached by MiWebViewFactory.destroyMiWebView has no group, so the event is
        // ignored, including the delegate.
        if (((MiWebView) view).getMiWebViewGroup() == null) {
            return;
        }
        ((MiWebView) view).getMiWebViewGroup().onLoadStart();
        ((MiWebView) view).getMiWebViewGroup().showPendingWebView();
        // Without a delegate the flags stay unchanged and no report is sent.
        if (mWebViewClient == null) return;
        mWebViewClient.onPageStarted(view, url, favicon);
        // An empty or null URL is not reported, but it still sets the flags below.
        if (!onPageStarted && !TextUtils.isEmpty(url)) {
            BrowserReportUtils.report("page_load_event_start", "url", fixReportFlag(url));
        }
        onPageStarted = true;
        onPageFinished = false;
    }

    private String fixReportFlag(String url) {
        if ("mi-native://newtab/".equals(url)) {
            return "mi-native://newtab/" + "-speed_dail";
        }
        return url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // As with page start, a detached view skips the group, the delegate and the report.
        if (((MiWebView) view).getMiWebViewGroup() == null) {
            return;
        }
        ((MiWebView) view).getMiWebViewGroup().onLoadStopped();
        if (mWebViewClient == null) return;
        mWebViewClient.onPageFinished(view, url);
        // Reported only once per cycle. A finish right after another finish is skipped until a new
        // start resets the flag.
        if (!onPageFinished && !TextUtils.isEmpty(url)) {
            BrowserReportUtils.report("page_load_event_finish", "url", fixReportFlag(url));
        }
        mLastFinishUrl = url;
        onPageStarted = false;
        onPageFinished = true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (mWebViewClient == null) return;
        mWebViewClient.onLoadResource(view, url);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (mWebViewClient == null) return;
        mWebViewClient.onPageCommitVisible(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (mWebViewClient == null) return null;
        return mWebViewClient.shouldInterceptRequest(view, url);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg,
                                   Message continueMsg) {
        // The base implementation runs first in every case, and then the delegate if there is one.
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
        if (mWebViewClient == null) return;
        mWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    /**
     * The view is flagged as showing an error page even without a delegate or group. Only this
     * older error overload sets the flag.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        ((MiWebView) view).setIsShowingErrorPage(true);
        if (mWebViewClient == null) return;
        mWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        if (mWebViewClient == null) return;
        mWebViewClient.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url,
                                       boolean isReload) {
        if (mWebViewClient == null) return;
        mWebViewClient.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // Without a delegate, the base class default applies, which cancels the load.
        if (mWebViewClient == null) {
            super.onReceivedSslError(view, handler, error);
            return;
        }
        mWebViewClient.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view,
                                            ClientCertRequest request) {
        // Without a delegate, the base class default applies, which cancels the certificate
        // request.
        if (mWebViewClient == null) {
            super.onReceivedClientCertRequest(view, request);
            return;
        }
        mWebViewClient.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        // Without a delegate, the base class default applies, which cancels the authentication.
        if (mWebViewClient == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }
        mWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // False lets WebView process the key event itself.
        return mWebViewClient != null
                && mWebViewClient.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (mWebViewClient == null) return;
        mWebViewClient.onScaleChanged(view, oldScale, newScale);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedLoginRequest(WebView view, String realm,
                                       String account, String args) {
        if (mWebViewClient == null) return;
        mWebViewClient.onReceivedLoginRequest(view, realm, account, args);
    }
}
