/*
 * Static layout helpers: the content view of a ChromeActivity (its bottom bar layout), toolbar and
 * bottom bar heights read from dimension resources on each call, and a status bar height computed
 * once and cached in a static field.
 */
package com.miui.org.chromium.chrome.browser;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public final class ViewUtils {

    private static int UNSET_VALUE = -1;

    /**
     * -1 until computed. The value is shared across all calls and contexts, so the first
     * successful result is kept.
     */
    private static int statusBarHeight = -1;


    /**
     * Returns null for a null activity.
     */
    public static View getContentView(ChromeActivity activity) {
        if (isNull(activity)) {
            return null;
        }
        View view = activity.getBottomBarLayout();
        return view;
    }

    public static int getTopBarHeight(Context context) {
        int topBarHeight = context.getResources().getDimensionPixelSize(R.dimen.toolbar_height_no_shadow);
        return topBarHeight;
    }

    /**
     * Computes the height on first use. If the context was null, the value stays -1, is returned
     * as -1, and the next call tries again.
     */
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight == UNSET_VALUE) {
            computeStatusBarHeight(context);
        }
        return statusBarHeight;
    }

    public static int getBottomBarHeight(Context context) {
        int bottomBarHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_toolbar_height);
        return bottomBarHeight;
    }

    private static void computeStatusBarHeight(Context context) {
        if (isNull(context)) return;
        Resources resources = context.getResources();
        int resourceId;
        // Starts from the app's own default dimension, so a height exists even when the system
        // resource is missing.
        statusBarHeight = resources.getDimensionPixelSize(R.dimen.status_bar_height_default);
        // Prefer the system's own status bar height when it is available.
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
    }

    private static boolean isNull(Object o) {
        return o == null ? true : false;
    }

    public static boolean isNarrowLayout() {
        return false;
    }
}
