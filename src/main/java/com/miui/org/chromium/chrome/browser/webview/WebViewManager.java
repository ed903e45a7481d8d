/*
 * Builds, tracks and tears down MiWebView instances for tabs. createWebView sets up a new view
 * with wrapped clients, JavaScript bridges, zoom, cookie and context-menu settings, then records
 * it in a static list of weak references. Once that list holds more than ten entries, an idle view
 * is released later on the UI thread. destroyWebView hands the view's URL, title and history to
 * its holder, removes it from the list and destroys it. The download listener is read only at
 * creation, so setting it affects only views created afterwards.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextMenuHelper;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageController;
import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageHelper;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.jsdownloader.JsDownloadController;
import com.miui.org.chromium.chrome.browser.tab.TabContextActions;
import com.miui.org.chromium.chrome.browser.tab.TabContextMenuPopulator;
import com.miui.org.chromium.chrome.browser.translate.TranslatePopup;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.enhancewebview.DeviceInfoBridge;
import miui.globalbrowser.common_business.event.listener.ColorChangeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

public class WebViewManager {

    /**
     * Weak references, so this list alone keeps no view alive. destroyWebView removes an entry by
     * matching the referenced view.
     */
    private static LinkedList<WeakReference<MiWebView>> webViews = new LinkedList<>();
    public static DownloadListener downloadListener;

    private static void installNightModeCallback(final MiWebView mWebView) {
        if (mWebView != null) {
            mWebView.addJavascriptInterface(new NightModeJsCallback(mWebView), "nightModeJsCallback");
        }
    }

    /**
     * The context must be a ChromeActivity and webViewGroup must have a tab, since both are used
     * without checks. Either client may be null because each is wrapped. All JavaScript interfaces
     * are added here, before the view is returned.
     */
    public static MiWebView createWebView(
            final MiWebView webView,
            final MiWebViewGroup webViewGroup,
            Context context,
            final boolean incognito,
            WebViewClient webViewClient, WebChromeClient webChromeClient) {
        final MiWebView mWebView = new MiWebView(context, null, android.R.attr.webViewStyle, incognito);
        mWebView.setWebChromeClient(new WebChromeClientWrapper(
                webChromeClient, webViewGroup, mWebView
        ));
        mWebView.setWebViewClient(new WebViewClientWrapper(webViewClient));
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setMapTrackballToArrowKeys(false);
        if (downloadListener != null) {
            mWebView.setDownloadListener(downloadListener);
        }
        mWebView.addJavascriptInterface(new AppInfoBridge(), "mint");
        installNightModeCallback(mWebView);
        mWebView.addJavascriptInterface(webViewGroup.getTab().getReadModeData(), "readmode");
        AdCheckHelper.getInstance().registerBridge(mWebView);
        JsDownloadController.getInstance().injectJsInterface(mWebView);
        TranslatePopup.getInstance().injectBridge(mWebView);
        mWebView.addJavascriptInterface(
                new DeviceInfoBridge(context.getApplicationContext(), new DeviceInfoBridge.UrlProvider() {
                    @Override
                    public String getUrl() {
                        // A destroyed view is not asked for its URL; the provider answers with an
                        // empty string instead.
                        return mWebView.isDestroyed() ? "" : mWebView.getUrl();
                    }
                }), "miui");
        mWebView.onSaveState();
        BrowserPreferences.getInstance().addWebView(mWebView);
        mWebView.getSettings().setBuiltInZoomControls(true);

        PackageManager pm = context.getPackageManager();

        // On-screen zoom buttons appear only when the device reports no multitouch. A multitouch
        // screen sets hasTouchScreen to true and hides them.
        boolean hasTouchScreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        mWebView.getSettings().setDisplayZoomControls(!hasTouchScreen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies for this view follow the global cookie setting: if cookies are
            // accepted at all, third-party ones are too.
            boolean allowThirdPartyCookies = cookieManager.acceptCookie();
            cookieManager.setAcceptThirdPartyCookies(mWebView, allowThirdPartyCookies);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This static call is process-wide and turns off remote debugging for every WebView,
            // not only this one.
            WebView.setWebContentsDebuggingEnabled(false);
        }
        mWebView.setMiWebViewGroup(webViewGroup);
        webViews.add(new WeakReference<>(mWebView));

        // Example: adding the eleventh view makes the size 11, so one release pass is posted. It
        // runs later, after this method has returned.
        if (webViews.size() > 10) {
            releaseIdleWebView();
        }
        TabContextActions actions = new TabContextActions(webViewGroup.getTab(), (ChromeActivity) context);
        TabContextMenuPopulator populator = new TabContextMenuPopulator(webViewGroup.getTab(), actions);
        mWebView.setOnCreateContextMenuListener(new ContextMenuHelper(populator));
        // Error-page resources are set up on every creation, and each view gets its own helper.
        // That helper is shared with the errorPageController bridge that destroyWebView later
        // removes.
        ErrorPageHelper.initErrorPageResource(context);
        ErrorPageHelper helper = new ErrorPageHelper();
        mWebView.setErrorPageHelper(helper);
        mWebView.addJavascriptInterface(new ErrorPageController(helper), "errorPageController");
        return mWebView;
    }

    /**
     * Null is ignored. The group and context-menu links are cleared first. State is then saved to
     * the holder, the view is unregistered, and it is destroyed, so it must not be used
     * afterwards.
     */
    public static void destroyWebView(final MiWebView mWebView) {
        if (mWebView == null)
            return;

        mWebView.setMiWebViewGroup(null);
        mWebView.setOnCreateContextMenuListener(null);

        // Detach from the holder, leaving it the url, title and saved state of this WebView.
        if (mWebView.getMiViewHolder() != null) {
            mWebView.getMiViewHolder().removeView(mWebView);
            mWebView.getMiViewHolder().setMiView(null);
            mWebView.getMiViewHolder().setUrl(mWebView.getUrl());
            mWebView.getMiViewHolder().setTitle(mWebView.getTitle());
            int count = 0;
            try {
                // A NullPointerException here is logged and leaves count at 0, so no state Bundle
                // is saved.
                count = mWebView.copyBackForwardList().getSize();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Saved state is handed over only when there is history. With an empty back-forward
            // list the holder keeps just the URL and title.
            if (count > 0) {
                Bundle state = new Bundle();
                mWebView.saveState(state);
                mWebView.getMiViewHolder().setState(state);

            }
            mWebView.setMiViewHolder(null);
        }

        // Only the first entry that refers to this exact view is removed.
        Iterator<WeakReference<MiWebView>> itr = webViews.iterator();
        while (itr.hasNext()) {
            WeakReference<MiWebView> ref = itr.next();
            if (ref.get() == mWebView) {
                itr.remove();
                break;
            }
        }
        mWebView.removeAllViews();
        mWebView.removeJavascriptInterface("errorPageController");
        mWebView.destroy();

    }

    public static Iterator<WeakReference<MiWebView>> webViewIterator() {
        return webViews.iterator();
    }

    /**
     * The pass is posted to the UI thread, so it runs later and sees the list as it is then. It
     * picks the first entry that is cleared, or whose view is neither active nor pending. A
     * cleared entry gives null, which destroyWebView ignores, and if no entry qualifies nothing is
     * released.
     */
    private static void releaseIdleWebView() {
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiWebView webview = null;
                // Get the first idle WebView in list
                for (Iterator<WeakReference<MiWebView>> it = webViews.iterator(); it.hasNext(); ) {
                    WeakReference<MiWebView> refWebView = it.next();

                    if (refWebView.get() == null || (!refWebView.get().isActiveView() && !refWebView.get().isPendingWebView())) {
                        webview = refWebView.get();
                        break;
                    }
                }

                destroyWebView(webview);
            }
        });

    }

    public static void setDownloadListener(DownloadListener downloadListener) {
        WebViewManager.downloadListener = downloadListener;
    }

    /**
     * Exposed to pages as "mint". JavaScript interface methods are called on a WebView background
     * thread, not on the UI thread.
     */
    public static class AppInfoBridge {
        @JavascriptInterface
        public void setThemeColor(final String color) {
            // The colour change is posted to the UI thread, where the registered
            // ColorChangeListener callback is notified.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ObserverManager.getCallBackInterface(ColorChangeListener.class).onColorChanged(android.graphics.Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        // Not a colour ("#rrggbb", "#aarrggbb" or a colour name): ignored.
                    }
                }
            });
        }

        /**
         * Fixed values returned to page scripts; they are not read from the package.
         */
        @JavascriptInterface
        public String getVersionName() {
            return "3.8.1";
        }

        @JavascriptInterface
        public int getVersionCode() {
            return 20210915;
        }

    }

}
