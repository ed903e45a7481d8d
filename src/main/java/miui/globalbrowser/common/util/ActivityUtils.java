/*
 * Window and activity helpers. The status and navigation bar methods pick icon contrast from the
 * brightness of the colour. The activity state checks accept null, and each has a second method
 * name that simply forwards to it.
 */
package miui.globalbrowser.common.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtils {
    /**
     * Paints the status bar, with dark icons on a light colour and light icons on a dark one.
     */
    public static void setStatusBarColor(Window window, int color) {
        if (window == null) {
            return;
        }
        // The window has to draw the system bar backgrounds itself, or the colour set on the next
        // line is not shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        // Read-modify-write keeps every other system UI flag as it was; only the light-bar bit
        // changes.
        int flags = decor.getSystemUiVisibility();
        if (isLightColor(color)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Paints the navigation bar, with dark buttons on a light colour and light buttons on a dark
     * one.
     */
    public static void setNavigationBarColor(Window window, int color) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
        View decor = window.getDecorView();
        // Same read-modify-write as for the status bar, so the status bar's light flag set earlier
        // is left alone.
        int flags = decor.getSystemUiVisibility();
        if (isLightColor(color)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    private static boolean isLightColor(int color) {
        // Alpha is ignored. The weights sum to 1000, so the threshold equals a brightness of 128
        // out of 255. For example, 0x808080 gives 128000 and counts as light, while 0x7F7F7F gives
        // 127000 and counts as dark.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        return r * 299 + g * 587 + b * 114 >= 128000;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        // A null activity reads as not being in multi-window mode.
        return activity != null && activity.isInMultiWindowMode();
    }

    public static boolean isFinishedOrDestroyed(Activity activity) {
        // A null activity counts as finished, so a single check covers a missing activity as well
        // as a closing one.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isInMultiWindow(Activity activity) {
        return isInMultiWindowMode(activity);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return isFinishedOrDestroyed(activity);
    }
}
