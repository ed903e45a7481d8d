/*
 * Classifies a packed ARGB colour as dark or light by its relative luminance. Each RGB channel is
 * linearised from sRGB, weighted and summed, and the sum is compared with 0.5.
 */
package miui.globalbrowser.ui.theme;

import android.graphics.Color;

/**
 * Decides how toolbar content is drawn over a page's theme colour.
 */
public class ThemeHelper {
    /**
     * Relative luminance below which a colour counts as dark.
     */
    private static final double DARK_LUMINANCE = 0.5;

    private ThemeHelper() {
    }

    /**
     * True for a dark theme colour, one whose relative luminance (sRGB, 0 black to 1 white) is
     * below one half: black and dark blue are night themes, white and yellow are not. Alpha is
     * ignored.
     */
    public static boolean isNightTheme(int color) {
        double luminance = 0.2126 * linear(Color.red(color))
                + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
        return luminance < DARK_LUMINANCE;
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Example: channel 255 gives 1.0, so white sums to 1.0 and counts as light; channel 0
        // gives 0, so black sums to 0 and counts as dark.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
