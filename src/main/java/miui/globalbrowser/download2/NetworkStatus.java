/*
 * Answers whether any network, Wi-Fi or mobile data is the active connection, through stateless
 * static helpers.
 */
package miui.globalbrowser.download2;

import android.content.Context;

import android.net.ConnectivityManager;

import miui.globalbrowser.common.util.NetworkUtil;

/**
 * Static pass-throughs to NetworkUtil. Results are exactly what it reports.
 */
public class NetworkStatus {
    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.hasNetwork(context);
    }

    public static boolean isWifiConnected(Context context) {
        // Only the active network type is compared, so at most one of isWifiConnected and
        // isMobileConnected is true at a time.
        return NetworkUtil.getActiveNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        return NetworkUtil.getActiveNetworkType(context) == ConnectivityManager.TYPE_MOBILE;
    }

}
