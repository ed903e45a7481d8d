package miui.browser.permission;

import com.miui.org.chromium.ui.base.PermissionCallback;

/**
 * 这个接口用于单独请求权限，设置权限结果回调
 **/
public interface AndroidPermissionDelegate {

    /**
     * Check if the given permission is granted.
     * @param permission The permission identifier.
     * @return true if the permission is granted, false otherwise.
     */
    boolean hasPermission(String permission);

    /**
     * Determines whether the {@code permission} can be requested.
     * @param permission The permission string.
     * @return Whether possible to request the permission.
     */
    boolean canRequestPermission(String permission);

    /**
     * Request Android App permissions.
     *
     * @param permissions Permissions that are being requested.
     * @param callback Called when the permission is granted or denied.
     */
    void requestPermissions(String[] permissions, PermissionCallback callback);

    /**
     * Handles the result of a permission request.
     * @param requestCode The request code that was used on the requestPermissions call.
     */
    boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
