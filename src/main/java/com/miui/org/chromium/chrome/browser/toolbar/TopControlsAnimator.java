/*
 * Slides a host's top controls in and out by animating the host's top margin through
 * controlTopMarginProperty. show makes the controls visible at once and animates the margin to the
 * action bar height minus an offset, floored at zero. hide animates the margin to 0 and marks the
 * controls invisible only when that animation ends. One animator field is shared: each call
 * cancels the running animation first, and the field is cleared when an animation ends.
 * setCallback links a FloatingActionModeCallback back here, so action modes drive show and hide.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Property;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.R;

/**
 * Animates the top margin of the top controls.
 */
public class TopControlsAnimator {
    /**
     * The host whose top controls are animated.
     */
    public interface TopControlsHost {
        int getControlTopMargin();
        void setControlTopMargin(int marginTop);
        void setControlsVisible(boolean visible);
        ActionBar getActionBar();
    }

    /**
     * Lets ObjectAnimator read and write the host's margin as a boxed Integer through the host's
     * getter and setter.
     */
    public static final Property<TopControlsHost, Integer> controlTopMarginProperty =
            new Property<TopControlsHost, Integer>(Integer.class, "controlTopMargin") {
                @Override
                public void set(TopControlsHost top, Integer newTop) {
                    top.setControlTopMargin(newTop);
                }

                @Override
                public Integer get(TopControlsHost top) {
                    return top.getControlTopMargin();
                }
            };
    private final TopControlsHost host;
    private final Context context;
    /**
     * Pixels subtracted from the action bar height to get the shown margin. The constructor reads
     * it from a dimension resource, and setOffset replaces it.
     */
    private float offset;
    private FloatingActionModeCallback callback;
    /**
     * Null while no animation runs; each animation's end listener resets it.
     */
    private ObjectAnimator animator = null;
    /**
     * Set when show or hide starts its animation, not when the animation ends.
     */
    private boolean shown = false;


    public TopControlsAnimator(Context context, TopControlsHost host) {
        this.host = host;
        this.context = context;
        offset = context.getResources().getDimension(2131166138);
    }

    /**
     * Uses the live action bar height when the host has an action bar. Otherwise it falls back to
     * the theme's actionBarSize attribute, which is 0 if unset. The TypedArray is recycled once it
     * has been read.
     */
    private int getActionBarHeight() {
        ActionBar actionBar = host.getActionBar();
        if (actionBar != null) {
            return actionBar.getHeight();
        } else {
            TypedArray styledAttributes =
                    context.obtainStyledAttributes(new int[] {R.attr.actionBarSize});
            int actionBarHeight = styledAttributes.getDimensionPixelSize(0, 0);
            styledAttributes.recycle();
            return actionBarHeight;
        }
    }

    public FloatingActionModeCallback getCallback() {
        return callback;
    }

    public void setCallback(FloatingActionModeCallback callback) {
        // An equal callback returns early, so setController is not repeated for it.
        if (callback.equals(this.callback)) return;
        this.callback = callback;
        callback.setController(this);
    }

    public void setOffset(int top) {
        offset = top;
    }

    /**
     * Replays show, recomputing the target from the current height and offset, only after a show
     * whose animation has finished. It does nothing after hide or while an animation is running.
     */
    public void showIfPending() {
        if (shown && animator == null) {
            show();
        }
    }

    public void hide() {
        if (animator != null) {
            // Cancelling a started animator fires its end listener. For a running hide, that
            // listener calls setControlsVisible(false).
            animator.cancel();
        }

        animator = ObjectAnimator.ofInt(host, controlTopMarginProperty, 0).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                animator = null;
                host.setControlsVisible(false);
            }
        });
        animator.start();
        shown = false;
    }

    public void show() {
        if (animator != null) {
            animator.cancel();
        }

        animator = ObjectAnimator.ofInt(host, controlTopMarginProperty,
                (int) Math.max(0, getActionBarHeight() - offset)).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                animator = null;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Without an action bar, the target computed when the animation was created stays
                // fixed.
                if (host.getActionBar() != null) {
                    // Follow the action bar height while it may still change.
                    animation.setIntValues((int) Math.max(0, getActionBarHeight() - offset));
                }
            }
        });
        // Runs after the cancel above, so the visibility change from a cancelled hide is
        // overridden.
        host.setControlsVisible(true);
        animator.start();
        shown = true;
    }
}
