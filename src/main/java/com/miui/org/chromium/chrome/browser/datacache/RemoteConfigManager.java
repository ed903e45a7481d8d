/*
 * Fetches a signed, encrypted settings document from a server about once a day and copies selected
 * keys into KvPrefs. updateConfig checks its gates first. An AsyncTask then requests the config
 * with buildParams, decrypts the data field of a successful response and applies each known key.
 * onPostExecute runs on the main thread, records the update time only for a non-empty result and
 * clears the fetching flag. The saved time in the "VersionableDataInfo" preferences drives
 * isUpdateDue, so after a failed fetch the next call is free to retry.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.miui.org.chromium.chrome.browser.iframe.IframeHijackBlocker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.http.ApiResponse;
import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.common_business.intent.DeviceExtras;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.theme.night.NightModeManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfigManager {

    /**
     * Set before the task starts and cleared in onPostExecute, so a second updateConfig call made
     * while a fetch runs returns at once.
     */
    private boolean fetching = false;
    private static RemoteConfigManager instance = new RemoteConfigManager();

    private RemoteConfigManager(){
    }

    /**
     * Splits on '|' into a set, so "a.com|b.com|a.com" gives {a.com, b.com}. Null or empty input
     * yields null, and so does input made only of separators such as "||", which splits into an
     * empty array.
     */
    private Set<String> parseSet(String data) {
        Set<String> set = null;
        if (!TextUtils.isEmpty(data)) {
            String[] keywords = data.split("\\|");
            if (keywords.length > 0) {
                set = new HashSet<>();
                set.addAll(Arrays.asList(keywords));
            }
        }
        return set;
    }
    public static RemoteConfigManager getInstance() {
        return instance;
    }

    /**
     * Signs the buildParams map with a sign key and returns the response body as a string; network
     * and URL errors propagate to the caller.
     */
    private String requestConfig(Context context, String configUrl) throws MalformedURLException,
            IOException {
        ApiRequest.Builder builder = new ApiRequest.Builder(configUrl);
        builder.setSignKey("YOUR_SIGN_KEY");
        builder.addSignedParams(buildParams(context));
        ApiRequest request = builder.build();
        return RetrofitHelper.fetchString(request, true);
    }

    private void saveUpdateTime(Context context) {
        SharedPreferences versionPref = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
        versionPref.edit().putLong("last_config_update", System.currentTimeMillis()).apply();
    }

    /**
     * An update is due when more than a day has passed since the saved time, or when the saved
     * time lies in the future, as after the clock is set back. With no saved time, last is 0 and
     * the update is due.
     */
    private boolean isUpdateDue(Context context) {
        SharedPreferences versionPref = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
        long last = versionPref.getLong("last_config_update", 0);
        return System.currentTimeMillis() - last > DateUtils.DAY_IN_MILLIS || last > System.currentTimeMillis();
    }

    /**
     * The common fields go in first and the DeviceExtras entries are added last, so a device extra
     * with the same key replaces the earlier value.
     */
    protected Map<String, String> buildParams(Context context) {
        Map<String, String> map = new HashMap<>();
        String currentTimeString = String.valueOf(System.currentTimeMillis());
        int versionCode = AppInfo.getBuildNumber();
        String serverCode = "100";
        String region = AppConstants.REGION;
        String version_name = AppInfo.getChannel();
        String buildType = DeviceInfo.getBuildType();
        String netType = NetworkUtil.getNetworkType(context);
        String device = Build.MODEL;
        String lang = NightModeManager.getInstance().getLocale();

        map.put("timestamp", currentTimeString);
        map.put("version_code", String.valueOf(versionCode));
        map.put("server_code", serverCode);
        map.put("r", region);
        map.put("pkg", context.getPackageName());
        map.put("version_name", version_name);
        map.put("t", buildType);
        map.put("n", netType);
        map.put("d", device);
        map.put("l", lang);

        Map<String, String> headPara = DeviceExtras.of(context).toMap();
        map.putAll(headPara);

        return map;
    }

    /**
     * Returns without fetching when dark mode is supported, when a fetch is already running, or,
     * unless force is true, when isUpdateDue says it is too early.
     */
    public void updateConfig(final Context context, final boolean force) {
        if (SystemUtil.isDarkModeSupported(context)){
            return;
        }
        if (fetching) {
            return;
        }
        if (!force) {
            if (!isUpdateDue(context)) {
                return;
            }
        }
        fetching = true;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Any exception from here on, including a JSON type mismatch, is caught below
                    // and returns null. Keys applied before it stay stored, while later keys and
                    // the update time are skipped.
                    String result = requestConfig(context, ApiUrls.prefUrl);
                    if (!TextUtils.isEmpty(result)) {
                        ApiResponse apiObject = ApiResponse.parse(result);
                        if (apiObject.isSuccess()) {
                            // Decrypts the data field of the parsed response.
                            String decrypted = CryptoUtil.decrypt("YOUR_CONFIG_KEY", apiObject.getData());
                            JSONObject json = new JSONObject(decrypted);
                            if (json.has("suggest_delete_icon_interval")) {
                                KvPrefs.setSuggestDeleteIconInterval(json.getLong("suggest_delete_icon_interval"));
                            }

                            if (json.has("app-fd-bl")) {
                                KvPrefs.setForwardBlackList(parseSet(json.getString("app-fd-bl")));
                            }
                            if (json.has("app-fd-white")) {
                                KvPrefs.setForwardWhiteList(parseSet(json.getString("app-fd-white")));
                            }
                            if (json.has("private-sites")) {
                                JSONObject obj = json.optJSONObject("private-sites");
                                if (obj != null) {
                                    JSONArray sites = obj.optJSONArray("sites");
                                    if (sites != null) {
                                        // Sites are joined with a trailing separator, so
                                        // ["a.com","b.com"] is stored as "a.com|b.com|". A missing
                                        // object or array leaves the stored pattern unchanged.
                                        StringBuilder builder = new StringBuilder();
                                        for (int i = 0; i < sites.length(); i++) {
                                            builder.append((String) sites.get(i));
                                            builder.append("|");
                                        }
                                        KvPrefs.setDomainPattern(builder.toString());
                                    }
                                }
                            }
                            // The server value is in hours, so 6 becomes 6 × 3,600,000 =
                            // 21,600,000 ms.
                            if (json.has("version_update_interval")) {
                                long interval = json.getLong("version_update_interval");
                                KvPrefs.setVersionUpdateInterval(interval * DateUtils.HOUR_IN_MILLIS);
                            }
                            // Unlike the keys above, an absent whitelist sets the stored value to
                            // null.
                            if (json.has("fullscreen_host_whitelist")) {
                                String fullscreenHostWhiteList = json.getString("fullscreen_host_whitelist");
                                KvPrefs.setFullscreenHostWhiteList(fullscreenHostWhiteList);
                            } else {
                                KvPrefs.setFullscreenHostWhiteList(null);
                            }
                            // An empty value sets the list to null and flags a change, and a
                            // different value is stored and flagged. An identical value does
                            // nothing, and an absent key sets null without flagging.
                            if (json.has("iframe_hijack_white_list")) {
                                String whiteList = json.optString("iframe_hijack_white_list", null);
                                if (TextUtils.isEmpty(whiteList)) {
                                    KvPrefs.setIframeHijackWhiteList(null);
                                    IframeHijackBlocker.setWhiteListChanged(true);
                                } else if (!TextUtils.equals(whiteList, KvPrefs.getIframeHijackWhiteList())) {
                                    KvPrefs.setIframeHijackWhiteList(whiteList);
                                    IframeHijackBlocker.setWhiteListChanged(true);
                                }
                            } else {
                                KvPrefs.setIframeHijackWhiteList(null);
                            }
                        } else {
                            // A non-success response returns null, so no update time is saved.
                            return null;
                        }
                    }

                    if (LogUtil.enable()) {
                        LogUtil.i("Config", "config ret = " + result);
                    }
                    // An empty result skips parsing but is still returned, so onPostExecute saves
                    // no time for it.
                    return result;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (!TextUtils.isEmpty(s)) {
                    saveUpdateTime(context);
                }
                fetching = false;
            }
        };
        task.execute();
    }
}
