/*
 * Keeps the browser's user settings in the default SharedPreferences and pushes them onto every
 * registered WebView. A lazily created singleton listens to both the default store and the
 * kv_prefs store. A change to a watched key reapplies the cookie policy and WebSettings to all
 * live WebViews, which are held as weak references and pruned once collected. Other keys trigger a
 * search-engine reload, a bandwidth re-check, a night-mode update, a fullscreen domain reload or a
 * sync. Static state (client channel, OEM flag, external search mode) decides which stored engine
 * name is read. WebViews get settings only after addWebView, and image saving takes effect only
 * after updateNetworkState computes it.
 */
package com.miui.org.chromium.chrome.browser;

import miui.globalbrowser.common_business.provider.interfaces.ToggleService;
import miui.globalbrowser.common_business.provider.interfaces.ToggleStateListener;
import com.miui.org.chromium.chrome.R;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miui.org.chromium.chrome.browser.bookmark.util.BookmarkHelper;
import com.miui.org.chromium.chrome.browser.bookmark.provider.BookmarkProvider;
import com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark.BookmarkSyncManager;
import com.miui.org.chromium.chrome.browser.bookmark.sync.history.HistorySyncManager;
import com.miui.org.chromium.chrome.browser.external.FullscreenUrlChecker;
import com.miui.org.chromium.chrome.browser.external.VideoPlayerManager;
import com.miui.org.chromium.chrome.browser.menu.NightModeUpdater;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.HistoryStore;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.search.SearchEngine;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;
import com.miui.org.chromium.chrome.browser.search.SearchEngineObserver;
import com.miui.org.chromium.chrome.browser.search.SearchEngines;
import com.miui.org.chromium.chrome.browser.translate.TranslateUtils;
import com.miui.org.chromium.chrome.browser.webview.MiWebView;
import com.miui.org.chromium.chrome.browser.webview.WebViewManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.system.DeviceFlags;
import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.page.CurrentPageHelper;
import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.intent.ConfigListener;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.VisitedUrls;

public class BrowserPreferences implements SharedPreferences.OnSharedPreferenceChangeListener, ConfigListener {

    private static final String TAG = BrowserPreferences.class.getName();
    /**
     * When this key is absent, getHomepage returns DEFAULT_HOME_PAGE, and isNewTabHomepage is true
     * only while the stored page equals that default.
     */
    private static final String PREF_HOME_PAGE = "homepage";
    private static final String DEFAULT_HOME_PAGE = "mi-native://newtab/?tabIdx=2";
    private static final String PREF_ENABLE_JAVA_SCRIPT = "enable_javascript";
    /**
     * Text zoom is stored as a percentage string; getTextZoom parses it, and isDefaultTextZoom
     * compares against the default "100".
     */
    private static final String PREF_FONTSIZE = "pref_text_zoom_size";
    private static final String DEFAULT_TEXT_SIZE = "100";
    private static final String PREF_WIDE_VIEWPORT = "wide_viewport";
    private static final String PREF_LOAD_PAGE = "load_page";
    private static final String PREF_FORCE_USERSCALABLE = "force_userscalable";
    private static final String PREF_AUTOFIT_PAGES = "autofit_pages";
    private static final String PREF_BLOCK_POPUP_WINDOWS = "block_popup_windows";
    private static final String PREF_ENABLE_ACCESSIBILITY = "enable_accessibility";
    private static final String PREF_SAVE_FORMDATA = "save_formdata";
    private static final String PREF_ENABLE_NIGHT_READ = "enable_night_read_mode";
    private static final String PREF_QUICK_INPUT_TOGGLE = "quick_input_toggle";
    /**
     * The user agent type is kept as a decimal string, written by setUserAgentType and parsed back
     * by getUserAgentType.
     */
    private static final String PREF_USER_AGENT = "user_agent";
    private static final String PREF_RECOMMEND_FOR_YOU = "card_setting_recommend_for_you";
    private static final String PREF_ENABLE_ADBLOCK = "enable_adblock";
    private static final String PREF_ENABLE_ADBLOCK_NOTIFICATION = "enable_adblock_notification";
    private static final String PREF_ACCEPT_COOKIES = "accept_cookies";
    private static final String PREF_ACCEPT_COOKIES_STATUS = "accept_cookies_status";
    /**
     * getSearchEngineName reads the external key only in external search mode, and setSearchEngine
     * writes the same name to both keys so they agree.
     */
    private static final String PREF_SEARCH_ENGINE = "search_engine";
    private static final String PREF_EXTERNAL_SEARCH_ENGINE = "external_search_engine";
    private static final String PREF_SEARCH_ENGINE_MODIFIED = "search_engine_modified";
    private static final String PREF_NAVSCREEN_LAYOUTSTATE = "navscreen_layoutstate";
    private static final String PREF_PRIVACY_AUTHORIZATION = "privacy_authorization";
    private static final String PREF_BOOKMARK_LAST_UPDATE_TIME = "bookmark_last_update_time";
    private static final String PREF_HISTORY_LAST_UPDATE_TIME = "history_last_update_time";
    private static final String PREF_READER_TEXT_SIZE = "reader_text_size";
    private static final String PREF_CLEAR_CACHE_FOR_EXIT = "clear_cache_for_exit_enabled";
    private static final String PREF_CLEAR_HISTORY_FOR_EXIT = "clear_history_for_exit_enabled";
    private static final String PREF_ENABLE_NOTIFICATIONS = "enable_notifications";
    private static final String PREF_ENABLE_INCOGNITO_MODE = "enable_incognito_mode";
    private static final String PREF_DEFAULT_TRANSLATE_LANGUAGE = "pref_default_translate_language";
    private static final String PREF_IS_USE_DEFAULT_DOWNLOAD_PATH = "is_use_default_download_path";
    private static final String PREF_DEFAULT_DOWNLOAD_PATH = "default_download_path";
    private static final String PREF_USE_SANDBOX_DOMAIN = "use_sandbox_domain";
    private static final String PREF_IMPROVE_PERFORMANCE = "pref_improve_performance";
    private static final String PREF_SHOW_SECURITY_WARNINGS = "show_security_warnings";
    private static final String PREF_IS_USE_SAVE_BANDWIDTH_MODE = "is_use_save_bandwidth_mode";
    private static final String PREF_CONFIRM_FOR_EXIT = "confirm_for_exit_enabled";
    private static final String PREF_ACCEPT_THIRD_PARTY_COOKIES = "accept_third_party_cookies";
    /**
     * This is stored as a block flag that defaults to true. The incognito accessor and setter
     * invert it, so incognito refuses third-party cookies until the user enables them.
     */
    private static final String PREF_BLOCK_THIRD_PARTY_IN_INCOGNITO = "block_third_party_cookies_in_incognito_mode";
    private static final String PREF_RECOMMENDATION_APP_QUICKLINK = "recommendation_app_quicklink";
    private static final String PREF_ENHANCED_INCOGNITO_MODE = "enhanced_incognito_mode";
    private static final String PREF_DEFAULT_SHOW_INCOGNITO = "default_show_incognito";
    private static final String PREF_JS_DOWNLOADER = "js_downloader_enabled";
    private static final String PREF_WEB_FULL_SCREEN_ENABLED = "web_full_screen_enabled";
    private static final String PREF_SMALL_SCREEN = "small_screen";
    private static final String PREF_LAST_TIME_LAUNCH_FROM_NAVSCREEN = "last_time_launch_from_navscreen";
    private static final String PREF_NORMAL_LAYOUT = "normal_layout";
    private static final String PREF_HTTPS_ENCRYPT_ENABLE = "https_encrypt_enable";
    /**
     * A change to this key reloads the fullscreen domain list through onSharedPreferenceChanged.
     */
    private static final String PREF_FULLSCREEN_HOST_WHITE_LIST = "pref_fullscreen_host_white_list";
    /**
     * These sync switches live in the kv_prefs store; a change to either starts the matching sync,
     * but only when the switch reads on.
     */
    private static final String PREF_SWITCH_SYNC_BOOKMARK = "switch_sync_bookmark";
    private static final String PREF_SWITCH_SYNC_HISTORY = "switch_sync_history";

