/*
 * Requests Android runtime permissions for one activity and routes each system result back to the
 * callback that asked for it. requestPermissions stores the callback under a rotating request
 * code. The host must forward its onRequestPermissionsResult to this object so that the callback
 * can be found and removed. Every permission the system reports on is recorded in shared
 * preferences, and shouldShowRationale reads that record to tell a first request from one already
 * answered. When a runtime request is impossible, the callback still fires, asynchronously, with
 * the current grant state.
 */
package miui.browser.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import androidx.core.content.ContextCompat;
import miui.globalbrowser.common.util.GlobalContext;

public class PermissionRequester implements PermissionHandler {
    /**
     * Held weakly so that a pending request does not keep a finished activity alive; every method
     * that needs the activity treats a cleared reference as "cannot request".
     */
    private WeakReference<Activity> activityRef;
    /**
     * Application context, used for grant checks, which keep working after the activity is gone.
     */
    private Context appContext;
    private SparseArray<PermissionResultCallback> callbacks;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this object; that thread must have one.
     */
    private Handler handler;
    /**
     * Offset from 1000 for the next request code; it stays within 0..99.
     */
    private int requestCodeIndex = 0;

    public PermissionRequester(Activity activity) {
        this.appContext = activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.handler = new Handler();
        this.callbacks = new SparseArray<>();
    }

    @Override
    public void requestPermissions(final String[] permissions, final PermissionResultCallback callback) {
        if (!requestPermissionsInternal(permissions, callback)) {
            // Runtime request not possible: report the current state asynchronously
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: before API 23 with both permissions granted at install, results
                    // holds two PERMISSION_GRANTED entries in the same order as permissions.
                    int[] results = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        results[i] = PermissionRequester.this.isPermissionGranted(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    }
                    callback.onResult(permissions, results);
                }
            });
        }
    }

    private boolean requestPermissionsInternal(String[] permissions, PermissionResultCallback callback) {
        // Returning false here, before API 23 or once the activity is gone, makes
        // requestPermissions answer from the current state instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Activity activity = this.activityRef.get();
        if (activity == null) {
            return false;
        }
        // Request codes cycle through 1000..1099
        int requestCode = this.requestCodeIndex + 1000;
        // Example: index 99 gives code 1099 and wraps to 0, so the 101st request reuses 1000 and
        // replaces any callback still stored under it.
        this.requestCodeIndex = (this.requestCodeIndex + 1) % 100;
        // Stored before the system call so that the result, which arrives later, finds it.
        this.callbacks.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
        return true;
    }

    @Override
    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this.appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Activity activity = this.activityRef.get();
        if (activity == null) {
            return false;
        }
        // A policy-revoked permission counts as not requestable, whatever the system's rationale
        // flag says.
        if (isPermissionRevoked(permission)) {
            return false;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            return true;
        }
        // When no rationale is suggested, a permission asked before is treated as not requestable
        // and reported to onPermissionDenied, while one never asked may still be requested.
        String key = buildPermissionKey(permission);
        SharedPreferences preferences = GlobalContext.getPreferences();
        if (preferences.getBoolean(key, false)) {
            onPermissionDenied(permission);
            return false;
        }
        return true;
    }

    public boolean isPermissionRevoked(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Activity activity = this.activityRef.get();
        if (activity == null) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        return packageManager.isPermissionRevokedByPolicy(permission, activity.getPackageName());
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = this.activityRef.get();
        // Every reported permission is marked as asked, granted or denied alike, before the
        // callback is looked up.
        SharedPreferences.Editor editor = GlobalContext.getPreferences().edit();
        for (int i = 0; i < permissions.length; i++) {
            String key = buildPermissionKey(permissions[i]);
            editor.putBoolean(key, true);
        }
        editor.apply();
        PermissionResultCallback callback = this.callbacks.get(requestCode);
        // Removed even when null, so each code answers at most once; an unknown code returns false
        // so that the host can handle it elsewhere.
        this.callbacks.delete(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onResult(permissions, grantResults);
        return true;
    }

    private String buildPermissionKey(String permission) {
        String keyItem = permission;
        // Before API 26 the key is based on the permission group when there is one
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                PermissionInfo info = GlobalContext.getContext().getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
                // Permissions in one group then share a key, so asking for one marks all of them;
                // a name the package manager does not know keeps the permission string itself.
                if (!TextUtils.isEmpty(info.group)) {
                    keyItem = info.group;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return "HasRequestedAndroidPermission::" + keyItem;
    }

    /**
     * Hook called from shouldShowRationale for a permission that was asked before and is no longer
     * requestable; it is empty here so that subclasses can override it.
     */
    protected void onPermissionDenied(String permission) {
    }
}
