/*
 * Keeps a tab's page history as a pager of view holders, one per page, where each holder wraps a
 * web view, a custom non-web view, or nothing until it is lazily filled from a saved url or
 * Bundle. Loading a url drops the holders after the current one, appends a holder with a fresh web
 * view and records its position in pendingIndex. That page becomes the shown item only when
 * resumePendingView runs, and until then getUrl, getTitle and getProgress report it. Back and
 * forward move first within the current web view's own history and otherwise step between holders,
 * pausing the old page and resuming the new one. The page-selected listener keeps the tab
 * informed, and saveStateToBuffer and restoreStateFromBuffer write and read the holder list as a
 * fixed sequence of serialized objects.
 */
package com.miui.org.chromium.chrome.browser.webview;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.exo.utils.ReflectionUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.toolbar2.ToolbarController;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.BundleUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;

/**
 * setTab and setScreenModeManager need to be called before pages are loaded: tab is used without a
 * null check by the load, notify and resume methods, and screenModeManager by applyScreenMode for
 * every new web view holder.
 */
public final class MiWebViewGroup extends ViewPager {
    /**
     * Handed to WebViewManager.createWebView each time a web view is created here; releaseAll
     * clears both clients.
     */
    private WebViewClient webViewClient = null;
    private WebChromeClient webChromeClient = null;
    /**
     * Ordered holders; a holder's position in the adapter is its pager item index, so lower
     * indices are back history and higher ones forward history.
     */
    private WebViewPagerAdapter holderAdapter;

    // Nullable.
    private Tab tab;

    // -1 means no pendingIndex
    private int pendingIndex = -1;
    /**
     * Holder that was current at the last handled selection; lets the listener ignore a repeated
     * selection and clear find highlights on the page being left.
     */
    private MiViewHolder previousHolder = null;

    /**
     * Receives the load type and view of each new web view holder through applyScreenMode.
     */
    private ToolbarController screenModeManager;
    private Context context;

    /**
     * Drops forward history before a page is appended, removing holders from the end until the
     * current item is last and destroying their web views. Example: with 5 holders and item 1
     * current, holders 4, 3 and 2 are removed in that order. pendingIndex is cleared first because
     * a pending holder past the current item is among those removed.
     */
    private void removePagesAfterCurrent() {
        pendingIndex = -1;
        if (getCurrentItem() == holderAdapter.getCount() - 1) {
            return;
        }

        boolean toReLayout = false;
        while (holderAdapter.getCount() - 1 > getCurrentItem()) {
            // Removing from the end keeps the indices of the remaining holders valid while the
            // count shrinks.
            MiViewHolder holderToRemove = (MiViewHolder) holderAdapter.removeView(holderAdapter.getCount() - 1);
            toReLayout = true;
            if (!holderToRemove.isEmpty()) {
                destroyMiView(holderToRemove.getMiView());
            }
        }

        // The adapter is told only when something was removed, and focus then returns to the tab's
        // view.
        if (toReLayout) {
            holderAdapter.notifyDataSetChanged();
            tab.requestViewFocus();
        }
    }

    /**
     * Only web views are destroyed, through WebViewManager; custom views and null are left as they
     * are.
     */
    private void destroyMiView(MiView miView) {
        if (miView == null) {
            return;
        }

        if (miView instanceof MiWebView) {
            WebViewManager.destroyWebView((MiWebView) miView);
        }
    }

    /**
     * Replays a load cycle on the tab for a page that is already loaded, so the tab shows url
     * after a holder switch. The tab is suspended during the cycle only when the current view is a
     * web view, and is always unsuspended at the end; the finished and stopped events are sent
     * only for web views. The current view must be non-null.
     */
    private void updateTabForUrl(String url) {
        tab.setSuspended(getCurrentMiView().isWebView());
        tab.notifyLoadStarted(true);
        tab.notifyPageCommitted(url, false);

        if (getCurrentMiView().isWebView()) {
            tab.onPageFinished();
            tab.notifyLoadStopped();
        }
        tab.notifyPageLoaded();
        tab.setSuspended(false);
    }

