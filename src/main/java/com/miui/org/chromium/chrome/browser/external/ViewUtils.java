package com.miui.org.chromium.chrome.browser.external;

import android.view.View;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common.util.GlobalContext;

public class ViewUtils {
    /**
     * Calculates the offset of a {@link View} into an ancestor {@link View} by summing the left and
     * top positions of each view along the parent chain.
     * @param ancestor The {@link View} at which to stop walking up the parent chain.  If null, the
     *                 walk continues up the whole parent chain.
     * @param view The {@link View} that will have its offset calculated.
     * @param offset Receives the x and y offset.
     */
    public static void accumulateOffset(View ancestor, View view, int[] offset) {
        // The offset array needs at least two slots. A null view, or one equal to ancestor, yields
        // (0, 0).
        offset[0] = 0;
        offset[1] = 0;
        View currentView = view;
        while (currentView != null && currentView != ancestor) {
            // getLeft and getTop are relative to the parent and ignore scroll. A view at (10, 20)
            // in a parent at (5, 5) under the ancestor gives (15, 25).
            offset[0] += currentView.getLeft();
            offset[1] += currentView.getTop();
            currentView = currentView.getParent() instanceof View
                    ? (View) currentView.getParent() : null;
        }
    }

    /**
     * Returns whether the tablet resource flag is set.
     */
    public static boolean isTablet() {
        return GlobalContext.getContext().getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Null, INVISIBLE and GONE all count as not visible.
     */
    public static boolean isVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
