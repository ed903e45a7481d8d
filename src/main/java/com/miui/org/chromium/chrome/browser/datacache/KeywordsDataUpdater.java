/*
 * Keeps a locally cached copy of hot keyword data fetched from a server, building on
 * ResourceProviderBase for folders, versions and expiry. fetchRemoteVersion sends a request with
 * region, language and app details. applyRemoteUpdate stores the returned JSON in a folder named
 * from its checksum, records that checksum as the local version, calls clearCache, flags a new
 * file and notifies any listener. Stale checks compare folder names with that version, and the
 * refresh interval is capped at one hour.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;

/**
 * Downloads the keyword content from the remote server and applies it.
 * <p/>
 * Uses the ResourceProviderBase got built-in implementation.
 *
 * @see ResourceProviderBase
 */
public class KeywordsDataUpdater extends ResourceProviderBase {

    private static final String TAG = "com.miui.org.chromium.chrome.browser.datacache.KeywordsDataUpdater";
    private static KeywordsDataUpdater instance = null;
    /**
     * Called from onUpdateReset after each successful apply, when non-null.
     */
    private OnUpdateListener listener = null;

    /**
     * Creates the instance on first use and checks again inside a lock on TAG, so a thread that
     * waited for the lock reuses the instance another thread just built.
     */
    public static KeywordsDataUpdater getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new KeywordsDataUpdater();
                }
            }
        }

        return instance;
    }

    /**
     * Returns false for null or empty data without touching disk, and also on a SecurityException
     * or IOException; any other exception propagates. Identical payloads give the same checksum
     * and therefore the same folder.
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
            // PrintWriter swallows write errors, so checkError is the only way to learn that the
            // write failed; turning it into an IOException keeps the version from being recorded
            // for a broken file.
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

    protected String getServerUrl(Context context) {
        return ApiUrls.hotwordUrl;
    }

    /**
     * The argument is matched against the prefixed form of the current local version, so only the
     * folder written by the latest apply counts as fresh.
     */
    @Override
    protected boolean isStaleCacheFile(Context context, String checkSum) {
        return !checkSum.equals(getPrefixedVersion(getLocalVersion(context)));
    }

    /**
     * Sends a fixed version code and version name instead of values read from the app, plus
     * region, language, package name and the current time.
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

        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", timestamp);
        map.put("version_code", String.valueOf(versionCode));
        map.put("server_code", serverCode);
        map.put("r", region);
        map.put("l", language);
        map.put("version_name", version_name);
        map.put("pkg", context.getPackageName());

        return ApiRequestHelper.request(url, map);
    }

    /**
     * Caps the base interval at one hour: a base of one day yields one hour, while a base of 30
     * minutes stays 30 minutes.
     */
    @Override
    public long getExpireIntervalFor(Context context) {
        return Math.min(DateUtils.HOUR_IN_MILLIS, super.getExpireIntervalFor(context));
    }

    public interface OnUpdateListener {

        void onUpdated();
    }

    @Override
    public void onUpdateReset() {
        super.onUpdateReset();
        if (listener != null) {
            listener.onUpdated();
        }
    }

    protected String getFileName() {
        return "keywords.json";
    }

    @Override
    public String getDataType() {
        return "keywords";
    }

    @Override
    public String getTimestampKey() {
        return "keywords_last_update_time";
    }

    @Override
    public String getDataName() {
        return "kw";
    }
}
