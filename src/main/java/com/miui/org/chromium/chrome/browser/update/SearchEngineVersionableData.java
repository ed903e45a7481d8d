/*
 * Manages the search engine configuration as versioned data on BasicVersionableData, downloaded by
 * checkUpdate, stored by update and read back through getInputStream, all keyed by a hash of the
 * downloaded content. Built-in data folders include a screen density subfolder. A fixed-name
 * density folder acts as the default. A static language-changed flag and a saved previous engine
 * name, kept in SharedPreferences, are shared with callers through static and instance accessors.
 * One instance is created eagerly when the class loads.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.DataServerUtils;
import miui.globalbrowser.common.util.DisplayUtil;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;

public class SearchEngineVersionableData extends BasicVersionableData {

    private final static String LOGTAG = SearchEngineVersionableData.class.getName();
    /**
     * Created when the class is initialised, so getInstance never returns null and needs no
     * locking.
     */
    private static SearchEngineVersionableData mInstance = new SearchEngineVersionableData();
    /**
     * Static and public, so it is shared process-wide and can also be set directly, bypassing
     * setLanguageChanged.
     */
    public static boolean mLanguageChanged;

    public static SearchEngineVersionableData getInstance() {
        return mInstance;
    }

    @Override
    public String getVersionDataID() {
        return "searchengine";
    }

    @Override
    public String getDataID() {
        return "searchengine";
    }

    @Override
    protected String getDataFileName() {
        return "searchengine.json";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "searchengine_last_update_time";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected String getBuildinDataFolder(String version) {
        // Appends the device's density name, so each density reads its own built-in subfolder
        // under the versioned folder.
        return "searchengine-" + version + "/" + DisplayUtil.getDensityName();
    }

    @Override
    protected String getDefaultBuildinDataFolder(String version) {
        // Same layout as getBuildinDataFolder, but with the default density name instead of the
        // device's.
        return "searchengine-" + version + "/" + DisplayUtil.getDefaultDensityName();
    }

    @Override
    protected String getUpdateUrl(Context context) {
        return Constants.URL.SEARCH_ENGINE_CONFIG_URL;
    }

    @Override
    public boolean update(Context context, String result) {
        FileWriter fr = null;
        PrintWriter pr = null;
        try {
            // An empty or null response returns false before any file or version state changes.
            if (TextUtils.isEmpty(result)) {
                return false;
            }

            // The content hash names the version folder and becomes the recorded version, so
            // re-downloading identical content reuses one folder.
            String newZipPackageHash = Md5Util.md5Mid16(result);

            File dir = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(newZipPackageHash));
            File file = new File(dir, getDataFileName());
            fr = new FileWriter(file);

            pr = new PrintWriter(fr);
            pr.write(result);
            pr.flush();
            // PrintWriter hides write errors, so checkError turns a failed write into an
            // IOException that returns false.
            if (pr.checkError()) {
                throw new IOException("error in writing " + file.getAbsolutePath());
            }

            // Version bookkeeping happens only after a successful write. If the write fails, the
            // old hash stays the local version.
            persistLocalVersion(context, newZipPackageHash);
            setVersionHash(context, newZipPackageHash);

            persistLocalVersion(context, newZipPackageHash);
            notifyListener();
            cleanOldDataThread(context);
            return true;
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } finally {
            // Closing runs in finally so the file handle is released whether the write succeeded
            // or threw.
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                // ignore
            }
            if (pr != null) {
                pr.close();
            }
        }
        return false;
    }

    public static boolean isLanguageChanged() {
        return mLanguageChanged;
    }

    public static void setLanguageChanged(boolean hasLanguageChanged) {
        mLanguageChanged = hasLanguageChanged;
    }

    public ZipStreamHolder getInputStream(Context context, String filePath, boolean checkImageDir) {
        String dataFileName = TextUtils.isEmpty(filePath) ? getDataFileName() : filePath;
        // Without a recorded local version no file path can be built, and null is returned.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File dir = getVersionableFileFolder(context);
            File file = new File(dir.getAbsolutePath() + File.separator
                    + getVersionFileNameWithoutExtension(getLocalVersion(context)), dataFileName);
            // checkImageDir ignores the version folder and looks for dataFileName directly in the
            // image folder.
            if (checkImageDir) {
                File imgDir = getVersionableImageFileFolder(context);
                file = new File(imgDir.getAbsolutePath() + File.separator + dataFileName);
            }
            try {
                return new ZipStreamHolder(new FileInputStream(file), null, "file://" + file.getParent() + "/", false);
            } catch (Exception ex) {
                if (LogUtil.enable()) {
                    LogUtil.w(LOGTAG, "Warning: can not open file: " + file.getAbsolutePath());
                }
            }
        }
        return null;
    }

    public String getOldSearchEngine(Context context) {
        if (context == null) {
            return "";
        }
        // Reads and writes share the private VersionableDataInfo preferences file under the key
        // old_searchEngine.
        SharedPreferences prefs = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
        // Returns an empty string when nothing was saved, the same as for a null context.
        return prefs.getString("old_searchEngine", "");
    }

    public void setOldSearchEngine(Context context, String engine) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
        // apply writes asynchronously, so a value set here is visible to later reads in this
        // process right away.
        prefs.edit().putString("old_searchEngine", engine).apply();
    }

    public String checkUpdate(Context context) {
        String time = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", time);
        params.put("version_code", String.valueOf(20190521));
        params.put("server_code", "100");
        params.put("r", LanguageUtil.region);
        params.put("l", LanguageUtil.language);
        params.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        params.put("version_name", "2.0.2");
        params.put("pkg", context.getPackageName());
        // Unlike the keywords request, this one also sends the device model.
        params.put("model", Build.MODEL);

        String result = DataServerUtils.syncHttpRequestGet(getUpdateUrl(context), params);
        // The raw response is written to the debug log before being returned unchanged.
        LogUtil.d(LOGTAG, "ret:" + result);
        return result;
    }
}
