package miui.globalbrowser.download2;

import android.content.Context;

import miui.globalbrowser.common.util.NetworkUtils;

/**
 * Static pass-throughs to NetworkUtils. Results are exactly what it reports.
 */
public class NetworkStatus {
    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }

    public static boolean isMobileConnected(Context context) {
        return NetworkUtils.isMobileConnected(context);
    }

}
