/*
 * Offsets a view's layout params by the status bar height, taken from StatusBarUtils, so the view
 * sits below a cutout.
 */
package miui.globalbrowser.common.util;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Keeps views that are drawn under the status bar (and a display cutout beside it) clear of it.
 */
public class NotchUtils {
    /**
     * Moves the view down by the status bar height, which covers the cutout on phones that have
     * one.
     */
    public static void adjustForNotch(Activity activity, ViewGroup.MarginLayoutParams params) {
        if (activity == null || params == null) {
            return;
        }
        // The height is added to the current margin, so calling this twice on the same params
        // shifts the view twice. For example, 8 plus 72 px gives 80.
        params.topMargin += StatusBarUtils.getStatusBarHeight(activity);
    }
}
