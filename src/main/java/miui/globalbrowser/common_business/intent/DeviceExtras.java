/*
 * Wraps a context and builds a new map of three entries on each toMap call: the OS version name
 * and default browser package from DeviceInfo, and the platform SDK level.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Device details sent with every server request besides the common parameters.
 */
public class DeviceExtras {
    private final Context context;

    private DeviceExtras(Context context) {
        this.context = context;
    }

    public static DeviceExtras of(Context context) {
        return new DeviceExtras(context);
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("miui_version", DeviceInfo.getMiuiVersionName());
        // SDK_INT as decimal text, so level 33 becomes "33".
        map.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        map.put("default_browser", String.valueOf(DeviceInfo.getDefaultBrowserPackage(context)));
        return map;
    }
}
