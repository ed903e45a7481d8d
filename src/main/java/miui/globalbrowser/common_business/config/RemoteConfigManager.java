/*
 * Lazily created singleton around FirebaseRemoteConfig, set up only once the privacy prompt is
 * approved. Until then every getter returns a hard-coded fallback. Setup initializes Firebase,
 * loads XML defaults and caches four flags. fetchConfig fetches and activates new values, compares
 * them with the cache and notifies observers through ObserverManager when adblock, full-screen or
 * top-site settings change.
 */
package miui.globalbrowser.common_business.config;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.miui.org.chromium.chrome.browser.adblock.IAdblockConfigChanged;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.R;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.components.api.FullScreenFeature;
import miui.globalbrowser.common_business.components.api.ProgressFeature;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

public class RemoteConfigManager {
    /**
     * Stays null until privacy is approved. Every getter checks it and falls back to a built-in
     * value.
     */
    private FirebaseRemoteConfig mRemoteConfig;

    /**
     * Cached snapshots that fetchConfig compares against freshly activated values to detect
     * changes.
     */
    private boolean fullScreenEnabled;
    private boolean topSiteEnabled;
    private boolean adblockRedPoint;
    private long adblockSwitch;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static RemoteConfigManager sInstance;

    private RemoteConfigManager() {
        initRemoteConfig();
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both constructing it.
     */
    public static RemoteConfigManager getInstance() {
        if (sInstance == null) {
            synchronized (RemoteConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new RemoteConfigManager();
                }
            }
        }
        return sInstance;
    }

    private void initRemoteConfig() {
        // Both guards make this callable repeatedly. Without consent it leaves mRemoteConfig null
        // and does nothing.
        if (!isRemoteConfigAllowed()) return;
        if (mRemoteConfig != null) return;
        FirebaseApp.initializeApp(AppInfo.getAppContext());
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Records baseline values so the first successful fetch can tell what changed.
        refreshCache();
    }

    private void refreshCache() {
        adblockRedPoint = isAdblockRedPointEnabled();
        adblockSwitch = getAdblockSwitch();
        fullScreenEnabled = isFullScreenEnabled();
        topSiteEnabled = isTopSiteEnabled();
    }

