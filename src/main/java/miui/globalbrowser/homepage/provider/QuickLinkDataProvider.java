/*
 * Manages the downloadable quick-link grid data: it requests the grid layout from the server,
 * keeps a copy on disk under a folder named by a hash of its content, and serves the data back as
 * a stream, falling back to JSON bundled in the app assets. isNotEmpty accepts a response only if
 * it holds a non-empty topGrids array. applyRemoteUpdate writes accepted content, records its hash
 * as the local version and then notifies the single registered listener through onUpdateReset.
 * openDataStream reads whichever downloaded copy the recorded local version points to. Version
 * hashes and the last-update time are stored as preferences under keys defined here.
 */
package miui.globalbrowser.homepage.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinkDataProvider extends ResourceProviderBase {
    private static final String TAG = "miui.globalbrowser.homepage.provider.d";
    /**
     * Created eagerly when the class loads; every caller of getInstance shares this one provider
     * and therefore its listener.
     */
    private static QuickLinkDataProvider INSTANCE = new QuickLinkDataProvider();

    public static QuickLinkDataProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Only one listener is held; setUpdateListener replaces any earlier one, and passing null
     * clears it.
     */
    private OnDataUpdateListener listener;

    public interface OnDataUpdateListener {
        void onDataUpdated();
    }

    @Override
    public String getDataName() {
        return "quicklinksv6x-new";
    }

    protected String getDefaultFileName() {
        return "quicklinks-new.json";
    }

    @Override
    public String getDataType() {
        return "quicklinks-new";
    }

    /**
     * Asset folder for one search name: for example "en" gives "quicklinksv6x-new-en";
     * buildBuildInDirName below builds the same string.
     */
    protected String buildAssetDirName(String name) {
        return "quicklinksv6x-new" + "-" + name;
    }

    protected String buildBuildInDirName(String name) {
        return "quicklinksv6x-new" + "-" + name;
    }


    @Override
    public String fetchRemoteVersion(Context context) {
        LogUtil.d(TAG, "checkUpdate...");
        // Query parameters: a fresh millisecond timestamp, app build number and channel, region,
        // language, build type and the system incremental build string.
        Map<String, String> params = new HashMap();
        String timestamp = String.valueOf(System.currentTimeMillis());
        params.put("timestamp", timestamp);
        params.put("version_code", String.valueOf(AppInfo.getBuildNumber()));
        params.put("server_code", "100");
        params.put("r", AppConstants.REGION);
        params.put("l", AppConstants.LANGUAGE);
        params.put("version_name", AppInfo.getChannel());
        params.put("t", DeviceInfo.getBuildType());
        params.put("miui_version", Build.VERSION.INCREMENTAL);
        // Returns the decrypted response for the grid layout URL, sent with the anonymous
        // identity; what comes back on failure is up to ApiRequestHelper.
        return ApiRequestHelper.requestDecrypted(ApiUrls.gridLayoutUrl, params, AnonymousIdentity.INSTANCE.get());
    }

    @Override
    public boolean applyRemoteUpdate(Context context, String content) {
        LogUtil.d(TAG, "to update...");
        FileWriter fileWriter = null;
        PrintWriter printWriter = null;
        try {
            // Empty content is rejected before any file or version state is touched.
            if (TextUtils.isEmpty(content)) {
                return false;
            }
            // The hash doubles as the version id, so identical content always maps to the same
            // folder and file.
            String md5 = Md5Util.md5Mid16(content);
            File dataFile = new File(getDataDir(context, "/" + getPrefixedVersion(md5)), getDefaultFileName());
            fileWriter = new FileWriter(dataFile);
            printWriter = new PrintWriter(fileWriter);
            printWriter.write(content);
            printWriter.flush();
            // PrintWriter swallows IOExceptions, so checkError is how a failed write is detected;
            // throwing here skips the version bookkeeping below and returns false.
            if (printWriter.checkError()) {
                throw new IOException("error in writing " + dataFile.getAbsolutePath());
            }
            // The version is recorded only after the file is fully written, so a failed write
            // leaves the previous version in place; the listener is notified and the cache cleared
            // afterwards.
            persistLocalVersion(context, md5);
            saveVersionHash(context, md5);
            persistLocalVersion(context, md5);
            onUpdateReset();
            clearCacheAsync(context);
            return true;
        } catch (SecurityException securityException) {
            LogUtil.e(TAG, "error in update data...", securityException);
            return false;
        } catch (IOException iOException) {
            LogUtil.e(TAG, "error in update data...", iOException);
            return false;
        } finally {
            // Close errors are ignored because the result is already decided by this point.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    // Prefers the downloaded data; otherwise falls back to the copies bundled in the assets.
    public ZipStreamHolder openDataStream(Context context, String str) throws IOException {
        // A null or empty name means the default quicklinks-new.json.
        String rightName = TextUtils.isEmpty(str) ? getDefaultFileName() : str;
        String dataPath = null;
        // With a recorded local version, look in the cache dir under the folder named by the
        // prefixed version; any open failure is logged and falls through to the assets.
        if (!TextUtils.isEmpty(getLocalVersion(context))) {
            dataPath = getCacheDir(context).getAbsolutePath() + File.separator + getPrefixedVersion(getLocalVersion(context));
            File dataFile = new File(dataPath, rightName);
            try {
                FileInputStream fileInputStream = new FileInputStream(dataFile);
                // The base URL is the file's own folder, so relative references resolve next to
                // it; false marks the stream as not bundled.
                return new ZipStreamHolder(fileInputStream, null, "file://" + dataFile.getParent() + "/", false);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.w(TAG, "Warning: can not open file: " + dataFile.getAbsolutePath() + ". Try to continue");
                }
            }
        }
        AssetManager assets = context.getAssets();
        String tmpPath = null;
        // Search names are tried in order and the first asset that opens is returned.
        for (String name : ResourceProviderBase.searchNames) {
            try {
                String tmpPath2 = buildAssetDirName(name);
                tmpPath = tmpPath2 + "/" + rightName;
                try {
                    InputStream open = assets.open(tmpPath);
                    if (LogUtil.enable()) {
                        LogUtil.i(TAG, "Load data from build in: " + tmpPath);
                    }
                    // Bundled copies use the android_asset URL scheme and the true flag.
                    return new ZipStreamHolder(open, null, "file:///android_asset/" + buildAssetDirName(name) + "/", true);
                } catch (FileNotFoundException e2) {
                    // When the inherited enabled flag is off, a missing asset moves straight to
                    // the next search name without logging the warning below.
                    if (enabled) {
                        tmpPath = buildBuildInDirName(name) + "/" + rightName;
                        InputStream is = assets.open(tmpPath);
                        if (LogUtil.enable()) {
                            LogUtil.i(TAG, "Load data from build in: " + tmpPath);
                        }
                        return new ResourceProviderBase.ZipStreamHolder(is, null, "file:///android_asset/" + buildBuildInDirName(name) + "/", true);
                    }
                    continue;
                }
            } catch (Exception e3) {
            }
            if (LogUtil.enable()) {
                LogUtil.w(TAG, "Warning: can not open file: " + tmpPath + ". Try to continue");
            }
        }
        LogUtil.e(TAG, "Error: can not find any potential data file.");
        // Null means neither a downloaded nor a bundled copy could be opened, so callers must
        // check for it.
        return null;
    }

    @Override
    public String getVersionHash(Context context) {
        // Current and previous hashes use separate preference keys.
        return getPref(context, "quicklink_version_hash");
    }

    @Override
    public void saveVersionHash(Context context, String md5) {
        putPref(context, "quicklink_version_hash", md5);
    }

    @Override
    public String getLastVersionHash(Context context) {
        return getPref(context, "quicklink_last_version_hash");
    }

    @Override
    public void saveLastVersionHash(Context context, String md5) {
        putPref(context, "quicklink_last_version_hash", md5);
    }

    @Override
    public String getTimestampKey() {
        return "quicklink_last_update_time";
    }

    public void setUpdateListener(OnDataUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isUpdateDue(Context context) {
        // Only adds logging; the decision itself comes from the base class.
        boolean isUpdateDue = super.isUpdateDue(context);
        LogUtil.d(TAG, "shouldCheckUpdate..." + isUpdateDue);
        return isUpdateDue;
    }

    @Override
    public void onUpdateReset() {
        LogUtil.d(TAG, "server data update, to notify ui...");
        // Copying the field to a local means a concurrent setUpdateListener(null) cannot clear it
        // between the null check and the call.
        OnDataUpdateListener listener = this.listener;
        if (listener != null) {
            // Runs synchronously on the thread that called applyRemoteUpdate.
            listener.onDataUpdated();
        }
    }

    @Override
    public boolean isNotEmpty(String result) {
        // On top of the base check, the text must parse as a JSON object with a non-empty topGrids
        // array: {"topGrids":[]} or malformed JSON gives false, {"topGrids":[{}]} gives true.
        boolean isOK = super.isNotEmpty(result);
        if (isOK) {
            try {
                JSONObject object = new JSONObject(result);
                JSONArray array = object.optJSONArray("topGrids");
                if (array == null || array.length() <= 0) {
                    return false;
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
