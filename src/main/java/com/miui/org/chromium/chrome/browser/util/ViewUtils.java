/*
 * Small view helpers: one sums a child's offsets up to a given ancestor, and one checks whether a
 * view is visible.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.view.View;

public class ViewUtils {

    /**
     * Adds getLeft and getTop at each step up the parent chain until parent or null, ignoring
     * scroll and translation. For example, a child at (10, 20) inside a container at (5, 5) in
     * parent gives (15, 25); child equal to parent gives (0, 0). location must have at least two
     * slots.
     */
    public static void getRelativeLayoutPosition(View parent, View child, int[] location) {
        int[] ret = new int[2];
        ret[0] = ret[1] = 0;
        while (child != null && child != parent) {
            ret[0] += child.getLeft();
            ret[1] += child.getTop();
            child = (View) child.getParent();
        }
        location[0] = ret[0];
        location[1] = ret[1];
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
