/*
 * Keeps the external search engine configuration as versioned data, built on
 * SearchEngineVersionableData and exposed through an eagerly created singleton. Built-in asset
 * folders are chosen by screen density. update stores a non-empty payload in a folder named from
 * its content hash, then records the hash as the local version, notifies listeners and starts
 * cleanup. getInputStream reads from the current version's folder, or the image folder for images;
 * when there is no local version or the file cannot be opened, it clears a preference flag and
 * falls back to the parent class's stream.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import miui.globalbrowser.common.util.DisplayUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;

public class ExternalSearchEngineVersionableData extends SearchEngineVersionableData {

    /**
     * Created when the class is initialised; getInstance always returns this same object.
     */
    private static ExternalSearchEngineVersionableData mInstance = new ExternalSearchEngineVersionableData();

    public static ExternalSearchEngineVersionableData getInstance() {
        return mInstance;
    }

    @Override
    protected String getBuildinDataFolder(String dataVersion) {
        // For dataVersion "1" and a density name "hdpi" this gives "external_searchengine-1/hdpi".
        return "external_searchengine" + "-" + dataVersion + "/" + DisplayUtil.getDensityName();
    }

    @Override
    protected String getDefaultBuildinDataFolder(String dataVersion) {
        return "external_searchengine" + "-" + dataVersion + "/" + DisplayUtil.getDefaultDensityName();
    }

    @Override
    protected String getUpdateUrl(Context context) {
        return Constants.URL.EXTERNAL_SEARCH_ENGINE_CONFIG_URL;
    }

    @Override
    protected String getDataFileName() {
        return "external_searchengine.json";
    }

    @Override
    public boolean update(Context context, String data) {
        FileWriter fr = null;
        PrintWriter out = null;
        try {
            // Null or empty payloads are rejected without touching files or the stored version.
            if (TextUtils.isEmpty(data)) {
                return false;
            }
            // The folder name comes from the content hash, so identical payloads share one folder.
            String currentDataHash = Md5Util.md5Mid16(data);
            File newVersionFolder = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(currentDataHash));
            File dataFile = new File(newVersionFolder, getDataFileName());
            fr = new FileWriter(dataFile);
            out = new PrintWriter(fr);
            out.write(data);
            out.flush();
            // checkError is the only way to detect a failed PrintWriter write; throwing keeps a
            // partial file from becoming the local version.
            if (out.checkError()) {
                throw new IOException("error in writing " + dataFile.getAbsolutePath());
            }
            // Version and listeners change only after the file is fully written.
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
            if (fr != null) {
                try {
                    // Close errors are ignored silently.
                    fr.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                out.close();
            }
        }

        return false;
    }

    @Override
    public ZipStreamHolder getInputStream(Context context, String fileName, boolean isImageFile) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = getDataFileName();
        }
        // With no local version the method goes straight to the parent class's stream below.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File dataFolder = getVersionableFileFolder(context);
            File folder = new File(dataFolder.getAbsolutePath() + File.separator +
                    getVersionFileNameWithoutExtension(getLocalVersion(context)));
            File file = new File(folder, fileName);
            if (isImageFile) {
                File dataImageFolder = getVersionableImageFileFolder(context);
                file = new File(dataImageFolder.getAbsolutePath() + File.separator + fileName);
            }
            try {
                return new ZipStreamHolder(new FileInputStream(file), null, "file://"
                        + file.getParent() + "/", false);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.w(LOGTAG, "Warning: can not open file: " + file.getAbsolutePath());
                }
            }
        }
        // Reached when no local version exists or the file could not be opened; the preference is
        // set to false before delegating.
        BrowserPreferences.setLastTimeLaunchFromNavScreen(false);
        // The parent class gets the same file name and image flag, with the name already set to
        // the default when it was empty.
        return super.getInputStream(context, fileName, isImageFile);
    }

    @Override
    public String getDataID() {
        return "external_searchengine";
    }

    @Override
    public String getVersionDataID() {
        return "external_searchengine";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "searchengine_last_update_time";
    }

    private static final String LOGTAG = ExternalSearchEngineVersionableData.class.getName();
}
