/*
 * Keeps a locally cached copy of top-site data fetched from a server, on top of
 * ResourceProviderBase. fetchRemoteVersion requests it with region, language, build type and the
 * system incremental build. isNotEmpty accepts a payload only if it holds a non-empty "sites"
 * array. applyRemoteUpdate writes the JSON into a folder named from its checksum, records that
 * checksum as the local version, calls clearCache and flags a new file. onUpdateReset only logs
 * and notifies a listener when one is set.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YellowPageDataUpdater
        extends ResourceProviderBase {

    private static final String TAG = "com.miui.org.chromium.chrome.browser.datacache.YellowPageDataUpdater";
    private static YellowPageDataUpdater instance = new YellowPageDataUpdater();

    public static YellowPageDataUpdater getInstance () {
        return instance;
    }

    private YellowPageDataUpdater () {
    }

    /**
     * Notified by onUpdateReset when non-null.
     */
    private OnUpdateListener listener;
    /**
     * Returns false for empty data without writing, and also on a SecurityException or
     * IOException. Returns true after the file is written, the version recorded, the listener
     * notified if set and the new-file flag set.
     */
    @Override
    public boolean applyRemoteUpdate(Context context, String jsonData) {

        FileWriter writer = null;
        PrintWriter pw = null;

        try {
            if (TextUtils.isEmpty(jsonData)) {
                return false;
            }

            // update data, after calculate the checksum.
            String checksum = Md5Util.md5Mid16(jsonData);
            String subFolder = "/" + getPrefixedVersion(checksum);
            File cacheBase = getDataDir(context, subFolder);
            String fullName = getFileName();
            File file = new File(cacheBase, fullName);
            writer = new FileWriter(file);
            pw = new PrintWriter(writer);
            pw.write(jsonData);
            pw.flush();
            // PrintWriter hides write errors, so checkError raises an IOException that stops the
            // version from being recorded for a bad file.
            if (pw.checkError()) {
                throw new IOException("error in writing " + file.getAbsolutePath());
            }
            persistLocalVersion(context, checksum);
            clearCache(context);
            persistLocalVersion(context, checksum);

            onUpdateReset();
            setNewFileAvailable(context, true);
            return true;
        } catch (SecurityException e) {
            LogUtil.e(TAG, "error in update data...", e);
        } catch (IOException e) {
            LogUtil.e(TAG, "error in update data...", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (pw != null) {
                pw.close();
            }
        }
        return false;
    }

    /**
     * Adds a content check to the base one: {"sites":[{...}]} passes, while {"sites":[]}, a
     * missing "sites" key or malformed JSON each give false.
     */
    @Override
    public boolean isNotEmpty(String jsonData) {
        boolean ret = super.isNotEmpty(jsonData);
        if (ret) {
            try {
                JSONObject json = new JSONObject(jsonData);
                JSONArray sites = json.optJSONArray("sites");
                ret = sites != null && sites.length() > 0;
            } catch (JSONException e) {
                ret = false;
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Requests the latest data from the server.
     *
     * @param context the app context
     * @return the server response
     */
    @Override
    public String fetchRemoteVersion(Context context) {

        LogUtil.d(TAG, "checkUpdate...");

        // Sends a fixed version code and version name. Unlike the other updaters here, it sends no
        // package name.
        String url = ApiUrls.topsiteUrl;
        String timestamp = String.valueOf(System.currentTimeMillis());
        int versionCode = 20210915;
        String serverCode = "100";
        String region = AppConstants.REGION;
        String language = AppConstants.LANGUAGE;
        String version_name = "3.8.1";
        String type = DeviceInfo.getBuildType();

        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", timestamp);
        map.put("version_code", String.valueOf(versionCode));
        map.put("server_code", serverCode);
        map.put("r", region);
        map.put("l", language);
        map.put("version_name", version_name);
        map.put("t", type);
        map.put("miui_version", android.os.Build.VERSION.INCREMENTAL);

        // The response is decrypted with the anonymous identity before it is returned.
        return ApiRequestHelper.requestDecrypted(url, map, AnonymousIdentity.INSTANCE.get());
    }

    public interface OnUpdateListener {

        void onUpdated();
    }

    /**
     * Replaces the base reset instead of extending it, since super.onUpdateReset is not called.
     */
    @Override
    public void onUpdateReset() {
        LogUtil.d(TAG, "the server data updated, to notify ui");
        if (listener != null) {
            listener.onUpdated();
        }
    }

    protected String getFileName() {
        return "yellowpage-new.json";
    }

    @Override
    public String getDataType() {
        return "yellowpage-new";
    }

    @Override
    public String getTimestampKey() {
        return "last_update_time";
    }

    @Override
    public String getDataName() {
        return "yellowpagev6n-new";
    }
}
