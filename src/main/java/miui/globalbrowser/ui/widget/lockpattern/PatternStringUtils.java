/*
 * Encodes a drawn lock pattern as a string of digits, one character per cell, in the order the
 * cells were drawn.
 */
package miui.globalbrowser.ui.widget.lockpattern;

import java.util.List;

/**
 * A pattern as text: one digit per cell in drawing order, row * 3 + column + 1 (1..9).
 */
public class PatternStringUtils {
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            // Row and column each run from 0 to 2, so the cell at row 1, column 2 gives '1' + 5,
            // which is the digit 6.
            sb.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }
}
