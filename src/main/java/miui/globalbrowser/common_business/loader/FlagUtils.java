/*
 * Tests bit flags: hasFlag(48, 32) is true since 48 & 32 is 32.
 */
package miui.globalbrowser.common_business.loader;

public class FlagUtils {
    public FlagUtils() {
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }
}
