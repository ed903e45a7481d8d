/*
 * Builds a themed Dialog on an activity and keeps a weak reference to that activity;
 * getHostActivity checks that the activity is still alive before returning it.
 */
package miui.globalbrowser.common.dialog;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/**
 * A dialog that belongs to an activity. It holds the activity weakly and hands it out only while
 * it is alive, so a dialog left open does not keep a finished activity.
 */
public class ActivityDialog extends Dialog {
    private final WeakReference<Activity> hostActivity;

    public ActivityDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        hostActivity = new WeakReference<>(activity);
    }

    /**
     * The activity the dialog was opened from; null once it is finishing or destroyed.
     */
    public Activity getHostActivity() {
        Activity activity = hostActivity.get();
        // isDestroyed is checked as well as isFinishing, because an activity can be destroyed
        // without finishing, as on a configuration change.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }
}
