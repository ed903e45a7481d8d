/*
 * Base for the privacy reports. Subclasses name the endpoint and may extend the JSON body, and
 * request() posts that body with signed query parameters. It yields true only when the server
 * answers exactly "success". The network call runs on an io thread and the result arrives on the
 * main thread. The fields hold the consent or revoke time, the identity type code and the identity
 * whose current value is sent.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import android.text.TextUtils;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common_business.identity.Identity;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.loader.RetrofitLoader;
import miui.globalbrowser.common_business.network.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PrivacyRequestTask implements Runnable {
    protected final long timestamp;
    protected final String idType;
    protected Identity identity;

    PrivacyRequestTask(long timestamp, String idType, Identity identity) {
        this.timestamp = timestamp;
        this.idType = idType;
        this.identity = identity;
    }

    abstract String getEndpoint();

    /**
     * A JSONException stops filling at the failing key, and the partly filled object is still
     * returned.
     */
    protected JSONObject buildPayload() {
        JSONObject json = new JSONObject();
        try {
            json.put("pkg", AppInfo.getAppContext().getPackageName());
            json.put("timestamp", timestamp);
            json.put("idType", idType);
            // identity.get() is read when the payload is built, so it reflects the identity value
            // at request time.
            json.put("idContent", identity.get());
            json.put("miuiVersion", DeviceInfo.getMiuiVersionIncremental());
            json.put("apkVersion", "3.8.1");
            json.put("language", AppConstants.language);
            json.put("region", AppConstants.region);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Sent through addSignedParams. Its timestamp is the send time, unlike the payload's.
     */
    private Map<String, String> buildQueryParams() {
        Map<String, String> headers = new HashMap<>();
        headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
        headers.put("r", AppConstants.region);
        headers.put("l", AppConstants.language);
        headers.put("pkg", AppInfo.getAppContext().getPackageName());
        headers.put("version_name", "3.8.1");
        return headers;
    }

    protected Observable<Boolean> request() {
        ApiRequest.Builder builder = new ApiRequest.Builder(getEndpoint());
        builder.addSignedParams(buildQueryParams());
        builder.setBody(buildPayload().toString(), false, true);
        Observable<String> observable = RetrofitLoader.fetchstring(builder.build());
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(s -> TextUtils.equals(s, "success"));
    }
}
