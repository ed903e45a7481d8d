/*
 * Runs the browser's main tabbed screen: it builds the tab slot, the overview and toolbar UI, and
 * then routes launches, key presses and back presses to tabs. Work is spread over lifecycle hooks.
 * onFirstDraw calls restoreTabState, which creates mTabModelSelector2 and picks the normal or
 * incognito model. onLayoutReady builds the overview and toolbar and sets mTabUiInitialized.
 * onSecondaryInit loads tabs and opens the home page when none result. onDeferredInit attaches tab
 * observers, and unregisterTabInfoProvider removes them. Most later hooks use mTabModelSelector2
 * without a null check, so restoreTabState must have run first. TabUrlCallback turns
 * launcher-resolved URLs and searches into tab actions.
 */
package com.miui.org.chromium.chrome.browser;

import com.miui.org.chromium.chrome.R;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.adblock.AdblockPlusHelper;
import com.miui.org.chromium.chrome.browser.compositor.layouts.OverviewController;
import com.miui.org.chromium.chrome.browser.compositor.layouts.OverviewControllerImpl;
import com.miui.org.chromium.chrome.browser.compositor.layouts.OverviewLayout;
import com.miui.org.chromium.chrome.browser.compositor.layouts.TimeUtils;
import com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver;
import com.miui.org.chromium.chrome.browser.datacache.BrowserDataManager;
import com.miui.org.chromium.chrome.browser.jsdownloader.JsDownloadController;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.HistoryStore;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.signin.usercenter.UserCenterRequest;
import com.miui.org.chromium.chrome.browser.slots.ChromeTabCreator;
import com.miui.org.chromium.chrome.browser.slots.EmptyTabModelObserver;
import com.miui.org.chromium.chrome.browser.slots.SlotManager;
import com.miui.org.chromium.chrome.browser.slots.TabBrowsingController;
import com.miui.org.chromium.chrome.browser.slots.TabListWatcher;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.slots.TabModel.OpenReason;
import com.miui.org.chromium.chrome.browser.slots.TabModelObserver;
import com.miui.org.chromium.chrome.browser.slots.TabUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarPhone;
import com.miui.org.chromium.chrome.browser.webview.WebViewManager;

import core.browser.base.lib.content.load.LoadUrlParams;
import miui.globalbrowser.common.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

import miui.browser.permission.PermissionUtils;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.transaction.Interface.IIncognitoChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.download2.manager.DownloadManager2;

/**
 * Implements the overview observer hooks (onOverviewShown, onOverviewHidden, onLayoutChanged) and
 * the soft keyboard hooks (onKeyboardShown, onKeyboardHidden).
 */
public class ChromeTabbedActivity extends ChromeActivity implements TabSwitcherObserver, SoftKeyboardWatcher.KeyboardCallback {
    private ViewGroup mContentView;
    private DownloadListener mDownloadListener;
    private DownloadCompleteReceiver mDownloadReceiver;
    private FileChooserHandler mFileChooserHandler;
    /**
     * Set in onSecondaryInit. It is true when either tab model holds tabs or an external intent
     * was resolved; when false, the home page is opened.
     */
    private boolean mHasExistingTabs;
    /**
     * True only when onSecondaryInit resolved an outside intent on a cold start or during first
     * run. It stops restoreTabs from appending a new tab.
     */
    private boolean mHasExternalIntent;
    /**
     * Becomes true at the end of setupTabUi's toolbar setup. Until then key handling, the quick
     * input view and back interception fall back to default behaviour.
     */
    private boolean mTabUiInitialized;
    /**
     * Read from saved state in onDeferredInit, written back in onSaveInstanceState, and cleared
     * when request 101 returns a result.
     */
    private boolean mIsFirstRunRunning;
    /**
     * Zero means no back press is pending. Otherwise it holds the wall-clock time of the last
     * press that showed the exit toast.
     */
    private long mLastBackPressTime;
    /**
     * Uptime in milliseconds of the latest onNewIntent, passed along when tabs are created or
     * navigated for that intent. It stays 0 until a new intent arrives.
     */
    private long mLastIntentTime;
    private TabModelObserver mTabObserver;
    /**
     * Created in restoreTabState and null before onFirstDraw. If slot creation fails it stays null
     * and the activity finishes.
     */
    private TabBrowsingController mTabModelSelector2;
    /**
     * Kept only so unregisterTabInfoProvider can detach it.
     */
    private TabListWatcher mTabCreationObserver;
    /**
     * Created in setupTabUi. The visibility helpers null-check it because they can run before the
     * layout is ready.
     */
    private OverviewController mOverviewController;
    private ViewGroup mToolbarContainer;

    public ChromeTabbedActivity() {
        this.mTabUiInitialized = false;
        this.mIsFirstRunRunning = false;
        this.mHasExistingTabs = false;
        this.mHasExternalIntent = false;
        this.mLastIntentTime = 0;
        // The same listener is later handed to WebViewManager in onFirstDraw.
        this.mDownloadListener = new com.miui.org.chromium.chrome.browser.download.WebViewDownloadListener(this);
    }

