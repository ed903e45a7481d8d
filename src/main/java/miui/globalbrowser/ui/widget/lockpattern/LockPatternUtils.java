/*
 * Converts a drawn pattern to a string by delegating to PatternStringUtils.
 */
package miui.globalbrowser.ui.widget.lockpattern;

import java.util.List;

public class LockPatternUtils {
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        return PatternStringUtils.patternToString(pattern);
    }
}