    public void fetchConfig(Activity activity) {
        // Retries setup here so consent given after the singleton was built enables remote config
        // on the next fetch.
        initRemoteConfig();
        if (mRemoteConfig == null) return;

        // 86400 seconds is the minimum fetch interval (one day). The listener is registered with
        // the activity, so its lifecycle scopes the callback.
        mRemoteConfig.fetch(86400L).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation makes the fetched values visible to the getters below, so each
                    // comparison reads the new values.
                    mRemoteConfig.activate();
                    boolean newAdblockRedPoint = isAdblockRedPointEnabled();
                    long newAdblockSwitch = getAdblockSwitch();
                    // A change in either adblock value fires one notification, and both cached
                    // values are updated.
                    if (adblockRedPoint != newAdblockRedPoint || adblockSwitch != newAdblockSwitch) {
                        adblockRedPoint = newAdblockRedPoint;
                        adblockSwitch = newAdblockSwitch;
                        ObserverManager.getCallBackInterface(IAdblockConfigChanged.class).onChanged();
                    }

                    if (fullScreenEnabled != isFullScreenEnabled()) {
                        ObserverManager.getCallBackInterface(FullScreenFeature.class).onFullScreenSettingChanged();
                    }

                    boolean newTopSiteEnabled = isTopSiteEnabled();
                    if (topSiteEnabled != newTopSiteEnabled) {
                        topSiteEnabled = newTopSiteEnabled;
                        ObserverManager.getCallBackInterface(ProgressFeature.class).onTopSiteSwitchChanged();
                    }
                }
                // Logs the outcome whether or not the fetch succeeded.
                LogUtil.d("FirebaseConfigManager", "onComplete " + task.isSuccessful());
            }
        });

    }

    public long getAdblockSwitch() {
        if (mRemoteConfig == null) {
            // The fallback 3 is the value isAdblockCustomized treats as not customized.
            return 3L;
        }
        return mRemoteConfig.getLong("adblock_default_switch");
    }

    public String getTopSitesJson() {
        if (mRemoteConfig == null) {
            // Fallback is a JSON array of four top-site entries, each with an icon and a url.
            return "[\n" +
                "  {\n" +
                "    \"icon\": \"http://thumbs.example/thumbnail/" +
                "webp/q90/GlobalBrowser/0653f84a0c6184b41186cf65b7c000e76b90a2467\"," +
                "\n    \"url\": \"https://m.facebook.com\"\n  },\n" +
                "  {\n" +
                "    \"icon\": \"http://thumbs.example/thumbnail/" +
                "webp/q90/GlobalBrowser/0753f4ba016981b40f86cd65b5200fe46fc416708\"," +
                "\n    \"url\": \"https://www.instagram.com\"\n  },\n" +
                "  {\n" +
                "    \"icon\": \"http://thumbs.example/thumbnail/" +
                "webp/q90/GlobalBrowser/0f53f84a0c6184b41186cf65b7f000ef6b9002467\"," +
                "\n    \"url\": \"https://www.dailymotion.com/\"\n  },\n" +
                "  {\n" +
                "    \"icon\": \"http://assets.example/thumbnail/" +
                "webp/q90/GlobalBrowser/0c3b146e95386a3fd39d1bf58ca7343e97041e35a\"," +
                "\n    \"url\": \"https://mobile.twitter.com/\"\n  }\n]";
        }
        return mRemoteConfig.getString("download_topsite_detail");
    }

    public boolean isHttpEncryptEnabled() {
        if (mRemoteConfig == null) {
            return true;
        }
        return mRemoteConfig.getBoolean("http_encrypt_enable");
    }

    public int getCopyUrlFrequency() {
        if (mRemoteConfig == null) {
            return 24;
        }
        // The long value is cast to int, so values outside the int range wrap.
        return (int) mRemoteConfig.getLong("notification_copy_url_frequency");
    }

    public int getCopyUrlNewUserDays() {
        if (mRemoteConfig == null) {
            return 24;
        }
        return (int) mRemoteConfig.getLong("notification_copy_url_new_user");
    }

    public boolean isCopyUrlEnabled() {
        if (mRemoteConfig == null) {
            return false;
        }
        return mRemoteConfig.getBoolean("notification_copy_url_switch");
    }

    public String getRetentionNotification() {
        if (mRemoteConfig == null) {
            // Fallback is a JSON object with switch, title, button, icon and url fields.
            return "{\n" +
                "   \"switch\":true,\n" +
                "   \"title\": \"default\",\n" +
                "   \"button\": \"default\",\n" +
                "   \"icon\": null,\n" +
                "   \"url\": \"www.facebook.com\"\n" +
                "}";
        }
        return mRemoteConfig.getString("retention_notification");
    }

    public String getTranslateUrl() {
        if (mRemoteConfig == null) {
            // Format template with two %s slots, first the page url and then the target language.
            return "https://translate.googleusercontent" +
                ".com/translate_c?u=%s&langpair=auto|%s&complete=1" +
                "&hl=auto&newwindow=1&ie=UTF-8&oe=UTF-8" +
                "&prev=/language_tools";
        }
        return mRemoteConfig.getString("translate_url");
    }

    public boolean isAdblockCustomized() {
        if (mRemoteConfig == null) {
            return false;
        }
        // Customized means any adblock switch value other than 3.
        return getInstance().getAdblockSwitch() != 3L;
    }

    public boolean isRemoteConfigAllowed() {
        // Remote config is allowed only when the AppConfig service reports that privacy is
        // approved.
        return !ServiceManager.getService(AppConfig.class).isPrivacyNotApproved();
    }

    public boolean isTopSiteEnabled() {
        if (mRemoteConfig == null) {
            return false;
        }
        // This long flag counts as enabled only when it equals 1.
        return mRemoteConfig.getLong("download_topsite_switch") == 1;
    }

    public boolean isFullScreenEnabled() {
        if (mRemoteConfig == null) {
            return false;
        }
        return mRemoteConfig.getBoolean("web_full_screen_enabled");
    }

    public boolean isAdblockWindowEnabled() {
        if (mRemoteConfig == null) {
            // Without remote config, the adblock window defaults to enabled.
            return true;
        }
        return mRemoteConfig.getLong("adblock_window") == 1;
    }

    public boolean isAdblockRedPointEnabled() {
        if (mRemoteConfig == null) {
            // Without remote config, the adblock red point defaults to enabled.
            return true;
        }
        return mRemoteConfig.getLong("adblock_red_point") == 1;
    }
}
