package miui.globalbrowser.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class DeviceUtils {
    public DeviceUtils() {
    }

    /**
     * This is in pixels for the current configuration, so the value changes when the screen
     * rotates.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * When this app was first installed, in milliseconds since the epoch; -1 when it cannot be
     * read.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * The name of the app that opens web links by default (the one the system picks for an http
     * link); this app's own name when none is set.
     */
    public static String getDefaultBrowserSummary(Context context) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return context.getApplicationInfo().loadLabel(pm).toString();
        }
        return info.loadLabel(pm).toString();
    }
}
