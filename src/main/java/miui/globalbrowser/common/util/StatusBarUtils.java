/*
 * Controls the status bar icon colour through the decor view's system UI flags, reads the status
 * bar height from the platform resources, and pads views below it. NotchUtils also uses the height
 * reading.
 */
package miui.globalbrowser.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class StatusBarUtils {
    /**
     * Nothing to load ahead: getStatusBarHeight reads the resources on each call.
     */
    public static void init(Context context) {
    }

    /**
     * Nothing to load ahead: DensityUtils reads the display metrics on each call.
     */
    public static void initDisplayMetrics(Context context) {
    }

    /**
     * light: dark icons for a light status bar; otherwise light icons.
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        // There is no window to change before the activity has one, so the call returns early.
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // The current flags are read and modified rather than replaced, so other system UI bits
        // such as fullscreen survive.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // Clearing only this bit gives light icons and leaves every other flag as it was.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * The height of the status bar in pixels, from the platform's status_bar_height dimension;
     * 0 where the platform has none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource does not exist.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The dimension is rounded to whole pixels: 24 dp at density 3 gives 72.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Moves the view's content down by the status bar's height, for a view drawn behind the status
     * bar.
     */
    public static void adjustForStatusBar(View view) {
        if (view == null) {
            return;
        }
        // This replaces the top padding instead of adding to it, so repeated calls leave the same
        // padding, unlike NotchUtils.adjustForNotch.
        view.setPadding(view.getPaddingLeft(), getStatusBarHeight(view.getContext()),
                view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * darkContent true means dark icons, the same as setLightStatusBar with light set to true.
     */
    public static void setStatusBarDarkMode(Activity activity, boolean darkContent) {
        setLightStatusBar(activity, darkContent);
    }

    /**
     * Same as setLightStatusBar(activity, darkContent).
     */
    public static void setDarkStatusBar(Activity activity, boolean darkContent) {
        setLightStatusBar(activity, darkContent);
    }

    /**
     * Same as setLightStatusBar(activity, darkContent).
     */
    public static void setStatusBarDarkContent(Activity activity, boolean darkContent) {
        setLightStatusBar(activity, darkContent);
    }
}
