/*
 * Maps the system screen dpi to a bucket name for picking bundled asset folders, and converts dp
 * to pixels. Both use the system metrics, not the app's resources.
 */
package miui.globalbrowser.common.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen density names, as used for the density folders of bundled data ("mdpi" ... "xxxhdpi"),
 * and dp to pixels.
 */
public class DisplayUtil {
    private static final String DEFAULT_DENSITY_NAME = "xxhdpi";

    /** The density bucket name of this screen. */
    public static String getDensityName() {
        // This reads the system resources, so a density override in the app's own configuration
        // does not change the bucket.
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        // Each bucket includes its upper bound (160, 240, 320, 480 dpi). For example, 320 gives
        // xhdpi, 400 gives xxhdpi and 560 gives xxxhdpi; anything at or below 160 gives mdpi.
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /** The density whose folder every kind of bundled data has. */
    public static String getDefaultDensityName() {
        return DEFAULT_DENSITY_NAME;
    }

    /** Density-independent pixels in pixels of this screen. */
    public static float dp2px(float dp) {
        // This uses the system density, which can differ from DensityUtils.dpToPx when the app's
        // resources carry another density.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
