package miui.globalbrowser.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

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
}
