/*
 * Reads the given context's display metrics on every call. Results follow the current
 * configuration, so width and height swap after a rotation.
 */
package miui.globalbrowser.common.util;

import android.content.Context;

/**
 * Screen sizes in pixels for the current configuration, and the display density.
 */
public class DimenUtils {
    public static int getScreenWidth(Context context) {
        // This is the width in pixels as the context's resources report it, so a different context
        // can give a different value.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
