/*
 * Receives each requested permission together with its matching grant result code.
 */
package miui.browser.permission;

public interface PermissionResultCallback {
    void onResult(String[] permissions, int[] results);
}
