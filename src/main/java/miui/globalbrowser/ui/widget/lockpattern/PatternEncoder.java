package miui.globalbrowser.ui.widget.lockpattern;

import java.util.List;

/**
 * Encodes a pattern for storage, in the same text form the confirm screen compares against.
 */
public class PatternEncoder {
    public static String encode(List<LockPatternView.Cell> pattern) {
        return PatternStringUtils.patternToString(pattern);
    }
}
