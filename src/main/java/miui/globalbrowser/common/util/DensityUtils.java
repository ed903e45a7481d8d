/*
 * Converts dp to pixels with the density of the app's resources. It falls back to the system
 * metrics when AppInfo has no context yet.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import miui.globalbrowser.common.AppInfo;

public class DensityUtils {
    /**
     * The metrics of the application's resources, or of the system before the app is set up.
     */
    public static DisplayMetrics getDisplayMetrics() {
        Context context = AppInfo.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        // The result is not rounded: 10 dp at density 2.75 gives 27.5 px, and callers round it if
        // they need whole pixels.
        return dp * getDisplayMetrics().density;
    }

    /**
     * Same as dpToPx.
     */
    public static float dp2px(float dp) {
        return dpToPx(dp);
    }
}
