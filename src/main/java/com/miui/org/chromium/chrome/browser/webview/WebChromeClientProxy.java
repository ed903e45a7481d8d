/*
 * Wraps an optional WebChromeClient and forwards each browser UI callback to it. With no delegate,
 * void callbacks do nothing, getters return null, and boolean callbacks return false so WebView
 * falls back to its own handling; permission requests go to the base class instead. Load progress
 * is also pushed to the owning MiWebViewGroup before any delegation.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClientProxy extends WebChromeClient {

    /**
     * May be null; every override checks it before forwarding.
     */
    private WebChromeClient mWebChromeClient = null;
    /**
     * Must be non-null, because onProgressChanged uses it without a check.
     */
    private MiWebViewGroup mWebViewGroup = null;
    /**
     * The view this proxy was attached to when the factory created it.
     */
    private MiWebView mLeWebView = null;

    public WebChromeClientProxy(WebChromeClient client, MiWebViewGroup group, MiWebView leWebView) {
        mWebChromeClient = client;
        mWebViewGroup = group;
        mLeWebView = leWebView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The group is notified before the null check, so progress updates reach it even with no
        // delegate.
        mWebViewGroup.notifyLoadProgress(newProgress);
        if (mWebChromeClient == null) return;
        mWebChromeClient.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url,
                                       boolean precomposed) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onShowCustomView(view, callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback callback) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // Returning false tells WebView no new window was created for this request.
        if (mWebChromeClient == null)
            return false;
        return mWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onRequestFocus(view);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onCloseWindow(window);
    }

    /**
     * False lets WebView show its default alert dialog. The same rule holds for the confirm,
     * prompt and beforeunload callbacks below.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             JsResult result) {
        return mWebChromeClient != null
                && mWebChromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               JsResult result) {
        return mWebChromeClient != null
                && mWebChromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        return mWebChromeClient != null
                && mWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message,
                                    JsResult result) {
        return mWebChromeClient != null
                && mWebChromeClient.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onGeolocationPermissionsHidePrompt();
    }

    /**
     * Without a delegate, the base class handles the request, and its default denies it.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (mWebChromeClient == null) {
            super.onPermissionRequest(request);
            return;
        }
        mWebChromeClient.onPermissionRequest(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onPermissionRequestCanceled(request);
    }

    /**
     * Only the older string-based console overload is forwarded. The ConsoleMessage overload keeps
     * the base behavior.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onConsoleMessage(String message, int lineNumber,
                                 String sourceID) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
    }

    /**
     * Null with no delegate matches what the base class returns.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        if (mWebChromeClient == null) return null;
        return mWebChromeClient.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mWebChromeClient == null) return null;
        return mWebChromeClient.getVideoLoadingProgressView();
    }

    /**
     * With no delegate the callback is never invoked.
     */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (mWebChromeClient == null) return;
        mWebChromeClient.getVisitedHistory(callback);
    }

    /**
     * A false result means this client will not invoke filePathCallback.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        boolean result = mWebChromeClient != null;
        return result && mWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
