/*
 * Dismisses a dialog only when it exists and is showing, so callers need no null or state checks.
 */
package miui.globalbrowser.ui.util;

import android.app.Dialog;

/**
 * Helpers for dialogs.
 */
public class DialogUtils {
    private DialogUtils() {
    }

    /** Dismisses the dialog when there is one and it is showing. */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
