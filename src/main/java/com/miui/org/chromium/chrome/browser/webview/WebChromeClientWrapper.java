/*
 * Wraps a WebChromeClient so the WebView always has a client, even when none is supplied. Each
 * callback goes to the delegate when there is one; otherwise it returns a neutral result such as
 * null or false, or does nothing. Only progress is also reported to the MiWebViewGroup. That
 * report happens before the delegate check, so the tab's progress value updates either way. Both
 * references are set at construction and never changed.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.annotation.SuppressLint;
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

public class WebChromeClientWrapper extends WebChromeClient {

    /**
     * May be null, and every override tests it before forwarding, so a missing delegate never
     * throws here.
     */
    private WebChromeClient delegate = null;

    /**
     * Receives tab progress values. It must be non-null, because onProgressChanged calls it
     * without a check.
     */
    private MiWebViewGroup group = null;

    public WebChromeClientWrapper(WebChromeClient client, MiWebViewGroup webViewGroup, MiWebView miWebView) {
        delegate = client;
        group = webViewGroup;
    }

    public Bitmap getDefaultVideoPoster() {
        if (delegate == null)
            return null;

        return delegate.getDefaultVideoPoster();
    }

    public View getVideoLoadingProgressView() {
        if (delegate == null)
            return null;

        return delegate.getVideoLoadingProgressView();
    }

    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (delegate == null)
            return;

        delegate.getVisitedHistory(callback);
    }

    public void onCloseWindow(WebView window) {
        if (delegate == null)
            return;

        delegate.onCloseWindow(window);
    }

    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        if (delegate == null)
            return;

        delegate.onConsoleMessage(message, lineNumber, sourceID);
    }

    /**
     * With no delegate this returns false, which tells WebView that no new window was created, so
     * resultMsg is not sent.
     */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (delegate == null) {
            return false;
        }

        return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    public void onGeolocationPermissionsHidePrompt() {
        if (delegate == null)
            return;

        delegate.onGeolocationPermissionsHidePrompt();
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (delegate == null)
            return;

        delegate.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    public void onHideCustomView() {
        if (delegate == null)
            return;

        delegate.onHideCustomView();
    }

    /**
     * False means not handled, which lets WebView apply its default dialog behaviour; the same
     * holds for confirm, beforeunload and prompt below.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (delegate == null)
            return false;

        return delegate.onJsAlert(view, url, message, result);
    }

    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        if (delegate == null)
            return false;

        return delegate.onJsBeforeUnload(view, url, message, result);
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (delegate == null)
            return false;

        return delegate.onJsConfirm(view, url, message, result);
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (delegate == null)
            return false;

        return delegate.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * Unlike most callbacks here, a missing delegate does not drop the request: it goes to the
     * base WebChromeClient handling, which denies it.
     */
    @SuppressLint("NewApi")
    public void onPermissionRequest(PermissionRequest request) {
        if (delegate == null) {
            super.onPermissionRequest(request);
        } else {
            delegate.onPermissionRequest(request);
        }
    }

    @SuppressLint("NewApi")
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (delegate == null)
            return;

        delegate.onPermissionRequestCanceled(request);
    }

    /**
     * Progress reaches the group before the delegate check, so values such as 40 and then 100
     * update the tab even with no delegate. A null group throws at this call.
     */
    public void onProgressChanged(WebView view, int newProgress) {
        group.setTabProgressValue(newProgress);
        if (delegate == null)
            return;

        delegate.onProgressChanged(view, newProgress);
    }

    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (delegate == null)
            return;

        delegate.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (delegate == null) {
            return;
        }

        delegate.onReceivedTitle(view, title);
    }

    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (delegate == null)
            return;

        delegate.onReceivedTouchIconUrl(view, url, precomposed);
    }

    public void onRequestFocus(WebView view) {
        if (delegate == null)
            return;

        delegate.onRequestFocus(view);
    }

    /**
     * Without a delegate the custom view is not shown and the callback is never called.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (delegate == null)
            return;

        delegate.onShowCustomView(view, callback);
    }


    /**
     * Short-circuits to false when there is no delegate, telling WebView that this client will not
     * invoke filePathCallback.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return delegate != null && delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    /**
     * This overload carries a requested orientation and forwards in the same way as the
     * two-argument version.
     */
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        if (delegate == null)
            return;

        delegate.onShowCustomView(view, requestedOrientation, callback);
    }

}
