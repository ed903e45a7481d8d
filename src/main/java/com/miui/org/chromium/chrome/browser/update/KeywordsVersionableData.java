/*
 * Keeps the keyword configuration as versioned data on top of BasicVersionableData, with this
 * subclass supplying the identifiers, file and folder names, update URL and a refresh interval
 * capped at one hour. checkUpdate fetches the configuration from the server as a string. update
 * writes that string into a folder named after its hash and records the hash as the local version.
 * getInputStream later opens the file for whichever version is recorded. One shared instance comes
 * from getInstance, and an optional listener is called after each successful update through
 * notifyListener.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.DataServerUtils;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;

public class KeywordsVersionableData extends BasicVersionableData {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static KeywordsVersionableData sInstance;
    @SuppressWarnings("FieldCanBeLocal")
    private final static String LOGTAG = KeywordsVersionableData.class.getName();
    /**
     * Called after the base listeners on each notifyListener call, and skipped while null.
     */
    private OnKeyWordsUpdateListener mOnKeyWordsUpdateListener = null;

    public static KeywordsVersionableData getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock means only the first of several threads racing
            // through the outer check constructs the instance.
            synchronized (LOGTAG) {
                if (sInstance == null) {
                    sInstance = new KeywordsVersionableData();
                }
            }
        }
        return sInstance;
    }

    public interface OnKeyWordsUpdateListener {
        void onKeyWordsUpdate();
    }

    @Override
    public void notifyListener() {
        super.notifyListener();
        if (mOnKeyWordsUpdateListener != null) {
            mOnKeyWordsUpdateListener.onKeyWordsUpdate();
        }
    }

    @Override
    public String getVersionDataID() {
        return "kw";
    }

    @Override
    public String getDataID() {
        return "keywords";
    }

    @Override
    protected String getDataFileName() {
        return "keywords.json";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "keywords_last_update_time";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected String getBuildinDataFolder(String version) {
        return "kw-" + version;
    }

    @Override
    protected String getDefaultBuildinDataFolder(String version) {
        return "kw-" + version;
    }

    @Override
    public long getTimeInterval(Context context) {
        // Caps the interval at one hour: if the base returns six hours the result is one hour, and
        // if it returns thirty minutes that value is kept.
        return Math.min(DateUtils.HOUR_IN_MILLIS, super.getTimeInterval(context));
    }

    @Override
    protected String getUpdateUrl(Context context) {
        return Constants.URL.KEYWORDS_CONFIG_URL;
    }

    @Override
    protected boolean canDeleteFile(Context context, String sourcePath) {
        // Returns false for the folder named after the current version hash, so the data in use is
        // never deleted.
        return !sourcePath.equals(getVersionFileNameWithoutExtension(getVersionHash(context)));
    }

    public boolean update(Context context, String result) {
        FileWriter fr = null;
        PrintWriter pr = null;
        try {
            // A null or empty response leaves the stored version untouched.
            if (TextUtils.isEmpty(result)) {
                return false;
            }
            // The folder name comes from a hash of the content, so identical responses map to the
            // same folder.
            String hash = Md5Util.md5Mid16(result);
            File dir = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(hash));
            File file = new File(dir, getDataFileName());
            fr = new FileWriter(file);

            pr = new PrintWriter(fr);
            pr.write(result);
            pr.flush();
            // PrintWriter does not throw on write failures, so checkError is the only way a failed
            // write reaches the IOException handler.
            if (pr.checkError()) {
                throw new IOException("error in writing " + file.getAbsolutePath());
            }

            // The hash is recorded only after the file was written without error, so a failed
            // write keeps the previous version active.
            persistLocalVersion(context, hash);
            setVersionHash(context, hash);

            persistLocalVersion(context, hash);
            notifyListener();
            // Cleanup starts after setVersionHash, so getVersionHash already returns the new hash
            // that canDeleteFile compares against.
            cleanOldDataThread(context);
            return true;
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
        } finally {
            // Both writers are closed on success and on failure, and an IOException from closing
            // is ignored.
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

    public ZipStreamHolder getInputStream(Context context, String filePath, boolean checkImageDir) {
        // A null or empty filePath falls back to keywords.json.
        String dataFileName = TextUtils.isEmpty(filePath) ? getDataFileName() : filePath;
        // With no recorded local version there is nothing to open, so the method returns null.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File dir = getVersionableFileFolder(context);
            File file = new File(dir.getAbsolutePath() + File.separator
                    + getVersionFileNameWithoutExtension(getLocalVersion(context)), dataFileName);
            // When checkImageDir is set, the versioned path is replaced by dataFileName inside the
            // image folder.
            if (checkImageDir) {
                File imgDir = getVersionableImageFileFolder(context);
                file = new File(imgDir.getAbsolutePath() + File.separator + dataFileName);
            }
            try {
                return new ZipStreamHolder(new FileInputStream(file) , null, "file://" + file.getParent() + "/", false);
            } catch (Exception ex) {
                if (LogUtil.enable()) {
                    LogUtil.w(LOGTAG, "Warning: can not open file: " + file.getAbsolutePath());
                }
            }
        }
        return null;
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
        // Sends a synchronous GET with the current timestamp, locale region and language,
        // anonymous ID and package name, and returns the response string from DataServerUtils.
        return DataServerUtils.syncHttpRequestGet(getUpdateUrl(context), params);
    }
}
