/*
 * Models one browser tab: it holds the tab's WebView group, URL, title, security state, thumbnail
 * and read-mode data, and reports lifecycle events to a list of TabObservers. A tab is built
 * through a static factory or the constructor, and initialize then creates its view group and may
 * restore a saved buffer at once. Otherwise show runs loadPendingNavigation, which either
 * navigates the pending load params or restores the pending saved state. Navigation, history and
 * find calls are forwarded to the MiWebViewGroup, and the web clients call back into the notify
 * methods. Thumbnails are captured into a screen-sized bitmap through handler messages, written as
 * JPEG on the I/O thread, and decoded again when the tab is restored.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.TabState;
import com.miui.org.chromium.chrome.browser.UrlRules;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.external.FullscreenUrlChecker;
import com.miui.org.chromium.chrome.browser.incognito.AdultSiteWarning;
import com.miui.org.chromium.chrome.browser.jsdownloader.JsDownloadController;
import com.miui.org.chromium.chrome.browser.readmode.ReadModeActivity;
import com.miui.org.chromium.chrome.browser.readmode.ReadModeHelper;
import com.miui.org.chromium.chrome.browser.slots.SlotManager;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.slots.TabUtils;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarPhone;
import com.miui.org.chromium.chrome.browser.translate.TranslatePopup;
import com.miui.org.chromium.chrome.browser.webclient.TabWebChromeClient;
import com.miui.org.chromium.chrome.browser.webclient.TabWebViewClient;
import com.miui.org.chromium.chrome.browser.webview.MiView;
import com.miui.org.chromium.chrome.browser.webview.MiWebView;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import core.browser.base.common.util.ObserverList;
import core.browser.base.lib.content.load.LoadUrlParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

public final class Tab implements ViewGroup.OnHierarchyChangeListener, View.OnSystemUiVisibilityChangeListener, NightModeListener {
    /**
     * Handler message code that captures a thumbnail and saves it to disk.
     * scheduleThumbnailCapture posts it 100 ms ahead, and captureThumbnail drops any copy still
     * queued.
     */
    private static final int CAPTURE_ONLY = 42;
    /**
     * Handler message code posted 3000 ms after a page finishes while hasPendingThumbnail is set;
     * handling it clears that flag.
     */
    private static final int RELEASE_THUMBNAIL = 1;
    private static final String TAG = "Tab";
    /**
     * Screen size shared by every tab and set through setScreenSize. Both values are zero until
     * that call, and captureThumbnail does nothing while either is zero.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * -1 means the tab has never been shown. initialize replaces -1 with the current time, show
     * refreshes it, and it goes into and comes back out of TabState.
     */
    private long lastShowTime = -1L;
    /**
     * Computed by navigate from shouldOverrideLoad only while it is still false, so once it
     * becomes true it is never recomputed.
     */
    private boolean hasLoadedUrl;
    private final boolean isIncognito;
    private final TabModel.OpenReason openType;
    /**
     * Carried unchanged from restoreFrom into saveState.
     */
    private int restoredIndex;
    /**
     * Null when no activity is given, in which case the constructor skips its resource lookups.
     */
    private final Context themedContext;
    protected final ChromeActivity activity;
    protected Handler handler;
    private Bitmap thumbnail;
    /**
     * When true, onPageFinished schedules the release message. hide and clearPendingThumbnail
     * reset it.
     */
    private boolean hasPendingThumbnail = false;
    private boolean isEnabled = true;
    /**
     * Starts true, so the first call to show passes its hidden check.
     */
    private boolean isHidden = true;
    private boolean isLoadFailed;
    private boolean isReady;
    private boolean loadInProgress;
    private boolean isResumed;
    private boolean isSuspended;
    private boolean isThumbnailLoaded;
    /**
     * Starts true. updateTitle and onPageFinished set it again; callers read it through
     * needsUpdateFlag and reset it with setNeedsUpdate.
     */
    private boolean needsUpdate = true;
    /**
     * Registered in the constructor. Because the field is private, outside callers can't pass it
     * to removeObserver.
     */
    private final TabObserver noopObserver = new EmptyTabObserver() {
    };
    private final ObserverList<TabObserver> observers = new ObserverList();
    private final int tabId;
    private TabIntentCache intentCache;
    private TabPopulatorFactory tabDelegate;
    private int parentId = -1;
    private String referrer;
    /**
     * updateSecurityState sets only SECURE or NOT_SECURE, from the URL scheme. checkMixedContent
     * can downgrade SECURE to MIXED, and setSecurityState can set any value.
     */
    private SecurityState securityState = SecurityState.SECURITY_STATE_NOT_SECURE;
    private SslError sslError;
    private int themeColor;
    private String thumbnailFileName;
    /**
     * Default 1. getTabType reports 1 whenever the home view shows, and isInSpecialMode treats 2
     * and 3 as special.
     */
    private int tabType = 1;
    private String title;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    private boolean isIntentHandled = false;
    private boolean isLoading;
    /**
     * Set by show when no view exists yet, so that restoreOrLoad will create one; restoreOrLoad
     * and onCleared reset it.
     */
    private boolean isPendingShow;
    /**
     * Saved WebView state waiting to be applied. It is set by restoreFrom and consumed once by
     * restoreState. Until then getTabState hands it back unchanged, so a tab that was never shown
     * saves the same state it was given.
     */
    private TabState.SavedState pendingState;
    /**
     * Consumed once by loadPendingNavigation, which navigates to it and then nulls it.
     */
    private LoadUrlParams pendingLoadParams;
    /**
     * Filled by page script through its JavascriptInterface method. clearReadModeData empties it
     * on back, forward, internal loads and URL changes.
     */
    private ReadModeData readModeDataHolder;
    /**
     * Cached URL. getUrl refreshes it from the group whenever a current view exists; restoreFrom
     * and setPendingLoadParams seed it before any view exists.
     */
    private String url;
    private MiWebViewGroup webViewGroup;
    private String appId;
    private boolean incognitoState;
    /**
     * Changed only through setHasBackHistory. onCleared deletes the thumbnail file only while it
     * is true.
     */
    private boolean hasBackHistory;
    private boolean isCustomTab;

    /**
     * NOT_SECURE is the initial value, and MIXED is reached only from SECURE.
     */
    public enum SecurityState {
        SECURITY_STATE_NOT_SECURE,
        SECURITY_STATE_SECURE,
        SECURITY_STATE_MIXED,
        SECURITY_STATE_BAD_CERTIFICATE
    }

    /**
     * An inner, non-static class, so its script callback can reach the owning tab's observers and
     * translation state. The private constructor is called only by Tab.
     */
    public class ReadModeData {
        private String baseUrl;
        private String content;
        private String title;

        private ReadModeData() {
        }

        /**
         * After clear, isValid returns false until the page reports again.
         */
        public void clear(){
            this.content = null;
            this.title = null;
            this.baseUrl = null;
        }

        public String getTitle(){
            return this.title;
        }

        public String getBaseUrl(){
            return this.baseUrl;
        }

        public String getContent(){
            return this.content;
        }

        /**
         * The page's script calls this on a WebView background thread, not the main thread. For
         * that reason the observer notification is posted to the main thread. Observers are told
         * only while needsTranslation is false.
         */
        @JavascriptInterface
        public void onReadModeDataReady(String content, String title, String baseUrl){
            this.content = content;
            this.title = title;
            this.baseUrl = baseUrl;
            ThreadUtils.postToMainThread(new Runnable() {
                public void run() {
                    if (!Tab.this.needsTranslation()) {
                        Tab.this.notifyPageInfoReady();
                    }
                }
            });
        }

        /**
         * Needs both content and title to be non-empty; baseUrl is not checked. For example,
         * content "x" with title "" is invalid.
         */
        public boolean isValid() {
            return (TextUtils.isEmpty(this.content) || TextUtils.isEmpty(this.title)) ? false : true;
        }
    }

    /**
     * Passes the saved state through, so the constructor runs restoreFrom and the open reason is
     * FROM_RESTORE.
     */
    public static Tab restoreTab(int id, ChromeActivity activity, boolean privateMode, Object webContents, int parentId, TabState state) {
        return new Tab(id, parentId, privateMode, activity, webContents, TabModel.OpenReason.FROM_RESTORE, state);
    }

    /**
     * Passes a null state, so restoreFrom is skipped and the tab starts with no pending state and
     * no URL.
     */
    public static Tab create(int id, ChromeActivity activity, boolean privateMode, Object webContents, TabModel.OpenReason reason, int parentId, boolean backgroundOpen) {
        return new Tab(id, parentId, privateMode, activity, webContents, reason, null);
    }

    /**
     * -1 is passed to allocateId for the tab's own id.
     */
    public static Tab createFromParams(ChromeActivity activity, boolean privateMode, Object webContents, TabModel.OpenReason reason, int parentId, LoadUrlParams pendingLoadParams) {
        Tab tab = new Tab(-1, parentId, privateMode, activity, webContents, reason, null);
        // This also copies the URL, so getUrl reports the destination before any view exists.
        tab.setPendingLoadParams(pendingLoadParams);
        return tab;
    }

    /**
     * Runs in this order: allocate the id, resolve the opening mode, build the themed context,
     * apply any saved state, then create the handler, intent cache, web clients and read-mode
     * holder, and register for night-mode changes.
     */
    public Tab(int id, int parentId, boolean privateMode, ChromeActivity activity, Object webContents, TabModel.OpenReason reason, TabState state) {
        // The id fixed here also names the thumbnail file built below.
        this.tabId = TabIdManager.getInstance().allocateId(id);
        this.parentId = parentId;
        this.isIncognito = privateMode;
        // The mode the tab opens in; a restored tab reads it back from its saved state.
        this.incognitoState = isIncognitoEnabled();
        this.activity = activity;
        if (activity != null) {
            this.themedContext = new ContextThemeWrapper(activity.getApplicationContext(), ChromeActivity.getDefaultThemeResId());
        } else {
            this.themedContext = null;
        }
        this.openType = reason;
        if (this.themedContext != null) {
            Resources resources = this.themedContext.getResources();
            resources.getDimensionPixelSize(2131165390);
            if (this.isIncognito) {
                CompatUtils.getColorCompat(resources, 2131100105);
            } else {
                CompatUtils.getColorCompat(resources, 2131099929);
            }
        }
        // For example, tab id 7 gives "thumbnail_7", which is stored in the "thumbnails" directory
        // under the app's files directory.
        this.thumbnailFileName = "thumbnail_" + getTabId();
        // restoreFrom runs before the handler and web clients exist. It only sets fields and posts
        // a thumbnail load to the I/O thread.
        if (state != null) {
            restoreFrom(state);
        }
        // A Handler built without a Looper binds to the looper of the constructing thread, so the
        // constructor must run on a thread that has one. Both thumbnail messages are handled on
        // that thread.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        case RELEASE_THUMBNAIL:
                            Tab.this.clearPendingThumbnail();
                            return;
                        case Tab.CAPTURE_ONLY /*42*/:
                            // true makes the capture also write the bitmap to disk.
                            Tab.this.captureThumbnail(true);
                            return;
                        default:
                            return;
                    }
                }
            }
        };
        this.intentCache = new TabIntentCache(activity);
        addObserver(this.noopObserver);
        // Both clients are handed to the view group when createWebViewGroup runs.
        this.webChromeClient = new TabWebChromeClient(this, activity);
        this.webViewClient = new TabWebViewClient(activity.getTabModel(), this, activity);
        this.readModeDataHolder = new ReadModeData();
        TranslatePopup.getInstance().attach(activity);
        // onCleared removes this registration.
        ObserverManager.register(NightModeListener.class, this);
    }

    /**
     * Locks on the tab, the same lock used by getThumbnailSync and loadThumbnailAsync, and fills
     * the bitmap only if it is still null. Any Throwable, such as a failed allocation or a zero
     * screen size, leaves thumbnail null.
     */
    private void createEmptyThumbnail() {
        synchronized (this) {
            if (this.thumbnail == null) {
                try {
                    this.thumbnail = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    this.thumbnail.eraseColor(this.activity.getResources().getColor(2131100072));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public static float getScreenWidth() {
        return screenWidth;
    }

    /**
     * Creates the group only once. Later calls return without change, so both initialize and
     * restoreState can call it safely.
     */
    private void createWebViewGroup() {
        if (this.webViewGroup == null) {
            this.webViewGroup = new MiWebViewGroup(this.activity);
            this.webViewGroup.setTab(this);
            this.webViewGroup.setScreenModeManager(this.activity.getToolbarController());
            this.webViewGroup.setWebViewClient(this.webViewClient);
            this.webViewGroup.setWebChromeClient(this.webChromeClient);
            this.webViewGroup.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Checking hasMessages first keeps repeated page finishes from queuing more than one release.
     */
    private void scheduleThumbnailRelease() {
        if (this.hasPendingThumbnail && !this.handler.hasMessages(RELEASE_THUMBNAIL)) {
            this.handler.sendEmptyMessageDelayed(RELEASE_THUMBNAIL, 3000);
        }
    }

    private void clearPendingThumbnail() {
        if (this.hasPendingThumbnail) {
            this.hasPendingThumbnail = false;
        }
    }

    /**
     * Called on hide, so a release queued while the tab was visible never runs afterwards.
     */
    private void cancelThumbnailTimer() {
        this.handler.removeMessages(RELEASE_THUMBNAIL);
        this.hasPendingThumbnail = false;
    }

    /**
     * Delegates to the shared TranslatePopup, so the answer reflects that global popup and not a
     * per-tab value.
     */
    public boolean needsTranslation() {
        return TranslatePopup.getInstance().needsTranslation();
    }

    /**
     * Also resets the popup's language detection, so each new page starts without stale read-mode
     * or translation results.
     */
    private void clearReadModeData() {
        this.readModeDataHolder.clear();
        TranslatePopup.getInstance().resetDetection();
    }

    /**
     * Read mode needs JavaScript enabled in preferences and a web page rather than the home view
     * showing.
     */
    private boolean canUseReadMode() {
        return BrowserPreferences.getInstance().isJavaScriptEnabled() && !isHomeViewShown();
    }

    protected void setPendingShow(boolean pendingShow) {
        this.isPendingShow = pendingShow;
    }

    public boolean isPendingShow() {
        return this.isPendingShow;
    }

    /**
     * Does anything only when the tab is hidden. It marks the tab visible first, loads or restores
     * pending content, reports mid-load progress, stamps lastShowTime, resumes the view holder and
     * then tells observers.
     */
    public final void show(TabModel.CloseReason reason) {
        if (isHidden()) {
            this.isHidden = false;
            // With no current view, the pending-show flag lets restoreOrLoad create the view even
            // when there is no saved state.
            if (isWebViewMissing()) {
                setPendingShow(true);
                if (this.webViewGroup == null) {
                    LogUtil.w(TAG, "MiWebViewGroup had not created when Tab.show.");
                }
                // Logs only when a group exists with no children and there is also no saved state
                // left to restore.
                if (!(this.webViewGroup == null || this.webViewGroup.getChildCount() != 0 || this.pendingState != null)) {
                    LogUtil.w(TAG, "mMiWebViewGroup has no any children when Tab.show, tab's url:" + this.url);
                }
            }
            loadPendingNavigation();
            // getProgress returns 100 unless a load is running, so this reports progress only when
            // the tab is shown mid-load.
            if (getProgress() < 100 && !isRedirecting()) {
                notifyProgressChanged(getProgress());
            }
            this.lastShowTime = System.currentTimeMillis();
            if (this.webViewGroup != null) {
                // Undoes the pause applied by hide.
                this.webViewGroup.resumeCurrentHolder();
            }
            Iterator it = this.observers.iterator();
            while (it.hasNext()) {
                ((TabObserver) it.next()).onShown(this);
            }
        }
    }

    /**
     * Reports 100 unless a load is in progress and a group exists, so show notifies progress
     * only in that case.
     */
    public int getProgress() {
        if (isLoadInProgress() && this.webViewGroup != null) {
            return this.webViewGroup.getProgress();
        }
        return 100;
    }

    public int getParentId() {
        return this.parentId;
    }

    /**
     * Called on the main thread from ReadModeData once the page's read-mode content has arrived.
     */
    public void notifyPageInfoReady() {
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onPageInfoReady(this);
        }
    }

    /**
     * Follows one of three paths. If there is no view and there is saved state, it restores first.
     * Otherwise it goes on only if a show is pending. On both active paths it then creates the
     * holder's view, clears the pending flag and marks the tab resumed.
     */
    private final void restoreOrLoad() {
        if (isWebViewMissing() && this.pendingState != null) {
            restoreState();
        } else if (!isPendingShow()) {
            return;
        }
        createViewForHolder();
        this.isPendingShow = false;
        this.isResumed = true;
    }

    /**
     * Reads whatever the holder has at the moment; isReadModeReady tells callers whether content
     * and title are present.
     */
    public void openReadMode() {
        ReadModeActivity.start(this.activity, this.readModeDataHolder.getContent(), this.readModeDataHolder.getContent(), this.readModeDataHolder.getTitle(), this.readModeDataHolder.getBaseUrl(), getUrl());
    }

    /**
     * Like the other find methods, this does nothing while no current view exists.
     */
    public void findAllAsync(String text) {
        if (!isWebViewMissing()) {
            this.webViewGroup.findAllInPage(text);
        }
    }

    public void clearMatches() {
        if (!isWebViewMissing()) {
            this.webViewGroup.clearFindMatches();
        }
    }

    /**
     * Dereferences webViewGroup directly, so the group must already exist. getFavicon, by
     * contrast, returns null when there is none.
     */
    public MiView getCurrentView() {
        return this.webViewGroup.getCurrentMiView();
    }

    public Bitmap getFavicon() {
        return this.webViewGroup == null ? null : this.webViewGroup.getFavicon();
    }

    public boolean isPageLoading() {
        return this.isLoading;
    }

    public void setLoading(boolean loading) {
        this.isLoading = loading;
    }

    /**
     * When the slot manager is enabled, the global incognito preference overrides the flag the tab
     * was created with.
     */
    public boolean isIncognitoEnabled() {
        if (SlotManager.getInstance().isEnabled()) {
            return BrowserPreferences.getInstance().isIncognitoModeEnabled();
        }
        return this.isIncognito;
    }

    /**
     * Whether the tab was opened in incognito mode: the overview lists it only in that mode.
     */
    public boolean isOpenedIncognito() {
        return this.incognitoState;
    }

    public SecurityState getSecurityState() {
        return this.securityState;
    }

    public void setSecurityState(SecurityState securityState) {
        setSecurityState(securityState, null);
    }

    /**
     * Stores the error together with the state. The one-argument overload passes null, which drops
     * any earlier error.
     */
    public void setSecurityState(SecurityState securityState, SslError sslError) {
        this.securityState = securityState;
        this.sslError = sslError;
    }

    public SslError getSslError() {
        return this.sslError;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so only a real change marks the tab for update
     * and notifies observers.
     */
    private void updateTitle(String title) {
        if (!TextUtils.equals(this.title, title)) {
            this.needsUpdate = true;
            this.title = title;
            notifyTitleChanged();
        }
    }

    private void notifyTitleChanged() {
        Iterator it = getObservers();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onTitleUpdated(this);
        }
    }

    private LoadUrlParams getPendingLoadParams() {
        return this.pendingLoadParams;
    }

    public void setThemeColor(int color) {
        this.themeColor = color;
    }

    public ReadModeData getReadModeData() {
        return this.readModeDataHolder;
    }

    public void setTabType(int type) {
        this.tabType = type;
    }

    /**
     * loadUrlParams must be non-null, because its URL is read right away.
     */
    private void setPendingLoadParams(LoadUrlParams loadUrlParams) {
        this.pendingLoadParams = loadUrlParams;
        this.url = loadUrlParams.getUrl();
    }

    public boolean isRedirecting() {
        return false;
    }

    public boolean hasPendingRestore() {
        return false;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Lazily pulls the title from the group when none is cached. It stays null if there is no
     * group or the group reports null.
     */
    public String getTitle() {
        if (this.title == null) {
            updateTitleFromWebView();
        }
        return this.title;
    }

    /**
     * isRedirecting is always false, so this equals loadInProgress.
     */
    public boolean isLoadInProgress() {
        return this.loadInProgress && !isRedirecting();
    }

    public void showTranslatePrompt(View anchorView, boolean forImageDrop) {
        TranslatePopup.getInstance().showPrompt(anchorView, forImageDrop);
    }

    /**
     * Observers receive the value loadInProgress had before it was cleared.
     */
    public void notifyLoadStopped() {
        // Captured before the flag is cleared, so observers can tell whether a load was actually
        // stopped.
        boolean wasLoading = this.loadInProgress;
        this.loadInProgress = false;
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onLoadStopped(this, wasLoading);
        }
    }

    /**
     * Reported to observers as a navigation with a null second argument.
     */
    public void notifyLoadFinished() {
        Iterator it = getObservers();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onTabNavigated(this, null);
        }
    }

    /**
     * Observers are not told about progress while setLoading(true) is in effect.
     */
    public void notifyProgressChanged(int newProgress) {
        if (!this.isLoading) {
            Iterator it = this.observers.iterator();
            while (it.hasNext()) {
                ((TabObserver) it.next()).onProgressChanged(this, newProgress);
            }
        }
    }

    /**
     * With a live view, it reads the group's URL and caches it, using "about:blank" when that URL
     * is empty. Without a view it returns the cached URL, or "" when that is null. For example, a
     * restored tab that has not been shown returns its saved URL.
     */
    public String getUrl() {
        if (this.webViewGroup != null && this.webViewGroup.getCurrentMiView() != null) {
            String url = this.webViewGroup.getUrl();
            if (TextUtils.isEmpty(url)) {
                this.url = "about:blank";
            } else {
                this.url = url;
            }
        }
        return this.url == null ? "" : this.url;
    }

    /**
     * Tells observers about the URL change first and then clears the WebView.
     */
    public void notifyVisitedHistoryUpdated(WebView webView, String url, boolean isReload) {
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onUrlChanged(url, isReload);
        }
        WebViewUtils.clearView(webView);
    }

    /**
     * Copies the bitmap to RGB_565 on the calling thread, so the I/O task writes its own copy even
     * if thumbnail is replaced meanwhile. If memory runs out while copying, nothing is written.
     */
    protected void saveThumbnail() {
        if (this.thumbnail != null) {
            try {
                final Bitmap b = this.thumbnail.copy(Bitmap.Config.RGB_565, false);
                IoThreadHelper.postToIoThread(new Runnable() {
                    public void run() {
                        File dir = new File(Tab.this.activity.getFilesDir(), "thumbnails");
                        // A plain file at the directory's path would block mkdirs, so it is
                        // removed first.
                        if (dir.exists() && dir.isFile()) {
                            dir.delete();
                        }
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(dir, Tab.this.thumbnailFileName);
                        FileOutputStream fos = null;
                        BufferedOutputStream bos = null;
                        try {
                            fos = new FileOutputStream(file);
                            bos = new BufferedOutputStream(fos);
                            // Written as JPEG at quality 100 into the file named by
                            // thumbnailFileName.
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            bos.flush();
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The copy is recycled whether or not the write succeeded, because
                            // nothing else references it.
                            b.recycle();
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
        }
    }

    /**
     * Without a view, it returns the cached bitmap or a blank screen-sized one. With a view, it
     * recycles the old bitmap and captures a new one without saving it. The result is null if
     * capture can't allocate a bitmap, for example while the screen size is zero.
     */
    public Bitmap getThumbnail() {
        if (isWebViewMissing()) {
            if (this.thumbnail == null) {
                createEmptyThumbnail();
            }
            return this.thumbnail;
        }
        if (this.thumbnail != null) {
            this.thumbnail.recycle();
            this.thumbnail = null;
        }
        captureThumbnail(false);
        return this.thumbnail;
    }

    /**
     * Returns whatever is cached without capturing, reading it under the same lock the
     * asynchronous loader holds while decoding.
     */
    public Bitmap getThumbnailSync() {
        Bitmap bitmap;
        synchronized (this) {
            bitmap = this.thumbnail;
        }
        return bitmap;
    }

    public boolean canGoBack() {
        return hasPendingRestore() || isPreviewing();
    }

    public boolean isPreviewing() {
        return false;
    }

    /**
     * True while the group holds a pending web view alongside the current one.
     */
    public boolean isWebViewPreviewing() {
        if (this.webViewGroup == null) {
            return false;
        }
        return this.webViewGroup.getPendingWebView() != null;
    }

    public void findNext() {
        if (!isWebViewMissing()) {
            this.webViewGroup.findNextMatch();
        }
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public void findPrevious() {
        if (!isWebViewMissing()) {
            this.webViewGroup.findPreviousMatch();
        }
    }

    public boolean isIntentHandled() {
        return this.isIntentHandled;
    }

    /**
     * Returns null until initialize has marked the tab ready. It saves incognitoState, the mode
     * the tab was opened in, not the constructor flag.
     */
    public TabState saveState() {
        if (!isInitialized()) {
            return null;
        }
        TabState state = new TabState();
        // May be null when there is no pending state and the group returns no buffer.
        state.savedState = getTabState();
        state.appId = this.appId;
        state.parentId = this.parentId;
        state.isIncognito = this.incognitoState;
        state.restoredIndex = this.restoredIndex;
        state.lastShowTime = this.lastShowTime;
        return state;
    }

    /**
     * Used for special URLs: the group opens them through the activity's home view.
     */
    public void loadUrlInternal(String url) {
        clearReadModeData();
        this.webViewGroup.openUrl(this.activity.getHomeView(), url, false);
    }

    /**
     * Must only be called while pendingState is non-null. The pending state is dropped whether or
     * not restoring works, so it is tried once. On failure the tab navigates to its cached URL, or
     * to the home URL when that is empty, and the method returns false.
     */
    protected boolean restoreState() {
        createWebViewGroup();
        // restoreStateFromBuffer returns whether it succeeded, so isLoadFailed is its negation.
        this.isLoadFailed = !this.webViewGroup.restoreStateFromBuffer(this.pendingState.getBuffer(), this.activity.getHomeView());
        this.pendingState = null;
        if (this.isLoadFailed) {
            String url = TextUtils.isEmpty(this.url) ? "mi-native://newtab/?tabIdx=2" : this.url;
            navigate(new LoadUrlParams(url, 5));
        }
        return !this.isLoadFailed;
    }

    /**
     * The delete runs on the I/O thread; an empty file name skips it.
     */
    protected void deleteThumbnailFile() {
        IoThreadHelper.postToIoThread(new Runnable() {
            public void run() {
                File dir = new File(Tab.this.activity.getFilesDir(), "thumbnails");
                if (!TextUtils.isEmpty(Tab.this.thumbnailFileName)) {
                    new File(dir, Tab.this.thumbnailFileName).delete();
                }
            }
        });
    }

    private void restoreFrom(TabState state) {
        this.appId = state.appId;
        this.pendingState = state.savedState;
        this.restoredIndex = (int) state.restoredIndex;
        this.incognitoState = state.isIncognito;
        this.lastShowTime = state.lastShowTime;
        boolean fixEmptyUrl = TextUtils.isEmpty(state.getUrl());
        this.url = fixEmptyUrl ? "mi-native://newtab/?tabIdx=2" : state.getUrl();
        updateSecurityState(this.url);
        if (fixEmptyUrl) {
            LogUtil.i(TAG, "Restore tab found empty url, load home page to instead of it.");
        }
        this.title = state.getTitle();
        loadThumbnailAsync();
    }

    /**
     * Pending state wins, so a tab that was never restored saves exactly what it was given.
     * Otherwise it wraps the group's buffer as version 2 together with the current title and URL,
     * or returns null when the group gives no buffer.
     */
    private TabState.SavedState getTabState() {
        if (this.pendingState != null) {
            return this.pendingState;
        }
        ByteBuffer buf = getWebViewState();
        if (buf == null) {
            return null;
        }
        TabState.SavedState state = new TabState.BufferSavedState(buf);
        state.setVersion(2);
        state.setTitle(getTitle());
        state.setUrl(getUrl());
        return state;
    }

    private ByteBuffer getWebViewState() {
        // Requires the group to exist.
        return this.webViewGroup.saveStateToBuffer();
    }

    public TabState.SavedState getRestoredState() {
        return this.pendingState;
    }

    public void createViewForHolder() {
        if (this.webViewGroup != null) {
            this.webViewGroup.createViewForHolder();
        }
    }

    public void updateTitleFromWebView() {
        if (this.webViewGroup != null) {
            updateTitle(this.webViewGroup.getTitle());
        }
    }

    /**
     * Read-mode data is cleared before moving forward, because the page is about to change.
     */
    public void goForward() {
        clearReadModeData();
        this.webViewGroup.goForwardPage();
    }

    public int getTabId() {
        return this.tabId;
    }

    /**
     * Returns false only when there is no activity. Pending load params take priority and are used
     * once; without them it falls back to restoreOrLoad.
     */
    public boolean loadPendingNavigation(){
        if(this.activity==null){
            Log.e(TAG, "Tab couldn't be loaded because Context was null.");
            return false;
        }
        LoadUrlParams loadUrlParams = this.pendingLoadParams;
        if(loadUrlParams!=null){
            navigate(loadUrlParams);
            this.pendingLoadParams = null;
            return true;
        }
        restoreOrLoad();
        return true;
    }

    public TabModel.OpenReason getOpenType() {
        return this.openType;
    }

    public String getReferrer() {
        return this.referrer;
    }

    /**
     * Restricted local URLs are turned into about:blank. Special URLs go through the home view,
     * and all others are loaded with the fullscreen mode chosen for that URL. Observers are told
     * in every case, and the result is always 0. The group must exist.
     */
    public int navigate(LoadUrlParams loadUrlParams) {
        if (TabUrlUtils.isRestrictedLocalUrl(loadUrlParams.getUrl())) {
            loadUrlParams.setUrl("about:blank");
        }
        if (!this.hasLoadedUrl) {
            this.hasLoadedUrl = shouldOverrideLoad(loadUrlParams.getUrl(), false);
        }
        // When this flag bit is set, the remembered app id is dropped.
        if ((loadUrlParams.getFlags() & 33554432) == 33554432) {
            this.appId = null;
        }
        // A null URL also takes this branch, because the special-URL check is skipped for it.
        if (loadUrlParams.getUrl() == null || !UrlRules.isSpecialUrl(loadUrlParams.getUrl())) {
            String sanitizedUrl = loadUrlParams.getUrl();
            updateSecurityState(sanitizedUrl);
            this.webViewGroup.loadUrlWithHeaders(sanitizedUrl, null, false, FullscreenUrlChecker.getInstance().getFullscreenMode(sanitizedUrl));
        } else {
            loadUrlInternal(loadUrlParams.getUrl());
        }
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onNavigationRequested(this, loadUrlParams, 0);
        }
        return 0;
    }

    /**
     * Only https URLs count as SECURE; every other scheme resets to NOT_SECURE. MIXED is never set
     * here.
     */
    private void updateSecurityState(String url) {
        if (URLUtil.isHttpsUrl(url)) {
            this.securityState = SecurityState.SECURITY_STATE_SECURE;
        } else {
            this.securityState = SecurityState.SECURITY_STATE_NOT_SECURE;
        }
    }

    public void showFromUser() {
        if (isHidden()) {
            show(TabModel.CloseReason.FROM_USER);
        }
    }

    /**
     * With no activity, the toolbar is reported as being in normal mode.
     */
    public boolean isToolbarInNormalMode() {
        if (this.activity != null) {
            return this.activity.isToolbarInNormalMode();
        }
        return true;
    }

    public void addObserver(TabObserver abstractTabObserver) {
        this.observers.addObserver(abstractTabObserver);
    }

    public void removeObserver(TabObserver observer) {
        this.observers.removeObserver(observer);
    }

    /**
     * Selects the tab by looking up the index of its own id in the model, and only when it is not
     * already current.
     */
    public void switchToThis() {
        TabModel tabModel = this.activity.getTabModel();
        if (TabUtils.getCurrentTab(tabModel) != this) {
            TabUtils.selectTabAt(tabModel, TabUtils.indexOfTabId(tabModel, getTabId()));
        }
    }

    /**
     * Does nothing for a tab with no parent (-1). If this tab is current, the parent is selected
     * before this tab is closed, so the selection moves to the parent.
     */
    public void closeAndSelectParent() {
        if (getParentId() == -1) {
            return;
        }
        TabModel tabModel = this.activity.getTabModel();
        if (TabUtils.getCurrentTab(tabModel) == this) {
            TabUtils.selectTabAt(tabModel, TabUtils.indexOfTabId(tabModel, getParentId()));
        }
        TabUtils.closeTabById(tabModel, getTabId());
    }

    public ObserverList.RewindableIterator<TabObserver> getObservers() {
        return this.observers.rewindableIterator();
    }

    public void goBackIfViewExists() {
        if (!isWebViewMissing()) {
            this.webViewGroup.goBackPage();
        }
    }

    /**
     * Does anything only when the tab is visible. It marks the tab hidden, empties the intent
     * cache, cancels the thumbnail release timer, pauses the holder and then tells observers.
     */
    public final void hide() {
        if (isHidden()) {
            return;
        }
        this.isHidden = true;
        this.intentCache.clear();
        cancelThumbnailTimer();
        if (this.webViewGroup != null) {
            this.webViewGroup.pauseCurrentHolder();
        }
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onHidden(this);
        }
    }

    public void hideFromUser() {
        hide();
    }

    public void goBack() {
        clearReadModeData();
        this.webViewGroup.goBackPage();
    }

    /**
     * Does nothing once the activity is destroyed. It reuses the bitmap when the size matches the
     * screen and otherwise allocates a new RGB_565 one. A zero screen size, or an allocation
     * failure after a gc, ends the call without capturing.
     */
    public void captureThumbnail(boolean now) {
        if (!this.activity.isActivityDestroyed()) {
            if (this.thumbnail == null || this.thumbnail.getWidth() != screenWidth || this.thumbnail.getHeight() != screenHeight) {
                if (screenWidth == 0 || screenHeight == 0) {
                    return;
                }
                try {
                    this.thumbnail = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
                    this.thumbnail.eraseColor(this.activity.getResources().getColor(2131100072));
                } catch (OutOfMemoryError e) {
                    System.gc();
                    return;
                }
            }
            // Capture happens only when the home view shows or the page reports content height
            // above zero. Otherwise the current view is cast to MiWebView here and below, so it
            // must be one.
            if (this.webViewGroup != null && this.webViewGroup.getCurrentMiView() != null && (this.webViewGroup.getCurrentMiViewHolder().isCustomView() || ((MiWebView) this.webViewGroup.getCurrentMiView()).getContentHeight() > 0)) {
                ToolbarPhone toolbar = this.activity.getToolbarPhone();
                int statusBarHeight = StatusBarUtils.getStatusBarHeight(this.activity);
                boolean toolbarShown = this.webViewGroup.getCurrentMiView().isToolbarShown();
                int currentScrollX = 0;
                int currentScrollY = 0;
                if (!isHomeViewShown()) {
                    currentScrollX = ((MiWebView) this.webViewGroup.getCurrentMiView()).getScrollX();
                    // Worked example: scrollY 500, a view under a shown 150 px toolbar, not
                    // special mode, 60 px status bar gives 500 - 150 + 60 = 410. In special mode
                    // the status bar term is dropped, giving 350.
                    currentScrollY = (((MiWebView) this.webViewGroup.getCurrentMiView()).getScrollY() - (toolbarShown ? toolbar.getHeight() : 0)) + (isInSpecialMode() ? 0 : statusBarHeight);
                }
                // Scales page pixels down to screen width. For example, a 1080-pixel screen and a
                // 540-pixel group give 2.0, applied to both axes.
                float scale = ((float) screenWidth) / ((float) this.webViewGroup.getWidth());
                this.webViewGroup.captureCurrentView(this.thumbnail, scale, scale, currentScrollX, currentScrollY);
                if (toolbarShown) {
                    // Passes the negative status-bar height, so the toolbar is drawn that far
                    // higher before scaling.
                    drawToolbarOnBitmap(this.thumbnail, toolbar, scale, currentScrollX, -statusBarHeight);
                }
                // A capture has just happened, so a queued CAPTURE_ONLY would only repeat it.
                this.handler.removeMessages(CAPTURE_ONLY);
                // Only the handler path passes true; getThumbnail captures without writing to
                // disk.
                if (now) {
                    saveThumbnail();
                }
            }
        }
    }

    public boolean isSuspended() {
        return this.isSuspended;
    }

    public void setSuspended(boolean suspended) {
        this.isSuspended = suspended;
    }

    /**
     * getTabType reports 1 while the home view shows, so such a tab is never in special mode.
     */
    public boolean isInSpecialMode() {
        return getTabType() == 2 || getTabType() == 3;
    }

    /**
     * Releases every view in the group, deletes the thumbnail file when the tab had back history,
     * and stops listening for night-mode changes.
     */
    public void onCleared() {
        this.isPendingShow = false;
        if (this.webViewGroup != null) {
            this.webViewGroup.releaseAll();
        }
        if (hasBackHistory()) {
            deleteThumbnailFile();
        }
        ObserverManager.unregister(NightModeListener.class, this);
    }

    /**
     * Merges bursts of requests: while a capture is queued, further calls add nothing, giving one
     * capture 100 ms after the first request.
     */
    protected void scheduleThumbnailCapture() {
        if (!this.handler.hasMessages(CAPTURE_ONLY)) {
            this.handler.sendEmptyMessageDelayed(CAPTURE_ONLY, 100);
        }
    }

    /**
     * Clears the resumed flag, refreshes the title, notifies observers, then schedules the
     * thumbnail release and capture. Finally it either prepares read mode or clears its data.
     */
    public void onPageFinished() {
        this.isResumed = false;
        this.needsUpdate = true;
        updateTitleFromWebView();
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onPageFinished(this);
        }
        scheduleThumbnailRelease();
        scheduleThumbnailCapture();
        // When read mode can be used and the view is a MiWebView, it injects the translate bridge,
        // prepares read-mode extraction and clears the view. For any other view type it returns
        // early without clearing the read-mode data.
        if (canUseReadMode()) {
            MiView view = getCurrentView();
            if (view instanceof MiWebView) {
                TranslatePopup.getInstance().injectBridge((MiWebView) view);
                ReadModeHelper.prepare((MiWebView) view);
                WebViewUtils.clearView((MiWebView) view);
            }
            return;
        }
        clearReadModeData();
    }

    public boolean isResumed() {
        return this.isResumed;
    }

    /**
     * The home view is the current holder marked as a custom view.
     */
    public boolean isHomeViewShown() {
        return this.webViewGroup != null && this.webViewGroup.getCurrentMiViewHolder() != null && this.webViewGroup.getCurrentMiViewHolder().isCustomView();
    }

    /**
     * True with no group, or with a group that has no current view. The find methods and
     * getThumbnail branch on this.
     */
    public boolean isWebViewMissing() {
        return this.webViewGroup == null || this.webViewGroup.getCurrentMiView() == null;
    }

    public void checkMixedContent(String url) {
        if (url != null && url.length() > 0 && this.securityState == SecurityState.SECURITY_STATE_SECURE && !URLUtil.isHttpsUrl(url) && !URLUtil.isDataUrl(url) && !URLUtil.isAboutUrl(url)) {
            this.securityState = SecurityState.SECURITY_STATE_MIXED;
        }
    }

    /**
     * Scaling is applied before the translation, so the offset is in unscaled units. For example,
     * -60 at scale 2.0 moves the toolbar 120 bitmap pixels up. restoreToCount undoes both
     * transforms, leaving the canvas as it was.
     */
    private void drawToolbarOnBitmap(Bitmap bitmap, ToolbarPhone toolbar, float scale, int currentScrollX, int currentScrollY) {
        Canvas canvas = new Canvas(bitmap);
        int count = canvas.save();
        canvas.scale(scale, scale, 0.0f, 0.0f);
        canvas.translate(0.0f, (float) currentScrollY);
        toolbar.draw(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * Sends onTabHidden, which is a separate callback from the onHidden that hide sends.
     */
    public void notifyTabHidden() {
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onTabHidden(this);
        }
    }

    /**
     * Reports onPageFinished to observers only when a load is running, before the view is stopped;
     * loadInProgress itself is left unchanged here.
     */
    public void stopLoading() {
        if (isLoadInProgress()) {
            Iterator it = getObservers();
            while (it.hasNext()) {
                ((TabObserver) it.next()).onPageFinished(this);
            }
        }
        if (this.webViewGroup != null) {
            this.webViewGroup.stopCurrentLoading();
        }
    }

    public void reload() {
        if (this.webViewGroup != null) {
            this.webViewGroup.reloadCurrentView();
        }
    }

    /**
     * Refreshes the title first, so observers see the committed page's title.
     */
    public void notifyPageCommitted(String url, boolean isFirstCommit) {
        updateTitleFromWebView();
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onPageCommitted(this, url);
        }
    }

    public void notifyPageLoaded() {
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            TabObserver observer = (TabObserver) it.next();
            observer.onPageLoaded(this);
            // The tab's shown view changed (the home page or a web page): the activity's watcher
            // switches home and bottom bars in onContentViewChanged, which nothing else sends.
            observer.onContentViewChanged(this);
        }
    }

    /**
     * loadInProgress is only ever set to true here, and notifyLoadStopped clears it.
     */
    public void notifyLoadStarted(boolean started) {
        // A false value still notifies observers but leaves loadInProgress unchanged.
        if (started) {
            this.loadInProgress = true;
        }
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onLoadStarted(this, started);
        }
    }

    public TabIntentCache getIntentCache() {
        return this.intentCache;
    }

    public TabPopulatorFactory getTabDelegate() {
        return this.tabDelegate;
    }

    /**
     * Marks the tab ready before anything else, so saveState works from this point. It creates the
     * populator and the view group, and returns early when there is nothing to restore or load. It
     * restores at once only when restoreNow is true; otherwise show does it later.
     */
    public final void initialize(TabPopulatorFactory tabDelegate, boolean isBackground, boolean restoreNow) {
        try {
            this.tabDelegate = tabDelegate;
            markInitialized();
            this.tabDelegate.createPopulator(this);
            createWebViewGroup();
            if (getRestoredState() == null && getPendingLoadParams() == null) {
                return;
            }
            if (restoreNow) {
                restoreState();
            }
        } finally {
            // The finally block sets lastShowTime even after the early return or an exception,
            // unless the tab was restored with a value.
            if (this.lastShowTime == -1L) {
                this.lastShowTime = System.currentTimeMillis();
            }
        }
    }

    public void markInitialized() {
        this.isReady = true;
    }

    public boolean needsUpdateFlag() {
        return this.needsUpdate;
    }

    @Override
    public void onNightModeChanged(boolean isDark) {
        if (this.webViewGroup != null) {
            this.webViewGroup.applyThemeMode();
        }
        scheduleThumbnailCapture();
    }

    public long getLastShowTime() {
        return this.lastShowTime;
    }

    /**
     * While the home view shows, this reports 1 whatever tabType holds.
     */
    public int getTabType() {
        if (isHomeViewShown()) {
            return 1;
        }
        return this.tabType;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /**
     * Sent to observers as onUrlLoading.
     */
    public void notifyUrlChanged(String url) {
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onUrlLoading(this, url);
        }
    }

    public boolean canNavigateForward() {
        if (this.webViewGroup == null || !this.webViewGroup.canNavigateForward()) {
            return false;
        }
        return true;
    }

    /**
     * Loads the downloader script, starts the ad check keyed by this tab's id, and shows the
     * adult-site warning for the URL when it applies.
     */
    public void initPageFeatures(WebView webView, String url) {
        JsDownloadController.getInstance().loadDownloaderScript(this.activity, webView);
        AdCheckHelper.getInstance().startCheckAds(this.activity, webView, url, getTabId());
        AdultSiteWarning.showWarning(this.activity, url);
    }

    public boolean isInitialized() {
        return this.isReady;
    }

    public boolean canNavigateBack() {
        return this.webViewGroup != null && this.webViewGroup.canNavigateBack();
    }

    /**
     * A new URL resets the security state from its scheme, drops read-mode data and resets the
     * ad-check bridge.
     */
    public void onUrlChanged(String url) {
        updateSecurityState(url);
        clearReadModeData();
        AdCheckHelper.getInstance().resetBridge();
    }

    public boolean isHidden() {
        return this.isHidden;
    }

    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    /**
     * Whether the tab shows a page another app asked for in its own custom tab.
     */
    public boolean isCustomTab() {
        return this.isCustomTab;
    }

    public void setCustomTab(boolean customTab) {
        this.isCustomTab = customTab;
    }

    public int getThemeColor() {
        return this.themeColor;
    }

    /**
     * Returns the view group, which is null before initialize or restoreState creates it.
     */
    public View getView() {
        return this.webViewGroup;
    }

    public void requestViewFocus() {
        View view = getView();
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Needs both read-mode content and a title, and a web page rather than the home view.
     */
    public boolean isReadModeReady() {
        return this.readModeDataHolder.isValid() && !isHomeViewShown();
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public boolean hasBackHistory() {
        return this.hasBackHistory;
    }

    /**
     * Observers are notified on every call, even when the value has not changed.
     */
    public void setHasBackHistory(boolean hasBackHistory) {
        this.hasBackHistory = hasBackHistory;
        Iterator it = this.observers.iterator();
        while (it.hasNext()) {
            ((TabObserver) it.next()).onBackHistoryChanged(this, hasBackHistory);
        }
    }

    /**
     * Reads a Boolean tag on the current web view. It returns false for other view types, a
     * missing tag or a tag that is not a Boolean.
     */
    public boolean isWebViewFlagged() {
        MiView view = getCurrentView();
        if (view instanceof MiWebView) {
            Object tag = ((MiWebView) view).getTag(2131297227);
            if (tag instanceof Boolean) {
                return (Boolean) tag;
            }
        }
        return false;
    }

    /**
     * Blank means no group, no children, or a single web view whose history is empty or holds one
     * entry at about:blank. A null pointer while reading the history also counts as blank. Two or
     * more children always count as not blank.
     */
    public boolean isBlankPage() {
        if (this.webViewGroup == null) {
            return true;
        }
        if (this.webViewGroup.getChildCount() == 0) {
            return true;
        }
        if (this.webViewGroup.getChildCount() == 1 && getCurrentView() instanceof MiWebView) {
            MiWebView webView = (MiWebView) getCurrentView();
            try {
                if (webView.copyBackForwardList().getSize() == 0) {
                    return true;
                }
                if (webView.copyBackForwardList().getSize() == 1 && "about:blank".equals(webView.getUrl())) {
                    return true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                return true;
            }
        }
        return false;
    }

    /**
     * True while the current view is one of the browser's own pages (the home view), not a web
     * page.
     */
    public boolean isNativePage() {
        MiView view = getCurrentView();
        return view != null && !view.isWebView();
    }

    /**
     * Only web views keep history, so this does nothing for the home view.
     */
    public void clearHistory() {
        if (getCurrentView() instanceof MiWebView) {
            ((MiWebView) getCurrentView()).clearHistory();
        }
    }

    public void setFindListener(WebView.FindListener listener) {
        if (!isWebViewMissing()) {
            this.webViewGroup.setFindListener(listener);
        }
    }

    boolean shouldOverrideLoad(String url, boolean isRedirect) {
        return false;
    }

    public void setFullscreenMode(boolean enabled) {
    }

    /**
     * The same home URL that restoreFrom and restoreState fall back to.
     */
    public String getHomeUrl() {
        return "mi-native://newtab/?tabIdx=2";
    }

    public void refreshState() {
    }

    public void cleanup() {
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    /**
     * Decodes on the I/O thread while holding the tab lock. decodeFile returns null for a missing
     * or unreadable file, so thumbnail may end up null even though isThumbnailLoaded is set.
     */
    private void loadThumbnailAsync() {
        IoThreadHelper.postToIoThread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(Tab.this.thumbnailFileName)) {
                    synchronized (Tab.this) {
                        try {
                            File dir = new File(Tab.this.activity.getFilesDir(), "thumbnails");
                            File thumbnailFile = new File(dir, Tab.this.thumbnailFileName);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Mutable because captureThumbnail reuses a bitmap of matching size,
                            // and drawing on a Canvas needs a mutable bitmap.
                            options.inMutable = true;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Tab.this.thumbnail = BitmapFactory.decodeFile(thumbnailFile.getPath(), options);
                            Tab.this.isThumbnailLoaded = true;
                        } catch (Exception e) {
                        } catch (OutOfMemoryError e2) {
                            System.gc();
                        }
                    }
                }
            }
        });
    }
}
