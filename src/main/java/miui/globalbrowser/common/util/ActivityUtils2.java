/*
 * Soft keyboard and full-screen helpers for an activity. Each returns quietly on a null activity,
 * and keyboard work goes through KeyboardUtils with a view as its anchor.
 */
package miui.globalbrowser.common.util;

import android.app.Activity;
import android.view.View;

import core.browser.base.common.ui.KeyboardUtils;

/**
 * Soft keyboard helpers for activities.
 */
public class ActivityUtils2 {
    private ActivityUtils2() {
    }

    /** Hides the soft keyboard from whichever view of the activity holds focus. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With nothing focused, the decor view stands in, so there is still a view whose window
        // the keyboard can be hidden from.
        View focus = activity.getCurrentFocus();
        setSoftInputVisible(activity, false, focus != null ? focus : activity.getWindow().getDecorView());
    }

    /** Shows the soft keyboard for the view, or hides it from the view's window. */
    public static void setSoftInputVisible(Activity activity, boolean visible, View view) {
        if (activity == null || view == null) {
            return;
        }
        if (visible) {
            // Focus is requested first so that the keyboard opens for this view.
            view.requestFocus();
            KeyboardUtils.showKeyboard(view);
        } else {
            KeyboardUtils.hideKeyboard(view);
        }
    }

    /**
     * Puts the activity's window in or out of full screen: hides the status bar or shows it again.
     * decorView is the window's decor view; null means the activity's own.
     */
    public static void updateSystemUi(Activity activity, boolean fullScreen, View decorView) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = decorView != null ? decorView : activity.getWindow().getDecorView();
        // Only the full-screen bit changes; the other system UI flags on the decor view are kept.
        int flags = decor.getSystemUiVisibility();
        if (fullScreen) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }
}
