/*
 * Contract for checking, requesting and tracking runtime permissions, with results delivered
 * through a callback.
 */
package miui.browser.permission;

public interface PermissionHandler {
    boolean isPermissionGranted(String permission);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void requestPermissions(String[] permissions, PermissionResultCallback callback);

    boolean shouldShowRationale(String permission);
}
