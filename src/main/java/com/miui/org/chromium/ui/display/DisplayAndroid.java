/*
 * Declares a display type whose only factory returns null, plus an empty observer array constant
 * and an empty observer interface.
 */
package com.miui.org.chromium.ui.display;

import android.content.Context;

public class DisplayAndroid {

    private static final DisplayAndroidObserver[] EMPTY_OBSERVER_ARRAY =
            new DisplayAndroidObserver[0];

    /**
     * Always returns null.
     */
    public static DisplayAndroid getNonMultiDisplay(Context activity) {
        return null;
    }

    public interface DisplayAndroidObserver {
    }

}