    /**
     * Optional. It is told to update night mode whenever the night-read key changes, and is
     * skipped while null.
     */
    private NightModeUpdater menuListener;

    //search engines
    private static final String ENGINE_GOOGLE = "google";

    private static final String PREF_ENABLE_CLOUD_SPEEDUP = "enable_cloud_speedup";

    /**
     * Holds the millisecond time that recordBootTime last saved.
     */
    private static final String PREF_BOOT_TIME = "key_boot_time";
    /**
     * -1 until recordBootTime first runs. After that it holds the whole days between that call and
     * the previously saved time, never below 0.
     */
    public static int daysSinceBoot = -1;

    /**
     * Chooses which stored engine key getSearchEngineName and getRawSearchEngine read.
     */
    private static boolean externalSearchMode;

    /**
     * Placeholder in the client id base that is replaced by the device's country code.
     */
    private static final String LOCALE_PLACEHOLDER = "{country}";

    /**
     * The Google client id base read from the system properties.
     */
    private static String clientChannel;

    /**
     * Set by detectClientChannel; while true, getSearchEngineName returns the fallback engine
     * whatever is stored.
     */
    private static boolean isOemChannel;

    /**
     * While true, getSearchEngineInstance forces updateSearchEngine to rebuild and notify, even
     * when the name is unchanged.
     */
    private static boolean needsSearchEngineRefresh;

    /**
     * Cached engine object, replaced only inside updateSearchEngine.
     */
    private SearchEngine searchEngine;

    /**
     * The first call creates the instance, so AppContextHolder must already hold the application
     * context by then.
     */
    public static BrowserPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Set at the end of the constructor; waitForInit blocks until it is true.
     */
    private static boolean initialized = false;

    private SharedPreferences prefs;

    private Context appContext;

    /**
     * Both colors are read once at construction; applyWebSettings paints each WebView with one or
     * the other according to night-read mode.
     */
    private int dayBackgroundColor;
    private int nightBackgroundColor;

    /**
     * Weak references let registered WebViews be garbage collected; refreshAllWebViews drops
     * cleared entries. The list itself is the lock used when adding and refreshing.
     */
    private LinkedList<WeakReference<WebView>> webViews;
    /**
     * True until the cookie policy is first applied, so the first addWebView sets it before any
     * view is configured.
     */
    private boolean needsCookieSetup = true;
    /**
     * The effective image-saving state, computed by updateNetworkState; while true, WebViews
     * neither load images automatically nor fetch them from the network.
     */
    private boolean bandwidthSaveActive = false;
    /**
     * Initializes WebViews and supplies user agent strings; it is assigned last in the
     * constructor.
     */
    private VideoPlayerManager webSettingsHelper;

    /**
     * Returns the stored language when it is non-empty; otherwise "en" if English is the default,
     * else AppConstants.LANGUAGE.
     */
    public static String getLanguage() {
        String language = getInstance().getString(AppConstants.KEY_LANGUAGE);
        if (!TextUtils.isEmpty(language)) {
            return language;
        }
        return AppConstants.isEnglishDefault() ? "en" : AppConstants.LANGUAGE;
    }

    public static void setSyncEnabled(boolean enable) {
    }

    /**
     * Writes through the singleton, so calling this creates the instance if it does not exist yet.
     */
    public static void setLastTimeLaunchFromNavScreen(boolean fromNavScreen) {
        getInstance().prefs.edit().putBoolean(PREF_LAST_TIME_LAUNCH_FROM_NAVSCREEN, fromNavScreen).apply();
    }

