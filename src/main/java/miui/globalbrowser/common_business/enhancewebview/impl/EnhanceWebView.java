/*
 * Wraps a SafeWebView inside an inflated container with a progress bar and swipe-to-refresh, and
 * exposes it through WebViewController. init inflates the views and registers for night-mode
 * events. initWebView then installs the inner CustomWebViewClient and CustomChromeClient, which
 * drive the progress bar, reapply day or night styling as pages load, recover from a lost render
 * process and show the shared ErrorPageView. URL overriding and window events go to
 * windowCallback, while an outside webViewClient only receives the page started and finished
 * callbacks after the wrapper's own handling. The paused flag set by onPause and onResume decides
 * whether a crashed renderer is recovered at once or on resume.
 */
package miui.globalbrowser.common_business.enhancewebview.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.JavaScriptUtils;
import miui.globalbrowser.common_business.R;
import miui.globalbrowser.common_business.enhancewebview.DeviceInfoBridge;
import miui.globalbrowser.common_business.enhancewebview.NightModeHelper;
import miui.globalbrowser.common_business.enhancewebview.SafeWebView;
import miui.globalbrowser.common_business.enhancewebview.UrlIntentHandler;
import miui.globalbrowser.common_business.enhancewebview.WebViewCallback;
import miui.globalbrowser.common_business.enhancewebview.WebViewController;
import miui.globalbrowser.common_business.enhancewebview.WebViewState;
import miui.globalbrowser.common_business.enhancewebview.errorpage.ErrorPageView;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.provider.api.CustomViewHandler;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.ui.loadprogressbar.FlexibleProgressBar;
import miui.globalbrowser.ui.loadprogressbar.ProgressBarController;

public class EnhanceWebView implements WebViewController, NightModeListener, ErrorPageView.ReloadListener, WebViewState.Listener
{
    private ViewGroup container;
    private SafeWebView webView;
    private FlexibleProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;

    private ErrorPageView errorPage;

    /**
     * Changed only through setNightModeEnabled and setNightModeDisabled; the non-forced styling
     * calls compare against this flag rather than asking NightModeManager.
     */
    private boolean nightMode;

    /**
     * Created in initToggles with this as its listener, so state changes call onStateChanged and
     * reapply the progress bar and refresh settings.
     */
    private WebViewState toggles;
    /**
     * Starts as a UrlIntentHandler and can be replaced through setWebViewCallback; every URL
     * override and window event is delegated to it without a null check.
     */
    private WebViewCallback windowCallback;
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;

    private boolean paused = false;
    private Context context;

    public EnhanceWebView(Context context) {
        init(context);
    }

    /**
     * Does the wrapper's own work first, then forwards start and finish to the outside
     * webViewClient when one is set.
     */
    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new load means the renderer is running again, so the gone flag is cleared and
            // onResume will not reload.
            if (view instanceof SafeWebView) {
                ((SafeWebView) view).setRenderProcessGone(false);
            }
            showProgressBar();
            if (webViewClient != null) {
                webViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            finishLoading(true);
            // Styling is forced here, and again when history updates within a page, so a freshly
            // finished page always gets the current mode.
            if (NightModeManager.getInstance().isNightMode()) {
                applyNightStyle(true);
            } else {
                applyDayStyle(true);
            }
            if (webViewClient != null) {
                webViewClient.onPageFinished(view, url);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (NightModeManager.getInstance().isNightMode()) {
                applyNightStyle(true);
            } else {
                applyDayStyle(true);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the request instead of proceeding, and no error page
            // is shown for it.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only this older callback is handled, so the error page appears for errors the
            // WebView reports through it; one ErrorPageView is reused for every failure.
            showErrorPage();
        }

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            if(webView instanceof SafeWebView) {
                SafeWebView safeWebView = ((SafeWebView) webView);
                safeWebView.incrementRPGoneCount();
                safeWebView.setRenderProcessGone(true);
                // While paused nothing is reloaded: the gone flag stays set and onResume reloads
                // instead.
                if(!isPaused()){
                    //如果第一次发生这种情况，立即刷新，否则现实错误页
                    if(safeWebView.getRPGoneCount() == 1){
                        // Example: the first crash gives count 1, an immediate reload and a
                        // cleared flag; a second crash gives count 2 and the error page.
                        webView.reload();
                        safeWebView.setRenderProcessGone(false);
                    }else{
                        showErrorPage();
                    }
                }
                // Returning true for a SafeWebView tells the WebView the crash was handled.
                return true;
            }
            // Other WebView types get the default handling.
            return super.onRenderProcessGone(webView, detail);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route to windowCallback, so either form of the callback decides
            // overrides the same way.
            return windowCallback.shouldOverrideUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return windowCallback.shouldOverrideUrl(view, url);
        }
    }

