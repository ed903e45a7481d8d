/*
 * Holds app-wide identity values that init sets and static getters read; before init the getters
 * return null or 0.
 */
package miui.globalbrowser.common;

import android.content.Context;
import android.text.TextUtils;

public class AppInfo {
    private static Context appContext;
    private static String channel;
    private static int buildNumber;
    private static String versionTag;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getVersionTagSuffix() {
        // Example: a tag containing "alpha" such as "2.1-alpha" yields "-2.1-alpha", while "2.1"
        // or an unset tag yields "".
        return !TextUtils.isEmpty(versionTag) && (versionTag.contains("alpha") || versionTag.contains("dev")) ? "-" + versionTag : "";
    }

    public static int getBuildNumber() {
        return buildNumber;
    }

    public static String getChannel() {
        return channel;
    }

    public static void init(Context context, String channelName, int versionInt, String versionName) {
        appContext = context.getApplicationContext();
        channel = channelName;
        buildNumber = versionInt;
        versionTag = versionName;
    }
}
