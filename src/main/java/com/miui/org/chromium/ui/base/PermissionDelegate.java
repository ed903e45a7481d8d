package com.miui.org.chromium.ui.base;

/**
 * An interface for any object that declares it can provide an AndroidPermissionDelegate.
 */
public interface PermissionDelegate {
    /**
    * @return The AndroidPermissionDelegate that should be used to get Android permissions for the
    * object, or null if the object does not have one.
    */
    AndroidPermissionDelegate getPermissionDelegate();
}
