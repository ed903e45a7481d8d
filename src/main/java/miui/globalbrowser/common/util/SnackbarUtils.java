/*
 * Shows a long-duration Snackbar with an optional action label from the library's string
 * resources.
 */
package miui.globalbrowser.common.util;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;

import miui.globalbrowser.common.R;

/**
 * Short messages at the bottom of a screen.
 */
public class SnackbarUtils {
    /**
     * Private, so the class holds only static helpers and cannot be instantiated.
     */
    private SnackbarUtils() {
    }

    /**
     * Shows the message in the given container with a "View" action that runs the listener.
     */
    public static void showSnackbar(ViewGroup container, CharSequence message, View.OnClickListener listener) {
        if (container == null) {
            return;
        }
        // Snackbar.make walks up from the container to a suitable parent, such as a
        // CoordinatorLayout or the content frame, to place itself.
        Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG);
        // Without a listener the message shows without an action.
        if (listener != null) {
            // Tapping the action runs the listener and dismisses the snackbar.
            snackbar.setAction(R.string.snackbar_action_view, listener);
        }
        snackbar.show();
    }
}