    /**
     * Sends window creation, closing and focus to windowCallback, and fullscreen views to a
     * CustomViewHandler service when one is registered, otherwise to the default handling.
     */
    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return windowCallback.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView view) {
            windowCallback.onPageClosed(view);
        }

        @Override
        public void onRequestFocus(WebView view) {
            windowCallback.onPageReady(view);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            CustomViewHandler handler = ServiceManager.getService(CustomViewHandler.class);
            if (handler != null) {
                handler.showCustomView(view, requestedOrientation, callback);
            } else {
                super.onShowCustomView(view, requestedOrientation, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            CustomViewHandler handler = ServiceManager.getService(CustomViewHandler.class);
            if (handler != null) {
                handler.hideCustomView();
            } else {
                super.onHideCustomView();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Uses the activity's current requested orientation, so context must be an Activity
            // here for the cast to succeed.
            onShowCustomView(view, ((Activity)context).getRequestedOrientation(), callback);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view,newProgress);
            // Below 40 the bar is shown again if hidden, and above 20 the style is applied without
            // force. Progress 30 does both, 10 only shows the bar, and 80 only styles.
            if(newProgress < 40) {
                showProgressBar();
            }
            updateProgress(newProgress);

            if (newProgress > 20) {
                if (NightModeManager.getInstance().isNightMode()) {
                    applyNightStyle(false);
                } else {
                    applyDayStyle(false);
                }
            }
            if(chromeClient != null){
                chromeClient.onProgressChanged(view,newProgress);
            }
        }

    }

    /**
     * Ends both loading indicators together, so a pull-to-refresh spinner stops when the page
     * finishes.
     */
    private void finishLoading(boolean success) {

        progressBar.finish(success);

        swipeRefresh.setRefreshing(false);
    }

    private void initWebView() {
        AppConfig appConfig = ServiceManager.getService(AppConfig.class);
        if(appConfig != null) {
            appConfig.playVideoInView(webView, 0);
        }
        // Set before the clients are installed, since their URL and window handlers call it
        // directly.
        windowCallback = new UrlIntentHandler();
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomChromeClient());
        initToggles();
        // Bridges are exposed to page scripts as nightModeJsCallback and miui; onDestroyWebView
        // removes only the first.
        addJavascriptInterface(new JsBridge(this), "nightModeJsCallback");
        addJavascriptInterface(new DeviceInfoBridge(context.getApplicationContext(), new DeviceInfoBridge.UrlProvider() {
            @Override
            public String getUrl() {
                // Read at call time, so the bridge always sees the page currently loaded.
                return webView.getUrl();
            }
        }), "miui");
    }

    private void initToggles() {
        toggles = new WebViewState(this);
        applyToggles();
    }

    private void updateProgress(int newProgress) {
        // Maps 0–100 to a 0–1 fraction with a floor of 0.05 so the bar never looks empty: 3 gives
        // 0.05 and 60 gives 0.6.
        progressBar.setProgress(Math.max(newProgress / 100f, 0.05f));
    }

    private void showErrorPage() {
        // Created lazily and kept for reuse until onDestroyWebView drops it.
        if (errorPage == null) {
            errorPage = new ErrorPageView(context, this);
        }
        errorPage.show(container);
    }

    @Override
    public WebViewState getToggles() {
        return toggles;
    }


    /**
     * 显示加载进度条
     */
    private void showProgressBar() {
        // Returns early when the bar is already visible, so repeated calls from page start and
        // early progress do not restart it.
        if (progressBar.isShowing()) {
            return;
        }
        progressBar.show();
    }

    /**
     * With force the night styling is always removed. Without force it is removed only when the
     * nightMode flag is set.
     */
    public void applyDayStyle(boolean force) {
        if (force) {
            NightModeHelper.disableNightMode(webView);
            return;
        }
        if (getNightMode()) {
            NightModeHelper.disableNightMode(webView);
        }
    }

    /**
     * With force the night styling is always applied. Without force it is applied only when the
     * nightMode flag is clear.
     */
    public void applyNightStyle(boolean force) {
        if (force) {
            NightModeHelper.enableNightMode(webView);
            return;
        }
        if (!getNightMode()) {
            NightModeHelper.enableNightMode(webView);
        }
    }

    @SuppressWarnings("deprecation")
    protected void init(Context context) {
        this.context = context;
        // Inflated without a parent; callers attach the container returned by getView.
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.enhance_webview_root_view, null);
        webView = (SafeWebView)container.findViewById(R.id.webview1);
        AppConfig appConfig = ServiceManager.getService(AppConfig.class);
        if(appConfig != null) {
            // The background is chosen before any page loads so it matches the reading mode. It is
            // skipped when no AppConfig service exists.
            webView.setBackgroundColor(context.getResources().getColor(appConfig.isNightReadMode() ? R.color.common_business_bg_night : R.color.common_business_white));
        }
        progressBar = (FlexibleProgressBar) container.findViewById(R.id.progress1);
        progressBar.setController(new ProgressBarController());
        swipeRefresh = (SwipeRefreshLayout) container.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(context.getResources().getColor(R.color.common_business_theme_color));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // Paired with the unregister in onDestroyWebView.
        ObserverManager.register(NightModeListener.class, this);
        initWebView();
    }

    public boolean getNightMode() {
        return nightMode;
    }

    public boolean isPaused() {
        return paused;
    }

    public void reload() {
        webView.reload();
    }

    public void applyToggles() {
        // toggles is null until initToggles runs, so earlier calls change nothing.
        if (toggles != null) {
            if (toggles.isProgressBarEnabled()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            swipeRefresh.setEnabled(toggles.isRefreshEnabled());
        }
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void setNightModeDisabled(boolean disabled) {
        // Stores the inverse: disabling night mode clears the flag used by the non-forced styling.
        this.nightMode = !disabled;
    }

    @Override
    public void onDestroyWebView() {
        // Unregistered first so no night-mode event reaches the view after it is destroyed.
        ObserverManager.unregister(NightModeListener.class, this);
        removeJavascriptInterface("nightModeJsCallback");
        webView.destroy();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        errorPage = null;
    }

    @Override
    public void onNightModeChanged(final boolean nightMode) {
        // Local record of whether this call resumed the view, kept apart from the field that
        // onResume clears.
        boolean paused = false;
        if (isPaused()) {
            paused = true;
            // Resuming also reloads if the renderer died while paused.
            onResume();
        }
        if (nightMode) {
            applyNightStyle(true);
        } else {
            applyDayStyle(true);
        }
        if (paused) {
            // 暂停状态下临时恢复以应用样式，稍后再次暂停
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms later to put the view back in the paused state it had before the
                    // mode change.
                    onPause();
                }
            }, 500);
        }
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void setNightModeEnabled(boolean enabled) {
        this.nightMode = enabled;
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void onStateChanged() {
        applyToggles();
    }

    public void removeJavascriptInterface(String name) {
        webView.removeJavascriptInterface(name);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    @Override
    public View getView() {
        return container;
    }
    
    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void injectScript(String script) {
        JavaScriptUtils.executeJSCode(webView, script);
    }

    @Override
    public void onPause() {
        webView.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        webView.onResume();
        paused = false;
        // A renderer lost while paused is recovered here by reloading once and clearing the flag.
        if(webView.isRenderProcessGone()){
            reload();
            webView.setRenderProcessGone(false);
        }
    }

    @Override
    public void onReloadClicked() {
        //施展障眼法，使用户感到刷新的效果
        JavaScriptUtils.executeJSCode(webView, "document.body.innerHTML=''");
        // Reloads after the body is cleared, and hides the view for 200 ms so the blank and reload
        // look like a refresh. ErrorPageView detaches itself after this returns.
        reload();
        webView.setVisibility(View.INVISIBLE);
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    @Override
    public void setWebViewCallback(WebViewCallback webViewCallback) {
        // Replaces the default UrlIntentHandler. The clients call it without a null check, so it
        // must not be null.
        this.windowCallback = webViewCallback;
    }

    @Override
    public void showNightModeAlready() {
    }

    @Override
    public void showDayModeAlready() {
    }
}
