/*
 * Checks, without asking the user, whether storage write permission has already been granted.
 */
package miui.globalbrowser.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtil {
    /**
     * Private, so the class holds only static helpers and cannot be instantiated.
     */
    private PermissionUtil() {
    }

    /** True when the app may write to shared storage (downloads). */
    public static boolean hasWriteStoragePermission(Context context) {
        // This only checks the permission; asking the user for it is left to the caller's
        // activity.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same as hasWriteStoragePermission.
     */
    public static boolean checkStoragePermission(Context context) {
        return hasWriteStoragePermission(context);
    }
}
