/*
 * Requests runtime permissions through an AndroidPermissionDelegate and runs a task once they are
 * all held. handlePermissionAndRun first asks the delegate which permissions are still missing. If
 * none are missing, it runs the task at once. Otherwise it checks that every missing one may be
 * requested, and then either shows a toast per permission and gives up, or hands the request to
 * the delegate with a callback that runs the task only on full success. activityFromContext
 * separately unwraps a Context to its Activity.
 */
package com.miui.org.chromium.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.SafeToast;

public class PermissionHelper {

    /**
     * Same as the five-argument overload with needToast set to true.
     */
    public static boolean handlePermissionAndRun(final Context context,
            final AndroidPermissionDelegate delegate,
            final Runnable runnable,
            final String... permissions) {
        return handlePermissionAndRun(context, delegate, runnable, true, permissions);
    }

    /**
     * Request permissions(when need) and then run.
     * @param runnable If null, just request permission
     */
    public static boolean handlePermissionAndRun(final Context context,
                                                 final AndroidPermissionDelegate delegate,
                                                 final Runnable runnable,
                                                 boolean needToast,
                                                 final String... permissions) {
        // Only permissions the delegate reports as not yet held are requested. For example,
        // {CAMERA, RECORD_AUDIO} with CAMERA already granted becomes {RECORD_AUDIO}.
        final String[] requestPermissions = shouldRequestPermissions(delegate, permissions);
        if (requestPermissions.length > 0) {
            // If even one missing permission cannot be requested, nothing is requested and false
            // is returned. The toasts name what the user must enable.
            if (!canRequestPermissions(delegate, requestPermissions)) {
                if (needToast) {
                    for (String permission: requestPermissions) {
                        showToast(context, permission);
                    }
                }
                return false;
            }

            // The request is asynchronous, so true is returned before the user answers, and the
            // runnable may never run. True therefore means "ran or asked", not "granted".
            delegate.requestPermissions(requestPermissions, new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // The task runs only when there is one result per requested permission and
                    // every result is PERMISSION_GRANTED. A partial grant or a cancelled request,
                    // which gives fewer results, does nothing.
                    if (grantResults.length == requestPermissions.length && isGranted(grantResults)) {
                        if (runnable != null) {
                            try {
                                runnable.run();
                            } catch (Exception e) {
                                // Pairs each permission with its grant code and attaches that as a
                                // suppressed exception before rethrowing, so a crash report shows
                                // the permission state.
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < permissions.length; i++) {
                                    builder.append("request permission is ");
                                    builder.append(permissions[i]);
                                    builder.append(" ,result is ");
                                    builder.append(grantResults[i]);
                                }
                                e.addSuppressed(new Exception(builder.toString()));
                                throw e;
                            }
                        }
                    }
                }
            });
        } else if (runnable != null) {
            // Everything was already granted, so the task runs synchronously on the caller's
            // thread.
            runnable.run();
        }
        return true;
    }

    /**
     * An empty array yields true.
     */
    private static boolean isGranted(int[] permissionResults) {
        for (int r: permissionResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean canRequestPermissions(AndroidPermissionDelegate delegate, String[] permissions) {
        for (String permission: permissions) {
            if (!delegate.canRequestPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the caller's order and drops permissions already held. Duplicates in the input are
     * kept.
     */
    private static String[] shouldRequestPermissions(AndroidPermissionDelegate delegate, String... permissions) {
        List<String> requestPermissionList = new ArrayList<>();
        for (String permission: permissions) {
            if (!delegate.hasPermission(permission)) {
                requestPermissionList.add(permission);
            }
        }
        return requestPermissionList.toArray(new String[requestPermissionList.size()]);
    }

    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String CAMERA = "android.permission.CAMERA";

    /**
     * Maps the known permission strings to a message resource, and both location permissions share
     * one message. Any other permission leaves tip null, so no toast is shown.
     */
    private static void  showToast(Context context, String permission) {
        String tip = null;
        if (permission.equals(WRITE_EXTERNAL_STORAGE)) {
            tip = context.getResources().getString(R.string.permission_open_storage);
        } else if (permission.equals(RECORD_AUDIO)) {
            tip = context.getResources().getString(R.string.permission_open_mic);
        } else if (permission.equals(ACCESS_FINE_LOCATION) ||
                permission.equals(ACCESS_COARSE_LOCATION))  {
            tip = context.getResources().getString(R.string.permission_open_location);
        } else if (permission.equals(CAMERA)) {
            tip = context.getResources().getString(R.string.permission_open_camera);
        }
        if (!TextUtils.isEmpty(tip)) {
            SafeToast.makeText(context, tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Iterate up the context hierarchy to find an activity context.
     *
     * @param context The context to check.
     * @return The activity context.
     */
    public static Activity activityFromContext(Context context) {
        // Walks down through getBaseContext of nested ContextWrappers until an Activity is found.
        // It returns null when the chain ends at a context that is neither.
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return activityFromContext(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

}
