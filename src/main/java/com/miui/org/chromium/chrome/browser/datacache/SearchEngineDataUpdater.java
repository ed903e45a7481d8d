/*
 * Keeps a locally cached search engine JSON file fetched from a server, using ResourceProviderBase
 * for folders and versions. fetchRemoteVersion requests the data with app and device details and
 * gets back a decrypted response. applyRemoteUpdate writes that response into a folder named from
 * its checksum and records the checksum as the local version. openData then opens the file of that
 * version for reading. Two more values live beside it in the "VersionableDataInfo" preferences:
 * the previous search engine name and the new-file flag behind needDownload.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;

public class SearchEngineDataUpdater
        extends ResourceProviderBase {

    private static final String TAG = "com.miui.org.chromium.chrome.browser.datacache.SearchEngineDataUpdater";
    private static SearchEngineDataUpdater instance = new SearchEngineDataUpdater();
    /**
     * A process-wide flag that this class only stores and returns; because it is public, it may
     * also be written directly.
     */
    public static boolean updating = false;

    public static boolean isUpdating() {
        return updating;
    }

    public static void setUpdating(boolean updating) {
        SearchEngineDataUpdater.updating = updating;
    }

    public static SearchEngineDataUpdater getInstance() {
        return instance;
    }

    /**
     * Returns false for empty data and on a SecurityException or IOException. Returns true once
     * the file is written and the version recorded. Identical payloads map to the same folder.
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
            // PrintWriter does not throw on write errors, so checkError turns a failed write into
            // an IOException before the version is stored.
            if (pw.checkError()) {
                throw new IOException("error in writing " + file.getAbsolutePath());
            }

            // The version is recorded only after a checked write, which keeps it from naming a
            // folder whose file failed.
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
     * An empty entryName falls back to the default file name. Without a local version nothing is
     * opened and null is returned.
     */
    public ZipStreamHolder openData(Context context, String entryName, boolean isResource) {
        entryName = TextUtils.isEmpty(entryName) ? getFileName() : entryName;

        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File dir = getCacheDir(context);
            // The default path is the cache dir plus the prefixed local version, which matches the
            // folder applyRemoteUpdate writes; isResource switches to getVersionedDir instead.
            File file = new File(dir.getAbsolutePath() + File.separator + getPrefixedVersion(this.getLocalVersion(context)), entryName);
            if (isResource) {
                File dataCacheFolder = getVersionedDir(context);
                file = new File(dataCacheFolder.getAbsolutePath() + File.separator + entryName);
            }
            try {
                FileInputStream fin = new FileInputStream(file);
                return new ZipStreamHolder(fin, null, "file://" + file.getParent() + "/", false);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.w(TAG, "Warning: can not open file: " + file.getAbsolutePath());
                }
                return null;
            }
        }
        return null;
    }

    /**
     * A null context and a missing stored value both give an empty string.
     */
    public String getOldSearchEngine(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences versionPref = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
        return versionPref.getString("old_searchEngine", "");
    }

    /**
     * Deletes the downloaded data folders of this app version (named from getVersionKey); the
     * icon folder stays.
     */
    public void clearData(Context context) {
        // listFiles returns null when the folder is missing or unreadable, and then there is
        // nothing to delete.
        File[] dirs = getCacheDir(context).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (dir.getName().startsWith(getVersionKey())) {
                deleteRecursively(context, dir);
            }
        }
    }

    /**
     * The "new file available" flag that applyRemoteUpdate sets and CacheUpdateManager clears.
     */
    public boolean needDownload() {
        Context context = AppInfo.getAppContext();
        // Reports false when there is no app context.
        return context != null && context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).getBoolean("is_new_file_available", false);
    }

    /**
     * Ignored when no app context is available.
     */
    public void setNeedDownload(boolean needDownload) {
        Context context = AppInfo.getAppContext();
        if (context != null) {
            setNewFileAvailable(context, needDownload);
        }
    }

    protected String getServerUrl(Context context) {
        return ApiUrls.searchEngineUrl;
    }

    /**
     * A null context is ignored. The write uses apply, so it is stored asynchronously.
     */
    public void setOldSearchEngine(Context context, String oldsearchEngine) {
        if (context == null) {
            return;
        }
        SharedPreferences versionPref = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
        versionPref.edit().putString("old_searchEngine", oldsearchEngine).apply();
    }

    /**
     * Sends a fixed version code and version name, plus region, language, package, device model
     * and the current time. The response is decrypted with the anonymous identity, and the raw
     * result is logged at debug level.
     */
    @Override
    public String fetchRemoteVersion(Context context) {

        String url = getServerUrl(context);
        String timestamp = String.valueOf(System.currentTimeMillis());
        int versionCode = 20210915;
        String serverCode = "100";
        String region = AppConstants.REGION;
        String language = AppConstants.LANGUAGE;
        String version_name = "3.8.1";
        String model = android.os.Build.MODEL;

        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", timestamp);
        map.put("version_code", String.valueOf(versionCode));
        map.put("server_code", serverCode);
        map.put("r", region);
        map.put("l", language);
        map.put("version_name", version_name);
        map.put("pkg", context.getPackageName());
        map.put("model", model);

        String ret = ApiRequestHelper.requestDecrypted(url, map, AnonymousIdentity.INSTANCE.get());
        LogUtil.d(TAG, "ret:" + ret);

        return ret;
    }

    protected String getFileName() {
        return "searchengine.json";
    }

    @Override
    public String getDataType() {
        return "searchengine";
    }

    @Override
    public String getTimestampKey() {
        return "searchengine_last_update_time";
    }

    @Override
    public String getDataName() {
        return "searchengine";
    }
}
