/*
 * Keeps the custom head card configuration as versioned data behind a lazily created singleton.
 * checkUpdate sends locale, anonymous ID, advertising ID, build type and system build number to
 * the server. update accepts only a JSON object that has an "img" key, stores it in a folder named
 * from its content hash, records that hash as the local version and notifies listeners.
 * cleanOldData adds to the base cleanup by deleting entries in the image folder last modified more
 * than 30 days ago, on an IO thread.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.DataServerUtils;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;
import miui.globalbrowser.common_business.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHeadCardVersionableData extends BasicVersionableData {

    /**
     * Stays null until the first getInstance call.
     */
    private static CustomHeadCardVersionableData sInstance = null;

    public CustomHeadCardVersionableData() {
        super();
    }

    public static CustomHeadCardVersionableData getInstance() {
        if (CustomHeadCardVersionableData.sInstance == null) {
            // Locks on the static LOGTAG string; the second null check stops two threads that both
            // saw null from each creating an instance.
            synchronized (LOGTAG) {
                if (CustomHeadCardVersionableData.sInstance == null) {
                    CustomHeadCardVersionableData.sInstance = new CustomHeadCardVersionableData();
                }
            }
        }
        return CustomHeadCardVersionableData.sInstance;
    }

    @Override
    public String getDataID() {
        // The data ID "data" differs from the version ID "topcontentv6n", which is also the prefix
        // of the built-in folder names.
        return "data";
    }

    @Override
    public String getVersionDataID() {
        return "topcontentv6n";
    }

    @Override
    public String getVersion() {
        return "2";
    }

    @Override
    protected String getBuildinDataFolder(String dataVersion) {
        // Both built-in folder methods return the same name with no density subfolder, e.g.
        // "topcontentv6n-2" for dataVersion "2".
        return "topcontentv6n-" + dataVersion;
    }

    @Override
    protected String getDefaultBuildinDataFolder(String dataVersion) {
        return "topcontentv6n-" + dataVersion;
    }

    @Override
    public String getUpdateUrl(Context context) {
        return Constants.URL.CUSTOM_HEAD_CARD_URL;
    }

    @Override
    protected String getDataFileName() {
        return "customheadcard.json";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "custom_head_card_last_update_time";
    }

    @Override
    public String checkUpdate(Context context) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", timestamp);
        params.put("version_code", String.valueOf(20190521));
        params.put("server_code", "100");
        params.put("r", LanguageUtil.region);
        params.put("l", LanguageUtil.language);
        params.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        // Unlike the banner request, this one also sends the advertising ID, build type and system
        // incremental build number.
        params.put("gaid", DeviceUtils.getGaid());
        params.put("version_name", "2.0.2");
        params.put("pkg", context.getPackageName());
        params.put("t", DeviceUtils.getBuildType());
        params.put("miui_version", Build.VERSION.INCREMENTAL);
        String ret = DataServerUtils.syncHttpRequestGet(getUpdateUrl(context), params);
        LogUtil.d(LOGTAG, "checkUpdate, ret: " + ret);
        return ret;
    }

    @Override
    public boolean update(Context context, String data) {
        FileWriter fr = null;
        PrintWriter out = null;
        try {
            if (TextUtils.isEmpty(data)) {
                return false;
            }
            // A payload that is not a valid JSON object throws JSONException, which is caught
            // below, and the method returns false.
            JSONObject json = new JSONObject(data);
            // An object without an "img" key is rejected before anything is written, so the
            // current version stays in place.
            if (!json.has("img")) {
                return false;
            }
            // Same content gives the same hash and therefore the same folder.
            String currentDataHash = Md5Util.md5Mid16(data);
            File newVersionFolder = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(currentDataHash));
            File dataFile = new File(newVersionFolder, getDataFileName());
            fr = new FileWriter(dataFile);
            out = new PrintWriter(fr);
            out.write(data);
            out.flush();
            // PrintWriter hides write errors; checkError surfaces them so a partly written file
            // never becomes the local version.
            if (out.checkError()) {
                throw new IOException("error in writing " + dataFile.getAbsolutePath());
            }
            // Version and listeners change only after a complete write.
            persistLocalVersion(context, currentDataHash);
            setVersionHash(context, currentDataHash);
            persistLocalVersion(context, currentDataHash);
            notifyListener();
            cleanOldDataThread(context);
            return true;
        } catch (JSONException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } finally {
            // Errors while closing are ignored silently.
            if (fr != null) {
                try {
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
    public void cleanOldData(final Context context) {
        // The base cleanup runs first on the caller's thread; image pruning is then posted to the
        // IO executor so it does not block the caller.
        super.cleanOldData(context);
        BrowserExecutorManager.postForIoTasks(new Runnable() {
            @Override
            public void run() {
                deleteFile(context, getVersionableImageFileFolder(context));
            }
        });
    }

    /**
     * Removes only entries older than the age limit; the folder itself and newer entries are kept.
     */
    private void deleteFile(Context context, File fileFolder) {
        try {
            LogUtil.e(LOGTAG, "start delete files");
            // A missing folder, or a path that is not a directory, means nothing to delete.
            if (fileFolder.exists() && fileFolder.isDirectory()) {
                File[] oldfiles = fileFolder.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // 30 days is 30 × 86,400,000 ms = 2,592,000,000 ms; a file that vanished
                        // reports lastModified 0, so it passes this filter but is skipped by the
                        // exists check below.
                        File file = new File(dir.getAbsolutePath(), filename);
                        // Older than 30 days
                        return (System.currentTimeMillis() - file.lastModified()) > 2592000000L;
                    }
                });
                // listFiles returns null on an IO error, and the method then returns without
                // deleting anything.
                if (oldfiles == null) {
                    return;
                }
                for (File oldFile : oldfiles) {
                    if (oldFile.exists()) {
                        // deleteFileOrDirectory comes from the base class and receives whole
                        // directories as well as files.
                        deleteFileOrDirectory(context, oldFile);
                    }
                }
            }
        } catch (SecurityException e) {
            // Only SecurityException is caught; the failure is logged and cleanup stops.
            LogUtil.e(LOGTAG, "error in cleaning up cache...", e);
        }
    }

    private static final String LOGTAG = CustomHeadCardVersionableData.class.getName();
}
