/*
 * Reports the home pages as disabled in every case.
 */
package miui.globalbrowser.homepage;

public class HomeFlags {
    public static boolean isEnabled() {
        return false;
    }
}
