/*
 * Full-screen WebView page that shows one address passed in the intent. onCreate builds a
 * FrameLayout container before calling setupWebView. setupWebView creates the view, enables
 * JavaScript and DOM storage, sets the cache mode, installs error and navigation handling, and
 * adds the view to that container. Load errors are rendered by ErrorPageHelper, which page scripts
 * reach through the errorPageController JavaScript interface. onDestroy detaches, unregisters and
 * destroys the WebView.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageController;
import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageHelper;

import miui.globalbrowser.common_business.enhancewebview.RenderProcessWebViewClient;
import miui.globalbrowser.common_business.enhancewebview.SafeWebView;
import miui.globalbrowser.common_business.ui.BaseActivity;

public class PrivacyShowActivity extends BaseActivity {
    /**
     * Intent extra key shared by start, which writes the address, and onCreate, which reads it.
     */
    private static final String PARAMS_URL = "PARAMS_URL";

    private SafeWebView webView;
    private FrameLayout container;
    private ErrorPageHelper errorPageHelper;

    private void setupWebView() {
        webView = new SafeWebView(this);
        ErrorPageHelper.initErrorPageResource(PrivacyShowActivity.this);
        errorPageHelper = new ErrorPageHelper();
        webView.addJavascriptInterface(new ErrorPageController(errorPageHelper), "errorPageController");
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Cached copies are served when present, so a page seen before can open without network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebViewClient(new RenderProcessWebViewClient() {
            // Last address passed to onPageStarted, used to recognise a navigation to the page
            // already loading.
            private String currentUrl;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                currentUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (errorPageHelper != null) {
                    // Replaces the default error view with the helper's page for the failing
                    // address.
                    errorPageHelper.showErrorPage(view, errorCode, failingUrl);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load; there is no path to proceed.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation to the address already loading is loaded directly in this view and
                // consumed; other addresses get the base client's handling.
                if (currentUrl != null && currentUrl.equals(url)) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // -1 is MATCH_PARENT for both dimensions, so the page fills the container.
        container.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent();
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClassName(context, PrivacyShowActivity.class.getName());
        // Setting the package keeps the intent explicit to this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PARAMS_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the screen only once there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        // container must exist before setupWebView, which adds the WebView to it.
        setupWebView();
        webView.loadUrl(getIntent().getStringExtra(PARAMS_URL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The view is detached from its parent before destroy, so it is no longer part of the
            // window.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            // Removing the interface drops the page's link to the controller before the view is
            // destroyed.
            webView.removeJavascriptInterface("errorPageController");
            webView.destroy();
            webView = null;
        }
    }
}
