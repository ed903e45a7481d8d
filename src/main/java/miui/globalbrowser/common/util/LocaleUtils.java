package miui.globalbrowser.common.util;

import android.text.TextUtils;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

public class LocaleUtils {
    /**
     * True when the default locale is written right to left (Arabic, Hebrew, ...).
     */
    public static boolean isLayoutRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Dims an image for night mode by multiplying it with dark grey; day mode clears the filter.
     */
    public static void applyNightMode(ImageView imageView, boolean nightMode) {
        if (imageView == null) {
            return;
        }
        if (nightMode) {
            imageView.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            imageView.clearColorFilter();
        }
    }

    /**
     * Takes the view out of its parent, if it has one.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Clips the view to its bounds with corners rounded by radius pixels.
     */
    public static void setRoundCorner(View view, final int radius) {
        if (view == null) {
            return;
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }
}