    public MiWebViewGroup(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    /**
     * Registers the page-selected handler, installs the adapter and applies the current theme.
     */
    private void initialize() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Selections before a tab is attached, or after releaseAll has cleared it, do
                // nothing.
                if (tab == null) {
                    return;
                }

                // A selection that lands on the same holder as the last handled one does no work.
                if (getCurrentMiViewHolder() == previousHolder) {
                    return;
                }

                // Leaving a web view page with an active find clears its highlights; custom and
                // empty holders have no find state.
                if (previousHolder != null && !previousHolder.isEmpty() && !previousHolder.isCustomView()) {
                    if (((MiWebView) previousHolder.getMiView()).isFindActive()) {
                        ((MiWebView) previousHolder.getMiView()).clearMatches();
                    }
                }

                previousHolder = getCurrentMiViewHolder();

                // An empty holder gets its web view built now, from its saved Bundle or its url.
                if (getCurrentMiViewHolder().isEmpty()) {
                    //lazy load
                    createViewForHolder();
                    tab.notifyPageLoaded();
                } else if (pendingIndex != -1) {
                    tab.notifyPageLoaded();
                } else {
                    // When viewpager switched, the post url of webview should updated to tab.
                    updateTabForUrl(getCurrentMiViewHolder().getMiView().getUrl());

                    // Only the two neighbours are paused; the null checks cover neighbours that do
                    // not exist at either end of the list.
                    WebViewPagerAdapter adapter = (WebViewPagerAdapter) getAdapter();
                    MiViewHolder leftHolder = (MiViewHolder) adapter.getView(getCurrentItem() - 1);
                    MiViewHolder rightHolder = (MiViewHolder) adapter.getView(getCurrentItem() + 1);

                    if (leftHolder != null && !leftHolder.isCustomView()) {
                        pauseHolder(leftHolder);
                    }

                    if (rightHolder != null && !rightHolder.isCustomView()) {
                        pauseHolder(rightHolder);
                    }

                    // resumeHolder also reattaches a custom view or fills an empty holder.
                    resumeHolder(getCurrentMiViewHolder());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        holderAdapter = new WebViewPagerAdapter();
        setAdapter(holderAdapter);

        applyThemeMode();
    }

    /**
     * Pauses the web view in a holder; null, custom and empty holders are skipped, so any holder
     * can be passed.
     */
    private void pauseHolder(MiViewHolder holder) {
        if (holder == null || holder.isCustomView()) {
            return;
        }

        if (holder.getMiView() == null) {
            return;
        }

        ((MiWebView) holder.getMiView()).onPause();
    }

    /**
     * Pauses the pending web view and forgets it, so back or forward navigation abandons a load
     * that was never shown.
     */
    private void pausePendingView() {
        if (pendingIndex == -1) {
            return;
        }

        ((MiWebView) getPendingWebView()).onPause();
        pendingIndex = -1;
    }

    /**
     * Brings a holder to life when it becomes current: an empty holder is filled by
     * createViewForHolder, which works on the current item rather than on the argument, a custom
     * view is attached, and a web view is resumed.
     */
    private void resumeHolder(MiViewHolder holder) {
        if (holder == null) {
            return;
        }

        if (holder.isEmpty()) {
            createViewForHolder();
            return;
        }

        if (holder.isCustomView()) {
            holder.attachMiView();
            return;
        }

        MiWebView webView = (MiWebView) holder.getMiView();
        webView.onResume();
    }

    /**
     * Passes the load type to the toolbar controller for a web view page; custom and empty holders
     * are skipped.
     */
    private void applyScreenMode(MiViewHolder holder, int loadType) {
        if (holder.isCustomView()) {
            return;
        }

        if (holder.getMiView() == null) {
            return;
        }

        screenModeManager.setMode(loadType, holder.getMiView(), tab);
    }

    /**
     * Appends a holder marked custom with the given url and the view's title and selects it at
     * once, unlike web view holders, which wait as pending.
     */
    private void addCustomView(MiView miView, String url) {
        MiViewHolder customHolder = new MiViewHolder(getContext(), miView);
        customHolder.setIsCustomView(true);
        customHolder.setUrl(url);
        customHolder.setTitle(miView.getTitle());
        holderAdapter.addView(customHolder);
        holderAdapter.notifyDataSetChanged();
        setCurrentItem(holderAdapter.getItemPosition(customHolder));
    }

    /**
     * Appends a holder for a new web view and records its index as pending without selecting it,
     * so the current page stays shown while the new one loads.
     */
    private void addWebViewHolder(MiWebView webView, int loadType) {
        MiViewHolder holder = new MiViewHolder(context, webView);
        holderAdapter.addView(holder);
        holderAdapter.notifyDataSetChanged();
        pendingIndex = holderAdapter.getItemPosition(webView.getMiViewHolder());
        applyScreenMode(holder, loadType);
    }

    /**
     * Always false, so the touch overrides below never let the pager move by drag; items change
     * only through setCurrentItem.
     */
    private boolean isSwipeEnabled() {
        return false;
    }

    /**
     * True only when the current holder has a web view with its own back history; missing, custom
     * and empty holders give false.
     */
    private boolean currentCanGoBack() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return false;
        }
        MiWebView webView = (MiWebView) getCurrentMiView();
        if (webView == null) {
            return false;
        }
        return webView.canGoBack();
    }

    /**
     * Forward counterpart of currentCanGoBack with the same null, custom and empty cases.
     */
    private boolean currentCanGoForward() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return false;
        }
        MiWebView webView = (MiWebView) getCurrentMiView();
        if (webView == null) {
            return false;
        }
        return webView.canGoForward();
    }

    /**
     * Draws the current view into bitmapOut, scaled about the scroll point, which lands at the
     * bitmap origin; in night read mode the bitmap is first filled with a colour. Example: with
     * scale 0.5 and scroll (0, 200), view point (0, 200) maps to (0, 0) and (0, 300) to (0, 50).
     */
    public void captureCurrentView(Bitmap bitmapOut, float scale, float shiftX, int scrollX, int scrollY) {
        View view = (View) getCurrentMiView();

        Canvas canvas = new Canvas(bitmapOut);
        if (BrowserPreferences.getInstance().isNightReadMode()) {

            canvas.drawColor(getResources().getColor(R.color.black_to_white));
        }

        // The save and restore pair keeps the transform to this drawing, and setBitmap(null)
        // detaches the canvas from the caller's bitmap.
        int save = canvas.save();
        canvas.translate(-scrollX, -scrollY);
        canvas.scale(scale, scale, scrollX, scrollY);
        view.draw(canvas);
        canvas.restoreToCount(save);

        canvas.setBitmap(null);
    }

    /**
     * Removes the pending web view, or the current one when nothing is pending, if it is destroyed
     * or still on its initial navigation, then selects the previous item and reports the page as
     * finished. The initial-navigation flag is read by reflection through the provider's internal
     * fields; a null at any step returns false with no holders changed.
     */
    public boolean closeBlankWebView() {
        final MiView view;
        if (pendingIndex != -1) {
            view = getPendingWebView();
        } else {
            view = getCurrentMiView();
        }
        if (!(view instanceof MiWebView)) {
            return false;
        }
        MiWebView miWebView = (MiWebView) view;

        // reflect
        Object o = ReflectionUtils.invokeMethod(view, "getWebViewProvider", new Class[]{}, new Object[]{});
        if (o == null) {
            return false;
        }
        o = ReflectionUtils.getField(o, "mAwContents");
        if (o == null) {
            return false;
        }
        o = ReflectionUtils.getField(o, "mNavigationController");
        if (o == null) {
            return false;
        }

        o = ReflectionUtils.invokeMethod(o, "isInitialNavigation", new Class[]{}, new Object[]{});
        if (o == null) {
            LogUtil.i("MiWebViewGroup", "Can not invoke reflected method NavigationController.isInitialNavigation, current use google webview.");
            return false;
        }
        boolean initialNavigation = (boolean) o;

        // Example: with holders 0 to 2 and blank pending holder 2, holder 2 is removed,
        // pendingIndex is cleared and item 1 becomes current.
        if (miWebView.isDestroyed() || initialNavigation) {
            final int i = holderAdapter.getItemPosition(view.getMiViewHolder());
            if (i < 0) {
                return false;
            }
            if (i == pendingIndex) {
                pendingIndex = -1;
            }
            holderAdapter.removeView(i);

            if (holderAdapter.getCount() == 0) {
                LogUtil.d("MiWebViewGroup", "The last webview was destroyed caused close blank webview. url：" + view.getUrl());
            }

            holderAdapter.notifyDataSetChanged();
            miWebView.destroy();
            // Removing holder 0 asks for item -1, which ViewPager clamps to 0.
            setCurrentItem(i - 1);

            pendingIndex = -1;

            notifyTabPageFinished();
            return true;
        }
        return false;
    }

    public void releaseTabResources() {
        tab.onCleared();
    }

    /**
     * Serialises the holders in the order restoreStateFromBuffer reads them: current item, holder
     * count, then per holder its url, title, custom flag, a has-state flag and, when that flag is
     * true, the state Bundle as bytes. Returns null if writing throws an IOException.
     */
    public ByteBuffer saveStateToBuffer() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {

            out.writeObject(getCurrentItem());
            out.writeObject(holderAdapter.getCount());

            for (int i = 0; i < holderAdapter.getCount(); i++) {
                MiViewHolder holder = (MiViewHolder) holderAdapter.getView(i);
                MiView miView = holder.getMiView();
                String url;

                // currently holder is customView or nativepage/or emptyview
                // Lazy load a webview, need save url pass to createView
                if (!holder.isEmpty() && miView != null) {
                    // A live view supplies its url and title; an empty holder supplies the ones it
                    // was created or restored with.
                    url = miView.getUrl();
                } else {
                    url = holder.getUrl();
                }

                // Custom views are saved with the tab's home url instead of their own.
                if (holder.isCustomView()) {
                    url = tab.getHomeUrl();
                }

                String title;
                if (!holder.isEmpty() && miView != null) {
                    title = miView.getTitle();
                } else {
                    title = holder.getTitle();
                }

                out.writeObject(url); // 1
                out.writeObject(title); // 2
                out.writeObject(holder.isCustomView()); // 3

                if (url == null || url.isEmpty()) {
                    LogUtil.i("MiWebViewGroup", "Save an empty url to state.");
                }

                // Web view holders save history: an empty holder writes back the Bundle it was
                // restored with, and a live web view writes a fresh Bundle only when its
                // back-forward list has entries.
                if (!holder.isCustomView()) {
                    Bundle backForwardState;

                    if (holder.isEmpty()) {
                        // it's a not created webviewholder, use the holder's state, the state maybe null
                        if (holder.getState() != null) {
                            out.writeObject(true);
                            byte[] holderState = BundleUtil.convertBundleToBytes(holder.getState());  // 4 hold state
                            out.writeObject(holderState);
                        } else {
                            out.writeObject(false);
                        }
                    } else {
                        // it's a created webview, get state from it's messages
                        backForwardState = new Bundle();

                        int historyCount = 0;
                        WebBackForwardList list = null;
                        // A NullPointerException while copying the history leaves historyCount at
                        // 0, so the holder is saved without state and restores from its url.
                        try {
                            list = ((MiWebView) miView).copyBackForwardList();
                            historyCount = list.getSize();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        if (historyCount > 0) {
                            ((MiWebView) miView).saveState(backForwardState);
                            out.writeObject(true);
                            byte[] webViewState = BundleUtil.convertBundleToBytes(backForwardState);  // 4
                            out.writeObject(webViewState);
                        } else {
                            out.writeObject(false);
                        }
                    }
                } else {
                    // Custom views carry no state, but the flag is still written so every entry
                    // has the same layout.
                    out.writeObject(false);
                }
            }

            return ByteBuffer.wrap(bytes.toByteArray());

        } catch (IOException e) {
            // swallow
        }

        return null;
    }

    /**
     * Appends a blank pending web view with load type 1; forward pages are not trimmed here,
     * unlike in loadUrlWithHeaders.
     */
    public void addNewWebView() {
        MiWebView view = WebViewManager.createWebView(null, this, getContext(), false, webViewClient, webChromeClient);
        addWebViewHolder(view, 1);
    }

    /**
     * Must run on the main thread, otherwise it throws. Clears the clients, tab and pending state,
     * then removes holders from last to first and destroys each web view; with tab null, later
     * selections are ignored by the listener.
     */
    public void releaseAll() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("LeWebViewGroup destroy on Non-UiThread");
        }

        webViewClient = null;
        webChromeClient = null;
        tab = null;
        previousHolder = null;
        pendingIndex = -1;

        for (int i = holderAdapter.getCount() - 1; i >= 0; i--) {
            MiViewHolder holder = (MiViewHolder) holderAdapter.removeView(i);
            holderAdapter.notifyDataSetChanged();

            destroyMiView(holder.getMiView());
        }
    }

    /**
     * Find-in-page acts only on a live web view at the current item; missing, custom and empty
     * holders are ignored.
     */
    public void findAllInPage(String str) {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return;
        }

        MiView view = getCurrentMiView();
        if (view != null) {
            ((MiWebView) view).findAllAsync(str);
        }
    }

    /**
     * Moves to the next match, with the same checks as findAllInPage.
     */
    public void findNextMatch() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return;
        }

        MiView view = getCurrentMiView();
        if (view != null) {
            ((MiWebView) view).findNext(true);
        }
    }

    /**
     * Passes false to findNext to move backwards through the matches.
     */
    public void findPreviousMatch() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return;
        }

        MiView view = getCurrentMiView();
        if (view != null) {
            ((MiWebView) view).findNext(false);
        }
    }

    /**
     * Abandons any pending page first, then goes back inside the current web view if it can,
     * otherwise steps to the previous holder. Example: on item 2 whose web view has no back
     * history, item 2 is paused and item 1 is selected and resumed, which builds its web view if
     * the holder is empty.
     */
    public void goBackPage() {
        pausePendingView();
        if (currentCanGoBack()) {
            // navigate in webview
            ((MiWebView) getCurrentMiView()).goBack();
        } else {
            // navigate in holders
            if (getCurrentItem() == 0) {
                // At the first holder with no web history there is nowhere to go.
                return;
            }
            pauseHolder(getCurrentMiViewHolder());
            setCurrentItem(getCurrentItem() - 1);
            resumeHolder(getCurrentMiViewHolder());
        }
    }

    /**
     * Mirror of goBackPage: the web view's forward history first, then the next holder, doing
     * nothing at the last one.
     */
    public void goForwardPage() {
        pausePendingView();
        if (currentCanGoForward()) {
            // navigate in webview
            ((MiWebView) getCurrentMiView()).goForward();
        } else {
            // navigate in holders
            if (getCurrentItem() >= holderAdapter.getCount() - 1) {
                return;
            }
            pauseHolder(getCurrentMiViewHolder());
            setCurrentItem(getCurrentItem() + 1);
            resumeHolder(getCurrentMiViewHolder());
        }
    }

    public boolean hasActiveTab() {
        return tab != null && !tab.isHidden();
    }

    /**
     * Shows a custom view for url. When overriding, or when the current page is not custom,
     * forward pages are dropped and a new custom holder becomes current at once; otherwise the
     * current custom view is kept and loads url only if it differs from its own url.
     */
    public void openUrl(MiView miView, String url, boolean overrideEmptyPage) {
        if (overrideEmptyPage || getCurrentMiViewHolder() == null || !getCurrentMiViewHolder().isCustomView()) {
            miView.setMiWebViewGroup(this);
            removePagesAfterCurrent();
            addCustomView(miView, url);
            // The tab is then taken through a load cycle for the new view's url.
            updateTabForUrl(getCurrentMiViewHolder().getMiView().getUrl());
        } else {
            if (!url.equals(getCurrentMiView().getUrl())) {
                // 如果当前的customview的url与要加载的url不一致，load进去。
                getCurrentMiView().loadUrl(url);
            }
        }
    }

    /**
     * Asking for the url getUrl reports, which may be the pending page's, reloads the current view
     * instead. Otherwise a web view is created, with the current web view or null passed to
     * createWebView, starts loading, and is appended as the pending page after forward history is
     * dropped.
     */
    public void loadUrlWithHeaders(String url, Map<String, String> headMap, boolean fromName, int loadType) {
        if (url.equals(getUrl())) {
            reloadCurrentView();
            return;
        }

        MiWebView currentWebView = null;
        if (getCurrentMiViewHolder() != null && !getCurrentMiViewHolder().isCustomView()) {
            currentWebView = (MiWebView) getCurrentMiViewHolder().getMiView();
        }
        tab.notifyUrlChanged(url);
        MiWebView newWebView = WebViewManager.createWebView(currentWebView, this, getContext(), false, webViewClient, webChromeClient);
        newWebView.loadUrl(url, headMap);
        removePagesAfterCurrent();
        addWebViewHolder(newWebView, loadType);

        // Show the pending page later when the current page is a custom view or already the pending one.
        if (getCurrentMiViewHolder() != null &&
                getCurrentMiViewHolder().isCustomView()
                || getCurrentItem() == pendingIndex) {
            // By precedence the test reads (current holder is custom) or (current item is the
            // pending index); the second holds, for example, when the group had no holders, so the
            // new one sits at index 0. Posting defers the switch to a later pass of the UI thread.
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resumePendingView();
                }
            });
        }
    }

    /**
     * Progress reports arriving when no tab is set are dropped.
     */
    public void setTabProgressValue(int newProgress) {
        if (tab == null) {
            return;
        }
        tab.notifyProgressChanged(newProgress);
    }

    /**
     * Commits getUrl to the tab, which prefers the pending page's url.
     */
    public void notifyTabPageStarted() {
        tab.notifyLoadStarted(true);
        tab.notifyPageCommitted(getUrl(), false);
    }

    public void notifyTabPageFinished() {
        tab.onPageFinished();
        tab.notifyLoadStopped();
    }

    public void updateTabTitle(String url) {
        tab.updateTitleFromWebView();
    }

    public void onWebViewChanged(WebView webView) {
    }

    public void notifyVisitedHistoryUpdated(WebView view, String url, boolean isReload) {
        tab.notifyVisitedHistoryUpdated(view, url, isReload);
    }

    public void pauseCurrentHolder() {
        pauseHolder(getCurrentMiViewHolder());
    }

    /**
     * Only a live web view reloads; missing, empty and custom holders are skipped.
     */
    public void reloadCurrentView() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isEmpty()
                || getCurrentMiViewHolder().isCustomView()) {
            return;
        }
        getCurrentMiView().reload();
    }

    public void switchToTab() {
        tab.switchToThis();
    }

    /**
     * Copies the bytes between position and limit into a new array; this moves the buffer's
     * position to its limit, so the buffer needs rewinding before it can be read again.
     */
    private static byte[] toRealBytes(ByteBuffer byteBuffer) {
        byte[] data;
        int size = byteBuffer.remaining();
        data = new byte[size];
        byteBuffer.get(data);
        return data;
    }

    /**
     * Rebuilds holders from saveStateToBuffer output without creating web views: each web view
     * holder keeps only url, title and an optional Bundle until it is filled, and every custom
     * entry shares the one customView passed in. Holders are appended after any already present
     * while the saved item is used as an absolute index. Any exception, including a layout or cast
     * mismatch, returns false, possibly after some holders were added.
     */
    public boolean restoreStateFromBuffer(ByteBuffer bb, MiView customView) {
        byte[] buf = toRealBytes(bb);

        try (ByteArrayInputStream bais = new ByteArrayInputStream(buf);
             ObjectInputStream objIn = new ObjectInputStream(bais)) {
            int tempItem = (int) objIn.readObject();
            int webviewCount = (int) objIn.readObject();


            for (int i = 0; i < webviewCount; i++) {
                String url = (String) objIn.readObject();
                String title = (String) objIn.readObject();
                MiViewHolder holder = new MiViewHolder(getContext(), null);

                boolean isCustomView = (boolean) objIn.readObject();

                if (isCustomView) {
                    holder.setMiView(customView);
                    holder.setIsCustomView(true);
                }

                boolean withState = (boolean) objIn.readObject();
                if (withState) {
                    byte[] webViewState = (byte[]) objIn.readObject();
                    holder.setState(BundleUtil.convertBytesToBundle(webViewState));
                }

                holder.setUrl(url);
                holder.setTitle(title);
                holderAdapter.addView(holder);
                holderAdapter.notifyDataSetChanged();
            }

            LogUtil.d("MiWebViewGroup", "restoreFromByteBuffer webviewCount : " + webviewCount + " || currentItem : " + tempItem);
            // The saved item is selected without animation; true is returned only if a holder
            // exists at it.
            setCurrentItem(tempItem, false);

            MiViewHolder tempHolder = getCurrentMiViewHolder();
            return tempHolder != null;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the current empty holder: a new web view restores the holder's saved Bundle if there
     * is one, otherwise loads its url, then it is attached and the holder's stored url is cleared.
     * Does nothing when the current item already has a view or has no holder.
     */
    public void createViewForHolder() {
        // A group without holders (a new window's tab, before the page is handed its web view) has none to fill.
        if (getCurrentMiView() != null || getCurrentMiViewHolder() == null) {
            return;
        }
        MiViewHolder emptyHolder = (MiViewHolder) holderAdapter.getView(getCurrentItem());
        tab.notifyUrlChanged(emptyHolder.getUrl());
        MiWebView newWebView = WebViewManager.createWebView(null, this, getContext(), false, webViewClient, webChromeClient);
        if (emptyHolder.getState() != null) {
            newWebView.restoreState(emptyHolder.getState());
        } else {
            newWebView.loadUrl(emptyHolder.getUrl(), null);
        }
        emptyHolder.setMiView(newWebView);
        emptyHolder.attachMiView();
        emptyHolder.setUrl(null);
    }

    public void resumeCurrentHolder() {
        resumeHolder(getCurrentMiViewHolder());
    }

    /**
     * Null when no holder exists at the current item, and also when that holder is still empty.
     */
    public MiView getCurrentMiView() {
        MiViewHolder holder = (MiViewHolder)holderAdapter.getView(getCurrentItem());
        if (holder == null) {
            return null;
        } else {
            return holder.getMiView();
        }
    }

    public MiViewHolder getCurrentMiViewHolder() {
        return (MiViewHolder)(((WebViewPagerAdapter)getAdapter()).getView(getCurrentItem()));
    }

    public Bitmap getFavicon() {
        MiView miView = getCurrentMiView();
        if (miView != null) {
            return miView.getFavicon();
        } else {
            return null;
        }
    }

    /**
     * Null when no load is pending; otherwise the view of the pending holder.
     */
    public MiView getPendingWebView() {
        if (pendingIndex == -1) {
            return null;
        }
        MiViewHolder pendingHolder = (MiViewHolder) holderAdapter.getView(pendingIndex);
        return pendingHolder.getMiView();
    }

    /**
     * Prefers the pending page; when the current item has no view, 100 is reported.
     */
    public int getProgress() {
        if (pendingIndex != -1 && getPendingWebView() != null) {
            return getPendingWebView().getProgress();
        }

        if (getCurrentMiView() == null) {
            return 100;
        } else {
            return getCurrentMiView().getProgress();
        }
    }

    public Tab getTab() {
        return tab;
    }

    /**
     * Order: pending page, then the stored title of a custom or empty holder, then the live view,
     * else an empty string.
     */
    public String getTitle() {
        if (pendingIndex != -1 && getPendingWebView() != null) {
            return getPendingWebView().getTitle();
        }

        MiViewHolder holder = getCurrentMiViewHolder();

        if (!(holder == null) && (holder.isCustomView() || holder.isEmpty())) {
            return holder.getTitle();
        }

        if (getCurrentMiView() == null) {
            return "";
        } else {
            return getCurrentMiView().getTitle();
        }
    }

    /**
     * Same order as getTitle, except that a live web view with an HTTP auth request url reports
     * that url instead of its own.
     */
    public String getUrl() {
        if (pendingIndex != -1 && getPendingWebView() != null) {
            return getPendingWebView().getUrl();
        }

        if (getCurrentMiViewHolder() == null) {
            return "";
        }

        if (getCurrentMiViewHolder().isCustomView()) {
            return getCurrentMiViewHolder().getUrl();
        }

        if (getCurrentMiViewHolder().isEmpty()) {
            return getCurrentMiViewHolder().getUrl();
        }

        if (getCurrentMiView() == null) {
            return "";
        }


        MiWebView webView = (MiWebView)getCurrentMiView();
        if (!TextUtils.isEmpty(webView.getHttpAuthRequestUrl())) {
            return webView.getHttpAuthRequestUrl();
        } else {
            return getCurrentMiView().getUrl();
        }
    }

    /**
     * Makes the pending page current: pauses the shown page if it differs, selects the pending
     * index without animation, resumes its web view, focuses the tab's view, and clears
     * pendingIndex last. pendingIndex is still set during setCurrentItem, so the selection
     * listener sends only a loaded notification instead of replaying the url.
     */
    public void resumePendingView() {
        if (pendingIndex == -1) {
            return;
        }
        if (getCurrentItem() != pendingIndex) {
            // pause the holder if not the same holder
            pauseHolder(getCurrentMiViewHolder());
        }
        setCurrentItem(pendingIndex,false);
        ((MiWebView) ((MiViewHolder) holderAdapter.getView(pendingIndex)).getMiView()).onResume();
        tab.requestViewFocus();
        pendingIndex = -1;
    }

    /**
     * Only a live web view is stopped; missing, empty and custom holders are skipped.
     */
    public void stopCurrentLoading() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isEmpty()
                || getCurrentMiViewHolder().isCustomView()) {
            return;
        }
        ((MiWebView) getCurrentMiView()).stopLoading();
    }

    /**
     * Sets the night or day background, then switches night mode on the current web view and then
     * on every other live web view holder; custom and empty holders are skipped.
     */
    public void applyThemeMode() {
        boolean nightReadMode = BrowserPreferences.getInstance().isNightReadMode();
        if (nightReadMode) {
            setBackgroundResource(R.drawable.container_bg_night_layout);
        } else {
            setBackgroundResource(R.drawable.container_bg_layout);
        }
        if (getCurrentMiViewHolder() == null) {
            return;
        }
        if (!getCurrentMiViewHolder().isCustomView()) {
            if (getCurrentMiView() != null) {
                MiWebView webView = (MiWebView) getCurrentMiView();
                if (nightReadMode) {
                    webView.enableNightMode(true);
                } else {
                    webView.disableNightMode(true);
                }
            }
        }

        for (int i = 0; i < holderAdapter.getCount(); i++) {
            MiViewHolder viewHolder = (MiViewHolder) holderAdapter.getView(i);
            if (viewHolder.isCustomView() || viewHolder.isEmpty()) {
                continue;
            }

            // The current view was already switched above, so it is not switched twice.
            if (viewHolder.getMiView() == getCurrentMiView()) {
                continue;
            }

            MiWebView webView = (MiWebView) viewHolder.getMiView();
            if (nightReadMode) {
                webView.enableNightMode(true);
            } else {
                webView.disableNightMode(true);
            }
        }
    }

    /**
     * Returning false without calling super means the pager never takes touches from its pages.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent mv) {
        if (!isSwipeEnabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(mv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSwipeEnabled()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only the current live web view gets the listener; other holders keep whatever they had.
     */
    public void setFindListener(WebView.FindListener listener) {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return;
        }
        MiView view = getCurrentMiView();
        if (view != null) {
            ((MiWebView) view).setFindListener(listener);
        }
    }

    public void setScreenModeManager(ToolbarController manager) {
        screenModeManager = manager;
    }

    /**
     * The selection listener and the notify methods act on this tab; null turns the listener into
     * a no-op.
     */
    public void setTab(Tab tab) {
        this.tab = tab;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    /**
     * True when an earlier holder exists or the current web view has back history, matching what
     * goBackPage can do.
     */
    public boolean canNavigateBack() {
        if (getCurrentItem() != 0) {
            return true;
        }
        return currentCanGoBack();
    }

    /**
     * True when a later holder exists or the current web view has forward history.
     */
    public boolean canNavigateForward() {
        if (getCurrentItem() < holderAdapter.getCount() - 1) {
            return true;
        }
        return currentCanGoForward();
    }

    /**
     * Clears highlights on the current live web view only.
     */
    public void clearFindMatches() {
        if (getCurrentMiViewHolder() == null || getCurrentMiViewHolder().isCustomView()) {
            return;
        }
        MiView view = getCurrentMiView();
        if (view != null) {
            ((MiWebView) view).clearMatches();
        }
    }
}
