/*
 * Starts the browser's background data refreshes from one place. getInstance lazily creates a
 * single helper whose constructor registers two updaters with HomePageSettingsLoader, so they are
 * registered once per instance. checkUpdate then triggers the home page, remote config, settings
 * and ad-block refreshes, and cleanOldData forwards to the home page updater.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.app.Activity;
import android.content.Context;

import com.miui.org.chromium.chrome.browser.adblock.AdBlockDataUpdator;
import com.miui.org.chromium.chrome.browser.datacache.RemoteConfigManager;
import com.miui.org.chromium.chrome.browser.incognito.H123SitesDataUpdater;
import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderDataUpdater;

import miui.globalbrowser.common.os.SystemUtil;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common_business.loader.HomePageSettingsLoader;

public class UpdateHelper {

    private static UpdateHelper sUpdateHelper;

    private UpdateHelper() {
        init();
    }

    public static UpdateHelper getInstance() {
        if (sUpdateHelper == null) {
            sUpdateHelper = new UpdateHelper();
        }
        return sUpdateHelper;
    }

    private void init() {
        HomePageSettingsLoader.getInstance().registerListener(JSDownloaderDataUpdater.getInstance());
        HomePageSettingsLoader.getInstance().registerListener(H123SitesDataUpdater.getInstance());
    }

    public void checkUpdate(Context context) {
        // Only the home page update is posted to the single-thread executor, and it is skipped in
        // power-save mode; the other refreshes start directly on the calling thread.
        BrowserExecutorManager.postForSingleThreadTask(new Runnable() {
            @Override
            public void run() {
                if (!SystemUtil.isPowerSaveMode(context.getApplicationContext()) ) {
                    HomePageDataUpdator.getInstance().startUpdate(context.getApplicationContext(), false);
                }
            }
        });

        RemoteConfigManager.getInstance().updateConfig(context.getApplicationContext(), false);

        HomePageSettingsLoader.getInstance().refreshIfExpired();

        AdBlockDataUpdator.getInstance(context.getApplicationContext()).updateAdBlackist();
        // The context is cast to Activity here, so callers must pass an Activity or this throws
        // ClassCastException; the other calls use the application context.
        miui.globalbrowser.common_business.config.RemoteConfigManager.getInstance().fetchConfig((Activity)context);
    }

    public void cleanOldData(Context context) {
        HomePageDataUpdator.getInstance().cleanOldData(context.getApplicationContext());
    }
}
