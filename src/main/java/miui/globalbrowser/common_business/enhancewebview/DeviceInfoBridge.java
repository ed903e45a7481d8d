/*
 * Exposes device information to page JavaScript through a WebView bridge. getDeviceInfo first
 * checks the current page URL from the UrlProvider against a UrlWhitelist shared by all instances.
 * An untrusted URL throws, and a failure while building the JSON returns null.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import miui.globalbrowser.common_business.intent.DeviceInfo;

public class DeviceInfoBridge {
    private static final UrlWhitelist urlWhitelist = new UrlWhitelist();
    private UrlProvider urlProvider = null;

    private Context context;

    public DeviceInfoBridge(Context context, UrlProvider urlProvider) {
        this.context = context;
        this.urlProvider = urlProvider;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        // Runs before any data is built, so a page failing the check gets an exception instead. An
        // empty or unparsable URL also fails, because isTrustedUrl returns false for both.
        checkUrlAllowed();
        String info = null;
        try {
            info = DeviceInfo.buildDeviceInfoJson(context, false).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    private void checkUrlAllowed() {
        String url = urlProvider.getUrl();
        if (!urlWhitelist.isTrustedUrl(url)) {
            throw new UnsupportedOperationException("not support this operation, url: " + urlProvider.getUrl());
        }
    }




    public interface UrlProvider {
        String getUrl();
    }
}
