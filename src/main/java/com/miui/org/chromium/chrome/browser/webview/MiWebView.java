/*
 * Adblock-capable WebView used as the web MiView. Each reload and resume re-reads the adblock
 * preference before delegating, so a changed setting applies to the next load. It learns its role
 * from the MiWebViewGroup set on it: with no group it counts as inactive and shows the toolbar.
 * Renderer loss on an active view reloads after a first crash and otherwise destroys the view,
 * sending its tab back to its home URL.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.RenderProcessGoneDetail;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.adblock.AdblockUpdater;
import com.miui.org.chromium.chrome.browser.adblock.AdblockWebView;
import com.miui.org.chromium.chrome.browser.errorpage.ErrorPageHelper;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.enhancewebview.NightModeHelper;

/**
 * WebView implementation of MiView. It tracks find state, the night mode flag, renderer loss and
 * vertical swipe direction.
 */
public class MiWebView extends AdblockWebView implements MiView {
    private ErrorPageHelper errorPageHelper;
    private boolean findActive;
    private String httpAuthRequestUrl = null;
    private boolean nightModeApplied;
    private boolean destroyed;
    /**
     * Computed once at class load from the global context and shared by all instances.
     */
    private static final int touchSlop =
            ViewConfiguration.get(GlobalContext.getContext()).getScaledTouchSlop();
    private float lastTouchY;
    private MiViewHolder viewHolder;
    private MiWebViewGroup webViewGroup;

