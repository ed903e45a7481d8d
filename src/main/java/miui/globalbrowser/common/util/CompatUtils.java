/*
 * Platform-version branches around activity, resource, autofill and drawable calls. Each uses the
 * newer API when SDK_INT allows it and the older one otherwise.
 */
package miui.globalbrowser.common.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Calls whose best form depends on the platform version.
 */
public class CompatUtils {

    private CompatUtils() {
    }

    /**
     * Finishes the activity and, where the platform can, removes its task from the recent apps
     * too, so a launcher-only task leaves nothing behind.
     */
    public static void finishActivityCompat(Activity activity) {
        // Below Lollipop the task stays in the recent apps list after the activity finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    /**
     * A colour of the app's resources, without a theme.
     */
    public static int getColorCompat(Resources resources, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a null theme, theme attributes in a colour state list are not resolved.
            return resources.getColor(id, null);
        }
        return resources.getColor(id);
    }

    /**
     * Keeps the autofill service away from the activity's views (API 26 and later).
     */
    public static void setActivityNoAutofill(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NO_EXCLUDE_DESCENDANTS covers the decor view and every view below it. Below API 26
            // nothing happens.
            activity.getWindow().getDecorView()
                    .setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Tints the drawable with the colour (menu and quick input icons follow day and night with
     * it). A null drawable is left alone.
     */
    public static void setDrawableLayoutDirection(Drawable drawable, int color) {
        if (drawable != null) {
            // setTint forwards here as well, and the new tint replaces any earlier tint on the
            // drawable.
            DrawableCompat.setTint(drawable, color);
        }
    }

    public static void setTint(Drawable drawable, int color) {
        setDrawableLayoutDirection(drawable, color);
    }
}
