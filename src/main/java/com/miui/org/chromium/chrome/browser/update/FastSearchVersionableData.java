/*
 * Supplies the fast-search configuration as a versioned JSON data set on top of
 * BasicVersionableData. The overrides name the built-in asset folders, the file name, the IDs and
 * the update URL. checkUpdate fetches the server response, and update stores it under a folder
 * named by a hash of the response and switches the local version to it. getInputStream then opens
 * the stored file for the current local version. One shared instance is created eagerly, and a
 * static language-changed flag is kept beside it for callers to set and read.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.DataServerUtils;
import miui.globalbrowser.common.util.DisplayUtil;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;

public class FastSearchVersionableData extends BasicVersionableData {
    /**
     * Created when the class loads; since no constructor is declared, the public default
     * constructor still allows other instances.
     */
    private static FastSearchVersionableData mInstance = new FastSearchVersionableData();
    /**
     * Starts false and changes only through setLanguageChanged.
     */
    private static boolean sLanguageChanged = false;
    public static FastSearchVersionableData getInstance() {
        return mInstance;
    }

    @Override
    protected String getBuildinDataFolder(String sVersion) {
        // Asset path built from the version and the screen density; for example, version "1" gives
        // "fastsearch-1/" followed by DisplayUtil's density name.
        return "fastsearch-" + sVersion + "/" + DisplayUtil.getDensityName();
    }

    @Override
    protected String getDefaultBuildinDataFolder(String sVersion) {
        // Same layout as getBuildinDataFolder, but uses DisplayUtil's default density name instead
        // of the current one.
        return "fastsearch-" + sVersion + "/" + DisplayUtil.getDefaultDensityName();
    }

    @Override
    protected String getDataFileName() {
        return "fastsearch.json";
    }

    @Override
    public String getDataID() {
        return "fastsearch";
    }

    @Override
    public String getVersionDataID() {
        return "fastsearch";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "fast_search_last_update_time";
    }

    @Override
    protected String getUpdateUrl(Context context) {
        return Constants.URL.FAST_SEARCH_CONFIG_URL;
    }

    @Override
    public String checkUpdate(Context context) {
        // The query carries the current time in milliseconds, fixed client codes, the region and
        // language from LanguageUtil, the anonymous ID and this app's package name; the response
        // string is returned as the GET call gives it.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("version_code", String.valueOf(20190521));
        params.put("server_code", "100");
        params.put("r", LanguageUtil.region);
        params.put("l", LanguageUtil.language);
        params.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        params.put("version_name", "2.0.2");
        params.put("pkg", context.getPackageName());
        return DataServerUtils.syncHttpRequestGet(getUpdateUrl(context), params);
    }

    @Override
    public boolean update(Context context, String response) {
        FileWriter fWriter = null;
        PrintWriter pWriter = null;
        try {
            // A null or empty response stores nothing and leaves the current local version in
            // place.
            if (TextUtils.isEmpty(response)) {
                return false;
            }

            // Persist the data
            String versionId = Md5Util.md5Mid16(response);
            File newFolder = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(versionId));
            File originalData = new File(newFolder, getDataFileName());

            fWriter = new FileWriter(originalData);
            pWriter = new PrintWriter(fWriter);
            pWriter.write(response);
            pWriter.flush();
            // PrintWriter does not throw on a failed write, so checkError is how a failure shows
            // up; it is turned into an IOException so the catch returns false before any version
            // is switched.
            if (pWriter.checkError()) {
                throw new IOException("error in writing " + originalData.getAbsolutePath());
            }

            // The local version and hash move to the new ID only after the file is fully written;
            // listeners are notified next, and cleanOldDataThread is called last.
            persistLocalVersion(context, versionId);

            setVersionHash(context, versionId);
            persistLocalVersion(context, versionId);
            notifyListener();

            cleanOldDataThread(context);
            return true;
        } catch (SecurityException e) {
            LogUtil.e("FastSearchVersionableData", "error in update data...", e);
            return false;
        } catch (IOException e) {
            LogUtil.e("FastSearchVersionableData", "error in update data...", e);
            return false;
        } finally {
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException ignore) {
                }
            }
            if (pWriter != null) {
                pWriter.close();
            }
        }
    }

    @Override
    public ZipStreamHolder getInputStream(Context context, String fileName, boolean isImageFile) {

        // A null or empty name falls back to fastsearch.json.
        if (TextUtils.isEmpty(fileName)) {
            fileName = getDataFileName();
        }
        // With no local version recorded, nothing is opened and null is returned.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File file;
            File pFile = getVersionableFileFolder(context);
            // Non-image files are read from <versionable folder>/<version file name for the local
            // version>/<fileName>.
            file = new File(pFile.getAbsolutePath() + File.separator +
                    getVersionFileNameWithoutExtension(getLocalVersion(context)), fileName);
            // An image file is read straight from the image folder, with no version subfolder.
            if (isImageFile) {
                pFile = getVersionableImageFileFolder(context);
                file = new File(pFile.getAbsolutePath() + File.separator +
                fileName);
            }
            InputStream stream;
            String fullpath = "file://" + file.getParent() + "/";
            try {
                stream = new FileInputStream(file);
                return new ZipStreamHolder(stream, null, fullpath, false);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.w("FastSearchVersionableData", "Warning: can not open file: " + file.getAbsolutePath());
                }
            }
        }
        return null;
    }

    public static boolean isLanguageChanged() {
        return sLanguageChanged;
    }

    public static void setLanguageChanged(boolean changed) {
        sLanguageChanged = changed;
    }
}
