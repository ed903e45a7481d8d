/*
 * Keeps the downloaded rule lists current. run, posted by scheduleUpdate to a background executor,
 * resets the lists on a region change, records the region and calls doUpdate. doUpdate asks the
 * server for the latest version; if that version is newer and the lists are enabled, it downloads
 * a zip, checks and extracts it, swaps in the two list files and saves the version.
 * startManualUpdate runs the same doUpdate on an AsyncTask and shows a toast with the outcome. The
 * status value from the server drives isEnabled, which the other adblock classes consult before
 * using or offering the rules.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.miui.org.chromium.chrome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.ZipUtils;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AdblockUpdater implements Runnable {

    private static final String TAG = AdblockUpdater.class.getName();

    private File dir = null;
    private String rootDir = null;
    private File blockListFile = null;
    private File hideListFile = null;

    /**
     * A stored status of 1, also the default when unset, means enabled; any other value disables
     * the lists.
     */
    String statusKey = "adblock_status";

    private SharedPreferences prefs;
    private Context context = null;
    /**
     * Set for the duration of doUpdate, so a call that arrives meanwhile returns at once.
     */
    private boolean updating = false;
    private static AdblockUpdater instance;
    /**
     * Reset before each manual update, set by doUpdate on any exception, then read to pick the
     * result toast.
     */
    private boolean manualFailed = false; // 手动刷新规则是否失败
    /**
     * True from scheduling until run finishes, so scheduleUpdate won't post a second run in
     * between.
     */
    private boolean pending;

    private AdblockUpdater(Context context) {
        init(context);
    }

    /**
     * On a region change the saved version is reset to -1, so any server version counts as new.
     * The status returns to enabled and the old list files are removed. Exceptions here are
     * swallowed, so the update still goes ahead.
     */
    private void prepareDirectory() {
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if(!isSameRegion()){
                LogUtil.d(TAG, "region change, so delete old file");
                saveVersion(-1);
                saveStatus(1);
                deleteListFiles();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: a last run 25 hours ago is expired and one 3 hours ago is not. A time in the
     * future, for instance after the clock was set back, also counts as expired.
     */
    private boolean isExpired(long lastTime) {
        return System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS || lastTime > System.currentTimeMillis();
    }

    private synchronized void deleteFileByName(String fileName) {
        deleteRecursive(new File(rootDir + File.separator + fileName));
    }

    /**
     * Deletes a file, or a directory after everything inside it, depth-first, because File.delete
     * can't remove a non-empty directory.
     */
    private synchronized void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        }
        File[] files = file.listFiles();
        if (null == files || files.length == 0) {
            file.delete();
        } else {
            for (File file2 : files) {
                deleteRecursive(file2);
            }
            file.delete();
        }
    }

    private void deleteListFiles() {
        if (blockListFile != null && blockListFile.exists()) {
            blockListFile.delete();
        }

        if (hideListFile != null && hideListFile.exists()) {
            hideListFile.delete();
        }
    }

    /**
     * Downloads the archive to rootDir/miui_file.zip and extracts it into rootDir/miui_file. It
     * then replaces both list files with adblock_blocklist.txt and adblock_hidelist.txt from the
     * archive, and removes the folder and the archive. If the download fails, it throws IOException
     * and nothing else here runs.
     */
    private void installUpdate(String url) throws IOException {
        String fileZip = "miui_file.zip";
        String filePath = rootDir + File.separator + fileZip;
        if(downloadFile(url, filePath)){
            if (LogUtil.enable()) {
                LogUtil.i(TAG, "unzip file" + filePath);
            }
            String unZipFileFolderName = fileZip.replace(".zip", "");
            String unZipFileFolderPath = rootDir + File.separator + unZipFileFolderName;
            // Every entry is checked before unzip, so nothing is extracted if any entry would land
            // outside the folder.
            checkZipEntries(filePath, unZipFileFolderPath);
            ZipUtils.unzip(filePath, unZipFileFolderPath);

            // 删除原来的文件
            deleteListFiles();

            // 将新下载的黑名单改名
            new File(unZipFileFolderPath + File.separator + "adblock_blocklist.txt").renameTo(blockListFile);
            new File(unZipFileFolderPath + File.separator + "adblock_hidelist.txt").renameTo(hideListFile);

            //删除原来的解压文件夹
            deleteFileByName(unZipFileFolderName);
            //删除下载的压缩包
            deleteFileByName(fileZip);
        } else {
            throw new IOException("Adblock list download failed");
        }
    }

    /**
     * Resolves each entry against destDir through canonical paths, so an entry such as "../x" that
     * points outside the folder throws. The prefix ends with a separator, so a sibling like
     * "miui_file2" does not count as being inside "miui_file".
     */
    private static void checkZipEntries(String zipPath, String destDir) throws IOException {
        String basePath = new File(destDir).getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryPath = new File(destDir, entry.getName()).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
            }
        } finally {
            try {
                zipFile.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Returns false for an empty URL or path, a download the helper reports as failed, or an I/O
     * or security error. The output stream is closed on every path.
     */
    private boolean downloadFile(String url, String filePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File imageFile = new File(filePath);
            out = new FileOutputStream(imageFile);
            ApiRequest request = new ApiRequest.Builder(url)
                    .build();

            if (!RetrofitHelper.downloadTo(request, out)) {
                return false;
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "error in cleaning up cache...", e);
            return false;
        } catch (IOException e) {
            LogUtil.e(TAG, "error in downloading...", e);
            return false;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {}
            }
        }
        return true;
    }

    /**
     * Returns null when the reply is empty, is not newer than the saved version, is disabled by
     * its status, lacks a download URL or is not valid JSON. The status is saved before the
     * enabled check, so a disabling status turns isEnabled off even though nothing is downloaded.
     */
    private UpdateInfo fetchUpdateInfo() {
        UpdateInfo updateInfo = null;
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("version_code", String.valueOf(20210915));
        params.put("version_name", "3.8.1");
        params.put("r", AppConstants.region);
        params.put("l", AppConstants.language);
        params.put("pkg", context.getPackageName());
        params.put("server_code", "100");

        String data = ApiRequestHelper.request(ApiUrls.adblockVersionUrl, params);
        if (TextUtils.isEmpty(data)) {
            LogUtil.d(TAG, "data is empty");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            int version = jsonObject.optInt("version");
            int oldVersion = getLastUpdateVersion();
            // Example: a saved version of 5 and a server version of 5 gives no update, while 6
            // proceeds. A missing version field reads as 0, which beats only the initial -1.
            if (oldVersion >= version) {
                LogUtil.d(TAG, "no new version");
                return null;
            }

            int status = jsonObject.optInt("status");
            saveStatus(status);
            if (!isEnabled()) {
                LogUtil.d(TAG, "status is zero");
                return null;
            }
            String downloadUrl = jsonObject.optString("downloadUrl");
            if (TextUtils.isEmpty(downloadUrl)) {
                LogUtil.d(TAG, "downloadUrl is empty");
                return null;
            }
            updateInfo = new UpdateInfo(downloadUrl, version, status);
            return updateInfo;
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSONException", e);
            return null;
        }
    }

    public static AdblockUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AdblockUpdater(context);
        }

        return instance;
    }

    private long getLastUpdateTime(){
        return prefs.getLong("adblock_last_update_time", 0);
    }

    private String getLastUpdateRegion() {
        return prefs.getString("adblock_last_update_region", "");
    }

    /**
     * -1 until a version has been installed, or after a region reset.
     */
    private int getLastUpdateVersion(){
        return prefs.getInt("adblock_last_update_version", -1);
    }

    private boolean isSameRegion() {
        return getLastUpdateRegion().equals(AppConstants.REQUEST_FLAG);
    }

    /**
     * The rule lists sit at the same paths AdblockPlusHelper copies bundled rules to and parses
     * from, so a later load reads the downloaded lists instead.
     */
    private void init(Context context) {
        this.context = context.getApplicationContext();
        this.rootDir = context.getFilesDir() + "/data/adblock";
        this.dir = new File(this.rootDir);
        this.dir.mkdirs();

        this.blockListFile = new File(this.dir, "miui_blocklist.txt");
        this.hideListFile = new File(this.dir, "miui_hidelist.txt");

        this.prefs = this.context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE);
    }

    private void saveUpdateTime(){
        prefs.edit().putLong("adblock_last_update_time", System.currentTimeMillis()).apply();
    }

    private void saveStatus(int status) {
        prefs.edit().putInt(statusKey, status).apply();
    }

    private void saveRegion(){
        prefs.edit().putString("adblock_last_update_region", AppConstants.REQUEST_FLAG).apply();
    }

    private void saveVersion(int version){
        prefs.edit().putInt("adblock_last_update_version", version).apply();
    }

    /**
     * The version is saved only when both list files exist after the install. An archive lacking
     * either file leaves the old version in place, so the next check tries again.
     */
    private void doUpdate() {
        if (updating) {
            return;
        }
        updating = true;
        LogUtil.d(TAG, "adblock update");
        try {
            UpdateInfo updateInfo = fetchUpdateInfo();
            if (updateInfo != null) {
                installUpdate(updateInfo.url);
                if (blockListFile.exists() && hideListFile.exists()) {
                    LogUtil.d(TAG, "update success");
                    saveVersion(updateInfo.version);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Failed to update blacklist...", e);
            manualFailed = true;
        } finally {
            updating = false;
        }
    }

    /**
     * The result toast is chosen in onPostExecute from manualFailed, which doUpdate sets on any
     * exception.
     */
    public void startManualUpdate() {
        manualFailed = false;
        SafeToast.makeText(context, R.string.adblock_update_start, Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doUpdate();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                int msgId = manualFailed ? R.string.adblock_update_failed : R.string.adblock_update_success;
                SafeToast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    @Override
    public void run() {
        prepareDirectory();
        // Saved only after prepareDirectory has compared it, so a changed region resets the rules.
        saveRegion();
        doUpdate();
        // Cleared only after doUpdate returns, so scheduleUpdate calls made during the run are
        // ignored.
        pending = false;
    }

    public boolean isEnabled(){
        return prefs.getInt(statusKey, 1) == 1;
    }

    /**
     * Skipped when dark mode is supported, while a run is pending, or when the last run is under a
     * day old and the region is unchanged. The time is saved before the run starts, so a failed
     * update is not tried again until a day has passed or the region changes; the region is saved
     * by the run.
     */
    public void scheduleUpdate() {
        if (SystemUtil.isDarkModeSupported(context)) {
            return ;
        }

        if (pending) {
            return ;
        }

        if(!isExpired(getLastUpdateTime()) && isSameRegion()) {
            return ;
        }

        saveUpdateTime();
        pending = true;
        BrowserExecutorManager.postForBackgroundTasks(this);
    }

    /**
     * Carries the download URL and version from the server reply to doUpdate.
     */
    private class UpdateInfo {
        public String url;
        public int version;

        public UpdateInfo(String url, int version, int status) {
            this.url = url;
            this.version = version;
        }
    }
}
