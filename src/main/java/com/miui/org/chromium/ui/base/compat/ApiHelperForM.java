/*
 * Static pass-throughs to permission APIs that first appear in Android M (API 23). TargetApi only
 * silences lint, so callers must check the SDK level before calling any of these.
 */
package com.miui.org.chromium.ui.base.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

/**
 * Utility class to use new Build.VERSION_CODES.M APIs.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class ApiHelperForM {

    /**
     * @see {@link android.app.Activity#requestPermissions}
     */
    public static void requestActivityPermissions(
            Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * @see {@link android.app.Activity#shouldShowRequestPermissionRationale}
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * @see {@link android.content.pm.PackageManager#isPermissionRevokedByPolicy()}
     */
    public static boolean isPermissionRevokedByPolicy(Activity activity, String permission) {
        // Asks about the calling app's own package, taken from the activity.
        return activity.getPackageManager().isPermissionRevokedByPolicy(permission,
                activity.getPackageName());
    }
}
