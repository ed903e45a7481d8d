/*
 * Lazily created singleton that fetches home page settings from ApiUrls.hpSettingMintUrl and
 * parses the response into at most one HomePageSettings. A successful load saves the settings and
 * records the current time in KvPrefs under key_last_modify_time, and refreshIfExpired compares
 * that stamp with HomePageSettings.getExpireTime() to decide whether to fetch again. Its source
 * flags include the network source, so load reaches the server.
 */
package miui.globalbrowser.common_business.loader;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.config.callback.ConfigCallback;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.provider.HomePageSettings;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class HomePageSettingsLoader extends ServerDataLoader<HomePageSettings> {
    private static volatile HomePageSettingsLoader instance;

    private HomePageSettingsLoader() {
    }

    public static HomePageSettingsLoader getInstance() {
        // Double-checked locking; the volatile field makes the published instance visible to other
        // threads.
        if (instance == null) {
            synchronized (HomePageSettingsLoader.class) {
                if (instance == null) {
                    instance = new HomePageSettingsLoader();
                }
            }
        }

        return instance;
    }

    private static boolean isCacheExpired() {
        long lastModifyTime = KvPrefs.getLongValue(HomePageSettings.formatKey("key_last_modify_time"), 0L);
        HomePageSettings.logInfo("lastModifyTime : " + lastModifyTime);
        // A zero stamp means the settings were never saved, so they count as expired.
        if (lastModifyTime == 0L) {
            return true;
        } else {
            long systemTime = System.currentTimeMillis();
            // Expire time is in hours, e.g. 6 gives 21600000 ms; zero or a negative value falls
            // back to 10800000 ms, which is three hours.
            long interval = HomePageSettings.getExpireTime() * 60 * 60 * 1000;
            if (interval <= 0L) {
                interval = 10800000L;
            }

            HomePageSettings.logInfo("interval : " + interval);
            boolean isTimeOut = systemTime - lastModifyTime > interval;
            HomePageSettings.logInfo("isTimeOut : " + isTimeOut);
            // E.g. with the default interval, a stamp three hours and one millisecond old is
            // expired, while one exactly three hours old is not.
            return systemTime - lastModifyTime > interval;
        }
    }

    public void load(final Callback2<HomePageSettings> callback) {
        super.load(new Callback2<HomePageSettings>() {
            public void onSuccess(List<HomePageSettings> result) {
                if (result != null && !result.isEmpty()) {
                    // Only the first element is saved, then the current time becomes the new stamp
                    // that isCacheExpired reads.
                    HomePageSettings.save((HomePageSettings)result.get(0));
                    KvPrefs.putLongValue(HomePageSettings.formatKey("key_last_modify_time"), System.currentTimeMillis());
                    if (callback != null) {
                        callback.onSuccess(result);
                    }

                } else {
                    // A null or empty list, which parseData returns when fromJson yields null, is
                    // reported to the caller as EmptyException and nothing is saved.
                    this.onError(new EmptyException());
                }
            }

            public void onError(ResponseThrowable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }

            }
        });
    }

    public void refreshIfExpired() {
        if (isCacheExpired()) {
            // No callback is needed here; the success path still saves the settings and the stamp.
            this.load((Callback2)null);
        }

    }

    public List<HomePageSettings> parseData(String response) {
        HomePageSettings hpSettings = HomePageSettings.fromJson(response);
        List newData = new ArrayList();
        if (hpSettings != null) {
            newData.add(hpSettings);
        }

        return newData;
    }

    public void registerListener(ConfigCallback callback) {
        ObserverManager.register(ConfigCallback.class, callback);
    }

    public int getSourceFlags() {
        // 48 is binary 110000, so the net bit 32 is set and load is allowed.
        return 48;
    }

    protected String getLoaderName() {
        return "HomePageSettingsLoader";
    }

    public String getKey() {
        return "API_KEY_PLACEHOLDER";
    }

    public String getSecret() {
        return "API_SECRET_PLACEHOLDER";
    }

    public String getUrl() {
        return ApiUrls.hpSettingMintUrl;
    }
}
