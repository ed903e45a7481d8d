/*
 * Wraps a PermissionHandler with the common request flow. Permissions already granted are dropped,
 * the call is refused when any remaining one can no longer be requested, and otherwise the
 * permissions are requested and an action runs once everything is granted. requestPermissions
 * drives this flow through the private helpers, and showPermissionToast explains refused
 * permissions when asked to. getActivity is a standalone helper that finds the activity behind a
 * wrapped context.
 */
package miui.browser.permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.SafeToast;

public class PermissionUtils {
    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found; returns null when the
     * chain ends without one.
     */
    public static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    private static boolean allRequestable(PermissionHandler handler, String[] permissions) {
        for (String permission : permissions) {
            // shouldShowRationale serves as "may still be requested"; one failing permission makes
            // the whole set fail.
            if (!handler.shouldShowRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean allResultsGranted(int[] results) {
        for (int result : results) {
            // 0 is PERMISSION_GRANTED; an empty array counts as all granted.
            if (result != 0) {
                return false;
            }
        }
        return true;
    }

    private static String[] filterNotGranted(PermissionHandler handler, String... permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (!handler.isPermissionGranted(permission)) {
                notGranted.add(permission);
            }
        }
        // Keeps the caller's order; an empty result means everything is already granted.
        return notGranted.toArray(new String[notGranted.size()]);
    }

    /**
     * Returns true when everything is already granted, running onGranted synchronously, or when a
     * request was started. Returns false, requesting nothing, when any missing permission is not
     * requestable. In the asynchronous case onGranted runs later, and only if all requested
     * permissions come back granted.
     */
    public static boolean requestPermissions(final Context context, final PermissionHandler handler, final Runnable onGranted, boolean showToast, String... permissions) {
        final String[] notGrantedPermission = filterNotGranted(handler, permissions);
        if (notGrantedPermission.length <= 0) {
            if (onGranted != null) {
                onGranted.run();
            }
            return true;
        } else if (!allRequestable(handler, notGrantedPermission)) {
            if (showToast) {
                // One toast per refused permission; permissions without a mapped message show
                // nothing.
                for (String permission : notGrantedPermission) {
                    showPermissionToast(context, permission);
                }
            }
            return false;
        } else {
            handler.requestPermissions(notGrantedPermission, new PermissionResultCallback() {
                @Override
                public void onResult(String[] permissions, int[] results) {
                    // Example: asking for two and getting [0, -1] skips onGranted, and an empty
                    // results array fails the length check and skips it too.
                    if (results.length == notGrantedPermission.length && PermissionUtils.allResultsGranted(results) && onGranted != null) {
                        try {
                            onGranted.run();
                        } catch (Exception e) {
                            // The failure is rethrown with a suppressed exception that lists each
                            // permission and its result, tying the crash to the grant outcome.
                            StringBuilder permissionString = new StringBuilder();
                            for (int i = 0; i < permissions.length; i++) {
                                permissionString.append("request permission is " + permissions[i] + " ,result is " + results[i]);
                            }
                            e.addSuppressed(new Exception(permissionString.toString()));
                            throw e;
                        }
                    }
                }
            });
            return true;
        }
    }

    public static boolean requestPermissionsWithToast(Context context, PermissionHandler handler, Runnable onGranted, String... permissions) {
        return requestPermissions(context, handler, onGranted, true, permissions);
    }

    private static void showPermissionToast(Context context, String permission) {
        String message = null;
        // Only storage, microphone, the two location permissions (which share one message) and
        // camera have a message; any other permission leaves it null and no toast is shown.
        if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
            message = context.getResources().getString(R.string.permission_open_storage);
        } else if (permission.equals("android.permission.RECORD_AUDIO")) {
            message = context.getResources().getString(R.string.permission_open_mic);
        } else if (permission.equals("android.permission.ACCESS_FINE_LOCATION") || permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            message = context.getResources().getString(R.string.permission_open_location);
        } else if (permission.equals("android.permission.CAMERA")) {
            message = context.getResources().getString(R.string.permission_open_camera);
        }
        if (!TextUtils.isEmpty(message)) {
            SafeToast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
