package com.miui.org.chromium.ui.base;

/**
 * A callback for permission requests.
 */
public interface PermissionCallback {
    /**
     * Called when the user has responded to the request for a permission.
     * @param permissions The permissions requested.
     * @param grantResults The permission results.
     */
    void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
