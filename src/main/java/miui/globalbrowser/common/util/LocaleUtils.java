/*
 * Caches whether the default locale is right-to-left, and also offers small view helpers:
 * night-mode dimming, detaching, and rounded clipping. The locale answer is read lazily on first
 * use and read again only when init is called.
 */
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
     * Null means the locale has not been read yet; a boxed Boolean keeps "unread" apart from
     * false.
     */
    private static Boolean rtl;

    /**
     * Reads the default locale's direction again (the toolbars call it as they are built, so a
     * change of language shows with the next screen).
     */
    public static void init() {
        // The direction comes from the locale alone, not from any view or from the app's layout
        // settings.
        rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True when the default locale is written right to left (Arabic, Hebrew, ...).
     */
    public static boolean isLayoutRtl() {
        // The first query reads the locale; after that the cached value is returned until init
        // runs again.
        if (rtl == null) {
            init();
        }
        // Unboxing is safe here because init has just set rtl whenever it was null.
        return rtl;
    }

    /**
     * Same as isLayoutRtl().
     */
    public static boolean isRtl() {
        return isLayoutRtl();
    }

    /**
     * Same as isLayoutRtl().
     */
    public static boolean isRtlLocale() {
        return isLayoutRtl();
    }

    /**
     * True when the view is laid out right to left.
     */
    public static boolean isLayoutRtl(View view) {
        // This uses the view's resolved direction, which can differ from the locale's when the
        // view or a parent forces a direction.
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Same as isLayoutRtl(view).
     */
    public static boolean isRtl(View view) {
        return isLayoutRtl(view);
    }

    /**
     * Dims an image for night mode by multiplying it with dark grey; day mode clears the filter.
     */
    public static void applyNightMode(ImageView imageView, boolean nightMode) {
        if (imageView == null) {
            return;
        }
        if (nightMode) {
            // Multiplying by DKGRAY (0xFF444444) scales each colour channel to about 27 percent of
            // its value.
            imageView.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            // This removes any colour filter, including one set by other code.
            imageView.clearColorFilter();
        }
    }

    /**
     * Takes the view out of its parent, if it has one.
     */
    public static void removeFromParent(View view) {
        // A null parent also fails the instanceof test, so a detached view is left alone.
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
        // The provider reads the view's size each time the outline is built, so the rounding
        // follows later size changes while the radius stays fixed.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without clipping, the outline would only shape the shadow and the content would still
        // draw square corners.
        view.setClipToOutline(true);
    }
}
