/*
 * Looks up installed package info, turning a missing package into null instead of an exception.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    /**
     * null when the package is not installed or the context is null.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        if (context == null) {
            return null;
        }
        try {
            // The flags go straight to PackageManager; 0 returns only the basic fields.
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers test for null instead of catching NameNotFoundException.
            return null;
        }
    }
}
