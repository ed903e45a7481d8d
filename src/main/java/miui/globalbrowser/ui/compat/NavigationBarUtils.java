/*
 * Switches the colour of a window's navigation bar buttons by setting or clearing one system UI
 * visibility flag on the decor view, keeping the other flags.
 */
package miui.globalbrowser.ui.compat;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * The system navigation bar of a window.
 */
public class NavigationBarUtils {
    private NavigationBarUtils() {
    }

    /**
     * light: dark buttons for a light navigation bar (API 26 and later); otherwise light buttons.
     */
    public static void setLightNavigationBar(Window window, boolean light) {
        // The light navigation bar flag exists only from API 26, so older versions and a missing
        // window are left as they are.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
