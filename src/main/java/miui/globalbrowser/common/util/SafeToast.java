/*
 * Builds Toast objects but does not show them; the caller must still call show().
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Makes toasts on the application context, so a toast can outlive the activity that asked for it.
 */
public class SafeToast {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        // The application context is used so the toast holds no reference to the calling activity.
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        // The text is resolved with the caller's context, so its locale and configuration apply
        // before the application context takes over.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    /**
     * A toast that shows the given view instead of the standard text.
     */
    public static Toast makeView(Context context, View view, int duration) {
        // The custom view keeps whatever context the caller inflated it with.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
