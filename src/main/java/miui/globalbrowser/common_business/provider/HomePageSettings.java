/*
 * Parses homepage settings from a JSON string and stores them in KvPrefs. fromJson reads
 * expireTime, videoDownload and h123, compares the two strings with the values stored last, and
 * notifies ConfigCallback observers when either non-empty value differs. save writes the fields
 * back, so a later fromJson compares against them. The keys for expireTime and videoDownload
 * include the build variant and version name, while the h123 key uses only the fixed prefix. As a
 * result, h123 carries over across app versions and the other two start empty.
 */
package miui.globalbrowser.common_business.provider;

import android.text.TextUtils;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.config.callback.ConfigCallback;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageSettings {

    /**
     * formatKey fills %s with the key name, for example
     * homepage_settings_<variant>_<version>_expireTime.
     */
    private static final String KEY_FORMAT = "homepage_settings_" + AppConstants.BUILD_VARIANT + "_" + AppConstants.VERSION_NAME + "_%s";

    private String h123;
    private String videoDownload;
    private int expireTime;

    private HomePageSettings() {
    }

    public String getH123() {
        return h123;
    }

    public String getVideoDownload() {
        return videoDownload;
    }

    /**
     * Reads the stored value rather than any instance field, and returns 0 when nothing has been
     * saved.
     */
    public static int getExpireTime() {
        return KvPrefs.getIntValue(formatKey("expireTime"), 0);
    }

    public static String prefixedKey(String key) {
        return "homepage_settings_" + key;
    }

    public static String formatKey(String key) {
        return String.format(KEY_FORMAT, key);
    }

    public static void logInfo(String msg) {
        LogUtil.i("HomePageSettingBean", msg);
    }

    public static HomePageSettings fromJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        final HomePageSettings settings = new HomePageSettings();

        try {
            final JSONObject data = new JSONObject(jsonString);
            // optInt returns 0 and optString returns an empty string for missing keys, so absent
            // fields never throw.
            settings.expireTime = data.optInt("expireTime");
            settings.videoDownload = data.optString("videoDownload");
            settings.h123 = data.optString("h123");

            boolean callBack = false;
            // An empty incoming value never counts as a change, even if a non-empty value is
            // stored.
            if (!TextUtils.isEmpty(settings.videoDownload)
                    && !TextUtils.equals(settings.videoDownload, KvPrefs.getStringValue(formatKey("videoDownload"), ""))) {
                callBack = true;
            }
            if (!TextUtils.isEmpty(settings.h123)
                    && !TextUtils.equals(settings.h123, KvPrefs.getStringValue(prefixedKey("h123"), ""))) {
                callBack = true;
            }

            // Observers are called before any save, so they see the new settings while the stored
            // values are still the old ones.
            if (callBack) {
            	ObserverManager.getCallBackInterface(ConfigCallback.class).onSettingsChanged(settings);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only the JSONObject constructor can throw here, so a malformed string returns null
            // before any callback runs.
            return null;
        }

        return settings;
    }

    public static void save(HomePageSettings settings) {
        if (settings == null) {
            return;
        }

        KvPrefs.putIntValue(formatKey("expireTime"), settings.expireTime);
        KvPrefs.putTrimmedString(formatKey("videoDownload"), settings.videoDownload);
        KvPrefs.putTrimmedString(prefixedKey("h123"), settings.h123);

    }
}
