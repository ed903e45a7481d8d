/*
 * Base for DataLoader subclasses that fetch a list of items with a GET request. buildRequest
 * carries only the caller's query params. loadRequest then turns them into a signed URI: getParams
 * merges them over a freshly built set of app, device, network and location params, and
 * DataWrapperUtils wraps them with getUrl and getSignKey. HttpMethods fetches that URI and calls
 * back into this loader, first transform to decrypt the body with getSecretKey and then the
 * inherited parser, to produce the emitted list. Subclasses supply the endpoint by overriding
 * getUrl.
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
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;
import miui.globalbrowser.common_business.utils.DeviceUtils;
import miui.globalbrowser.common_business.utils.LocationUtil;

public abstract class DefaultDataLoader<T> extends DataLoader<T> {

    private final List<T> mData = new ArrayList<T>();

    @Override
    public String transform(String data) {
        return DataWrapperUtils.decryptResponseData(getSecretKey(), data);
    }

    /**
     * Basic params go in first, so caller entries with the same key replace them; a null map
     * yields just the basic set.
     */
    protected Map<String, String> getParams(Map<String, String> urlParams) {
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(createUrlBasicParams());
        if (urlParams != null) {
            params.putAll(urlParams);
        }
        return params;
    }

    /**
     * Hands the extra params and callback to the inherited loadWithCallback.
     */
    public void doRefresh(Map<String, String> urlParams, Callback2<T> callback) {
        loadWithCallback(urlParams, callback);
    }

    public void doRefresh(Callback2<T> callback) {
        doRefresh(null, callback);
    }

    @Override
    protected ApiRequest buildRequest(Map<String, String> urlParams) {
        return new ApiRequest.Builder(getUrl()).setQueryParams(urlParams).build();
    }

    @Override
    public Observable<List<T>> loadRequest(ApiRequest request) {
        return HttpMethods.downloadStringSyncByGet(getUri(request.getQueryParams()), this);
    }

    protected String getUri(Map<String, String> urlParams) {
        return DataWrapperUtils.wrapperUriWithParameter(getUrl(), getSignKey(), getParams(urlParams));
    }

    protected String getKey() {
        return null;
    }

    public String getSecretKey() {
        return "YOUR_SECRET_KEY";
    }

    public String getSignKey() {
        return "YOUR_SIGN_KEY";
    }

    /**
     * Returns null here; subclasses override it to supply the endpoint that both buildRequest and
     * getUri start from.
     */
    public String getUrl() {
        return null;
    }

    /**
     * Rebuilt on every call, so each URI gets a fresh timestamp. Location entries are added last
     * and replace any earlier entry with the same key. The method reads the inherited context,
     * which must be non-null.
     */
    protected Map<String, String> createUrlBasicParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", "" + System.currentTimeMillis());
        params.put("version_code", String.valueOf(1));
        params.put("server_code", "100");
        params.put("r", LanguageUtil.region);
        params.put("pkg", context.getPackageName());
        String svid = BrowserProviderProxy.getInstance().getAnonymousID();
        params.put("uuid", svid);
        params.put("version_name", AppConstants.VERSION_NAME);
        params.put("t", DeviceUtils.getBuildType());
        params.put("n", NetworkUtil.getNetworkType(context));
        params.put("d", Build.MODEL);
        params.put("l", BrowserProviderProxy.getInstance().getLanguage());
        final LocationUtil locationUtil = LocationUtil.getInstance(context);
        Map<String, String> locationInfo = locationUtil.createLocationInfo();
        params.putAll(locationInfo);
        return params;
    }

    @Override
    public int getSourceFlags() {
        // 62 is binary 111110, which sets bits 2 through 32, including 32, the bit
        // load requires.
        return 62;
    }

}
