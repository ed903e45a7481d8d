/*
 * Runs a task only once the runtime permissions it needs are held, asking a permission delegate
 * for any that are missing. The main entry point asks the delegate which permissions are not yet
 * held. If any of those cannot be requested it refuses, optionally with one toast per permission.
 * Otherwise it hands the missing list to the delegate with a callback that runs the task only if
 * every result is granted. When nothing is missing, the task runs at once on the calling thread. A
 * separate helper unwraps context wrappers to find the hosting Activity.
 */
package miui.browser.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.ui.base.AndroidPermissionDelegate;
import com.miui.org.chromium.ui.base.PermissionCallback;

import java.util.ArrayList;

import miui.globalbrowser.common.util.SafeToast;

public class PermissionHelper {
    /**
     * Same as the full overload with showToastForDenied set to true, so refusals are always
     * explained by toasts.
     */
    public static boolean handlePermissionAndRun(Context context, final AndroidPermissionDelegate mPermissionDelegate, final Runnable runnable, String... permissions) {
        return handlePermissionAndRun(context, mPermissionDelegate, runnable, true, permissions);
    }

    /**
     * Returns false only when some missing permission cannot be requested. True means either the
     * task already ran or it is waiting on the delegate's callback, which skips the task if
     * anything is denied. Example: asking for CAMERA and RECORD_AUDIO while only CAMERA is held
     * sends just {RECORD_AUDIO} to the delegate.
     */
    public static boolean handlePermissionAndRun(final Context context, final AndroidPermissionDelegate mPermissionDelegate, final Runnable runnable, boolean showToastForDenied, String... permissions) {
        final String[] requestPermissions = shouldRequestPermissions(mPermissionDelegate, permissions);
        if (requestPermissions.length > 0) {
            // One permission that cannot be requested blocks the whole request, so the delegate is
            // never asked for the rest.
            if (!canRequestPermissions(mPermissionDelegate, requestPermissions)) {
                if (showToastForDenied) {
                    for (String perm : requestPermissions) {
                        showToast(context, perm);
                    }
                }
                return false;
            }
            mPermissionDelegate.requestPermissions(requestPermissions, new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // Requires one result per requested permission, so an empty or short result
                    // array counts as a refusal; a refused request drops the task without any
                    // notice.
                    if (grantResults.length == requestPermissions.length && isGranted(grantResults)) {
                        if (runnable != null) {
                            try {
                                runnable.run();
                            } catch (Exception e) {
                                // Builds a note pairing each permission in the callback's array
                                // with its result code and attaches it as a suppressed exception,
                                // so a crash inside the task carries the grant context.
                                StringBuilder sb = new StringBuilder();
                                for (int index = 0; index < permissions.length; ++index) {
                                    sb.append("request permission is ")
                                            .append(permissions[index])
                                            .append(" ,result is ")
                                            .append(grantResults[index]);
                                }
                                e.addSuppressed(new Exception(sb.toString()));
                                // Rethrows so the task's failure still reaches whoever invoked the
                                // callback instead of being swallowed here.
                                throw e;
                            }
                        }
                    }
                }
            });
        } else {
            // Nothing missing, which includes an empty permissions argument, means no delegate
            // call and an immediate synchronous run.
            if (runnable != null) {
                runnable.run();
            }
        }
        return true;
    }

    /**
     * True for an empty array, since no result can fail the check.
     */
    private static boolean isGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first permission the delegate reports as not requestable.
     */
    private static boolean canRequestPermissions(AndroidPermissionDelegate permissionDelegate, String[] permissions) {
        for (String perm : permissions) {
            if (!permissionDelegate.canRequestPermission(perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the caller's order, and a repeated permission that is not held appears twice in the
     * result.
     */
    private static String[] shouldRequestPermissions(AndroidPermissionDelegate permissionDelegate, String... permissions) {
        ArrayList<String> results = new ArrayList<>();
        for (String perm : permissions) {
            if (!permissionDelegate.hasPermission(perm)) {
                results.add(perm);
            }
        }
        return results.toArray(new String[results.size()]);
    }

    /**
     * Only storage, microphone, fine or coarse location and camera have texts; any other
     * permission leaves toastText null, and the isEmpty check then skips the toast.
     */
    private static void showToast(Context context, String permission) {
        String toastText = null;
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            toastText = context.getResources().getString(R.string.permission_open_storage);
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            toastText = context.getResources().getString(R.string.permission_open_mic);
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            toastText = context.getResources().getString(R.string.permission_open_location);
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            toastText = context.getResources().getString(R.string.permission_open_camera);
        }
        if (!TextUtils.isEmpty(toastText)) {
            SafeToast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recurses through nested ContextWrapper layers until it reaches an Activity; a null context,
     * or a base context that is neither type, yields null.
     */
    public static Activity activityFromContext(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return activityFromContext(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
