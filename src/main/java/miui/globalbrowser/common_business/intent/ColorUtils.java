/*
 * Picks a random color from a fixed palette and parses color strings, returning transparent when
 * no color can be read.
 */
package miui.globalbrowser.common_business.intent;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Random;

public class ColorUtils {
    private static int[] palette = new int[]{
            -27900, -14254343, -13198083, -1769472, -12275, -1029376, -7355617, -14161956,
            -8232237, -34816, -16726017, -851897, -16746241, -16724368, -840642, -840642,
            -7002931, -41847, -838247
    };

    /**
     * A new Random is created on each call, and every palette entry is equally likely.
     */
    public static int randomPaletteColor() {
        int index = new Random().nextInt(palette.length);
        return palette[index];
    }

    public static int parseColor(String colorStr) {
        if (TextUtils.isEmpty(colorStr)) {
            return Color.TRANSPARENT;
        }

        // Strips double quotes, single quotes and spaces, so 'rgb(10, 20, 30)' becomes
        // rgb(10,20,30).
        colorStr = colorStr.replace("\"", "").replace("'", "").replaceAll(" ", "").trim();

        try {
            if (colorStr.startsWith("rgb(")) {
                String[] cs = colorStr.substring(4, colorStr.length() - 1).split(",");
                // The text between the parentheses is split on commas. For rgba the fourth value
                // becomes alpha and must be an integer, so rgba(10,20,30,0.5) throws and yields
                // transparent.
                return Color.rgb(Integer.valueOf(cs[0]), Integer.valueOf(cs[1]), Integer.valueOf(cs[2]));
            } else if (colorStr.startsWith("rgba(")) {
                String[] cs = colorStr.substring(5, colorStr.length() - 1).split(",");
                return Color.argb(Integer.valueOf(cs[3]), Integer.valueOf(cs[0]), Integer.valueOf(cs[1]), Integer.valueOf(cs[2]));
            }
            // Any other form goes to Color.parseColor, and a parse failure there also yields
            // transparent.
            return Color.parseColor(colorStr);
        } catch (Exception ex) {
            return Color.TRANSPARENT;
        }
    }
}
