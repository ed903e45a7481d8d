/*
 * Tests a bitmask for a source flag, where any shared bit counts: isSupportSource(6, 4) gives 6 &
 * 4 = 4, which is nonzero, so it returns true.
 */
package miui.globalbrowser.common_business.loader;

public class Sources {
    public static boolean isSupportSource(int sources, int source) {
        return (sources & source) != 0;
    }
}
