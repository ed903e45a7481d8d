/*
 * Base for loaders that sign and fetch through RetrofitLoader: buildRequest merges the common
 * device and app params with the caller's, signs them with getSecret and tags the request with
 * getKey. Responses are decrypted with getKey before the subclass parses them. load and
 * loadWithParams both end in DataLoader.loadWithCallback.
 */
package miui.globalbrowser.common_business.loader;

import android.os.Build;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.DataWrapperUtils;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.intent.DeviceExtras;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.network.ApiRequest;

public abstract class ServerDataLoader<T> extends DataLoader<T> {

    public ServerDataLoader() {
        super();
        new ArrayList<>();
    }

    public Observable<List<T>> loadRequest(ApiRequest request) {
        return RetrofitLoader.fetchListByLoader(request, this);
    }

    /**
     * Decrypts the data of the response envelope with getKey() before it is parsed.
     */
    public String transform(String response) {
        return DataWrapperUtils.decryptResponseData(this.getKey(), response);
    }

    protected ApiRequest buildRequest(Map<String, String> params) {
        ApiRequest.Builder builder = new ApiRequest.Builder(this.getUrl());
        // getSalt returns null unless a subclass overrides it.
        builder.setClientInfoSeed(this.getSalt());
        // Common and caller params both go to the request through addSignedParams.
        builder.addSignedParams(this.mergeParams(params));
        builder.setSignKey(this.getSecret());
        builder.setKey(this.getKey());
        return builder.build();
    }

    protected Map<String, String> getCommonParams() {
        Map params = new HashMap();
        // Computed on every call, so each request carries the time it was built.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("version_code", String.valueOf(AppInfo.getBuildNumber()));
        params.put("server_code", String.valueOf(100));
        params.put("r", AppConstants.REQUEST_FLAG);
        params.put("pkg", this.context.getPackageName());
        params.put("version_name", AppInfo.getChannel());
        params.put("t", DeviceInfo.getBuildType());
        params.put("n", NetworkUtil.getNetworkType(this.context));
        params.put("d", Build.MODEL);
        params.put("l", NightModeManager.getInstance().getLocale());
        // Device extras go in last and replace any earlier key with the same name.
        params.putAll(DeviceExtras.of(this.context).toMap());
        return params;
    }

    protected Map<String, String> mergeParams(Map<String, String> params) {
        Map newparams = new HashMap(this.getCommonParams());
        if(params != null) {
            // Caller entries win on a key clash, e.g. passing l=en replaces the locale from
            // NightModeManager; a null map sends only the common params.
            newparams.putAll(params);
        }

        return newparams;
    }

    protected String getSalt() {
        return null;
    }

    public abstract String getKey();

    public abstract String getSecret();

    public abstract String getUrl();

    public void load(final Callback2<T> callback2) {
        // Same as loadWithParams with no extra params.
        this.loadWithParams(null, callback2);
    }

    public void loadWithParams(Map<String, String> params, final Callback2<T> callback) {
        this.loadWithCallback(params, callback);
    }
}
