/*
 * Coordinates startup data refresh. Building the single instance hooks two data updaters onto the
 * home page settings loader. init sends the cache update to a background thread and starts config
 * fetches, adblock scheduling, startup work and news setup from the calling thread. release asks
 * CacheUpdateManager to clear its caches.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.adblock.AdblockUpdater;
import com.miui.org.chromium.chrome.browser.incognito.H123SitesDataUpdater;
import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderDataUpdater;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common_business.loader.HomePageSettingsLoader;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.startup.StartupManager;
import miui.globalbrowser.news.core.NewsInitializer;

public class BrowserDataManager {

    private static BrowserDataManager instance = null;

    private BrowserDataManager(){
        registerUpdaters();
    }

    /**
     * Builds the instance lazily on the first call, and building it registers the updaters, so
     * later calls reuse that same registration.
     */
    public static BrowserDataManager getInstance() {
        if (instance == null) {
            instance = new BrowserDataManager();
        }
        return instance;
    }

    private void registerUpdaters(){
        HomePageSettingsLoader.getInstance().registerListener(JSDownloaderDataUpdater.getInstance());
        HomePageSettingsLoader.getInstance().registerListener(H123SitesDataUpdater.getInstance());
    }

    /**
     * Returns true once per language change and stores the new language, so a later call with the
     * same language returns false. For example, stored "en" with current "hi" gives true and
     * stores "hi".
     */
    private boolean hasLanguageChanged() {
        boolean ret = !TextUtils.equals(KvPrefs.getLastLanguage(), AppConstants.LANGUAGE);
        if (ret) {
            KvPrefs.setLastLanguage(AppConstants.LANGUAGE);
        }

        return ret;
    }

    /**
     * The context is cast to Activity for the remote switch fetch and the startup manager, so init
     * expects an Activity; the other calls receive its application context.
     */
    public void init(final Context context) {
        BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
            @Override
            public void run() {
                // The cache update runs only when dark mode is not supported, and so does the
                // language check, which writes preferences; otherwise the stored language stays as
                // it was.
                if (!SystemUtil.isDarkModeSupported(context.getApplicationContext())) {
                    CacheUpdateManager.getInstance().startUpdate(context.getApplicationContext(), hasLanguageChanged());
                }
            }
        });
        RemoteConfigManager.getInstance().updateConfig(context.getApplicationContext(), false);
        // The remote switches too (Firebase's), as this start's other version, UpdateHelper, fetches them.
        miui.globalbrowser.common_business.config.RemoteConfigManager.getInstance().fetchConfig((Activity) context);
        HomePageSettingsLoader.getInstance().refreshIfExpired();
        AdblockUpdater.getInstance(context.getApplicationContext()).scheduleUpdate();
        StartupManager.getInstance().onStartup((Activity) context);
        NewsInitializer.init(context.getApplicationContext());
    }

    public void release(Context context) {
        CacheUpdateManager.getInstance().clearAllCaches(context.getApplicationContext());
    }
}