    /**
     * Acts only on API 28 and later with a non-empty suffix; the platform requires this call
     * before the process first uses a WebView and throws otherwise.
     */
    public static void setDataDirectorySuffix(String dataDirectorySuffix) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(dataDirectorySuffix)) {
            android.webkit.WebView.setDataDirectorySuffix(dataDirectorySuffix);
        }
    }

    public static String getClientChannel() {
        return clientChannel;
    }


    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static final class SingletonHolder {
        private static final BrowserPreferences INSTANCE = new BrowserPreferences(AppContextHolder.getAppContext());
    }

    /**
     * A missing key gives an empty string, which getLanguage treats as unset.
     */
    private String getString(String key) {
        return prefs.getString(key, "");
    }

    public static boolean isDefaultTextZoom(String zoomValue) {
        return DEFAULT_TEXT_SIZE.equals(zoomValue);
    }

    /**
     * Only internal builds touch the user agent profile URL, and this runs every time
     * applyCookiePolicy does.
     */
    private void initLibraries() {
        if (DeviceInfo.isInternalBuild()) {
            SystemUtil.getUserAgentProfileUrl();
        }
    }

    public static boolean needsSearchEngineRefresh() {
        return needsSearchEngineRefresh;
    }

    public static boolean isExternalSearch() {
        return externalSearchMode;
    }

    /**
     * Reads the ms client id base property and falls back to the plain one when it is empty, then
     * replaces {country} with the default locale's country; for example "a-{country}" on a device
     * set to country "IN" becomes "a-IN". The OEM flag is set only when the result exactly equals
     * one of the two listed values and the provider reports isGoogleDivide. Otherwise the flag is
     * reset to false, so a later call can clear it.
     */
    public static void detectClientChannel(Context context) {
        clientChannel = SystemUtil.getSystemProperty("ro.com.google.clientidbase.ms", "");
        if (TextUtils.isEmpty(clientChannel)) {
            clientChannel = SystemUtil.getSystemProperty("ro.com.google.clientidbase", "");
        }
        clientChannel = clientChannel.replace(BrowserPreferences.LOCALE_PLACEHOLDER, Locale.getDefault().getCountry());
        if ((TextUtils.equals(clientChannel, "android-xiaomi-rev1")
                || TextUtils.equals(clientChannel, "android-xiaomi-rev2"))
                && SearchEngineDataProvider.getInstance(context).isGoogleDivide()) {
            isOemChannel = true;
        } else {
            isOemChannel = false;
        }
    }

    public static boolean isOemChannel() {
        return isOemChannel;
    }

    /**
     * Called for changes in both the default store and the kv_prefs store. Watched keys first push
     * settings to all WebViews. After that, at most one branch below acts on the key, so the
     * night-read key gets both the refresh and the menu update.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (isWatchedKey(key)) {
            refreshAllWebViews();
        }

        if (PREF_SEARCH_ENGINE.equals(key) || PREF_EXTERNAL_SEARCH_ENGINE.equals(key)) {
            // Not forced, so observers are told only if the resolved engine name actually differs
            // from the cached one.
            updateSearchEngine(false);
        } else if (PREF_IS_USE_SAVE_BANDWIDTH_MODE.equals(key)) {
            updateNetworkState();
        } else if (PREF_ENABLE_NIGHT_READ.equals(key)) {
            if (menuListener != null) {
                menuListener.updateNightMode();
            }
        } else if (PREF_FULLSCREEN_HOST_WHITE_LIST.equals(key)) {
            FullscreenUrlChecker.getInstance().reloadDomains();
        } else if (PREF_SWITCH_SYNC_BOOKMARK.equals(key)) {
            // The switch is read back from KvPrefs, so turning it off starts nothing; only
            // switching it on starts a sync.
            if (KvPrefs.isSwitchSyncBookmark()) {
                BookmarkSyncManager.getInstance().sync();
            }
        } else if (PREF_SWITCH_SYNC_HISTORY.equals(key)) {
            if (KvPrefs.isSwitchSyncHistory()) {
                HistorySyncManager.getInstance().fullSync();
            }
        }

    }

    /**
     * Reapplies the global cookie acceptance first, then walks the list under its lock. References
     * whose WebView was collected are removed, and the remaining views get all settings again.
     */
    private void refreshAllWebViews() {
        applyCookiePolicy();
        synchronized (webViews) {
            Iterator<WeakReference<WebView>> iter = webViews.iterator();
            while (iter.hasNext()) {
                WeakReference<WebView> ref = iter.next();
                WebView webView = ref.get();
                if (webView == null) {
                    iter.remove();
                } else {
                    applyWebSettings(webView);
                }
            }
        }
    }

    /**
     * Reads every setting from the store at call time, so a view always gets the current values;
     * it runs for each new view and on every refresh.
     */
    private void applyWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(isJavaScriptEnabled());
        if (isNightReadMode()) {
            webView.setBackgroundColor(nightBackgroundColor);
        } else {
            webView.setBackgroundColor(dayBackgroundColor);
        }
        webSettings.setTextZoom(getTextZoom());
        //update algorithm
        webSettings.setLayoutAlgorithm(getLayoutAlgorithm());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(!isBlockPopups());
        // Both image switches follow bandwidthSaveActive in opposite senses: while saving,
        // automatic image loading is off and network images are blocked.
        webSettings.setLoadsImagesAutomatically(!bandwidthSaveActive);
        webSettings.setBlockNetworkImage(bandwidthSaveActive);
        webSettings.setLoadWithOverviewMode(isLoadPageEnabled());
        webSettings.setSaveFormData(isSaveFormData());
        webSettings.setUseWideViewPort(isWideViewport());
        // The user agent is chosen from the numeric type; a stored value that does not parse falls
        // back to type 0.
        webSettingsHelper.applyUserAgent(appContext, webSettings,
                getUserAgentType());
        // Third-party cookie acceptance is set per WebView, so it is applied here rather than in
        // applyCookiePolicy.
        applyThirdPartyCookies(webView);
    }

    /**
     * Linear scan of prefKeys; a null key matches nothing, because equals(null) is false.
     */
    private boolean isWatchedKey(String key) {
        for (String watched : prefKeys) {
            if (watched.equals(key)) return true;
        }
        return false;
    }

    /**
     * Keys whose change reapplies settings to every WebView. The bandwidth key is not listed,
     * because updateNetworkState refreshes only when the effective state flips.
     */
    private static final String[] prefKeys = new String[]{
            PREF_ENABLE_JAVA_SCRIPT, PREF_ENABLE_NIGHT_READ, PREF_FONTSIZE, PREF_AUTOFIT_PAGES,
            PREF_FORCE_USERSCALABLE, PREF_BLOCK_POPUP_WINDOWS, PREF_LOAD_PAGE,
            PREF_ENABLE_ACCESSIBILITY, PREF_SAVE_FORMDATA, PREF_WIDE_VIEWPORT,
            PREF_ENABLE_ADBLOCK, PREF_USER_AGENT,
            PREF_ACCEPT_COOKIES, PREF_ENABLE_CLOUD_SPEEDUP
    };

    /**
     * Uses the application context so the singleton holds no activity. SharedPreferences holds
     * listeners weakly; the static singleton keeps this listener reachable for both stores.
     */
    private BrowserPreferences(Context context) {
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        webViews = new LinkedList<WeakReference<WebView>>();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The sync switches are kept in KvPrefs' store: turning one on starts its sync from there.
        appContext.getSharedPreferences("kv_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        dayBackgroundColor = appContext.getResources().getColor(R.color.bg_color_day);
        nightBackgroundColor = appContext.getResources().getColor(R.color.bg_color_night);
        initialized = true;
        webSettingsHelper = VideoPlayerManager.getInstance();
    }

    /**
     * Waits on the class monitor until initialized is true. An interrupt is swallowed and the loop
     * waits again, so this returns only once the flag is set.
     */
    private static void waitForInit() {
        synchronized (BrowserPreferences.class) {
            while (!initialized) {
                try {
                    BrowserPreferences.class.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * The first call applies the cookie policy. Under the list lock, the helper initializes the
     * view and all settings are applied before the view is recorded, so a concurrent refresh never
     * sees a half-set-up view.
     */
    public void addWebView(WebView webView) {
        if (needsCookieSetup) {
            applyCookiePolicy();
        }
        synchronized (webViews) {
            webSettingsHelper.initWebView(appContext, webView);
            applyWebSettings(webView);
            webViews.add(new WeakReference<WebView>(webView));
        }
    }

    /**
     * Matches by identity and removes only the first match; views not in the list are ignored.
     * Collected entries are left for refreshAllWebViews to prune.
     */
    public void removeWebView(WebView webView) {
        Iterator<WeakReference<WebView>> iter = webViews.iterator();
        while (iter.hasNext()) {
            WeakReference<WebView> ref = iter.next();
            if (ref.get() == webView) {
                iter.remove();
                break;
            }
        }
    }

    public void setHomepage(String newPage) {
        prefs.edit().putString(PREF_HOME_PAGE, newPage).apply();
    }

    public void setHomepageAndNotify(String newPage) {
        prefs.edit().putString(PREF_HOME_PAGE, newPage).apply();
        appContext.getContentResolver();
    }

    public String getHomepage() {
        return prefs.getString(PREF_HOME_PAGE, DEFAULT_HOME_PAGE);
    }

    public boolean isNewTabHomepage() {
        return DEFAULT_HOME_PAGE.equals(getHomepage());
    }

    public boolean isJavaScriptEnabled() {
        return prefs.getBoolean(PREF_ENABLE_JAVA_SCRIPT, true);
    }

    /**
     * The stored choice counts only when DeviceInfo.isFeatureEnabled() is false; with the feature
     * on, this returns false whatever was saved.
     */
    public boolean isNightReadMode() {
        if (!DeviceInfo.isFeatureEnabled()) {
            return prefs.getBoolean(PREF_ENABLE_NIGHT_READ, false);
        }
        return false;
    }

    /**
     * Writing the key fires onSharedPreferenceChanged, which recolors the WebViews and updates the
     * menu; the AppCompat default night mode is set to match.
     */
    public void setNightReadMode(boolean value) {
        prefs.edit().putBoolean(PREF_ENABLE_NIGHT_READ, value).apply();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(value ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
    }

    public boolean isToggleEnabled() {
        return prefs.getBoolean(PREF_QUICK_INPUT_TOGGLE, true);
    }

    /**
     * The quick input bar's switch: kept here and told to the bars through ToggleStateListener.
     */
    public final ToggleService toggleService = new ToggleService() {
        // Flips the stored value. apply updates the in-memory store at once, so isEnabled already
        // returns the new state that the listeners receive.
        @Override
        public void toggle() {
            prefs.edit().putBoolean(PREF_QUICK_INPUT_TOGGLE, !isEnabled()).apply();
            ObserverManager.getCallBackInterface(ToggleStateListener.class).onToggleStateChanged(isEnabled());
        }

        @Override
        public boolean isEnabled() {
            return isToggleEnabled();
        }
    };

    public void setMenuListener(NightModeUpdater listener) {
        this.menuListener = listener;
    }

    /**
     * Whether the user joined the user experience program (usage data is sent only then).
     */
    public boolean isExperienceProgramEnabled() {
        return prefs.getBoolean("pref_experience_program", false);
    }

    public void setExperienceProgramEnabled(boolean enabled) {
        prefs.edit().putBoolean("pref_experience_program", enabled).apply();
    }

    /**
     * Defaults to on unless DeviceFlags.isCmCustomization is set.
     */
    public boolean isAutofitPages() {
        return prefs.getBoolean(PREF_AUTOFIT_PAGES, !DeviceFlags.isCmCustomization);
    }

    /**
     * The value is the enum name written by setReaderTextSize, defaulting to NORMAL; a name that
     * is not a TextSize constant makes valueOf throw IllegalArgumentException.
     */
    public WebSettings.TextSize getReaderTextSize() {
        String value = prefs.getString(PREF_READER_TEXT_SIZE, "NORMAL");
        return WebSettings.TextSize.valueOf(value);
    }

    public void setReaderTextSize(WebSettings.TextSize textSize) {
        prefs.edit().putString(PREF_READER_TEXT_SIZE, textSize.name()).apply();
    }

    /**
     * Parses the stored percentage, for example "120" gives 120; a non-numeric string throws
     * NumberFormatException here rather than falling back.
     */
    public int getTextZoom() {
        waitForInit();
        String zoomValue = prefs.getString(PREF_FONTSIZE, DEFAULT_TEXT_SIZE);
        return Integer.valueOf(zoomValue);
    }

    /**
     * Autofit selects NARROW_COLUMNS, otherwise NORMAL. The wide-layout branch would choose
     * SINGLE_COLUMN for a small screen, NORMAL for normal layout and NARROW_COLUMNS otherwise, but
     * isWideLayout returns false, so autofit alone decides.
     */
    public WebSettings.LayoutAlgorithm getLayoutAlgorithm() {
        WebSettings.LayoutAlgorithm normalAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
        normalAlgorithm = isAutofitPages() ? WebSettings.LayoutAlgorithm.NARROW_COLUMNS : normalAlgorithm;
        if (isWideLayout()) {
            normalAlgorithm = isSmallScreen() ? WebSettings.LayoutAlgorithm.SINGLE_COLUMN : isNormalLayout() ? WebSettings.LayoutAlgorithm.NORMAL : WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
        }
        return normalAlgorithm;
    }

    /**
     * For example "1" gives 1. A missing key gives 0, and an unparsable string is logged when
     * logging is on and also gives 0.
     */
    public int getUserAgentType() {
        try {
            int nUserAgentType = Integer.parseInt(prefs.getString(PREF_USER_AGENT, "0"));
            return nUserAgentType;
        } catch (NumberFormatException e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, e.toString() + "\n" + e.getStackTrace().toString());
            }
            return 0;
        }
    }

    public void setUserAgentType(int agentId) {
        prefs.edit().putString(PREF_USER_AGENT, String.valueOf(agentId)).apply();
    }

    public String getUserAgentString() {
        return webSettingsHelper.getUserAgent(appContext, getUserAgentType());
    }

    /**
     * Outside wide layout this is always true; the stored key is read only when isWideLayout is
     * true.
     */
    public boolean isWideViewport() {
        if (!isWideLayout()) {
            return true;
        }
        return prefs.getBoolean(PREF_WIDE_VIEWPORT, true);
    }

    public boolean isWideLayout() {
        return false;
    }

    /**
     * Like isSmallScreen, this is false outside wide layout, whatever is stored.
     */
    public boolean isNormalLayout() {
        if (!isWideLayout()) {
            return false;
        }
        return prefs.getBoolean(PREF_NORMAL_LAYOUT, false);
    }

    public boolean isSmallScreen() {
        if (!isWideLayout()) {
            return false;
        }
        return prefs.getBoolean(PREF_SMALL_SCREEN, false);
    }

    public boolean isBlockPopups() {
        return prefs.getBoolean(PREF_BLOCK_POPUP_WINDOWS, false);
    }

    public boolean isSaveFormData() {
        return prefs.getBoolean(PREF_SAVE_FORMDATA, true);
    }

    public boolean isLoadPageEnabled() {
        return prefs.getBoolean(PREF_LOAD_PAGE, true);
    }

    public boolean hasPreference(String key) {
        return prefs.contains(key);
    }

    public boolean isAcceptCookies() {
        return prefs.getBoolean(PREF_ACCEPT_COOKIES, true);
    }

    public void setAcceptCookies(boolean value) {
        prefs.edit().putBoolean(PREF_ACCEPT_COOKIES, value).apply();
    }

    public String getAcceptCookiesStatus() {
        return prefs.getString(PREF_ACCEPT_COOKIES_STATUS, "1");
    }

    public void setAcceptCookiesStatus(String value) {
        prefs.edit().putString(PREF_ACCEPT_COOKIES_STATUS, value).apply();
    }

    public boolean isAcceptThirdPartyCookies() {
        return prefs.getBoolean(PREF_ACCEPT_THIRD_PARTY_COOKIES, true);
    }

    public void setAcceptThirdPartyCookies(boolean value) {
        prefs.edit().putBoolean(PREF_ACCEPT_THIRD_PARTY_COOKIES, value).apply();
    }

    /**
     * Inverts the stored block flag, so the default (block true) makes this false.
     */
    public boolean isAcceptThirdPartyCookiesInIncognito() {
        return !prefs.getBoolean(PREF_BLOCK_THIRD_PARTY_IN_INCOGNITO, true);
    }

    public void setAcceptThirdPartyCookiesInIncognito(boolean value) {
        prefs.edit().putBoolean(PREF_BLOCK_THIRD_PARTY_IN_INCOGNITO, !value).apply();
    }

    public boolean isEnhancedIncognito() {
        return prefs.getBoolean(PREF_ENHANCED_INCOGNITO_MODE, false);
    }

    public boolean isDefaultShowIncognito() {
        return prefs.getBoolean(PREF_DEFAULT_SHOW_INCOGNITO, false);
    }

    public void setDefaultShowIncognito(boolean on) {
        prefs.edit().putBoolean(PREF_DEFAULT_SHOW_INCOGNITO, on).apply();
    }

    public boolean isIncognitoModeEnabled() {
        return prefs.getBoolean(PREF_ENABLE_INCOGNITO_MODE, false);
    }

    public void setIncognitoMode(boolean value) {
        prefs.edit().putBoolean(PREF_ENABLE_INCOGNITO_MODE, value).apply();
        updateFirebaseCollection();
    }

    /**
     * With improve-performance off, this is true. With it on, this is true only when incognito
     * mode is enabled and enhanced incognito is not: incognito on with enhanced off gives true,
     * and enhanced on gives false.
     */
    public boolean isPerformanceIncognito() {
        if (!isImprovePerformance()) return true;
        return !isIncognitoModeEnabled() || isEnhancedIncognito() ? false : true;
    }

    public boolean isShowSecurityWarnings() {
        return prefs.getBoolean(PREF_SHOW_SECURITY_WARNINGS, true);
    }

    /**
     * Below Lollipop nothing is set. Otherwise the general third-party choice applies, narrowed
     * for private-browsing views by the incognito choice. With the defaults (accept true, block in
     * incognito true), normal views accept third-party cookies and private views refuse them.
     */
    private void applyThirdPartyCookies(WebView webView) {
        if (webView == null) {
            return;
        }
        boolean enable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enable = isAcceptThirdPartyCookies();
            if (enable) {
                if (webView.isPrivateBrowsingEnabled()) {
                    enable = isAcceptThirdPartyCookiesInIncognito();
                }
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, enable);
        }
    }

    /**
     * Sets process-wide cookie acceptance from the stored value and clears needsCookieSetup so
     * addWebView does not repeat it.
     */
    private void applyCookiePolicy() {
        needsCookieSetup = false;
        CookieManager.getInstance().setAcceptCookie(isAcceptCookies());
        initLibraries();
    }

    /**
     * Reloads the engine and notifies the SearchEngineObserver callbacks when forced, when nothing
     * is cached, or when the resolved name differs from the cached engine's name. For example, a
     * cached "google" with "google" stored and force false does nothing.
     */
    private void updateSearchEngine(boolean force) {
        String newSearchEngine = getSearchEngineName();

        boolean changed = force;
        if (!changed) {
            changed = searchEngine == null || !newSearchEngine.equals(searchEngine.getName());
        }
        if (changed) {
            searchEngine = SearchEngines.getSearchEngine(appContext, newSearchEngine);
            ObserverManager.getCallBackInterface(SearchEngineObserver.class).onSearchEngineChanged();
        }
    }

    /**
     * Builds the engine lazily on first use. While the static refresh flag is set, every call
     * forces a rebuild and a notification.
     */
    public SearchEngine getSearchEngineInstance() {
        if (searchEngine == null || needsSearchEngineRefresh()) {
            updateSearchEngine(needsSearchEngineRefresh());
        }
        return searchEngine;
    }

    public boolean hasPreferenceKey(String key) {
        return prefs.contains(key);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * OEM channels always get the fallback engine. Otherwise the key follows external search mode,
     * and a missing or empty value also yields the fallback.
     */
    public String getSearchEngineName() {
        if (isOemChannel) {
            return ENGINE_GOOGLE;
        }
        String engine;
        if (isExternalSearch()) {
            engine = prefs.getString(PREF_EXTERNAL_SEARCH_ENGINE, ENGINE_GOOGLE);
        } else {
            engine = prefs.getString(PREF_SEARCH_ENGINE, ENGINE_GOOGLE);
        }
        return TextUtils.isEmpty(engine) ? ENGINE_GOOGLE : engine;
    }

    public void setSearchEngineModified(boolean modified) {
        prefs.edit().putBoolean(PREF_SEARCH_ENGINE_MODIFIED, modified).apply();
    }

    /**
     * Writes both keys, and each apply fires onSharedPreferenceChanged. Only the key matching the
     * current mode changes the resolved name, so observers see a single change.
     */
    public void setSearchEngine(String engineName) {
        prefs.edit().putString(PREF_SEARCH_ENGINE, engineName).apply();
        prefs.edit().putString(PREF_EXTERNAL_SEARCH_ENGINE, engineName).apply();
        TextUtils.isEmpty(engineName);
    }

    /**
     * Unlike getSearchEngineName, this ignores the OEM channel and returns an empty string for a
     * missing key, so callers can tell that no engine is set.
     */
    public String getRawSearchEngine() {
        return isExternalSearch() ? prefs.getString(PREF_EXTERNAL_SEARCH_ENGINE, "") : prefs.getString(PREF_SEARCH_ENGINE, "");
    }

    public boolean isSearchEngineModified() {
        return prefs.getBoolean(PREF_SEARCH_ENGINE_MODIFIED, false);
    }

    public void setRecommendForYou(boolean enable) {
        prefs.edit().putBoolean(PREF_RECOMMEND_FOR_YOU, enable).apply();
    }

    /**
     * Until the user sets a value, the default comes from remote config, so it can change with the
     * config.
     */
    public boolean isAdblockEnabled() {
        return prefs.getBoolean(PREF_ENABLE_ADBLOCK, RemoteConfigManager.getInstance().isAdblockCustomized());
    }

    public boolean isAdblockNotificationEnabled() {
        return prefs.getBoolean(PREF_ENABLE_ADBLOCK_NOTIFICATION, RemoteConfigManager.getInstance().isAdblockCustomized());
    }

    public void setAdblockEnabled(boolean value) {
        prefs.edit().putBoolean(PREF_ENABLE_ADBLOCK, value).apply();
    }

    public void setAdblockNotification(boolean value) {
        prefs.edit().putBoolean(PREF_ENABLE_ADBLOCK_NOTIFICATION, value).apply();
    }

    // Reads the stored flag, but the remote config decides the result.
    public boolean isHttpsEncryptEnabled() {
        prefs.getBoolean(PREF_HTTPS_ENCRYPT_ENABLE, true);
        return RemoteConfigManager.getInstance().isHttpEncryptEnabled();
    }


    /**
     * -1 means no sign-in type has been recorded.
     */
    public int getLastSignInType() {
        return prefs.getInt("last_sign_in_type", -1);
    }

    public void setLastSignInType(int lastType) {
        prefs.edit().putInt("last_sign_in_type", lastType).apply();
    }

    public String getNavScreenLayoutState() {
        return prefs.getString(PREF_NAVSCREEN_LAYOUTSTATE, "0");
    }

    public void setPrivacyAuthorization(boolean authorized) {
        prefs.edit().putBoolean(PREF_PRIVACY_AUTHORIZATION, authorized).apply();
    }

    /**
     * -1 means no bookmark update time has been recorded; the history time below uses the same
     * convention.
     */
    public long getBookmarkLastUpdateTime() {
        return prefs.getLong(PREF_BOOKMARK_LAST_UPDATE_TIME, -1);
    }

    public void setBookmarkLastUpdateTime(long lastUpdateTime) {
        prefs.edit().putLong(PREF_BOOKMARK_LAST_UPDATE_TIME, lastUpdateTime).apply();
    }

    public long getHistoryLastUpdateTime() {
        return prefs.getLong(PREF_HISTORY_LAST_UPDATE_TIME, -1);
    }

    public void setHistoryLastUpdateTime(long lastUpdateTime) {
        prefs.edit().putLong(PREF_HISTORY_LAST_UPDATE_TIME, lastUpdateTime).apply();
    }

    public boolean isClearCacheForExit() {
        return prefs.getBoolean(PREF_CLEAR_CACHE_FOR_EXIT, false);
    }

    public boolean isClearHistoryForExit() {
        return prefs.getBoolean(PREF_CLEAR_HISTORY_FOR_EXIT, false);
    }

    public void setClearHistoryForExit(boolean enable) {
        prefs.edit().putBoolean(PREF_CLEAR_HISTORY_FOR_EXIT, enable).apply();
    }

    /**
     * Collection is on only when privacy is approved and either the current page is not incognito
     * or enhanced incognito is on. The same flag goes to data collection, Analytics and
     * Crashlytics. Any exception, such as Firebase not being initialized, is printed and
     * swallowed.
     */
    public void updateFirebaseCollection() {
        boolean enable = PrivacyManager.getInstance().isPrivacyApproved() &&
                (!CurrentPageHelper.isIncognitoPage() || BrowserPreferences.getInstance().isEnhancedIncognito());
        try {
            FirebaseApp.getInstance().setDataCollectionDefaultEnabled(Boolean.valueOf(enable));
            FirebaseAnalytics.getInstance(AppInfo.getAppContext()).setAnalyticsCollectionEnabled(enable);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConfirmForExit() {
        return prefs.getBoolean(PREF_CONFIRM_FOR_EXIT, false);
    }

    public void setConfirmForExit(boolean enable) {
        prefs.edit().putBoolean(PREF_CONFIRM_FOR_EXIT, enable).apply();
    }

    public void setNotificationsEnabled(boolean value) {
        prefs.edit().putBoolean(PREF_ENABLE_NOTIFICATIONS, value).apply();
    }

    public void clearFormData() {
        WebViewDatabase.getInstance(appContext).clearFormData();
    }

    public void clearHistory() {
        // The provider keeps the deletion for the history sync.
        appContext.getContentResolver().delete(VisitedUrls.History.URI, null, null);
    }

    /**
     * Clears through BookmarkHelper first, then clears the provider's own data.
     */
    public void clearBookmarkData() {
        ContentResolver resolver = appContext.getContentResolver();
        BookmarkHelper.clearBookmarks(resolver);
        //clear provider bookmark data
        BookmarkProvider.clearData(resolver);
    }

    public void clearSuggestionCache() {
        HistoryStore.clear(appContext);
    }

    public void clearGeolocation() {
        GeolocationPermissions.getInstance().clearAll();
    }


    public void clearWebStorage() {
        android.webkit.WebStorage.getInstance().deleteAllData();
    }

    public void clearAllWebData() {
        WebViewDatabase webViewDb = WebViewDatabase.getInstance(appContext);
        webViewDb.clearUsernamePassword();
        webViewDb.clearHttpAuthUsernamePassword();
        clearCookies();
    }

    public void clearCookies() {
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Removes favicons, then clears the cache through the first live WebView from WebViewManager.
     * The WebView cache is shared by the whole app, so one view is enough; if none is alive, only
     * the icons are removed.
     */
    public void clearWebCache() {
        WebIconDatabase iDB = WebIconDatabase.getInstance();
        iDB.removeAllIcons();
        if (WebViewManager.webViewIterator().hasNext()
                && ((WeakReference) WebViewManager.webViewIterator().next()).get() != null) {
            MiWebView cacheWv = (MiWebView) ((WeakReference) WebViewManager.webViewIterator().next()).get();
            cacheWv.clearCache(true);
        }
    }

    public void setWebFullScreenEnabled(boolean value) {
        prefs.edit().putBoolean(PREF_WEB_FULL_SCREEN_ENABLED, value).apply();
    }

    /**
     * Until the user sets a value, the default comes from remote config.
     */
    public boolean isWebFullScreenEnabled() {
        return prefs.getBoolean(PREF_WEB_FULL_SCREEN_ENABLED, RemoteConfigManager.getInstance().isFullScreenEnabled());
    }

    /**
     * Falls back to the external storage root when the public Downloads folder does not exist.
     */
    public String getDefaultDownloadDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir = Environment.getExternalStorageDirectory();
        }
        return dir.getPath();
    }

    public boolean isUseDefaultDownloadPath() {
        return prefs.getBoolean(PREF_IS_USE_DEFAULT_DOWNLOAD_PATH, false);
    }

    public void setDefaultDownloadPath(String defaultDownloadPath) {
        prefs.edit().putString(PREF_DEFAULT_DOWNLOAD_PATH, defaultDownloadPath).apply();
    }

    /**
     * The default directory is computed on each call while no path is stored.
     */
    public String getDownloadPath() {
        return prefs.getString(PREF_DEFAULT_DOWNLOAD_PATH, getDefaultDownloadDir());
    }

    /**
     * Removing both keys makes getDownloadPath fall back to the default directory and
     * isUseDefaultDownloadPath return false.
     */
    public void resetDownloadPath() {
        prefs.edit().remove(PREF_IS_USE_DEFAULT_DOWNLOAD_PATH).apply();
        prefs.edit().remove(PREF_DEFAULT_DOWNLOAD_PATH).apply();
    }

    /**
     * An empty or null language is ignored, leaving the previous choice in place.
     */
    public void setTranslateLanguage(String language) {
        if (!TextUtils.isEmpty(language)) {
            prefs.edit().putString(PREF_DEFAULT_TRANSLATE_LANGUAGE, language).apply();
        }
    }

    public boolean hasTranslateLanguage() {
        String translateLanguage = prefs.getString(PREF_DEFAULT_TRANSLATE_LANGUAGE, "");
        return !TextUtils.isEmpty(translateLanguage);
    }

    /**
     * When none is stored, picks one from the supported list on each call without saving it.
     */
    public String getTranslateLanguage() {
        String translateLanguage = prefs.getString(PREF_DEFAULT_TRANSLATE_LANGUAGE, "");
        if (TextUtils.isEmpty(translateLanguage)) {
            translateLanguage = TranslateUtils.pickLanguage(appContext.getResources().getStringArray(R.array.translate_language_support));
        }
        return translateLanguage;
    }

    public boolean isUseSandboxDomain() {
        return prefs.getBoolean(PREF_USE_SANDBOX_DOMAIN, false);
    }

    /**
     * Compares now with the saved time in whole days: a time saved 2.5 days ago gives (2.5 ×
     * 86,400,000) / 86,400,000 = 2, and now is saved. A same-day call gives 0 and saves nothing,
     * so the saved time stays at the start of the span. With no saved time (-1) the count is left
     * as it was, now is saved, and a negative count is raised to 0. A clock set back also saves
     * now.
     */
    public void recordBootTime() {
        long lastBootMillis = prefs.getLong(PREF_BOOT_TIME, -1);
        long currentMillis = System.currentTimeMillis();
        if (lastBootMillis > 0) {
            daysSinceBoot = (int) ((currentMillis - lastBootMillis) / (24 * 60 * 60 * 1000));
        }
        if (currentMillis < lastBootMillis || daysSinceBoot != 0) {
            prefs.edit().putLong(PREF_BOOT_TIME, currentMillis).apply();
        }
        if (daysSinceBoot < 0) {
            daysSinceBoot = 0;
        }
    }

    public boolean isUseSaveBandwidthMode() {
        return prefs.getBoolean(PREF_IS_USE_SAVE_BANDWIDTH_MODE, false);
    }

    public void setSaveBandwidthMode(boolean value) {
        prefs.edit().putBoolean(PREF_IS_USE_SAVE_BANDWIDTH_MODE, value).apply();
    }

    /**
     * Image saving takes effect only when the setting is on and the active network is mobile
     * (including MMS, SUPL and DUN) or WiMAX; Wi-Fi, other types or no network leave it off. For
     * example, turning the setting on over mobile flips the state from false to true and refreshes
     * every WebView, and a later move to Wi-Fi flips it back. Nothing is refreshed while the state
     * is unchanged.
     */
    public void updateNetworkState() {
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean configSavebandwidth = isUseSaveBandwidthMode();
        boolean sysSavebandwidth = false;
        if (configSavebandwidth) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                int networkType = activeNetwork.getType();
                if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    sysSavebandwidth = true;
                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                    sysSavebandwidth = false;
                } else if (networkType == ConnectivityManager.TYPE_MOBILE_MMS ||
                        networkType == ConnectivityManager.TYPE_MOBILE_SUPL ||
                        networkType == ConnectivityManager.TYPE_MOBILE_DUN ||
                        networkType == ConnectivityManager.TYPE_WIMAX) {
                    sysSavebandwidth = true;
                }
            }
        }
        if (bandwidthSaveActive != sysSavebandwidth) {
            bandwidthSaveActive = sysSavebandwidth;
            refreshAllWebViews();
        }
    }

    public boolean isDefaultEngine() {
        return false;
    }

    public void setIsDefaultEngine(boolean isDefault) {
    }

    public boolean isImprovePerformance() {
        return prefs.getBoolean(PREF_IMPROVE_PERFORMANCE, false);
    }

    public void setImprovePerformance(boolean turnOn) {
        prefs.edit().putBoolean(PREF_IMPROVE_PERFORMANCE, turnOn).apply();
    }

    public boolean isJsDownloaderEnabled() {
        return prefs.getBoolean(PREF_JS_DOWNLOADER, true);
    }

    /** Whether pages may ask for the device's location (the enable_geolocation setting). */
    public boolean isGeolocationEnabled() {
        return prefs.getBoolean("enable_geolocation", true);
    }

    /** Whether the home page lays out the recommended apps' row (set with the recommendation switch). */
    public void setRecommendationAppLayout(boolean enabled) {
        prefs.edit().putBoolean("recommendation_app_layout", enabled).apply();
    }

    public boolean isRecommendationQuicklink() {
        return prefs.getBoolean(PREF_RECOMMENDATION_APP_QUICKLINK, true);
    }

    public void setRecommendationQuicklink(boolean value) {
        prefs.edit().putBoolean(PREF_RECOMMENDATION_APP_QUICKLINK, value).apply();
    }

    /**
     * Clears the whole default store but carries the clip URL key across, and seeds the search
     * engine with the provider's default so it is not left unset. commit writes synchronously, so
     * the WebView refresh below sees the reset values.
     */
    public void resetPreferences() {
        String clipUrlKey = prefs.getString(PREF_CLIP_URL_KEY, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if (!TextUtils.isEmpty(clipUrlKey)) {
            editor.putString(PREF_CLIP_URL_KEY, clipUrlKey);
        }
        SearchEngineDataProvider provider = SearchEngineDataProvider.getInstance(appContext);
        String defaultSearchEngine = provider.getDefaultEngineName();
        editor.putString(PREF_SEARCH_ENGINE, defaultSearchEngine);
        editor.commit();

        refreshAllWebViews();
    }

    /**
     * The one stored value that resetPreferences keeps across a reset.
     */
    private static final String PREF_CLIP_URL_KEY = "clip_url_key";

}
