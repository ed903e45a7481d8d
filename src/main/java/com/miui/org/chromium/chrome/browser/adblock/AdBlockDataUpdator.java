/*
 * Keeps two ad-block rule lists on disk and refreshes them from a server at most about once a day,
 * or sooner when the stored language code changes. updateAdBlackist() decides whether to run and
 * posts this object as a background task; run() clears stale files, records the region, then calls
 * update(). update() asks the server for a newer version, downloads and unzips the archive, and
 * swaps in the two text files. The last update time, region, version and cloud status are all kept
 * in one SharedPreferences file, shared by the scheduled path and the forced path started from
 * forceFullUpdate().
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.network.RetrofitHelper;
import miui.globalbrowser.common.os.SystemUtil;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.DataServerUtils;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.ZipUtils;
import miui.globalbrowser.common_business.constants.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBlockDataUpdator implements Runnable {

    private static final String LOGTAG = AdBlockDataUpdator.class.getName();

    /**
     * True from when a scheduled task is posted until run() ends, so repeated calls to
     * updateAdBlackist() do not queue more tasks.
     */
    private boolean mIsExecuting;

    /**
     * Server reply for a newer version; only url and version are read afterwards.
     */
    private class UpdateResult {
        public String url;
        public int version;
        public int status;

        public UpdateResult(String url, int version, int status) {
            this.url = url;
            this.version = version;
            this.status = status;
        }
    }

    private File mParentFile = null;
    private String mParentFilePath = null;
    private File mMiuiBlackFile = null;
    private File mMiuiHideFile = null;

    private static AdBlockDataUpdator sInstance;
    private Context mContext = null;
    /**
     * Guards update() itself, so a forced update and a scheduled one never download at the same
     * time; the later caller simply returns.
     */
    private boolean mInUpdate = false;

    /**
     * Set by update() only when both list files exist after a download, and read by the
     * forced-update toast.
     */
    private boolean mForceUpdateSuccess = false;

    private SharedPreferences mPrefs;

    private AdBlockDataUpdator(Context context) {
        init(context);
    }

    static public AdBlockDataUpdator getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdBlockDataUpdator(context);
        }
        return sInstance;
    }

    /**
     * The application context is kept so the singleton does not hold an activity; rule files live
     * under the app's files directory in data/adblock.
     */
    private void init(Context context) {
        mContext = context.getApplicationContext();
        mParentFilePath = context.getFilesDir() + "/data/adblock";
        mParentFile = new File(mParentFilePath);
        mParentFile.mkdirs();
        mMiuiBlackFile = new File(mParentFile, "miui_blocklist.txt");
        mMiuiHideFile = new File(mParentFile, "miui_hidelist.txt");

        mPrefs = mContext.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
    }

    public void updateAdBlackist() {
        if (SystemUtil.isPowerSaveMode(mContext)) {
            return;
        }

        if (mIsExecuting) {
            return;
        }

        // The time is recorded before the task runs and the region once the task has checked it,
        // so a failed download waits for the next 24-hour window unless the region changes again.
        if (checkUpdateTime(getLastUpateTime()) || !hasUpdateForCurRegion()) {
            renewUpdateTime();
            mIsExecuting = true;
            BrowserExecutorManager.postForLongTimeTasks(this);
        }
    }

    @Override
    public void run() {
        // Must come before setLastUpdateRegion(), because checkFile() detects a region change by
        // comparing against the value that call overwrites.
        checkFile();
        setLastUpdateRegion();
        update();
        mIsExecuting = false;
    }


    /**
     * The stored version is not reset here, so if the server version is not newer than the one
     * stored, nothing is downloaded and the "not updated" toast is shown.
     */
    public void forceFullUpdate() {
        mForceUpdateSuccess = false;
        SafeToast.makeText(mContext, R.string.adblock_force_updating_rules_toast, Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                update();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SafeToast.makeText(mContext, mForceUpdateSuccess ? R.string.adblock_rules_updated_toast
                                : R.string.adblock_rules_not_updated_toast, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private void checkFile() {
        try {
            if (!mParentFile.exists()) {
                mParentFile.mkdirs();
            }
            //区域切换后，强制下载一个新配置
            if (!hasUpdateForCurRegion()) {
                LogUtil.d(LOGTAG, "region change, so delete old file");
                setLastUpdateVersion(-1);
                setAdblockStatus(1);
                deleteOldFile();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: with the default stored time 0, duration is the whole epoch offset, so this is
     * true; a stored time in the future, after a clock change, also returns true.
     */
    private boolean checkUpdateTime(long lasttime) {
        long curtime = System.currentTimeMillis();
        long duration = curtime - lasttime;
        return duration > DateUtils.DAY_IN_MILLIS || lasttime > curtime;
    }

    private void update() {
        if (mInUpdate) {
            return;
        }
        mInUpdate = true;
        LogUtil.d(LOGTAG, "adblock update");
        try {
            UpdateResult result = fetchFileDownloadUrl();
            if (result != null) {
                doUpdate(result.url);
                // The version is recorded only when both files are present, so a partial or failed
                // download is retried on the next run.
                if(mMiuiBlackFile.exists() && mMiuiHideFile.exists()) {
                    LogUtil.d(LOGTAG, "update success");
                    setLastUpdateVersion(result.version);
                    mForceUpdateSuccess = true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "Failed to update blacklist...", e);
        } finally {
            mInUpdate = false;
        }
    }

    /**
     * Returns a result only when the server version is higher than the stored one, the server
     * status is 1 and a download URL is given; otherwise it returns null.
     */
    private UpdateResult fetchFileDownloadUrl() {
        long timestamp = System.currentTimeMillis();
        Map<String, String> paramsMap = new HashMap<>();

        paramsMap.put("timestamp", String.valueOf(timestamp));
        paramsMap.put("version_code", String.valueOf(20190521));
        paramsMap.put("version_name", "2.0.2");
        paramsMap.put("r", LanguageUtil.region);
        paramsMap.put("l", LanguageUtil.language);
        paramsMap.put("pkg", mContext.getPackageName());
        paramsMap.put("server_code", "100");
        String back = DataServerUtils.syncHttpRequestGet(Constants.URL.ADBLOCK_DOWNLOAD_URL, paramsMap);

        if (TextUtils.isEmpty(back)) {
            LogUtil.d(LOGTAG, "data is empty");
            return null;
        }

        JSONObject mJsonObject;
        try {
            mJsonObject = new JSONObject(back);
            int version = mJsonObject.optInt("version");

            // Example: stored 5 and server 5 gives "no new version"; stored -1 and server 5 goes
            // on to the status check.
            if (getLastUpdateVersion() >= version) {
                LogUtil.d(LOGTAG, "no new version");
            } else {
                int status = mJsonObject.optInt("status");
                // The status is saved even when no download follows, so a status other than 1
                // turns off isAdblockEnableByCloud() at once.
                setAdblockStatus(status);
                if (!isAdblockEnableByCloud()) {
                    LogUtil.d(LOGTAG, "status is zero");
                    return null;
                }
                String downloadUrl = mJsonObject.optString("downloadUrl");
                if (TextUtils.isEmpty(downloadUrl)) {
                    LogUtil.d(LOGTAG, "downloadUrl is empty");
                    return null;
                }
                return new UpdateResult(downloadUrl, version, status);
            }
        } catch (JSONException e) {
            LogUtil.e(LOGTAG, "JSONException", e);
            return null;
        }
        return null;
    }

    /**
     * Downloads to miui_file.zip, extracts it into a miui_file directory beside it, then moves the
     * two expected entries onto the live file names.
     */
    private void doUpdate(String downloadUrl) throws IOException {
        String downloadPath = mParentFilePath + File.separator + "miui_file.zip";
        boolean success = downloadFile(downloadUrl, downloadPath);

        if (success) {
            if (LogUtil.enable()) {
                LogUtil.w(LOGTAG, "unzip file" + downloadPath);
            }
            // 解压到指定目录
            String unZipFileName = "miui_file.zip".replace(".zip", "");

            String unZipPath = mParentFilePath + File.separator + unZipFileName;

            ZipUtils.unzip(downloadPath, unZipPath);
            // The old lists are removed before the renames; if an entry is missing from the
            // archive its live file stays absent, and update() then does not record the version.
            deleteOldFile();
            new File(unZipPath + File.separator + "adblock_blocklist.txt").renameTo(mMiuiBlackFile);
            new File(unZipPath + File.separator + "adblock_hidelist.txt").renameTo(mMiuiHideFile);
            // Both names are resolved relative to the parent directory by deleteFile(), removing
            // the extracted directory and the archive.
            deleteFile(unZipFileName);
            deleteFile("miui_file.zip");
         } else {
            throw new IOException("adblock rules download failed");
         }
    }

    private void deleteOldFile() {
        if (mMiuiBlackFile != null && mMiuiBlackFile.exists()) {
            mMiuiBlackFile.delete();
        }
        if (mMiuiHideFile != null && mMiuiHideFile.exists()) {
            mMiuiHideFile.delete();
        }
    }

    /**
     * Returns true only when downloadFileSync reports success; the output file is truncated on
     * open and the stream is closed in every case.
     */
    private  boolean downloadFile(String downloadUrl, String downloadPath) {
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(downloadPath)) {
            return false;
        }

        FileOutputStream outStream = null;
        try {
            File localCacheFile = new File(downloadPath);
            outStream = new FileOutputStream(localCacheFile);
            boolean downloadState = RetrofitHelper.downloadFileSync(downloadUrl, outStream);
            if (downloadState) {
                return true;
            }
        } catch (SecurityException se) {
            LogUtil.e(LOGTAG, "error in cleaning up cache...", se);
        } catch (IOException ie) {
            LogUtil.e(LOGTAG, "error in downloading...", ie);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ie) {

            }
        }
        return false;
    }

    synchronized private void deleteFile(String name) {
        File file = new File(mParentFilePath + File.separator + name);
        deleteFileOrDirectory(file);
    }

    /**
     * Children are deleted before their directory because File.delete() does not remove a
     * non-empty directory. For a plain file, listFiles() returns null, so the second delete call
     * and the return end the method.
     */
    synchronized private void deleteFileOrDirectory(File fileToDelete) {
        if (fileToDelete == null || !fileToDelete.exists()) {
            return;
        }

        if (fileToDelete.isFile()) {
            fileToDelete.delete();
        }

        File[] subFiles = fileToDelete.listFiles();
        if (subFiles == null || subFiles.length == 0) {
            fileToDelete.delete();
            return;
        }

        for (File child : subFiles) {
            deleteFileOrDirectory(child);
        }

        fileToDelete.delete();
    }

    /**
     * The stored value defaults to "", so before the first run this normally returns false and
     * forces an update.
     */
    private boolean hasUpdateForCurRegion() {
        String lastRegion = getLastUpdateRegion();
        String curRegion = LanguageUtil.languageCode;
        return lastRegion.equals(curRegion);
    }

    private long getLastUpateTime() {
        return mPrefs.getLong("adblock_last_update_time", 0);
    }

    private void renewUpdateTime() {
        mPrefs.edit().putLong("adblock_last_update_time", System.currentTimeMillis()).apply();
    }

    private String getLastUpdateRegion() {
        return mPrefs.getString("adblock_last_update_region", "");
    }

    private void setLastUpdateRegion() {
        mPrefs.edit().putString("adblock_last_update_region", LanguageUtil.languageCode).apply();
    }

    private int getLastUpdateVersion() {
        return mPrefs.getInt("adblock_last_update_version", -1);
    }

    private void setLastUpdateVersion(int version) {
        mPrefs.edit().putInt("adblock_last_update_version", version).apply();
    }

    /**
     * Not static or final, so each instance holds its own copy of the key.
     */
    String PREF_ADBLOCK_STATUS = "adblock_status";

    private void setAdblockStatus(int status) {
        mPrefs.edit().putInt(PREF_ADBLOCK_STATUS, status).apply();
    }

    /**
     * When no status has been stored, the default 1 reports blocking as enabled; any other stored
     * value disables it.
     */
    public boolean isAdblockEnableByCloud() {
        return mPrefs.getInt(PREF_ADBLOCK_STATUS, 1) == 1;
    }
}
