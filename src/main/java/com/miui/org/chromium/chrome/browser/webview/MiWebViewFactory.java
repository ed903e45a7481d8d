/*
 * Builds MiWebView instances for a tab's MiWebViewGroup: it wraps the given clients in proxies,
 * registers several JavaScript interfaces, applies settings, and wires the context menu and error
 * page support. Every created view is recorded in a static list of weak references, oldest first.
 * Once that list holds more than ten entries, a task posted to the UI thread picks one background
 * view and tears it down. Teardown detaches the view from its group and holder, copies its URL,
 * title and history state into the holder, drops it from the list and destroys it.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miui.org.chromium.base.ThreadUtils;
import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextMenuHelper;
import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageController;
import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageHelper;
import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderHelper;
import com.miui.org.chromium.chrome.browser.tab.TabContextMenuItemDelegate;
import com.miui.org.chromium.chrome.browser.tab.TabContextMenuPopulator;
import com.miui.org.chromium.chrome.browser.translate.LanguageDetector;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class MiWebViewFactory {
    /**
     * Applied only to views created after it is set; views created earlier keep the listener they
     * were given.
     */
    public static DownloadListener sListener;

    public static void setDownloadListener(DownloadListener listener) {
        sListener = listener;
    }

    /**
     * Expects webViewGroup to have a non-null tab and context to be a ChromeActivity, because both
     * are dereferenced or cast below without checks.
     */
    @SuppressLint("JavascriptInterface")
    public static MiWebView createMiWebView(MiWebView parentWebView,
                                            final MiWebViewGroup webViewGroup, Context context,
                                            boolean isIncognito,
                                            WebViewClient client,
                                            WebChromeClient chromeClient) {
        MiWebView webView = new MiWebView(context, null,
                android.R.attr.webViewStyle,
                isIncognito);
        // The proxy reports progress to the group even when chromeClient is null.
        webView.setWebChromeClient(new WebChromeClientProxy(chromeClient, webViewGroup, webView));
        webView.setWebViewClient(new WebViewClientProxy(client));
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);
        // With no listener set, the view keeps the WebView default download handling.
        if (sListener != null) {
            webView.setDownloadListener(sListener);
        }

        addNightModeJsCallback(webView);
        // Add ReadModeApi
        Object readModeApi = webViewGroup.getTab().getReadModeJsApi();
        webView.addJavascriptInterface(readModeApi, "readmode");
        // Add Adblock checker js api
        AdCheckHelper.getInstance().addCheckJsApi(webView);
        // Add downloader api
        JSDownloaderHelper.getInstance().addDownloaderJsCallback(webView);
        // Add language detector api
        LanguageDetector.getInstance().addLanguageDetectApi(webView);

        webView.updateThemeMode();
        BrowserSettings.getInstance().startManagingSettings(webView);
        webView.getSettings().setBuiltInZoomControls(true);
        PackageManager pm = context.getPackageManager();
        // Multitouch or distinct fake multitouch means pinch zoom works, so the on-screen zoom
        // buttons are shown only on devices reporting neither feature.
        boolean supportsMultiTouch =
                pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                        || pm.hasSystemFeature("android.hardware.faketouch.multitouch.distinct");
        webView.getSettings().setDisplayZoomControls(!supportsMultiTouch);
        webView.getSettings().setJavaScriptEnabled(true);

        // On API 21 and later, third-party cookies for this view follow the global cookie
        // acceptance setting at creation time.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.setAcceptThirdPartyCookies(webView, mCookieManager.acceptCookie());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Content debugging is a process-wide switch, turned on only when the app itself is
            // built debuggable.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webView.setMiWebViewGroup(webViewGroup);

        // The 11th live entry is the first to trigger recycling, and each later creation triggers
        // it again while the list stays above ten. Because the task is posted, the new view is
        // fully returned and attached first.
        sMiWebViewList.add(new WeakReference<MiWebView>(webView));
        if (sMiWebViewList.size() > 10) {
            recycleMiWebViewInNextLoop();
        }

        // The cast throws ClassCastException if context is not a ChromeActivity.
        TabContextMenuItemDelegate menuItemDelegate = new TabContextMenuItemDelegate(webViewGroup.getTab(), (ChromeActivity) context);
        TabContextMenuPopulator menuPopulator = new TabContextMenuPopulator(webViewGroup.getTab(), menuItemDelegate);
        webView.setOnCreateContextMenuListener(new ContextMenuHelper(menuPopulator));

        ErrorPageHelper.initErrorPageResource(context);
        ErrorPageHelper errorPageHelper = new ErrorPageHelper();
        webView.setErrorPageHelper(errorPageHelper);
        webView.addJavascriptInterface(new ErrorPageController(errorPageHelper), "errorPageController");

        return webView;
    }

    /**
     * Weak references let collected views show up as cleared entries, which the recycle scan and
     * destroyMiWebView skip past or prune.
     */
    private static LinkedList<WeakReference<MiWebView>> sMiWebViewList =
            new LinkedList<WeakReference<MiWebView>>();

    /**
     * Scans from the oldest entry and stops at the first cleared reference (pruning it and
     * destroying nothing) or the first view neither in foreground nor pending show. For example,
     * with [A foreground, B background, C] only B is destroyed. If no entry qualifies, null is
     * passed and nothing happens.
     */
    private static void recycleMiWebViewInNextLoop() {
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiWebView mostNearlyUninteractiveWebView = null;
                Iterator<WeakReference<MiWebView>> it = sMiWebViewList.iterator();
                while (it.hasNext()) {
                    final WeakReference<MiWebView> miWebViewReference = it.next();
                    final MiWebView miWebView = miWebViewReference.get();
                    if (miWebView == null) {
                        it.remove();
                        break;
                    }
                    if (!miWebView.inForeground() && !miWebView.isPendingShow()) {
                        mostNearlyUninteractiveWebView = miWebView;
                        break;
                    }
                }
                destroyMiWebView(mostNearlyUninteractiveWebView);
            }
        });
    }

    /**
     * Null is ignored. After this call the view is destroyed and must not be used again.
     */
    public static void destroyMiWebView(MiWebView miWebView) {
        if (miWebView == null) return;
        // Clearing the group first makes WebViewClientProxy ignore any later page start or finish
        // events for this view.
        miWebView.setMiWebViewGroup(null);
        miWebView.setOnCreateContextMenuListener(null);
        MiViewHolder tabHolder = miWebView.getMiViewHolder();
        if (tabHolder != null) {
            tabHolder.removeView(miWebView);
            tabHolder.setMiView(null);
            // The URL and title are taken before destroy, while the view can still answer.
            tabHolder.setUrl(miWebView.getUrl());
            tabHolder.setTitle(miWebView.getTitle());
            // State is saved only when there is history. With an empty history the holder keeps
            // whatever state it already had.
            if (miWebView.copyBackForwardList().getSize() > 0) {
                Bundle state = new Bundle();
                miWebView.saveState(state);
                tabHolder.setState(state);
            }
            miWebView.setMiViewHolder(null);
        }
        // Removes only the first matching reference. A view that was never tracked is still
        // destroyed.
        Iterator<WeakReference<MiWebView>> it = sMiWebViewList.iterator();
        while (it.hasNext()) {
            final WeakReference<MiWebView> miWebViewReference = it.next();
            if (miWebViewReference.get() == miWebView) {
                it.remove();
                break;
            }
        }
        miWebView.removeAllViews();
        miWebView.removeJavascriptInterface("errorPageController");
        miWebView.destroy();
    }

    /**
     * Returns a live iterator over the shared list. Creating or destroying a view while iterating
     * it makes the next step throw ConcurrentModificationException.
     */
    public static Iterator<WeakReference<MiWebView>> getAllMiWebView() {
        return sMiWebViewList.iterator();
    }

    private static void addNightModeJsCallback(MiWebView webView) {
        // Null views are skipped so no interface is registered.
        if (webView != null) {
           webView.addJavascriptInterface(new NightModeJsCallback(webView), "nightModeJsCallback");
        }
    }
}
