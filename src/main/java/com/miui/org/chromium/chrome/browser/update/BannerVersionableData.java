/*
 * Keeps the banner configuration as versioned data: built-in asset folders are chosen by screen
 * density, and checkUpdate asks the server for new content with device and locale query
 * parameters. update writes a non-empty payload into a folder named from a 16-character MD5 part
 * of its content, then records that hash as the local version, notifies listeners and starts
 * cleanup of older data. getInputStream reads files back from the folder of the currently recorded
 * local version, or from the shared image folder for images. The folder helpers, version
 * persistence, listeners and cleanup come from BasicVersionableData.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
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

public class BannerVersionableData extends BasicVersionableData {

    private static BannerVersionableData mInstance = new BannerVersionableData();

    private static boolean sLanguageChanged = false;

    @Override
    protected String getBuildinDataFolder(String dataVersion) {
        // Built-in layout is "banner-<version>/<density>"; for dataVersion "3" and a density name
        // "xxhdpi" this gives "banner-3/xxhdpi".
        return "banner" + "-" + dataVersion + "/" + DisplayUtil.getDensityName();
    }

    @Override
    protected String getDefaultBuildinDataFolder(String dataVersion) {
        // Same layout as the density folder above, but with the default density name instead of
        // the device's.
        return "banner" + "-" + dataVersion + "/" + DisplayUtil.getDefaultDensityName();
    }

    @Override
    protected String getUpdateUrl(Context context) {
        return Constants.URL.BANNER_CONFIG_URL;
    }

    @Override
    protected String getDataFileName() {
        // Name of the JSON file inside each hash folder; getInputStream also uses it when no file
        // name is given.
        return "banner.json";
    }

    // The data is stored in a folder named after its hash.
    @Override
    public boolean update(Context context, String data) {
        FileWriter fr = null;
        PrintWriter out = null;
        try {
            // Null or empty payloads are rejected before any file is touched, so the stored
            // version stays as it was.
            if (TextUtils.isEmpty(data)) {
                return false;
            }
            // The hash depends only on the content, so the same payload always maps to the same
            // folder and a repeat download overwrites the same file.
            String currentDataHash = Md5Util.md5Mid16(data);
            File newVersionFolder = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(currentDataHash));
            File dataFile = new File(newVersionFolder, getDataFileName());
            fr = new FileWriter(dataFile);
            out = new PrintWriter(fr);
            out.write(data);
            out.flush();
            // PrintWriter never throws on write failures, so checkError is the only way to see
            // one; throwing here keeps the version from being switched to a partly written file.
            if (out.checkError()) {
                throw new IOException("error in writing " + dataFile.getAbsolutePath());
            }
            // Version and listeners are updated only after the file is fully written, so anything
            // that follows the local version finds complete data.
            persistLocalVersion(context, currentDataHash);
            setVersionHash(context, currentDataHash);
            persistLocalVersion(context, currentDataHash);
            notifyListener();
            cleanOldDataThread(context);
            return true;
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } finally {
            // Runs on success and failure alike, so the writer is closed even after an exception.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    LogUtil.e(LOGTAG, "error in close stream...", e);
                }
            }
            if (out != null) {
                out.close();
            }
        }

        // Reached only when one of the caught exceptions was thrown.
        return false;
    }

    @Override
    public ZipStreamHolder getInputStream(Context context, String fileName, boolean isImageFile) {
        // A null or empty name means the main data file.
        if (TextUtils.isEmpty(fileName)) {
            fileName = getDataFileName();
        }
        // With no recorded local version there is no hash folder to read from, and the method
        // returns null.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File dataFolder = getVersionableFileFolder(context);
            File folder = new File(dataFolder.getAbsolutePath() + File.separator +
                    getVersionFileNameWithoutExtension(getLocalVersion(context)));
            File file = new File(folder, fileName);
            // Images come from the shared image folder, not from the hash folder of the current
            // version.
            if (isImageFile) {
                File dataImageFolder = getVersionableImageFileFolder(context);
                file = new File(dataImageFolder.getAbsolutePath() + File.separator + fileName);
            }
            try {
                return new ZipStreamHolder(new FileInputStream(file), null, "file://"
                        + file.getParent() + "/", false);
            } catch (Exception e) {
                // A file that cannot be opened, such as a missing one, is logged only when logging
                // is enabled, and null is returned.
                if (LogUtil.enable()) {
                    LogUtil.w(LOGTAG, "Warning: can not open file: " + file.getAbsolutePath(), e);
                }
            }
        }

        return null;
    }

    @Override
    public String checkUpdate(Context context) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", timestamp);
        // version_code, server_code and version_name are sent as fixed literals, not read from the
        // installed package.
        params.put("version_code", String.valueOf(20190521));
        params.put("server_code", "100");
        params.put("r", LanguageUtil.region);
        params.put("l", LanguageUtil.language);
        params.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        params.put("version_name", "2.0.2");
        params.put("pkg", context.getPackageName());
        // Returns the raw response string unchanged; nothing is parsed or stored here.
        String ret = DataServerUtils.syncHttpRequestGet(getUpdateUrl(context), params);
        LogUtil.d(LOGTAG, "ret:" + ret);
        return ret;
    }

    @Override
    public String getDataID() {
        return "banner";
    }

    @Override
    public String getVersionDataID() {
        return "banner";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "banner_last_update_time";
    }

    private static final String LOGTAG = BannerVersionableData.class.getName();

}
