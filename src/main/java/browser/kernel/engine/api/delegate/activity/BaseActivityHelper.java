/*
 * Adapts a browser activity to the WindowAndroid base class. The constructor gives the base class
 * a PermissionRequester built on the activity, and keeps the activity itself only through a weak
 * reference, so the helper never keeps it alive. initialize clears the destroyed flag and destroy
 * sets it and drops the reference. Between those two calls, handleUrl can start VIEW intents that
 * are restricted to the app's own package.
 */
package browser.kernel.engine.api.delegate.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.org.chromium.ui.base.WindowAndroid;

import java.lang.ref.WeakReference;

import miui.browser.permission.PermissionRequester;

/**
 * The WindowAndroid of a browser activity: permission requests go through a PermissionRequester
 * for the activity, which is held weakly. URLs handed to handleUrl are opened in this app.
 * <p>
 * Activity results reach it last, after the activity's own handling. It starts no activity for a
 * result itself, so it claims none; and it keeps no state that needs saving across recreation.
 */
public class BaseActivityHelper extends WindowAndroid {
    /**
     * Weak, so a helper that outlives its activity does not keep it in memory; destroy clears it.
     */
    private final WeakReference<Activity> activityRef;
    private boolean destroyed;

    public BaseActivityHelper(Activity activity) {
        super(new PermissionRequester(activity));
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Called once the activity is created, with its saved state (null on a fresh start).
     */
    public void initialize(Bundle savedState) {
        // Only the flag is reset; the saved state is not read.
        destroyed = false;
    }

    public void saveState(Bundle outState) {
        // Nothing of this helper outlives the activity instance.
    }

    /**
     * Returns false: no request code belongs to this helper, so the result is left to others.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Opens the URL with a VIEW intent limited to this app. Ignored once destroyed, when the
     * activity is gone, or for an empty URL.
     */
    protected void handleUrl(String url) {
        Activity activity = activityRef.get();
        if (destroyed || activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage keeps the intent inside this app; without it the system could offer other
        // apps' handlers for the URL.
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity of this app takes the URL; nothing to open it with.
        }
    }

    public void destroy() {
        // From here on, handleUrl returns at once, even when a pending callback calls it.
        destroyed = true;
        activityRef.clear();
    }
}
