/*
 * Wraps PopupWindow.dismiss so callers can dismiss at any time without null checks or crashes.
 */
package miui.globalbrowser.common.util;

import android.widget.PopupWindow;

/**
 * Popup helpers.
 */
public class PopupWindowUtils {
    /**
     * Dismisses a showing popup. A popup whose window is already gone (its activity finished)
     * throws on dismiss; that is ignored.
     */
    public static void dismiss(PopupWindow popup) {
        // A null or hidden popup returns early, so calling this twice does no harm.
        if (popup == null || !popup.isShowing()) {
            return;
        }
        try {
            popup.dismiss();
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is swallowed and logged as a warning; any other
            // exception still propagates.
            LogUtil.w("PopupWindowUtils", "dismiss failed", e);
        }
    }
}
