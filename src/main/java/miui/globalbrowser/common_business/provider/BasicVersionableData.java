/*
 * Keeps one server-updated JSON data set per subclass on disk, with its bookkeeping in the shared
 * preferences file VersionableDataInfo. doUpgrade asks shouldCheckUpdate whether the interval has
 * passed, then runs checkUpdate to download with the local id, hash and version as query
 * parameters. update then checks the response with parse, writes it into a folder named by version
 * key and hash, and records that hash as the local version. After that, older version folders are
 * removed on a background thread. getInputStream reads the downloaded copy or falls back to
 * bundled assets.
 */
package miui.globalbrowser.common_business.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import miui.globalbrowser.common.network.Network;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.constants.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicVersionableData {
    public static final String DATA_SERVER = Constants.URL.BASIC_VERSION_DATA_SERVER;
    /** 调试用 */
    private static final String LOGTAG = BasicVersionableData.class
            .getCanonicalName();
    /**
     * One preferences file shared by every subclass, with keys kept apart by version data ID or
     * version key; the constant is also the lock that serialises folder creation across all
     * instances.
     */
    private static final String PREF_VERSION_DATA = "VersionableDataInfo";
    private static final String PREF_VERSION_IS_NEW_FILE_AVAILABLE = "is_new_file_available";

    /** 记录是否有新文件可用 */
    public static void setNewFileAvailable(Context context, boolean isNewFile) {
        context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().putBoolean(PREF_VERSION_IS_NEW_FILE_AVAILABLE, isNewFile).apply();
    }

    /**
     * 获取更新的间隔时间，单位为毫秒。取首页配置的过期时间（小时），未配置时默认为一天
     */
    public static long getTimeInterval(Context context, String keyForIntervalPref) {
        if (context == null || keyForIntervalPref == null) {
            return DateUtils.DAY_IN_MILLIS;
        }
        // 60L forces long arithmetic so the hours-to-milliseconds product cannot overflow int;
        // e.g. 6 hours gives 6*60*60*1000 = 21,600,000 ms. The key is only checked for null, and a
        // stored value of 0 or less falls back to one day.
        long expireTime = HomePageSettingBean.getExpireTime() * 60L * 60 * 1000;
        return expireTime > 0 ? expireTime : DateUtils.DAY_IN_MILLIS;
    }

    public static void setTimeInterval(Context context, String keyForIntervalPref, long timeInterval) {
        if (context == null || keyForIntervalPref == null) {
            return;
        }
        // parse reaches this through the private overload, with keys such as
        // '<versionDataID>_WIFI' and values in milliseconds.
        context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().putLong(keyForIntervalPref, timeInterval).apply();
    }

    public long getTimeInterval(Context context) {
        return getTimeInterval(context, getVersionDataID());
    }

    public boolean shouldCheckUpdate(Context context){
        boolean shouldCheck = false;

        // The flag defaults to true, so the first call on empty preferences resets the last update
        // time to 0 and clears the flag, forcing one check. Key and file are shared, so only the
        // first subclass to get here gets that reset.
        if (context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).getBoolean("searchengine_force_update", true)) {
            resetUpdateTime(context);
            context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().putBoolean("searchengine_force_update", false).apply();
        }

        long updateInterval = getTimeInterval(context);
        long lastUpdateTime = context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).getLong(getLastUpdateTimeKey(), 0);
        // Also true when the stored time lies in the future, e.g. after the clock was set back, so
        // a wrong timestamp cannot postpone checks; with a reset time of 0 the elapsed time is the
        // whole current time, far above any interval.
        shouldCheck = (System.currentTimeMillis() - lastUpdateTime > updateInterval) ||
                lastUpdateTime > System.currentTimeMillis();

        return shouldCheck;
    }

    public void renewUpdateTime(Context context) {
        context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().
                putLong(getLastUpdateTimeKey(), System.currentTimeMillis()).apply();
    }

    /** 将最后更新时间重置为0 */
    public void resetUpdateTime(Context context) {
        context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().
                putLong(getLastUpdateTimeKey(), 0).apply();
    }

    public String getLanguage() {
        return LanguageUtil.languageTag;
    }

    public String getVersionKey() {
        // '<versionDataID>-<language>', e.g. ID 'X' and language 'en' give 'X-en'; this keeps the
        // stored local version separate per language.
        return getVersionDataID() + "-" + getLanguage();
    }

    public String getVersionFileNameWithoutExtension(String versionId) {
        // Version folders are named '<versionKey>-<versionId>', e.g. 'X-en-h1'; canDeleteFile
        // relies on this prefix layout.
        return getVersionKey() + "-" + versionId;
    }

    public String getLocalVersion(Context context) {
        // Null without a context and an empty string when nothing was persisted; getInputStream
        // then skips the downloaded copy.
        String localVersionId = null;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE);
            localVersionId = pref.getString(getVersionKey(), "");
        }

        return localVersionId;
    }

    public void removeLocalVersion(Context context) {
        LogUtil.d(LOGTAG, "removeLocalVersion, getVersionKey: " + getVersionKey());
        context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().remove(getVersionKey()).apply();
    }

    public void persistLocalVersion(Context context, String newId) {
        LogUtil.d(LOGTAG, "persistLocalVersion, getVersionKey: " + getVersionKey() + ", newId: " + newId);
        // update stores the server hash here, so after a successful update the local version and
        // the version hash hold the same value.
        context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE).edit().putString(getVersionKey(), newId).apply();
    }

    protected String getUpdateUrl(Context context) {
        return DATA_SERVER + getVersionDataID();
    }

    public String getVersionHash(Context context) {
        // Stored under '<versionDataID>_version_hash'; getString yields an empty string when
        // absent. checkUpdate sends it as the hash parameter.
        return getString(context, getVersionDataID() + "_version_hash");
    }

    public void setVersionHash(Context context, String versionHash) {
        setString(context, getVersionDataID() + "_version_hash", versionHash);
    }

    public String getLastVersionHash(Context context) {
        return getString(context, getVersionDataID() + "_last_version_hash");
    }

    public void setLastVersionHash(Context context, String lastVersionHash) {
        setString(context, getVersionDataID() + "_last_version_hash", lastVersionHash);
    }

    protected abstract String getDataFileName();

    /**
     * Get data type, will be enabled as part of data folder prefix. Please be
     * noted the return value must not contain any special characters which is
     * not allowed in local file system, e.g., "\", "/", "*".
     *
     * @return the data type.
     */
    public abstract String getDataID();

    public abstract String getVersionDataID();

    /** 获取当前版本号 */
    public abstract String getVersion();

    public abstract String getLastUpdateTimeKey();

    /**
     * 获取存放版本数据的目录，不存在时创建
     */
    public File getVersionableFileFolder(Context context) {
        return getVersionableFileFolder(context, "");
    }

    public File getVersionableFileFolder(Context context, String subfolder) {
        // Resolves to files/data/<versionDataID><subfolder>; callers pass subfolders that start
        // with '/', such as '/X-en-h1', and the empty subfolder is the root that cleanOldData
        // scans.
        File ret = new File(context.getFilesDir(), "data/" + getVersionDataID() + subfolder);
        // Checked again inside the lock so two threads racing here do not both go on to mkdirs.
        if (!ret.exists())
            synchronized (PREF_VERSION_DATA) {
                if (!ret.exists())
                    ret.mkdirs();
            }
        return ret;
    }

    /** 获取存放图片的目录，不存在时创建 */
    public File getVersionableImageFileFolder(Context context) {
        // Resolves to files/data/<versionDataID>/<dataID>-images; images live outside the
        // per-version folders and are read from here whatever the local version is.
        File ret = new File(context.getFilesDir(), "data/" + getVersionDataID()
                + "/" + getDataID() + "-" + getResourceDataFolder());
        if (!ret.exists())
            synchronized (PREF_VERSION_DATA) {
                if (!ret.exists())
                    ret.mkdirs();
            }
        return ret;
    }

    /** 获取图片要保存的路径 */
    protected static String getResourceDataFolder() {
        return "images";
    }

    /** Asset folder of the data bundled with the app for a data version, e.g. "searchengine-1/xxhdpi". */
    protected abstract String getBuildinDataFolder(String version);

    /** Bundled asset folder to fall back on when getBuildinDataFolder has no such file. */
    protected abstract String getDefaultBuildinDataFolder(String version);

    /**
     * Opens a data file (the main data file for an empty name): the downloaded copy of the local
     * version (images from the image folder), else the copy bundled in the assets. Null when none opens.
     */
    public ResourceProviderBase.ZipStreamHolder getInputStream(Context context, String fileName, boolean isImageFile) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = getDataFileName();
        }
        // The downloaded copy is tried only when a local version is recorded, e.g.
        // files/data/<versionDataID>/X-en-h1/<fileName> for version 'h1'.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            File file = isImageFile ? new File(getVersionableImageFileFolder(context), fileName)
                    : new File(getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(getLocalVersion(context))), fileName);
            try {
                return new ResourceProviderBase.ZipStreamHolder(new java.io.FileInputStream(file), null, "file://" + file.getParent() + "/", false);
            } catch (IOException e) {
                // A missing file raises FileNotFoundException, an IOException, so control falls
                // through to the bundled assets.
                LogUtil.w(LOGTAG, "can not open file: " + file.getAbsolutePath());
            }
        }
        // The version-specific folder is tried first and the default one second; the first that
        // opens is returned.
        for (String folder : new String[] {getBuildinDataFolder(getVersion()), getDefaultBuildinDataFolder(getVersion())}) {
            try {
                return new ResourceProviderBase.ZipStreamHolder(context.getAssets().open(folder + "/" + fileName), null, "file:///android_asset/" + folder + "/", true);
            } catch (IOException e) {
                // try the next folder
            }
        }
        return null;
    }

    public boolean doUpgrade(Context context, boolean forceUpgrade) {
        // Not forced and not yet due counts as success, with no network call.
        if (!forceUpgrade && !shouldCheckUpdate(context)) {
            return true;
        }
        try {
            String response = checkUpdate(context);
            // A null response from a failed download counts as no data, so the time is not renewed
            // and the next call tries again.
            boolean hasData = checkResponseAvailable(response);
            // 只要服务器有返回就记录更新时间，即使写入失败
            boolean shouldRenew = hasData;
            if (hasData) {
                if (!update(context, response)) {
                    hasData = false;
                }
            }
            if (shouldRenew) {
                renewUpdateTime(context);
            }
            // True only when the server answered and update stored the response; exceptions return
            // false without renewing the time.
            return hasData;
        } catch (SecurityException e) {
            if (LogUtil.enable()) {
                LogUtil.e(LOGTAG, "Failed to update " + this, e);
            }
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.e(LOGTAG, "Failed to update " + this, e);
            }
        }
        return false;
    }
    public boolean checkResponseAvailable(String response) {
        // Public and not final, so a subclass can apply its own test; the base accepts any
        // non-empty text.
        return !TextUtils.isEmpty(response);
    }

    /** 检查并下载更新的数据 */
    public String checkUpdate(Context context) {
        String result = null;
        String url = getUpdateUrl(context);
        Uri.Builder b = Uri.parse(url).buildUpon();
        // 除了老的版本号，也要加上老的版本hash
        b.appendQueryParameter("id", getLocalVersion(context));
        b.appendQueryParameter("hash", getVersionHash(context));
        b.appendQueryParameter("ver", getVersion());
        Uri uri = b.build();
        try {

            if (LogUtil.enable()) {
                LogUtil.d(LOGTAG, "check update uri=" + uri.toString());
            }

            // elapsedRealtime is monotonic, so the logged span is unaffected by wall-clock
            // changes.
            long startTime = SystemClock.elapsedRealtime();
            LogUtil.d(LOGTAG, "checkUpdate, start, uri: " + uri.toString());
            result = Network.downloadString(context, new URL(uri.toString()));
            long endTime = SystemClock.elapsedRealtime();
            LogUtil.d(LOGTAG, "checkUpdate, end, span: " + (endTime - startTime) + ", ret: " + result);
            if (LogUtil.enable()) {
                LogUtil.d(LOGTAG, "get data from server: " + result);
            }
        } catch (MalformedURLException mue) {
            LogUtil.e(LOGTAG, "checkUpdate, MalformedURLException " + mue);
        } catch (IOException ioe) {
            LogUtil.e(LOGTAG, "checkUpdate, IOException " + ioe);
        }
        return result;
    }

    public boolean update(Context context, String data) {
        PrintWriter writer = null;
        FileWriter fileWriter = null;
        try {
            // parse returns null only for empty data; that case and a result without data both
            // return true without writing anything.
            UpdateResult result = parse(context, data);
            if (result != null) {
                if (result.hasData) {
                    LogUtil.v(LOGTAG, String.format("trying to upgrade %s", getVersionKey()));
                    JSONObject serverString = new JSONObject(data);
                    // Data found only under 'quicklinks' or 'searchengine', with no key equal to
                    // getDataID, makes update return false.
                    if (serverString.has(getDataID())) {
                        String hash = getVersionHash(context);
                        // Without a 'hash' in the response the current hash is reused, so the
                        // existing version folder is overwritten.
                        if (serverString.has("hash")) {
                            hash = serverString.getString("hash");
                            LogUtil.v(LOGTAG, String.format("trying to upgrade %s from %s to %s", getVersionKey(), getVersionHash(context), hash));
                        }
                        File dataFileFolder = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(hash));
                        File dataFile = new File(dataFileFolder, getDataFileName());
                        // The whole raw response becomes the data file, so readers parse the same
                        // JSON the server sent.
                        fileWriter = new FileWriter(dataFile);
                        writer = new PrintWriter(fileWriter);
                        writer.write(data);
                        writer.flush();
                        // PrintWriter swallows I/O errors; checkError is what reveals that the
                        // write failed.
                        if (writer.checkError()) {
                            throw new IOException("error in writing " + dataFile.getAbsolutePath());
                        }

                        // Persisting before cleaning matters: canDeleteFile compares folder names
                        // with the local version, so the new folder is kept and the previous one
                        // removed.
                        persistLocalVersion(context, hash);
                        setVersionHash(context, hash);
                        notifyListener();
                        // Cleaning runs on its own thread, so update returns before old folders
                        // are gone.
                        cleanOldDataThread(context);
                    } else {
                        return false;
                    }
                }
            }
        } catch (JSONException je) {
            LogUtil.e(LOGTAG, "error in update data...", je);
            return false;
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
            return false;
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
            return false;
        } finally {
            if (fileWriter != null)
                try {
                    fileWriter.close();
                } catch (IOException ioe) {
                    // ignore exception here
                }
            if (writer != null) {
                writer.close();
            }
        }
        return true;
    }

    /**
     * Empty hook called after a successful write; a subclass can override it to react to new data.
     */
    public void notifyListener() {
    }

    public UpdateResult parse(Context context, String json) {
        // Null for empty input; otherwise a result that starts with hasData false.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        UpdateResult result = new UpdateResult();
        result.hasData = false;
        JSONObject data = null;
        try {
            data = new JSONObject(json);

            // 分别设置不同网络类型下的更新间隔
            JSONObject updateIntervals = data.optJSONObject("update_interval_minutes");
            if (updateIntervals != null) {
                if (updateIntervals.has("WIFI")) {
                    setTimeInterval(context, updateIntervals, "WIFI");
                }

                if (updateIntervals.has("3G")) {
                    setTimeInterval(context, updateIntervals, "3G");
                }

                if (updateIntervals.has("4G")) {
                    setTimeInterval(context, updateIntervals, "4G");
                }

                if (updateIntervals.has("2G")) {
                    setTimeInterval(context, updateIntervals, "2G");
                }
            }

            boolean hasData = false;

            // 解析跟首页相关的信息
            JSONObject quickLink = null;
            // 'quicklinks' takes precedence over an object under getDataID; if 'quicklinks' is not
            // an object, getJSONObject throws and the result keeps hasData false.
            if (data.has("quicklinks")) {
                quickLink = data.getJSONObject("quicklinks");
            } else {
                quickLink = data.optJSONObject(getDataID());
            }

            if (quickLink != null) {
                hasData = true;
            }
            if (hasData) {
                result.url = quickLink.optString("url");
                // type defaults to 'all'; url and id default to empty strings.
                result.type = quickLink.optString("type", "all");
                result.id = quickLink.optString("id");
            }

            // 解析数组形式的数据
            if (!hasData) {
                // Array-shaped data under getDataID also counts, but leaves url, type and id null.
                JSONArray hotwords = data.optJSONArray(getDataID());
                if (hotwords != null) {
                    hasData = true;
                }

            }

            // 兼容searchengine配置
            if (data.has("searchengine")) {
                JSONObject searchObject = data.getJSONObject("searchengine");
                // getJSONObject throws instead of returning null, so a 'searchengine' entry
                // without a 'data' object ends in the catch with hasData false, even if data was
                // found earlier.
                JSONObject inner = searchObject.getJSONObject("data");
                if (inner != null)
                    hasData = true;

            }
            result.hasData = hasData;
        } catch (JSONException e) {
            // Intervals stored before the exception stay stored.
            if (LogUtil.enable()) {
                LogUtil.e(LOGTAG, "parse, exception: " + e);
            }
        }
        return result;
    }

    public static class UpdateResult {
        public boolean hasData;
        public String url;
        public String type;
        public String id;
    }

    /**
     * Values are minutes; absent or non-numeric ones become 10 and anything below 10 is raised to
     * 10. E.g. 30 gives 1,800,000 ms and 5 gives 600,000 ms, stored under '<versionDataID>_WIFI'
     * for the WIFI entry.
     */
    private void setTimeInterval(Context context, JSONObject intervals, String name) {
        if (context == null || intervals == null || name == null) {
            return;
        }

        long time = intervals.optLong(name, 10);

        // 设置一个最小时间
        if (time < 10) {
            time = 10;
        }

        time = time * 60 * 1000; // to ms

        String key = getVersionDataID() + "_" + name;
        setTimeInterval(context, key, time);
    }

    public void cleanOldDataThread(final Context context) {
        // Each call starts a new minimum-priority thread that nobody joins.
        Thread cleanThread = new Thread(new Runnable() {

            @Override
            public void run() {
                cleanOldData(context);
            }
        });
        cleanThread.setPriority(Thread.MIN_PRIORITY);
        cleanThread.start();
    }

    /**
     * 清除过期的版本数据文件
     */
    public void cleanOldData(Context context)
    {
        try {
            // Scans only the top level of files/data/<versionDataID>; matching entries are deleted
            // recursively.
            final File fileDir = getVersionableFileFolder(context);
            if (fileDir.exists() && fileDir.isDirectory()) {
                File files[] = fileDir.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        if (!canDeleteFile(context, filename)) {
                            return false;
                        }

                        return true;
                    }
                });

                // listFiles returns null when the directory cannot be read.
                if (files == null)
                {
                    return;
                }

                for (File childFiles : files) {
                    if (childFiles.exists()) {
                        deleteFileOrDirectory(context, childFiles);
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in cleaning up cache...", e);
        }
    }

    protected boolean canDeleteFile(Context context, String curVersionFileName) {
        // With key 'X-en' and local version 'h2': 'X-en-h1' is deleted, 'X-en-h2' kept, and
        // 'X-fr-h1' kept as another language's folder. As a prefix test it also keeps 'X-en-h20'.
        // With no local version the prefix 'X-en-' matches every version folder, so nothing is
        // deleted.
        if (curVersionFileName.startsWith(getVersionKey())
                && !curVersionFileName.startsWith(getVersionFileNameWithoutExtension(getLocalVersion(context)))) {
            return true;
        }

        return false;
    }

    /** 递归清除文件 */
    protected static void deleteFileOrDirectory(Context context, File f) {
        if (f == null || !f.exists())
            return;
        // Children are deleted before their directory because File.delete fails on a non-empty
        // directory.
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            File children[] = f.listFiles();
            if (children != null && children.length != 0) {
                for (File x : children) {
                    deleteFileOrDirectory(context, x);
                }
                f.delete();
            } else {
                f.delete();
            }
        }
    }

    public void setString(Context context, String key, String value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }

    public String getString(Context context, String key) {
        // An empty string when the key is missing or an argument is null.
        String result = "";
        if (context == null || key == null) {
            return result;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_VERSION_DATA, Context.MODE_PRIVATE);
        result = pref.getString(key, "");
        return result;
    }

}
