/*
 * Wraps Dialog.show in checks on the dialog and its host, so a dialog is not shown twice or over
 * an activity that is finishing or destroyed.
 */
package miui.globalbrowser.ui.dialog;

import android.app.Activity;
import android.app.Dialog;

import miui.globalbrowser.common.dialog.ActivityDialog;

/**
 * Shows dialogs without failing when their activity has gone.
 */
public class DialogHelper {
    private DialogHelper() {
    }

    /**
     * Shows the dialog unless it already shows or the activity it belongs to is finishing.
     */
    public static void show(Dialog dialog) {
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        // An ActivityDialog that reports no host activity is skipped, whatever its owner activity
        // is.
        if (dialog instanceof ActivityDialog && ((ActivityDialog) dialog).getHostActivity() == null) {
            return;
        }
        if (dialog.getOwnerActivity() != null) {
            Activity owner = dialog.getOwnerActivity();
            if (owner.isFinishing() || owner.isDestroyed()) {
                return;
            }
        }
        dialog.show();
    }
}
