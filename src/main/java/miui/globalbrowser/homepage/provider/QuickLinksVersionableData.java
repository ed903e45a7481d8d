/*
 * Supplies quick link grid data as a process-wide singleton. checkUpdate sends a GET request to
 * the quick link server with device, build and locale parameters. checkResponseAvailable accepts a
 * reply only if it holds a non-empty "topGrids" array. update writes the reply into a folder named
 * after its MD5-derived hash, records that hash as the local version and tells the one registered
 * listener. getInputStream reads the downloaded file for the current local version, or falls back
 * to assets bundled with the app, trying each key in the key chain in turn.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.DataServerUtils;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;
import miui.globalbrowser.common_business.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited hooks below map this data set onto its asset folder, data file name and preference
 * keys.
 */
public class QuickLinksVersionableData extends BasicVersionableData{
    private final static String LOGTAG = QuickLinksVersionableData.class.getName();
    /**
     * Called from notifyListener, which runs after a successful update and on any other call to
     * notifyListener.
     */
    public static interface QuickLinkDataListener{
        public void onQuickLinkDataChanged();
    }

    /**
     * Created eagerly when the class loads, so the carrier name and extra search name read in the
     * constructor are fixed at that moment.
     */
    private static QuickLinksVersionableData mInstance = new QuickLinksVersionableData();
    /**
     * Holds only one listener, and setListener replaces any earlier one.
     */
    private QuickLinkDataListener mListener;
    /**
     * Asset folder keys tried in order, built as ResourceProviderBase builds its search names:
     * the carrier's own folder when the carrier is known, then "default", then the extra name.
     */
    private final List<String> mVersionDataKeyChain = new ArrayList<>();
    /**
     * The bundled folders here carry no density variants, so a missing file goes on to the next
     * key.
     */
    private final boolean mWithDensity = false;

    /**
     * Order of the chain for a known carrier "c" with an extra name "e": [c, default, e]. For an
     * unknown carrier with no extra name it is just [default].
     */
    private QuickLinksVersionableData() {
        if (!TextUtils.equals(DeviceInfo.getCarrierName(), "unknown")) {
            mVersionDataKeyChain.add(DeviceInfo.getCarrierName());
        }
        mVersionDataKeyChain.add("default");
        if (AppConstants.extraSearchName != null) {
            mVersionDataKeyChain.add(AppConstants.extraSearchName);
        }
    }

    public static QuickLinksVersionableData getInstance(){
        return mInstance;
    }

    @Override
    protected String getBuildinDataFolder(String suffix) {
        // Key "default" gives the asset folder "quicklinksv6x-new-default".
        return "quicklinksv6x-new-" + suffix;
    }

    @Override
    protected String getDefaultBuildinDataFolder(String suffix) {
        // Returns the same folder as getBuildinDataFolder.
        return "quicklinksv6x-new-" + suffix;
    }