    public MiWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean private_browsing) {
        super(context, attrs, defStyleAttr, private_browsing);
        applyAdblockSetting();
        setDebugMode(false);
    }

    private void applyAdblockSetting() {
        // Adblock runs only when both the user preference and the updater are enabled.
        boolean enable = BrowserPreferences.getInstance().isAdblockEnabled() &&
                AdblockUpdater.getInstance(getContext()).isEnabled();
        setAdblockEnabled(enable);
    }

    private void handleRendererGone(boolean alert) {
        // Group and active state are captured before WebViewManager.destroyWebView runs, so the
        // later checks use the state the view had before teardown.
        MiWebViewGroup wvg = webViewGroup;
        boolean isActiveView = isActiveView();
        WebViewManager.destroyWebView(this);
        // Resets the renderer-loss counter that onRenderProcessGone compares against.
        setRPGoneCount(0);

        // Only an active view with a tab sends that tab to its home URL; background views are just
        // destroyed.
        if (wvg != null && wvg.getTab() != null && isActiveView) {
            Tab tab = wvg.getTab();
            tab.loadUrlInternal(tab.getHomeUrl());
        }

        if (alert) {
            String msg = "Renderer was killed by the system or crashed because of an internal error!";
            SafeToast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isToolbarShown() {
        if (webViewGroup == null) {
            return true;
        }

        Tab tab = webViewGroup.getTab();
        if (tab == null) {
            return true;
        } else {
            // A tab in special mode hides the toolbar; with no group or no tab the toolbar counts
            // as shown.
            return !tab.isInSpecialMode();
        }
    }

    public boolean isActiveView() {
        if (webViewGroup == null) {
            return false;
        }

        return webViewGroup.hasActiveTab() && this == webViewGroup.getCurrentMiView();
    }

    @Override
    public void clearMatches() {
        // Skips the super call when no find was started, and clears the flag so repeated calls do
        // nothing.
        if (!findActive) {
            return;
        }
        super.clearMatches();
        findActive = false;
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyed = true;
    }

    @Override
    public void findAllAsync(String find) {
        super.findAllAsync(find);
        findActive = true;
    }

    public ErrorPageHelper getErrorPageHelper() {
        return errorPageHelper;
    }

    public String getHttpAuthRequestUrl() {
        return httpAuthRequestUrl;
    }

    public MiViewHolder getMiViewHolder() {
        return viewHolder;
    }

    public MiWebViewGroup getMiWebViewGroup() {
        return webViewGroup;
    }

    public int getTopPadding() {
        return GlobalContext.getContext().getResources().getDimensionPixelSize(2131165350);
    }

    public Object getWebViewProviderCompat() {
        try {
            // Looked up by reflection; any failure, including a missing method, yields null.
            return this.getClass().getMethod("getWebViewProvider").invoke(this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With always set, night mode is always turned off; without it, only when the page reported it
     * applied. enableNightMode applies the opposite conditions for turning night mode on.
     */
    public void disableNightMode(boolean always) {
        if (always) {
            NightModeHelper.disableNightMode(this);
        } else {
            if (isNightModeApplied()) {
                NightModeHelper.disableNightMode(this);
            }
        }
    }

    /**
     * Mirrors disableNightMode: always forces it on, otherwise only when the flag says it is not
     * yet applied.
     */
    public void enableNightMode(boolean always) {
        if (always) {
            NightModeHelper.enableNightMode(this);
        } else {
            if (!isNightModeApplied()) {
                NightModeHelper.enableNightMode(this);
            }
        }
    }

    public void setIsShowingErrorPage(boolean isShowingErrorPage) {
        // do nothing
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isFindActive() {
        return findActive;
    }

    public boolean isNightModeApplied() {
        return nightModeApplied;
    }

    public boolean isPendingWebView() {
        if (webViewGroup == null) {
            return false;
        }

        return this == webViewGroup.getPendingWebView();
    }

    public boolean isWebView() {
        return true;
    }

    public void onHide() {
    }

    @Override
    public void onResume() {
        applyAdblockSetting();
        super.onResume();
    }

    public void onShow() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swipe tracking needs a ChromeActivity host; in any other context events pass straight to
        // the WebView.
        if (getContext() instanceof ChromeActivity) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = event.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    ChromeActivity activity = (ChromeActivity)getContext();
                    // Upward finger movement reports true, downward false, and movement within the
                    // slop reports nothing. Example with a slop of 24: down at y 500 and up at 450
                    // gives 50, reported as true; up at 490 gives 10, no report. A cancel is
                    // measured like a release.
                    if (lastTouchY - event.getY() > touchSlop) {
                        activity.onWebViewScroll(this, true);
                    } else if (event.getY() - lastTouchY > touchSlop) {
                        activity.onWebViewScroll(this, false);
                    }
                    break;
            }
        }

        // The event always reaches the WebView as well, whatever the tracking above decided.
        return super.onTouchEvent(event);
    }

    public void onSaveState() {
    }

    public void setNightModeApplied(boolean nightModeApplied) {
        this.nightModeApplied = nightModeApplied;
    }

    /**
     * Stores the inverse in the flag read by isNightModeApplied and the night mode methods.
     */
    public void setNightModeRemoved(boolean removed) {
        this.nightModeApplied = !removed;
    }

    public void setErrorPageHelper(ErrorPageHelper errorPageHelper) {
        this.errorPageHelper = errorPageHelper;
    }

    public void setHttpAuthRequestUrl(String hostname) {
        this.httpAuthRequestUrl = hostname;
    }

    public void setMiViewHolder(MiViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void setMiWebViewGroup(MiWebViewGroup webViewGroup) {
        this.webViewGroup = webViewGroup;
    }

    public void onRenderProcessGone(RenderProcessGoneDetail detail) {
        // The counter is incremented before the checks, so the first crash sees a count of 1.
        setRenderProcessGone(true);
        incrementRPGoneCount();

        // A background view is torn down silently; an active view reloads on its first crash and
        // is torn down with a toast after a repeat crash or when the renderer was killed without
        // crashing.
        if (!isActiveView()) {
            handleRendererGone(false);
        } else if (detail.didCrash()) {
            if (getRPGoneCount() <= 1) {
                reload();
            } else {
                handleRendererGone(true);
            }
        } else {
            handleRendererGone(true);
        }
    }

    @Override
    public void reload() {
        // Re-reads the adblock setting so the reload uses the current preference.
        applyAdblockSetting();
        super.reload();
    }
}
