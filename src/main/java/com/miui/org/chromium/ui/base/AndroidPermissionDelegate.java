package com.miui.org.chromium.ui.base;

/**
 * Interface used to delegate the actual permission requests to whoever owns the window.
 */
public interface AndroidPermissionDelegate {
    /**
     * Whether the Android permission is already granted.
     * @param permission The Android permission string to check.
     * @return Whether the permission is granted.
     */
    boolean hasPermission(String permission);

    /**
     * Whether the user can request a permission.
     * @param permission The Android permission string to check.
     * @return Whether the permission can be requested.
     */
    boolean canRequestPermission(String permission);

    /**
     * Requests access to an Android permission.
     * @param permissions Permissions to request.
     * @param callback Called on completion of the request.
     */
    void requestPermissions(String[] permissions, PermissionCallback callback);

    /**
     * Handles the permission result.
     * @param requestCode The request code from the result.
     * @param permissions The permissions requested from the result.
     * @param grantResults The permission results.
     * @return Whether the result was handled.
     */
    boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
