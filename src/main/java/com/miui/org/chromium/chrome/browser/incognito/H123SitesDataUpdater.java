/*
 * Runs as a config callback. Each home page settings update is parsed, and when it yields a host
 * list, that list replaces the stored one. Null, empty or malformed data leaves the stored list as
 * it was.
 */
package com.miui.org.chromium.chrome.browser.incognito;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.config.callback.ConfigCallback;
import miui.globalbrowser.common_business.provider.HomePageSettings;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Keeps the server's list of sites that suggest incognito mode ("h123" in the home page
 * settings): a JSON array of hosts, or an object holding it under "whiteList". The list is stored
 * in KvPrefs, where the incognito prompt reads it.
 */
public class H123SitesDataUpdater implements ConfigCallback {
    private static final String TAG = "H123SitesDataUpdater";
    private static final H123SitesDataUpdater instance = new H123SitesDataUpdater();

    private H123SitesDataUpdater() {
    }

    public static H123SitesDataUpdater getInstance() {
        return instance;
    }

    @Override
    public void onSettingsChanged(HomePageSettings settings) {
        if (settings == null || TextUtils.isEmpty(settings.getH123())) {
            return;
        }
        try {
            // Trimmed so that leading whitespace does not hide the opening bracket.
            String data = settings.getH123().trim();
            // For example, '["a.com","b.com"]' parses as an array, and '{"whiteList":["a.com"]}'
            // parses as an object whose array is taken. A missing or non-array whiteList gives
            // null.
            JSONArray sites = data.startsWith("[") ? new JSONArray(data) : new JSONObject(data).optJSONArray("whiteList");
            if (sites == null) {
                return;
            }
            // A set drops repeated hosts.
            Set<String> hosts = new HashSet<>();
            for (int i = 0; i < sites.length(); i++) {
                String host = sites.optString(i);
                if (!TextUtils.isEmpty(host)) {
                    hosts.add(host);
                }
            }
            // The whole stored list is replaced; an array holding only empty entries stores an
            // empty set.
            KvPrefs.setH123Whitelist(hosts);
        } catch (JSONException e) {
            // Malformed JSON is logged and nothing is stored.
            LogUtil.e(TAG, "Bad h123 list", e);
        }
    }
}
