/*
 * Supplies the PermissionHandler that permission requests should go through.
 */
package miui.browser.permission;

public interface PermissionHandlerProvider {
    PermissionHandler getPermissionHandler();
}