    /**
     * Adds a one-shot idle handler to the calling thread's looper, so the caller's thread needs a
     * Looper. Returning false removes the handler after its first idle callback. The runnable is
     * handed to ThreadUtils.execute rather than run inside queueIdle.
     */
    private void runWhenIdle(final Runnable runnable) {
        MessageQueue messageQueue = Looper.myQueue();
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ThreadUtils.execute(runnable);
                return false;
            }
        };
        messageQueue.addIdleHandler(idleHandler);
    }

    /**
     * Opens the homepage in whichever model is selected. The tab is marked FROM_MENU_OR_OVERVIEW,
     * so a back press on it leads to the double-back exit rather than closing the tab.
     */
    private void openHomePage() {
        String homepage = BrowserPreferences.getInstance().getHomepage();
        ChromeTabCreator tabLauncher = getTabCreator(mTabModelSelector2.isIncognitoSelected());
        tabLauncher.createTabForUrl(homepage, OpenReason.FROM_MENU_OR_OVERVIEW);
    }

    /**
     * A null bundle means window index 0 and no saved incognito selection. On slot creation
     * failure it shows a toast and finishes, so callers must check isFinishing before going on.
     */
    private void restoreTabState(Bundle savedState) {
        boolean isIncognitoSelected = savedState != null && savedState.getBoolean("is_incognito_selected", false);
        boolean isDefaultShowIncognito = BrowserPreferences.getInstance().isDefaultShowIncognito();
        int index = savedState != null ? savedState.getInt("window_index", 0) : 0;
        mTabModelSelector2 = (TabBrowsingController) SlotManager.getInstance().createSlot(this, null, index);
        if (mTabModelSelector2 == null) {
            SafeToast.makeText(this, getString(R.string.webview_crash_hint), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The override only clears a local flag on first navigation. The watcher is mainly held so
        // it can be detached later.
        mTabCreationObserver = new TabListWatcher(mTabModelSelector2) { 
            private boolean firstNavigation = true;

            @Override
            public void onTabNavigated(Tab tab, String url) {
                if (firstNavigation) {
                    firstNavigation = false;
                }
            }
        };
        // Incognito is chosen when either the preference or the saved state asks for it. For
        // example, preference false with saved true gives true, and only both false gives false.
        if (!isDefaultShowIncognito && !isIncognitoSelected) {
            isIncognitoSelected = false;
        } else {
            isIncognitoSelected = true;
        }
        mTabModelSelector2.selectModel(isIncognitoSelected);
        setTabModelSelector(mTabModelSelector2);
    }

    /**
     * Checks run in a fixed order, and the first match wins. A data URI containing "realUrl" gives
     * push. Otherwise a data URI plus the FCM extra gives fcm_push; that extra is ignored when
     * there is no data URI. Next, the MAIN action gives launcher, and VIEW, SEARCH or WEB_SEARCH
     * give 3rd_party. Anything else, or a null intent, gives an empty string. For example, a VIEW
     * intent whose data contains realUrl is reported as push, not 3rd_party.
     */
    private String getLaunchSource(Intent intent) {
        Uri uri;
        String query;
        if (intent != null) {
            uri = intent.getData();
            query = intent.getAction();
            if (uri != null) {
                String uriString = uri.toString();
                if (!TextUtils.isEmpty(uriString) && uriString.contains("realUrl")) {
                    return "push";
                } else if (intent.hasExtra("extra_key_url_fcm")) {
                    return "fcm_push";
                }
            }
            if (TextUtils.equals(query, "android.intent.action.MAIN")) {
                return "launcher";
            }
            if (TextUtils.equals(query, "android.intent.action.VIEW") || TextUtils.equals(query, "android.intent.action.SEARCH") || TextUtils.equals(query, "android.intent.action.WEB_SEARCH")) {
                return "3rd_party";
            }
        }
        return "";
    }

    /**
     * The overview controller is created and initialized first, because both the selector and the
     * toolbar manager receive it. The tab switcher button toggles the overview, the new-tab button
     * creates a tab, and the bookmark button re-sends onTabChanged for the current tab.
     */
    private void setupTabUi() {
        mOverviewController = new OverviewControllerImpl(mContentView, null);
        mOverviewController.addObserver(this);
        mOverviewController.initialize(getTabModelSelector(), this, null, mContentView, null, null, null, mToolbarContainer);
        mTabModelSelector2.attachLayout(mOverviewController);
        if (mTabModelSelector2 != null) {
            mTabModelSelector2.updateTabBounds();
        }
        View.OnClickListener tabSwitcherListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabSwitcherButtonClick();
            }
        };
        View.OnClickListener newTabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTabLauncher().createNewTab();
            }
        };
        View.OnClickListener bookmarkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabChanged(getCurrentTab());
            }
        };
        getToolbarManager().initialize(mTabModelSelector2, null, null, mOverviewController, tabSwitcherListener, newTabListener, bookmarkListener, null);
        clearBackgroundUnlessMagnified();
        // The overview starts hidden. Passing false here differs from the true passed when a back
        // press or switcher click hides it.
        mOverviewController.hideOverview(false);
        StatusBarUtils.initDisplayMetrics(this);
        // From here on, key events, the quick input view and back presses go through the tab-aware
        // paths.
        mTabUiInitialized = true;
        // The analytics event is sent only when a default browser package is reported. It pairs
        // that package with the current search engine name.
        String defaultBrowser = DeviceInfo.getDefaultBrowserPackage(this);
        if (!TextUtils.isEmpty(defaultBrowser)) {
            String searchEngine = BrowserPreferences.getInstance().getSearchEngineName();
            Map<String, String> params = new HashMap();
            params.put("default_browser_name", defaultBrowser);
            params.put("default_search_engine", searchEngine);
            miui.globalbrowser.common_business.analytics.Analytics.trackWithParams("current_dbrowser", params);
        }
    }

    /**
     * When first run is flagged, only the selector is told and the method returns. Otherwise it
     * just logs.
     */
    private void checkFirstRun() {
        if (mIsFirstRunRunning) {
            mTabModelSelector2.onFirstRunRunning();
            return;
        }
        if (getIntent() != null) {
            TextUtils.equals(getIntent().getAction(), "android.intent.action.MAIN");
        }
        Log.i("ChromeTabbedActivity", "begin FirstRunFlowSequencer.checkIfFirstRunIsNecessary");
        Log.i("ChromeTabbedActivity", "end FirstRunFlowSequencer.checkIfFirstRunIsNecessary");
    }

    /**
     * Toolbar edit mode is exited only once setupTabUi has initialized the toolbar manager. A URL
     * from this app's own package is loaded in the current tab with referrer "websearch", after a
     * new-tab page is created if no tab exists. Any other source goes through openExternalUrl.
     */
    private void openUrlInTab(String url, String referer, String headers, String applicationId, boolean afterAttach, Intent intent) {
        if (mTabUiInitialized) {
            getToolbarManager().exitEditMode();
        }
        if (TextUtils.equals(applicationId, getPackageName())) {
            if (getCurrentTab() == null) {
                getTabLauncher().createTabWithIntent("mi-native://newtab/?tabIdx=2", OpenReason.FROM_LINK, intent, mLastIntentTime);
            }
            getCurrentTab().setAppId(applicationId);
            getCurrentTab().setReferrer("websearch");
            getCurrentTab().navigate(new LoadUrlParams(url));
            return;
        }
        Tab tab2 = getTabLauncher().openExternalUrl(url, referer, headers, applicationId, afterAttach, intent, mLastIntentTime);
        // The app id is stored on the new tab only for known packages. shouldInterceptBack later
        // reads it to decide whether back returns to the calling app.
        if (LauncherHelper.isKnownPackage(applicationId)) {
            tab2.setAppId(applicationId);
        }
    }

    /**
     * Nothing is sent for a null intent or an empty launch source. if_adblock is "1" when adblock
     * is enabled and "2" otherwise. third_party_source is added only for 3rd_party launches that
     * carry an application id extra.
     */
    private void reportAppStart(Intent intent) {
        if (intent == null) {
            return;
        }
        Map<String, String> extras = new HashMap();
        String launchSource = getLaunchSource(intent);
        if (!TextUtils.isEmpty(launchSource)) {
            if (TextUtils.equals("3rd_party", launchSource) && !TextUtils.isEmpty(intent.getStringExtra("com.android.browser.application_id"))) {
                extras.put("third_party_source", intent.getStringExtra("com.android.browser.application_id"));
            }
            extras.put("launch_source", launchSource);
            extras.put("if_adblock", BrowserPreferences.getInstance().isAdblockEnabled() ? "1" : "2");
            miui.globalbrowser.common_business.analytics.Analytics.trackWithParams("appstart_source", extras);
        }
    }

    /**
     * Skipped while first run is in progress; otherwise it only logs.
     */
    private void refreshSignIn() {
        if (mIsFirstRunRunning) {
            return;
        }
        Log.i("ChromeTabbedActivity", "in refreshSignIn before starting the sign-in processor");
    }

    /**
     * Called from onFirstDraw only when the activity is not finishing. The receiver is kept in a
     * field so unregistration can tell whether it was ever registered.
     */
    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        mDownloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(mDownloadReceiver, intentFilter);
    }

    /**
     * When the overview is hidden, the click shows it. When it is visible and has an active
     * layout, the layout starts a new tab at the current time. When it is visible with no active
     * layout, it is hidden only if the current model has tabs, so an empty model keeps the
     * overview on screen.
     */
    private void onTabSwitcherButtonClick() {
        getCurrentTab();
        if (!mOverviewController.isOverviewVisible()) {
            showOverviewMode();
        } else {
            OverviewLayout activeLayout = mOverviewController.getActiveLayout();
            if (activeLayout != null) {
                activeLayout.startNewTab(TimeUtils.now());
                return;
            }
            if (getTabModel().getCount() != 0) {
                hideOverviewIfVisible();
            }
        }
    }

    /**
     * A null receiver means onFirstDraw stopped early, so there is nothing to unregister.
     */
    private void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
        }
    }

    /**
     * A single observer instance is attached to every model. The same reference is what
     * unregisterTabInfoProvider uses to remove it. The first-run flag is restored from saved state
     * only when the key is present.
     */
    @Override
    public void onDeferredInit() {
        super.onDeferredInit();
        this.mTabModelSelector2.onDeferredInit();
        mTabObserver = new EmptyTabModelObserver() {
            @Override
            public void onTabRestored(Tab tab) {
                refreshTabState();
            }

            @Override
            public void onTabRemoved(Tab tab) {
                refreshTabState();
            }

            @Override
            public void onTabOpened(Tab tab, OpenReason openReason) {
            }

            private void refreshTabState() {
            }
        };
        for (TabModel tabModel : this.mTabModelSelector2.getModels()) {
            tabModel.addObserver(this.mTabObserver);
        }
        Bundle bundle = getSavedState();
        if (bundle != null && bundle.containsKey("First run is running")) {
            this.mIsFirstRunRunning = bundle.getBoolean("First run is running");
        }
    }

    /**
     * Undoes what the setup hooks registered: observers, the data manager, the download receiver,
     * the keyboard watcher and the JS download controller. The base class runs last.
     */
    @Override
    public void unregisterTabInfoProvider() {
        if (this.mOverviewController != null) {
            this.mOverviewController.removeObserver(this);
        }
        if (this.mTabCreationObserver != null) {
            this.mTabCreationObserver.detachObservers();
            this.mTabCreationObserver = null;
        }
        // mTabObserver is set only in onDeferredInit, after mTabModelSelector2 exists, so this
        // guard also keeps the selector loop from running before setup.
        if (this.mTabObserver != null) {
            for (TabModel removeObserver : this.mTabModelSelector2.getModels()) {
                removeObserver.removeObserver(this.mTabObserver);
            }
        }
        BrowserDataManager.getInstance().release(this);
        unregisterDownloadReceiver();
        // A chooser that is still open is answered with RESULT_CANCELED and no data, so the page's
        // file callback does not stay unanswered after the activity goes away.
        if (!(this.mFileChooserHandler == null || this.mFileChooserHandler.isFinished())) {
            this.mFileChooserHandler.onResult(RESULT_CANCELED, null);
            this.mFileChooserHandler = null;
        }
        SoftKeyboardWatcher.detach();
        JsDownloadController.getInstance().release();
        super.unregisterTabInfoProvider();
    }

    /**
     * Restores the bottom bar unless toolbarController reports mode 3, in which case the bar is
     * left as it is. It also hides the quick input view, which is null before the tab UI exists.
     */
    @Override
    public void onKeyboardHidden() {
        boolean isFullscreen;
        if (this.toolbarController == null || this.toolbarController.getMode() != 3) {
            isFullscreen = false;
        } else {
            isFullscreen = true;
        }
        if (!(this.getBottomBarLayout() == null || isFullscreen)) {
            this.getBottomBarLayout().setVisibility(View.VISIBLE);
        }
        if (getQuickInputView() != null) {
            getQuickInputView().setShown(false);
        }
    }

    /**
     * Both arguments are ignored; the toolbar is simply put back into NORMAL mode.
     */
    @Override
    public void resetToolbarState(boolean anim, boolean animShake) {
        getToolbarPhone().setMode(ToolbarPhone.Mode.NORMAL);
    }

    /**
     * restoreTabState may finish the activity. In that case the receiver, the download listener
     * and the incognito broadcast are all skipped, which is why unregisterDownloadReceiver checks
     * for null.
     */
    @Override
    public void onFirstDraw() {
        super.onFirstDraw();
        restoreTabState(getSavedState());
        if (!isFinishing()) {
            mContentView = findViewById(android.R.id.content);
            mToolbarContainer = findViewById(R.id.toolbar_container);
            registerDownloadReceiver();
            WebViewManager.setDownloadListener(this.mDownloadListener);
            ObserverManager.getCallBackInterface(IIncognitoChanged.class).onIncognitoChanged(isIncognito());
        }
    }

    /**
     * The exit item is always consumed. The menu is dismissed only when the activity is not
     * initialized or the current model still has tabs.
     */
    @Override
    public boolean onMenuItemSelected(int menuItem, boolean menuItemData) {
        getCurrentTab();
        if (menuItem == R.id.exit_id) {
            if (!isInitialized() || getTabModel().getCount() != 0) {
                menuController.dismissMenu(true);
            }
            return true;
        }
        return super.onMenuItemSelected(menuItem, menuItemData);
    }

    /**
     * Mirrors onKeyboardHidden: the bottom bar is removed from layout and the quick input view is
     * shown.
     */
    @Override
    public void onKeyboardShown() {
        if (this.getBottomBarLayout() != null) {
            this.getBottomBarLayout().setVisibility(View.GONE);
        }
        if (this.getQuickInputView() != null) {
            this.getQuickInputView().setShown(true);
        }
    }

    /**
     * The base class sends resolved launches to this callback.
     */
    @Override
    protected LauncherHelper.Callbacks createBrowserCallback() {
        return new TabUrlCallback();
    }

    /**
     * KeyRouter's answer has three states: null means it did not handle the event, so the event
     * goes to the base class; otherwise its boolean is returned as is.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Boolean dispatchIfHandled = KeyRouter.dispatchIfHandled(keyEvent, this, this.mTabUiInitialized);
        return dispatchIfHandled != null ? dispatchIfHandled.booleanValue() : super.dispatchKeyEvent(keyEvent);
    }

    /**
     * The privacy resubmission waits until the main looper is idle, so it does not compete with
     * startup work.
     */
    @Override
    public void onPostStart() {
        super.onPostStart();
        BrowserDataManager.getInstance().init(this);
        AdblockPlusHelper.getInstance().ensureLoaded(this);
        runWhenIdle(new Runnable() {
            @Override
            public void run() {
                PrivacyManager.getInstance().resubmitIfApproved();
            }
        });
    }

    @Override
    protected void onPreInit() {
    }

    /**
     * The argument is ignored; dark status bar mode is switched off on every call.
     */
    @Override
    public void applyStatusBar(boolean isBrightness) {
        StatusBarUtils.setStatusBarDarkMode(this, false);
    }

    /**
     * Returns null until the tab UI is built. The keyboard callbacks null-check the result for
     * this reason.
     */
    @Override
    public QuickInputView getQuickInputView() {
        if (!this.mTabUiInitialized) {
            return null;
        }
        return super.getQuickInputView();
    }

    // A second back press within three seconds exits the browser.
    public void handleDoubleBackExit() {
        // For example, a first press at t=1000 stores 1000 and shows the toast. A second press at
        // 3500 is 2500 ms later, which is within 3000, so the browser exits. A second press at
        // 5000 instead is 4000 ms later, so the timer restarts at 5000 and the toast shows again.
        if (this.mLastBackPressTime == 0) {
            this.mLastBackPressTime = System.currentTimeMillis();
            SafeToast.makeText(getApplicationContext(), R.string.exit_on_back, Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() - this.mLastBackPressTime <= 3000) {
            this.menuController.exitBrowser();
        } else {
            this.mLastBackPressTime = System.currentTimeMillis();
            SafeToast.makeText(getApplicationContext(), R.string.exit_on_back, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First-run and sign-in checks run before the tab UI is built. After setupTabUi the selector
     * is told the layout is ready, the soft keyboard watcher is attached, stored downloads are
     * loaded and then resumed, and the base class is called last.
     */
    @Override
    public void onLayoutReady() {
        checkFirstRun();
        refreshSignIn();
        setupTabUi();
        this.mTabModelSelector2.onLayoutReady();
        getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
        SoftKeyboardWatcher.attach(this, this, new SoftKeyboardWatcher.WebViewProvider() {
            @Override
            public WebView getWebView() {
                // A WebView is returned only when the current tab shows page content rather than
                // its home view. The cast expects that view to be a WebView.
                if (ChromeTabbedActivity.this.getCurrentTab() != null && !ChromeTabbedActivity.this.getCurrentTab().isHomeViewShown() && ChromeTabbedActivity.this.getCurrentTab().getCurrentView() != null) {
                    return (WebView) ChromeTabbedActivity.this.getCurrentTab().getCurrentView();
                }
                return null;
            }
        });
        DownloadManager2.getInstance().loadTasks();
        DownloadManager2.getInstance().resumeTasks();
        UserCenterRequest.getInstance().loadUserCenter();
        super.onLayoutReady();
    }

    /**
     * The cast throws ClassCastException if the base class ever returns another creator type.
     */
    public ChromeTabCreator getTabLauncher() {
        return (ChromeTabCreator) super.getCurrentTabCreator();
    }

    @Override
    public ChromeTabCreator getTabCreator(boolean incognito) {
        return (ChromeTabCreator) super.getTabCreator(incognito);
    }

    /**
     * The selector's onActivityPaused is called before the base class handles onBrowserReady.
     */
    @Override
    public void onBrowserReady() {
        this.mTabModelSelector2.onActivityPaused();
        super.onBrowserReady();
    }

    /**
     * Does nothing unless the overview is actually visible. It then hides it with animation and
     * runs onInitSecondary.
     */
    protected void hideOverviewIfVisible() {
        if (mOverviewController != null) {
            if (mOverviewController.isOverviewVisible()) {
                mOverviewController.hideOverview(true);
                onInitSecondary();
            }
        }
    }

    /**
     * hasTabs is true when the activity is not yet initialized or the current model has at least
     * one tab. KeyRouter receives that value; anything it does not handle falls through to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!this.mTabUiInitialized) {
            return super.onKeyDown(keyCode, event);
        }
        boolean hasTabs = !isInitialized() || getTabModel().getCount() != 0;
        if (KeyRouter.handleKeyDown(event, this, hasTabs, true)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The time is recorded and the intent stored before the base class handles it. Tabs created
     * for this intent then get the new time, and later getIntent calls, such as in reportAppStart,
     * see the new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        this.mLastIntentTime = SystemClock.uptimeMillis();
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * These keys are the ones read back in restoreTabState and onDeferredInit. Fragment state is
     * replaced with null so the framework finds nothing to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_incognito_selected", getTabModel().isIncognito());
        outState.putBoolean("First run is running", this.mIsFirstRunRunning);
        outState.putInt("window_index", SlotManager.getInstance().findSlotIndex(this));
        outState.putParcelable("android:support:fragments", null);
        outState.putParcelable("android:fragments", null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * The saved tab state and the tab id counter are loaded before any intent is resolved. An
     * outside intent is resolved only on a cold start or during first run, and only if it is not
     * an internal intent. For example, a cold start with no saved tabs and no resolved intent
     * leaves mHasExistingTabs false, so the home page opens. A resolved VIEW intent sets appendNew
     * to false, so restoreTabs appends no extra tab and no home page opens.
     */
    @Override
    public void onSecondaryInit() {
        super.onSecondaryInit();
        Intent intent = getIntent();
        this.mTabModelSelector2.loadState();
        this.mTabModelSelector2.syncTabIdCounter();
        this.mHasExternalIntent = false;
        if ((this.mIsFirstRunRunning || getSavedState() == null) && intent != null && !intentHandler.isInternalIntent(this, intent)) {
            this.mHasExternalIntent = intentHandler.resolveIntent(this, intent);
        }
        this.mHasExistingTabs = getTabModel().getCount() > 0 || this.mTabModelSelector2.getModelSize() > 0 || this.mHasExternalIntent;
        boolean appendNew = !this.mHasExternalIntent;
        this.mTabModelSelector2.restoreTabs(appendNew);
        // Read as: no existing tabs, or a new tab was requested but every model is still empty
        // after the restore.
        if (!this.mHasExistingTabs || appendNew && getTabModelSelector().getTotalTabCount() == 0) {
            openHomePage();
        }
    }

    /**
     * Clears the saved state, then reports the launch source of the current intent, which
     * onNewIntent may have replaced.
     */
    @Override
    public void onResumeDelayed() {
        super.onResumeDelayed();
        clearSavedState();
        reportAppStart(getIntent());
    }

    /**
     * The incognito state is broadcast again on leaving the overview, just as onFirstDraw does at
     * start.
     */
    @Override
    public void onOverviewHidden() {
        this.mOverviewController.onOverviewHidden();
        ObserverManager.getCallBackInterface(IIncognitoChanged.class).onIncognitoChanged(isIncognito());
    }

    /**
     * Returning true means the back press was consumed. Checks run in order: hide the overview,
     * let swipe handling take it, let the toolbar go back in navigation, and then decide what to
     * do with the tab. Tabs from the menu or overview on a help URL are closed.
     */
    @Override
    public boolean shouldInterceptBack() {
        if (!this.mTabUiInitialized) {
            return false;
        }
        final Tab currentTab = getCurrentTab();
        if (currentTab == null) {
            Log.i("ChromeTabbedActivity", "handleBackPressed() - currentTab is null");
            return false;
        } else if (this.mOverviewController.isOverviewVisible() && !isInitialized()) {
            this.mOverviewController.hideOverview(true);
            Log.i("ChromeTabbedActivity", "handleBackPressed() - hide overview");
            return true;
        } else if (shouldHandleSwipe()) {
            Log.i("ChromeTabbedActivity", "handleBackPressed() - exit fullscreen");
            return true;
        } else if (getToolbarManager().handleBackPress()) {
            Log.i("ChromeTabbedActivity", "handleBackPressed() - moving back in navigation");
            return true;
        } else {
            Log.i("ChromeTabbedActivity", "handleBackPressed() - no back stack");
            final OpenReason openType = currentTab.getOpenType();
            final String appId = currentTab.getAppId();
            int parentId = currentTab.getParentId();
            boolean hasHelpUrl = currentTab.getUrl().startsWith("https://support.google.com/chrome/");
            if (openType == OpenReason.FROM_MENU_OR_OVERVIEW && hasHelpUrl) {
                getTabModel().closeTab(currentTab);
                Log.i("ChromeTabbedActivity", "handleBackPressed() - help url");
                return true;
            }
            boolean isCustomTab = currentTab.isCustomTab();
            // Only tabs opened by links, long presses, or external apps as custom tabs are closed
            // on back. A restored tab counts only when it has a parent, meaning parentId is not
            // -1. For example, a non-custom tab opened by an external app gets false and falls to
            // the double-back exit.
            boolean closeOnBack = openType == OpenReason.FROM_LINK || (openType == OpenReason.FROM_EXTERNAL_APP && isCustomTab) || openType == OpenReason.FROM_LONGPRESS_FOREGROUND || openType == OpenReason.FROM_LONGPRESS_BACKGROUND || (openType == OpenReason.FROM_RESTORE && parentId != -1);
            // Tabs opened by another app send the user back to that app.
            boolean stayInApp = closeOnBack && (openType != OpenReason.FROM_EXTERNAL_APP || TextUtils.equals(appId, getPackageName()) || LauncherHelper.isKnownPackage(appId));
            // When closeOnBack is true but stayInApp is false, the tab came from an external app
            // whose id is neither this package nor a known one.
            if (!stayInApp) {
                if (!closeOnBack) {
                    handleDoubleBackExit();
                    return true;
                }
                Log.i("ChromeTabbedActivity", "handleBackPressed() - moveTaskToBack");
                // A failure to move the task back is printed and ignored, so the delayed removal
                // still runs.
                try {
                    moveTaskToBack(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removal is delayed by 500 ms so it happens after the task has moved back.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTabModel().removeTab(currentTab, false, true, false);
                        // The browser exits only when no tabs are left in any model and the
                        // removed tab came from an unknown external app.
                        if (getTabModelSelector().getTotalTabCount() <= 0 && openType == OpenReason.FROM_EXTERNAL_APP && !TextUtils.equals(appId, getPackageName()) && !LauncherHelper.isKnownPackage(appId)) {
                            menuController.exitBrowser();
                        }
                    }
                }, 500);
            } else if (closeOnBack) {
                // The last tab in the model is not removed. The double-back exit is used instead,
                // so the model never becomes empty this way.
                if (getTabModel().getCount() == 1) {
                    handleDoubleBackExit();
                } else {
                    getTabModel().removeTab(currentTab, true, false, false);
                }
            }
            return true;
        }
    }

    /**
     * Every intent is accepted here; filtering is left to the base class's resolution.
     */
    @Override
    public boolean shouldHandleIntent(Intent intent) {
        return true;
    }

    @Override
    public void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
    }

    /**
     * The parallax toolbar and the container layouts are supplied to the base class through these
     * getters.
     */
    @Override
    protected int getToolbarLayoutId() {
        return R.layout.toolbar_controller_parallax;
    }

    @Override
    protected int getToolbarContainerLayoutId() {
        return R.layout.toolbar_container_parallax;
    }

    /**
     * Does nothing before Lollipop, and the callback is then never invoked. The handler is created
     * only after the CAMERA and WRITE_EXTERNAL_STORAGE permissions are granted.
     * handleActivityResult passes request code 4 results to this handler.
     */
    public void openFileChooser(final ValueCallback<Uri[]> callback, final WebChromeClient.FileChooserParams params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PermissionUtils.requestPermissionsWithToast(this, getPermissionHandler(), new Runnable() {
                @Override
                public void run() {
                    mFileChooserHandler = new FileChooserHandler(ChromeTabbedActivity.this);
                    mFileChooserHandler.showChooser(callback, params);
                }
            },  "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * The selector's onActivityStopped is called after the base class, and the current tab, if
     * any, is unhidden.
     */
    @Override
    public void onSettled() {
        super.onSettled();
        this.mTabModelSelector2.onActivityStopped();
        if (this.getCurrentTab() != null) {
            this.getCurrentTab().setHidden(false);
        }
    }

    /**
     * WebView focus is cleared before the animated show, and the show happens only if the overview
     * is currently hidden.
     */
    protected void showOverviewMode() {
        if (this.mOverviewController != null) {
            if (!this.mOverviewController.isOverviewVisible()) {
                clearWebViewFocus();
                this.mOverviewController.showOverview(true);
            }
        }
    }

    @Override
    public void onLateInit() {
        super.onLateInit();
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        // Before Lollipop, an intent relaunched from recents has its data URI removed, so the old
        // URL is not handled again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && this.getIntent().getData() != null && (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            this.getIntent().setData(null);
        }
    }

    /**
     * The base class gets first chance. Request 4 is consumed even when no chooser handler exists.
     * Request 101 clears the first-run flag. If it returns OK, sign-in is refreshed. If it is
     * cancelled with data, all tabs are closed and the activity finishes. If it is cancelled
     * without data, checkFirstRun runs again. Any other code returns false.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (super.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        } else {
            switch (requestCode) {
                case 4:
                    if (this.mFileChooserHandler != null) {
                        this.mFileChooserHandler.onResult(resultCode, data);
                    }
                    return true;
                case 101:
                    this.mIsFirstRunRunning = false;
                    if (resultCode == RESULT_OK) {
                        this.refreshSignIn();
                        return true;
                    } else if (data != null) {
                        this.getTabModelSelector().closeAllTabs(true);
                        this.finish();
                        return true;
                    } else {
                        this.checkFirstRun();
                        return true;
                    }
                default:
                    return false;
            }
        }
    }

    @Override
    public void onOverviewShown() {
    }

    /**
     * False until setupTabUi has created the controller.
     */
    @Override
    public boolean isOverviewVisible() {
        return this.mOverviewController != null && this.mOverviewController.isOverviewVisible();
    }

    @Override
    public void onLayoutChanged() {
    }

    @Override
    protected int getBottomBarLayoutId() {
        return R.layout.bottom_bar_layout;
    }

    /**
     * Receives launches already resolved by LauncherHelper and maps each to a tab action in this
     * activity.
     */
    private class TabUrlCallback implements LauncherHelper.Callbacks {
        private TabUrlCallback() {
        }

        /**
         * The raw input is normalized with smartUrlFilter, and nothing happens if the input is
         * null or the result is empty. The raw input is added to history only outside incognito.
         * Input matching a URL pattern opens the normalized URL; anything else goes to the search
         * engine.
         */
        @Override
        public void onSearch(String url, String id) {
            if (url != null) {
                String normalUrl = UrlUtils.smartUrlFilter(url, true);
                if (!TextUtils.isEmpty(normalUrl)) {
                    String filterUrl;
                    if (!ChromeTabbedActivity.this.mTabModelSelector2.isIncognitoSelected()) {
                        HistoryStore.addEntry(ChromeTabbedActivity.this.getApplicationContext(), url);
                    }
                    // Only the first 127 characters are matched. For example, a 300-character
                    // normalized string is tested on characters 0 to 126, but the full normalized
                    // URL is opened if it matches.
                    if (normalUrl.length() > 127) {
                        filterUrl = normalUrl.substring(0, 127);
                    } else {
                        filterUrl = normalUrl;
                    }
                    if (Patterns.WEB_URL.matcher(filterUrl).matches() || UrlUtils.URL_PATTERN.matcher(filterUrl).matches()) {
                        ChromeTabbedActivity.this.openUrlInTab(normalUrl, null, null, id, true, null);
                    } else {
                        // Anything else is searched for with the chosen engine.
                        String searchUrl = BrowserPreferences.getInstance().getSearchEngineInstance().getSearchUrl(url.trim());
                        if (searchUrl != null) {
                            ChromeTabbedActivity.this.openUrlInTab(searchUrl, null, null, id, true, null);
                        }
                    }
                }
            }
        }

        /**
         * Each launch target picks a tab. CLOBBER navigates the current tab or opens a new one if
         * there is none. The URL-reuse target selects a tab with that URL. The app-id reuse target
         * opens with afterAttach false. OPEN_NEW opens with afterAttach true. The incognito target
         * uses the incognito creator. BRING_TAB_TO_FRONT selects a tab by id in either model.
         */
        @Override
        public void onOpenLink(String url, String urlReferer, String urlHeaders, LauncherHelper.LaunchTarget openPolicy, String applicationId, int targetTabId, boolean retargetedWebviewUrlLoad, Intent intent) {
            TabModel tabModel = ChromeTabbedActivity.this.getTabModel();
            switch (openPolicy) {
                case CLOBBER_CURRENT_TAB:
                    Tab currentTab = ChromeTabbedActivity.this.getCurrentTab();
                    if (currentTab != null) {
                        currentTab.getIntentCache().handleIntent(intent);
                        // The load carries the intent receive time and retarget flag, and the
                        // current tab's intent cache sees the intent before navigating.
                        LoadUrlParams request = new LoadUrlParams(url, 134217728);
                        request.setIntentReceivedTime(ChromeTabbedActivity.this.mLastIntentTime);
                        request.setRetargeted(retargetedWebviewUrlLoad);
                        currentTab.navigate(request);
                        break;
                    }
                    ChromeTabbedActivity.this.openUrlInTab(url, urlReferer, urlHeaders, applicationId, true, intent);
                    break;
                case REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB:
                    ChromeTabbedActivity.this.mTabModelSelector2.openUrl(url);
                    // When getTabAt gives null for the found index, a new tab is opened instead.
                    // Otherwise the matching tab is selected and hide is called on it.
                    int matchingIndex = TabUtils.findTabIndex(tabModel, url);
                    Tab tab = tabModel.getTabAt(matchingIndex);
                    if (tab == null) {
                        ChromeTabbedActivity.this.openUrlInTab(url, urlReferer, urlHeaders, applicationId, true, intent);
                        break;
                    }
                    TabUtils.selectTabAt(tabModel, matchingIndex);
                    tab.hide();
                    break;
                case REUSE_APP_ID_MATCHING_TAB_ELSE_NEW_TAB:
                    ChromeTabbedActivity.this.openUrlInTab(url, urlReferer, urlHeaders, applicationId, false, intent);
                    break;
                case OPEN_NEW_TAB:
                    ChromeTabbedActivity.this.openUrlInTab(url, urlReferer, urlHeaders, applicationId, true, intent);
                    break;
                case OPEN_NEW_INCOGNITO_TAB:
                    // A null URL or the new-tab page URL opens an incognito new-tab page. It is
                    // marked as opened from the menu for this app's own id and from an external
                    // app otherwise, which changes later back handling.
                    if (url == null || url.equals("mi-native://newtab/?tabIdx=2")) {
                        if (TextUtils.equals(applicationId, getPackageName())) {
                            ChromeTabbedActivity.this.getTabCreator(true).createTabForUrl("mi-native://newtab/?tabIdx=2", OpenReason.FROM_MENU_OR_OVERVIEW);
                            break;
                        }
                        ChromeTabbedActivity.this.getTabCreator(true).createTabForUrl("mi-native://newtab/?tabIdx=2", OpenReason.FROM_EXTERNAL_APP);
                        break;
                    } else if (TextUtils.equals(applicationId, getPackageName())) {
                        ChromeTabbedActivity.this.getTabCreator(true).createTabWithIntent(url, OpenReason.FROM_LINK, intent, ChromeTabbedActivity.this.mLastIntentTime);
                        break;
                    } else {
                        ChromeTabbedActivity.this.getTabCreator(true).openExternalUrl(url, urlReferer, urlHeaders, applicationId, true, intent, ChromeTabbedActivity.this.mLastIntentTime);
                        break;
                    }
                case BRING_TAB_TO_FRONT:
                    ChromeTabbedActivity.this.mTabModelSelector2.switchToTab(targetTabId);
                    // The current model is searched first. If the id is missing there, the other
                    // model is searched, and when the tab is found that model is selected before
                    // the tab. An id found in neither model selects nothing.
                    int indexFound = TabUtils.indexOfTabId(tabModel, targetTabId);
                    if (indexFound == -1) {
                        TabModel incognitoTabModel = ChromeTabbedActivity.this.getTabModelSelector().getModel(!tabModel.isIncognito());
                        int incognitoIndexFound = TabUtils.indexOfTabId(incognitoTabModel, targetTabId);
                        if (incognitoIndexFound != -1) {
                            ChromeTabbedActivity.this.getTabModelSelector().selectModel(incognitoTabModel.isIncognito());
                            TabUtils.selectTabAt(incognitoTabModel, incognitoIndexFound);
                        }
                        break;
                    }
                    TabUtils.selectTabAt(tabModel, indexFound);
                    break;
            }
            // The menu is dismissed without animation after every launch target, including ones
            // with no matching case.
            ChromeTabbedActivity.this.menuController.dismissMenu(false);
        }
    }
}
