package miui.globalbrowser.common.util;

import android.content.Context;

public class DeviceUtils {
    public DeviceUtils() {
    }

    /**
     * This is in pixels for the current configuration, so the value changes when the screen
     * rotates.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
