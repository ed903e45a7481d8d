/*
 * Thin wrapper that sets layout parameters, attaches a listener and starts a view animation in one
 * call.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Runs a view animation with its listener.
 */
public class AnimationHelper {
    /**
     * Starts the animation on the view, laid out with the given parameters, and tells the listener
     * of its start and end.
     */
    public void startAnimation(Activity activity, View view, ViewGroup.LayoutParams layoutParams,
                               Animation animation, Animation.AnimationListener listener) {
        // A null view or animation does nothing, and the listener is then never called.
        if (view == null || animation == null) {
            return;
        }
        // Applied before the start so the animation runs in the new layout; null keeps the current
        // parameters.
        if (layoutParams != null) {
            view.setLayoutParams(layoutParams);
        }
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