    @Override
    protected String getDataFileName() {
        // Serves as the name of the downloaded file and as the default asset name in
        // getInputStream.
        return "quicklinks-new.json";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "quicklink_last_update_time";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getVersionDataID() {
        return "quicklinksv6x-new";
    }

    @Override
    public String getDataID() {
        return "quicklinks-new";
    }

    @Override
    public boolean shouldCheckUpdate(Context context) {
        // Adds only logging to the inherited decision.
        boolean shouldCheckUpdate =  super.shouldCheckUpdate(context);
        LogUtil.d(LOGTAG, "shouldCheckUpdate..." + shouldCheckUpdate);
        return shouldCheckUpdate;
    }

    @Override
    public String checkUpdate(Context ctx) {
        LogUtil.d(LOGTAG, "checkUpdate...");

        // Current wall-clock time in milliseconds, sent as a decimal string.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put("timestamp", timestamp);
        pairs.put("version_code", String.valueOf(AppInfo.getBuildNumber()));
        pairs.put("server_code", "100");
        pairs.put("r", LanguageUtil.region);
        pairs.put("l", LanguageUtil.language);
        pairs.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        pairs.put("gaid", DeviceUtils.getGaid());
        pairs.put("version_name", AppConstants.VERSION_NAME);
        pairs.put("t", DeviceUtils.getBuildType());
        pairs.put("miui_version", Build.VERSION.INCREMENTAL);

        // Returns the raw response body unchanged.
        return DataServerUtils.syncHttpRequestGet(Constants.URL.QUICKLINK_URL, pairs);
    }

    @Override
    public boolean checkResponseAvailable(String response) {
        // The inherited check must pass before the JSON is examined.
        boolean availabile =  super.checkResponseAvailable(response);
        if(availabile){
            try{
                JSONObject grid = new JSONObject(response);
                JSONArray top = grid.optJSONArray("topGrids");
                // For example, {"topGrids":[]} or a reply without that key is rejected, and so is
                // text that does not parse as JSON.
                if(top == null || top.length() <= 0){
                    return false;
                }
                return true;
            }catch (JSONException e){
                e.printStackTrace();
            }
            return false;
        }else{
            return false;
        }
    }

    @Override
    public boolean update(Context ctx, String jsonInfo) {
        LogUtil.d(LOGTAG, "to update...");

        // Null or empty input returns false before any file is touched.
        if(TextUtils.isEmpty(jsonInfo))
            return false;
        FileWriter fileWriter = null;
        PrintWriter pw = null;
        try{
            // The folder name comes from the hash of the content, so identical replies map to the
            // same folder.
            String md5 = Md5Util.md5Mid16(jsonInfo);
            File dir = getVersionableFileFolder(ctx, "/" + getVersionFileNameWithoutExtension(md5));
            File dataFile = new File(dir, getDataFileName());
            fileWriter = new FileWriter(dataFile);
            pw = new PrintWriter(fileWriter);
            pw.write(jsonInfo);
            pw.flush();
            // PrintWriter hides write failures, so checkError is read here. Throwing keeps the
            // version from being recorded for a partly written file.
            if (pw.checkError()) {
                throw new IOException("error in writing " + dataFile.getAbsolutePath());
            }
            
            // The version is recorded only after the file is written. After that the listener is
            // notified and older data is cleaned up.
            persistLocalVersion(ctx, md5);
            setVersionHash(ctx, md5);
            persistLocalVersion(ctx, md5);
            notifyListener();
            cleanOldDataThread(ctx);
            return true;
        }catch (SecurityException e){
            LogUtil.e(LOGTAG, "error in update data...", e);
            return false;
        }catch (IOException e){
            LogUtil.e(LOGTAG, "error in update data...", e);
            return false;
        }finally{
            // Close failures are ignored because the outcome has already been decided by this
            // point.
            if(fileWriter != null) try{ fileWriter.close(); } catch (IOException e) { }
            if(pw != null) pw.close();
        }
    }

    /**
     * Returns null when neither a downloaded file nor a bundled asset can be opened. A null or
     * empty fileName stands for the main data file.
     */
    public ZipStreamHolder getInputStream(Context ctx, String fileName) throws IOException {
        if(TextUtils.isEmpty(fileName)){
            fileName = getDataFileName();
        }
        // The downloaded copy is tried only when a local version hash has been stored.
        if(!TextUtils.isEmpty(getLocalVersion(ctx))) {
            File dir = getVersionableFileFolder(ctx);
            File file = new File(dir.getAbsolutePath() + File.separator + getVersionFileNameWithoutExtension(getLocalVersion(ctx)), fileName);
            try{
                FileInputStream fis = new FileInputStream(file);
                // The base URL is the file's folder with a trailing slash, so relative references
                // resolve inside it. The false flag sets this apart from the asset results, which
                // pass true.
                return new ZipStreamHolder(fis, null, "file://" + file.getParent() + "/", false);
            }catch (Exception e){
                if (LogUtil.enable()) {
                    LogUtil.w(LOGTAG, "Warning: can not open file: " + file.getAbsolutePath() + ". Try to continue");
                }
            }
        }
        final AssetManager am = ctx.getAssets();
        // Keys are tried in chain order, and the first asset that opens wins.
        for (String key : mVersionDataKeyChain) {
            String path = null;
            try {
                path = getBuildinDataFolder(key) + "/" + fileName;
                InputStream is = am.open(path);
                if (LogUtil.enable()) {
                    LogUtil.v(LOGTAG, "Load data from build in: " + path);
                }
                return new ZipStreamHolder(is, null, "file:///android_asset/" + getBuildinDataFolder(key) + "/", true);
            } catch (FileNotFoundException e1) {
                if (mWithDensity) {
                    try {
                        path = getDefaultBuildinDataFolder(key) + "/" + fileName;
                        InputStream is = am.open(path);
                        if (LogUtil.enable()) {
                            LogUtil.v(LOGTAG, "Load data from build in: " + path);
                        }
                        return new ZipStreamHolder(is, null, "file:///android_asset/" + getDefaultBuildinDataFolder(key) + "/", true);
                    } catch (Exception e) {
                        //just ignore, and try next
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                //just ignore, and try next
            }
            if (LogUtil.enable()) {
                LogUtil.w(LOGTAG, "Warning: can not open file: " + path + ". Try to continue");
            }
        }
        // Reached only when every key failed.
        LogUtil.e(LOGTAG, "Error: can not find any potential data file.");
        return null;
    }

    public void setListener(QuickLinkDataListener listener){
        this.mListener = listener;
    }

    @Override
    public void notifyListener() {
        LogUtil.d(LOGTAG, "server data update, to notify ui...");
        if(mListener != null)
            mListener.onQuickLinkDataChanged();
    }

    @Override
    public String getLastVersionHash(Context context) {
        // Kept under its own preference key, separate from the current version hash.
        return getString(context, "quicklink_last_version_hash");
    }

    @Override
    public void setLastVersionHash(Context context, String versionHash) {
        setString(context, "quicklink_last_version_hash", versionHash);
    }

    @Override
    public String getVersionHash(Context context) {
        // Written by update through setVersionHash once a new file is in place.
        return getString(context, "quicklink_version_hash");
    }

    @Override
    public void setVersionHash(Context context, String versionHash) {
        setString(context, "quicklink_version_hash", versionHash);
    }
}
