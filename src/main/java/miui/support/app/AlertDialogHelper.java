/*
 * Adds window placement to the support AlertDialog. Its builder makes this dialog type through the
 * newDialog hook, so create() can return it as an AlertDialogHelper.
 */
package miui.support.app;

import android.content.Context;
import android.view.Window;

/**
 * The support library's dialog base: an AlertDialog whose window gravity can be set, built
 * through DialogBuilder or subclassed for a dialog with its own content view.
 */
public class AlertDialogHelper extends AlertDialog {

    public AlertDialogHelper(Context context) {
        super(context);
    }

    public AlertDialogHelper(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Places the dialog window, for example Gravity.CENTER or Gravity.BOTTOM.
     */
    public void setGravity(int gravity) {
        Window window = getWindow();
        // getWindow() can return null, and the call then does nothing.
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    public static class DialogBuilder extends AlertDialog.Builder {

        public DialogBuilder(Context context) {
            super(context);
        }

        public DialogBuilder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected AlertDialogHelper newDialog(Context context, int themeResId) {
            // create() takes its dialog from here, so the cast in create() below always holds.
            return new AlertDialogHelper(context, themeResId);
        }

        @Override
        public AlertDialogHelper create() {
            // Only narrows the return type; every part is applied by the base create().
            return (AlertDialogHelper) super.create();
        }
    }
}
