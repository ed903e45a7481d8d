/*
 * Base for downloadable data sets that track their version and refresh time in the
 * VersionableDataInfo SharedPreferences and keep files under files/data/<dataName>. update uses
 * isUpdateDue to decide whether the refresh interval has passed. It then calls the subclass's
 * fetchRemoteVersion and applyRemoteUpdate, and records the time only when a non-empty remote
 * version came back. Version keys combine the data name with the app version name, so after a
 * version change getLocalVersion finds nothing stored until persistLocalVersion runs again.
 * clearCache deletes files in the data directory that carry this version key but not the currently
 * stored local version.
 */
package miui.globalbrowser.common_business.provider;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FilenameFilter;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;

public abstract class VersionableData {

    private static final String LOG_TAG = "miui.globalbrowser.common_business.provider.a";
    /**
     * The address that data updates are fetched from, like BasicVersionableData.DATA_SERVER.
     */
    public static final String updateServerUrl = ApiUrls.bsrUpdateUrl;

    public abstract boolean applyRemoteUpdate(Context context, String str);

    public abstract String fetchRemoteVersion(Context context);

    public abstract String getDataName();

    public abstract String getDataType();

    public abstract String getTimestampKey();

    public void onUpdateReset() {
    }

    public String getVersionName() {
        return AppConstants.VERSION_NAME;
    }

    /**
     * Joins the data name and version name with a dash, for example "x" and "1.0" give "x-1.0".
     */
    public String getVersionKey() {
        return getDataName() + "-" + getVersionName();
    }

    public String getPrefixedVersion(String version) {
        return getVersionKey() + "-" + version;
    }

    public long getExpireIntervalFor(final Context context) {
        return getExpireInterval(context, getDataName());
    }

    public static long getExpireInterval(final Context context, final String dataName) {
        if (context == null || dataName == null) {
            return DateUtils.DAY_IN_MILLIS;
        }
        // The stored expireTime is treated as hours, so 6 gives 6*60*60*1000 = 21,600,000 ms.
        // Zero, unset or negative results fall back to one day. dataName is only null-checked and
        // does not affect the value.
        final long expireInterval = HomePageSettings.getExpireTime() * 60 * 60 * 1000;
        return (expireInterval > 0) ? expireInterval : DateUtils.DAY_IN_MILLIS;
    }

    public static void setNewFileAvailable(Context context, boolean hasNewFile) {
        context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().putBoolean("is_new_file_available", hasNewFile).apply();
    }

