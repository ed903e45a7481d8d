/*
 * Manages the trending-apps JSON config as versioned data. checkUpdate fetches the latest JSON
 * from the server, and update stores that JSON in a folder named after a hash of its content and
 * records the hash as the local version. getInputStream later opens the stored file for the
 * recorded version. Folder lookup, version persistence and listener notification come from
 * BasicVersionableData, and this class supplies the ids, file names and URL it uses.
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
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;

public class TrendingAppsConfigVersionableData extends BasicVersionableData {

    private static boolean sLanguageChanged = false;
    private static TrendingAppsConfigVersionableData mInstance = new TrendingAppsConfigVersionableData();

    @Override
    protected String getBuildinDataFolder(String version) {
        // Built-in data is grouped by version and screen density: version "1" gives
        // "trending_apps-1/" followed by the current density name, while the default variant below
        // uses the default density name instead.
        return "trending_apps-" + version + "/" + DisplayUtil.getDensityName();
    }

    @Override
    protected String getDefaultBuildinDataFolder(String version) {
        return "trending_apps-" + version + "/" + DisplayUtil.getDefaultDensityName();
    }

    @Override
    public String getDataID() {
        return "trending_apps";
    }

    @Override
    public String getVersionDataID() {
        return "trending_apps";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected String getDataFileName() {
        return "trending_apps.json";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "trending_apps_last_update_time";
    }

    @Override
    protected String getUpdateUrl(Context context) {
        return Constants.URL.TRENDING_APPS_CONFIG_URL;
    }

    public TrendingAppsConfigVersionableData() {
    }

    @Override
    public String checkUpdate(Context context) {
        String ts = String.valueOf(System.currentTimeMillis());
        // The query carries region, language, the anonymous id, a fixed client version and server
        // code, and the request time in milliseconds.
        Map<String, String> h = new HashMap<String, String>();
        h.put("r", LanguageUtil.region);
        h.put("l", LanguageUtil.language);
        h.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        h.put("version_name", "2.0.2");
        h.put("version_code", String.valueOf(20190521));
        h.put("server_code", "100");
        h.put("timestamp", ts);

        // The raw response string is returned unchanged, ready to be passed to update() as its
        // value.
        String result = DataServerUtils.syncHttpRequestGet(getUpdateUrl(context), h);
        return result;
    }

    @Override
    public boolean update(Context context, String value){
        FileWriter writer = null;
        PrintWriter printWriter = null;
        try {

            // Null or empty input is rejected before anything is written, so no file, version hash
            // or listener is touched.
            if(TextUtils.isEmpty(value)){
                return false;
            }
            // The content hash names the version folder, so identical JSON maps to the same folder
            // and a changed payload gets a new one.
            String versionHash = Md5Util.md5Mid16(value);
            File file = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(versionHash));
            file = new File(file, getDataFileName());
            writer = new FileWriter(file);
            printWriter = new PrintWriter(writer);
            printWriter.write(value);
            printWriter.flush();
            // PrintWriter does not throw on write failures, so checkError is the only way to
            // detect them; throwing here keeps the hash from being persisted for a partly written
            // file.
            if (printWriter.checkError()) {
                throw new IOException("error in writing " + file.getAbsolutePath());
            }
            // The hash is recorded as the local version only after the file is fully written, and
            // only then are listeners notified and cleanOldDataThread started.
            persistLocalVersion(context, versionHash);
            setVersionHash(context, versionHash);
            notifyListener();
            cleanOldDataThread(context);
        } catch (SecurityException | IOException e) {
            LogUtil.e("TrendingAppsConfigVersionableData", "error in update data...", e);
            return false;
        }finally {
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.e("TrendingAppsConfigVersionableData", "error in update data finally...", e);
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
        return true;
    }

    @Override
    public ZipStreamHolder getInputStream(Context context, String fileName, boolean isImage) {
        // A null or empty name falls back to trending_apps.json.
        if(TextUtils.isEmpty(fileName)){
            fileName = getDataFileName();
        }
        // Without a recorded local version there is no stored file to open, so null is returned.
        if(TextUtils.isEmpty(getLocalVersion(context))){
            return null;
        }
        File dataDir = getVersionableFileFolder(context);
        File file = new File(dataDir.getAbsolutePath() + File.separator + getVersionFileNameWithoutExtension(getLocalVersion(context)), fileName);
        // Images are looked up directly in the image folder rather than under the version folder.
        if(isImage){
            File dataImageDir = getVersionableImageFileFolder(context);
            file = new File(dataImageDir.getAbsolutePath() + File.separator + fileName);
        }
        try {
            return new ZipStreamHolder(
                    new FileInputStream(file),
                    null, "file://" + file.getParent() + "/", false);
        } catch (Exception e) {
            // A missing or unreadable file yields null, and the warning is logged only when
            // logging is enabled.
            if (LogUtil.enable()) {
                LogUtil.w("TrendingAppsConfigVersionableData", "Warning: can not open file: " + file.getAbsolutePath());
            }
            return null;
        }
    }
}
