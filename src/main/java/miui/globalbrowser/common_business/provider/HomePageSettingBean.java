/*
 * Parses the homepage settings JSON fields expireTime, videoDownload and h123. When a non-empty
 * string field differs from the value last saved in KvPrefs, it notifies IHomePageDataChanged
 * observers. parseJsonStr compares against stored values but saves nothing itself, so a change is
 * reported on every parse until saveToLocal stores it. getExpireTime reads the saved hours back
 * for BasicVersionableData.getTimeInterval.
 */
package miui.globalbrowser.common_business.provider;

import android.text.TextUtils;

import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.transaction.Interface.IHomePageDataChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageSettingBean {
    /**
     * Built once at class initialisation, so the region and language in force then scope the key;
     * e.g. region R and language L give 'homepage_settings_R_L_%s', with %s filled by getSavedKey.
     */
    private static final String SHARED_PREF_KEY = "homepage_settings_"+ LanguageUtil.region + "_" +LanguageUtil.languageTag+"_%s";
    private int mExpireTime;
    private String mVideoDownload;
    private String mH123Sites;

    private HomePageSettingBean() {
    }

    public static void logD(String msg) {
        LogUtil.d("HomePageSettingBean", msg);
    }

    public static HomePageSettingBean parseJsonStr(String jsonSettings) {
        if (TextUtils.isEmpty(jsonSettings)) {
            return null;
        }
        HomePageSettingBean bean = new HomePageSettingBean();
        try {
            JSONObject object = new JSONObject(jsonSettings);
            // Missing fields become 0 and empty strings.
            bean.mExpireTime = object.optInt("expireTime");
            bean.mVideoDownload = object.optString("videoDownload");
            bean.mH123Sites = object.optString("h123");
            boolean hasReloadItems = false;
            //check data changed
            if (!TextUtils.isEmpty(bean.mVideoDownload)
                    && !TextUtils.equals(bean.mVideoDownload, KvPrefs.getStringValue(getSavedKey("videoDownload"), ""))) {
                hasReloadItems = true;
            }
            // h123 is compared under the fixed key, so it is not scoped by region or language.
            if (!TextUtils.isEmpty(bean.mH123Sites)
                    && !TextUtils.equals(bean.mH123Sites, KvPrefs.getStringValue(getFixedSavedKey("h123"), ""))) {
                hasReloadItems = true;
            }


            if (hasReloadItems) {
                ObserverManager.getCallBackInterface(IHomePageDataChanged.class).HomePageDataChanged(bean);
            }

            // Returned whether or not anything changed; null comes only from empty input or
            // invalid JSON.
            return bean;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveToLocal(HomePageSettingBean bean) {
        if (bean == null) {
            return;
        }
        KvPrefs.putIntValue(getSavedKey("expireTime"), bean.mExpireTime);
        KvPrefs.putTrimmedString(getSavedKey("videoDownload"), bean.mVideoDownload);
        KvPrefs.putTrimmedString(getFixedSavedKey("h123"), bean.mH123Sites);
    }

    public String getVideoDownload() {
        return mVideoDownload;
    }

    public String getH123Sites() {
        return mH123Sites;
    }

    public static String getSavedKey(String key) {
        return String.format(SHARED_PREF_KEY, key);
    }

    public static String getFixedSavedKey(String key) {
        return "homepage_settings_" + key;
    }

    /**
     * return 0 means no expiretime
     */
    public static int getExpireTime() {
        return KvPrefs.getIntValue(getSavedKey("expireTime"), 0);
    }
}