    public String getLocalVersion(Context context) {
        if (context != null) {
            // Returns an empty string when no version is stored, and null only when there is no
            // context.
            return context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).getString(getVersionKey(), "");
        }
        return null;
    }

    public void recordUpdateTime(Context context) {
        context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().putLong(getTimestampKey(), System.currentTimeMillis()).apply();
    }

    public void resetUpdateTime(Context context) {
        context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().putLong(getTimestampKey(), 0).apply();
    }

    public String getPref(Context context, String key) {
        if (context == null || key == null) {
            return "";
        }
        return context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).getString(key, "");
    }

    public void putPref(Context context, String key, String value) {
        if (context != null && key != null) {
            context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    public String getLastVersionHash(Context context) {
        return getPref(context, getDataName() + "_last_version_hash");
    }

    public void saveLastVersionHash(Context context, String lastVersionHash) {
        putPref(context, getDataName() + "_last_version_hash", lastVersionHash);
    }

    public String getVersionHash(Context context) {
        return getPref(context, getDataName() + "_version_hash");
    }

    public void saveVersionHash(Context context, String versionHash) {
        putPref(context, getDataName() + "_version_hash", versionHash);
    }

    public boolean isUpdateDue(Context context) {
        // The flag defaults to true, so the first instance to check on a fresh preference file
        // zeroes its own timestamp and clears the flag. The flag is one key shared by all
        // subclasses.
        if (context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).getBoolean("searchengine_force_update", true)) {
            resetUpdateTime(context);
            context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().putBoolean("searchengine_force_update", false).apply();
        }
        final long expireInterval = getExpireIntervalFor(context);
        final long lastUpdateTime = context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).getLong(getTimestampKey(), 0);
        // Due when more than the interval has passed, or when the stored time lies in the future,
        // such as after the clock moved back. With a one-day interval, a last update 25 hours ago
        // is due, and a timestamp of 0 is due as well.
        if (System.currentTimeMillis() - lastUpdateTime > expireInterval || lastUpdateTime > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    public boolean isNotEmpty(String rv) {
        return !TextUtils.isEmpty(rv);
    }

    public void persistLocalVersion(Context context, String id) {
        final String format = String.format("persistLocalVersion, %s: %s, %s: %s", "getVersionKey", getVersionKey(), "newId", id);
        LogUtil.d(LOG_TAG, format);
        context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().putString(getVersionKey(), id).apply();
    }

    public void removeLocalVersion(Context context) {
        final String format = String.format("removeLocalVersion, %s: %s", "getVersionKey", getVersionKey());
        LogUtil.d(LOG_TAG, format);
        context.getSharedPreferences("VersionableDataInfo", Context.MODE_PRIVATE).edit().remove(getVersionKey()).apply();
    }

    public File getDataDir(Context context, String subDir) {
        // subDir is appended with no separator. getCacheDir passes an empty string, which gives
        // files/data/<dataName>.
        File dataDir = new File(context.getFilesDir(), "data/" + getDataName() + subDir);
        if (!dataDir.exists()) {
            // The lock is a string literal, which is one shared instance in the process, so every
            // directory creation here is serialized across all instances. The outer check skips
            // locking when the directory already exists.
            synchronized ("VersionableDataInfo") {
                if (!dataDir.exists()) {
                    dataDir.mkdirs();
                }
            }
        }
        return dataDir;
    }

    public File getVersionedDir(Context context) {
        // Gives a path such as files/data/<dataName>/<dataType>-images.
        File dataDirPerVersion = new File(context.getFilesDir(), "data/" + getDataName() + "/" + getDataType() + "-" + getImageDirName());
        if (!dataDirPerVersion.exists()) {
            synchronized ("VersionableDataInfo") {
                if (!dataDirPerVersion.exists()) {
                    dataDirPerVersion.mkdirs();
                }
            }
        }
        return dataDirPerVersion;
    }

    public File getCacheDir(Context context) {
        return getDataDir(context, "");
    }

    protected static String getImageDirName() {
        return "images";
    }

    protected boolean isStaleCacheFile(Context context, String cacheFileName) {
        // With version key "x-1.0" and local version "7", "x-1.0-3.zip" is stale, "x-1.0-7.zip" is
        // kept, and names without the key are ignored.
        return cacheFileName.startsWith(getVersionKey()) && !cacheFileName.startsWith(getPrefixedVersion(getLocalVersion(context)));
    }

    public void clearCache(final Context context) {
        try {
            final File dataDir = getCacheDir(context);
            if (dataDir.exists() && dataDir.isDirectory()) {
                File[] staleDirs = dataDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return isStaleCacheFile(context, name);
                    }
                });
                // listFiles returns null on an I/O error or when the path is not a directory.
                if (staleDirs == null) {
                    return;
                }
                for (File staleDir : staleDirs) {
                    if (staleDir.exists()) {
                        deleteRecursively(context, staleDir);
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(LOG_TAG, "error in cleaning up cache...", e);
        }
    }

    /**
     * Runs on a new minimum-priority thread. No handle is returned, so callers cannot wait for it.
     */
    public void clearCacheAsync(final Context context) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                clearCache(context);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Deletes children first, because File.delete fails on a non-empty directory.
     */
    protected static void deleteRecursively(Context context, File fileOrDir) {
        if (fileOrDir != null && fileOrDir.exists()) {
            if (fileOrDir.isFile()) {
                fileOrDir.delete();
            } else if (fileOrDir.isDirectory()) {
                File[] files = fileOrDir.listFiles();
                if (files == null || files.length == 0) {
                    fileOrDir.delete();
                    return;
                }
                for (File child : files) {
                    deleteRecursively(context, child);
                }
                fileOrDir.delete();
            }
        }
    }

    public boolean update(Context context, boolean force) {
        // An update that is not due returns true, so a skipped check reads as success.
        if (!force && !isUpdateDue(context)) {
            return true;
        }
        boolean success;
        boolean recordTime;
        try {
            String remoteVersion = fetchRemoteVersion(context);
            // A null or empty remote version counts as failure and leaves the timestamp unchanged,
            // so the next call retries at once. If applyRemoteUpdate returns false, the time is
            // still recorded, so the next attempt waits a full interval.
            if (isNotEmpty(remoteVersion)) {
                success = applyRemoteUpdate(context, remoteVersion);
                recordTime = true;
            } else {
                success = false;
                recordTime = false;
            }
            if (recordTime) {
                recordUpdateTime(context);
            }
            return success;
        } catch (SecurityException e) {
            if (LogUtil.enable()) {
                LogUtil.e(LOG_TAG, "Failed to update " + this, e);
            }
        } catch (Exception e2) {
            if (LogUtil.enable()) {
                LogUtil.e(LOG_TAG, "Failed to update " + this, e2);
            }
        }
        return false;
    }
}
