/*
 * Supplies the home-site data as a versioned JSON data set on top of BasicVersionableData, through
 * one eagerly created instance. checkUpdate fetches the server response with locale and device
 * parameters. checkResponseAvailable accepts that response only if it holds a non-empty sites
 * array. update writes it under a folder named by a hash of the response, switches the local
 * version and then calls notifyListener, which forwards the change to the single
 * YellowPageDataListener set through setListener, if there is one.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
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
import miui.globalbrowser.common_business.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeSiteVersionableData extends BasicVersionableData {
    private static final String LOGTAG = HomeSiteVersionableData.class.getName();
    private static HomeSiteVersionableData mInstance = new HomeSiteVersionableData();

    /**
     * Private, so the object from getInstance is the only instance.
     */
    private HomeSiteVersionableData() {
    }

    public static HomeSiteVersionableData getInstance() {
        return mInstance;
    }

    /**
     * Holds a single listener; setListener replaces any earlier one, and passing null removes it.
     */
    private YellowPageDataListener mListener;

    @Override
    protected String getDataFileName() {
        return "yellowpage-new.json";
    }

    @Override
    protected String getBuildinDataFolder(String sVersion) {
        // The folder does not depend on screen density; version "1" gives "yellowpagev6n-new-1".
        return "yellowpagev6n-new-" + sVersion;
    }

    @Override
    protected String getDefaultBuildinDataFolder(String sVersion) {
        // Returns the same path as getBuildinDataFolder, so the default folder is no different.
        return "yellowpagev6n-new-" + sVersion;
    }

    @Override
    public String getDataID() {
        return "yellowpage-new";
    }

    @Override
    public String getVersionDataID() {
        return "yellowpagev6n-new";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getLastUpdateTimeKey() {
        return "last_update_time";
    }

    @Override
    public String getUpdateUrl(Context context) {
        // Not used by checkUpdate below, which requests Constants.URL.HOME_SITE_URL directly.
        return Constants.URL.HOME_NEW_CARD_URL;
    }

    public interface YellowPageDataListener {
        void onServerDataChanged();
    }

    @Override
    public String checkUpdate(Context context) {
        LogUtil.d(LOGTAG, "checkUpdate...");
        String requestUrl = Constants.URL.HOME_SITE_URL;

        // Besides the time, locale, fixed client codes and anonymous ID, the request adds
        // DeviceUtils' gaid value, the build type and the Android incremental build string.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("version_code", String.valueOf(20190521));
        params.put("server_code", "100");
        params.put("r", LanguageUtil.region);
        params.put("l", LanguageUtil.language);
        params.put("uuid", BrowserProviderProxy.getInstance().getAnonymousID());
        params.put("gaid", DeviceUtils.getGaid());
        params.put("version_name", "2.0.2");
        params.put("t", DeviceUtils.getBuildType());
        params.put("miui_version", Build.VERSION.INCREMENTAL);
        return DataServerUtils.syncHttpRequestGet(requestUrl, params);
    }

    @Override
    public boolean checkResponseAvailable(String response) {
        // The base check runs first; then the text must parse as a JSON object whose sites array
        // exists and is non-empty, so {"sites":[]}, a response without sites, or text that is not
        // JSON is rejected.
        boolean checkResult = super.checkResponseAvailable(response);
        if (checkResult) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray array = jsonObject.optJSONArray("sites");
                return array != null && array.length() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean update(Context context, String response) {
        FileWriter fWriter = null;
        PrintWriter pWriter = null;
        try {
            if (TextUtils.isEmpty(response)) {
                return false;
            }

            // Persist the data
            String versionId = Md5Util.md5Mid16(response);
            File newFolder = getVersionableFileFolder(context, "/" + getVersionFileNameWithoutExtension(versionId));
            File originalData = new File(newFolder, getDataFileName());

            fWriter = new FileWriter(originalData);
            pWriter = new PrintWriter(fWriter);
            pWriter.write(response);
            pWriter.flush();
            // checkError exposes write failures that PrintWriter would otherwise hide; throwing
            // here keeps the local version unchanged.
            if (pWriter.checkError()) {
                throw new IOException("error in writing " + originalData.getAbsolutePath());
            }

            // The version and hash are switched only after a complete write; notifyListener then
            // reaches the registered YellowPageDataListener.
            persistLocalVersion(context, versionId);

            setVersionHash(context, versionId);
            persistLocalVersion(context, versionId);
            notifyListener();

            cleanOldDataThread(context);
            return true;
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
            return false;
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "error in update data...", e);
            return false;
        } finally {
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException ignore) {
                }
            }
            if (pWriter != null) {
                pWriter.close();
            }
        }
    }

    public void setListener(YellowPageDataListener listener) {
        this.mListener = listener;
    }

    @Override
    public void notifyListener() {
        LogUtil.d(LOGTAG, "the server data updated, to notify ui");
        if (mListener != null) {
            mListener.onServerDataChanged();
        }
    }
}
