/*
 * Wraps an activity's PermissionHandler, so views can reach it through the window and the activity
 * can forward permission results to it.
 */
package com.miui.org.chromium.ui.base;

import miui.browser.permission.PermissionHandler;

/**
 * The window side of an activity as the browser's views see it: it owns the activity's
 * permission handler and passes permission results on to it.
 */
public class WindowAndroid {
    private final PermissionHandler permissionHandler;

    public WindowAndroid(PermissionHandler permissionHandler) {
        this.permissionHandler = permissionHandler;
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    /**
     * True when the permission handler recognised the request code and consumed the result.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A window built with a null handler reports every result as not consumed, so the caller's
        // own handling goes ahead.
        return permissionHandler != null
                && permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
