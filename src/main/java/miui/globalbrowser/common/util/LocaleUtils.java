package miui.globalbrowser.common.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class LocaleUtils {
    /**
     * True when the default locale is written right to left (Arabic, Hebrew, ...).
     */
    public static boolean isLayoutRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
