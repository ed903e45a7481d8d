/*
 * Keeps the overview's stack scroll as a float count of rows and sends every change through
 * setStackScroll, which tells NavScreen to move its cards. A drag may set the scroll past the
 * bounds given by NavStackLayoutAlgorithm, and animateBoundScroll then eases it back with a
 * ValueAnimator. A fling runs on the OverScroller in pixels. computeScroll is called once per
 * frame and converts the fling's position back to rows with the algorithm's row step. For that
 * reason the algorithm must be updated before any pixel conversion gives a useful answer.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

/**
 * Holds the scroll of the tab overview's stack, in rows (see NavStackLayoutAlgorithm), and moves it:
 * set directly by a drag, by a fling on its OverScroller, or animated back within bounds.
 */
public class NavScroller {
    /**
     * Length of the ease back within bounds, in milliseconds.
     */
    private static final int BOUND_SCROLL_DURATION = 250;

    private final NavScreen navScreen;
    private final NavStackLayoutAlgorithm algorithm;
    private final OverScroller scroller;
    private ValueAnimator scrollAnimator;
    /**
     * Not clamped: it may lie outside the minimum and maximum while the stack is dragged or
     * overscrolled.
     */
    private float stackScroll;

    public NavScroller(Context context, NavScreen navScreen, NavStackLayoutAlgorithm algorithm) {
        this.navScreen = navScreen;
        this.algorithm = algorithm;
        scroller = new OverScroller(context);
    }

    public float getStackScroll() {
        return stackScroll;
    }

    /** Sets the scroll and moves the cards to it. */
    public void setStackScroll(float scroll) {
        stackScroll = scroll;
        navScreen.onStackScrollChanged();
    }

    public float getBoundedStackScroll(float scroll) {
        // Clamps the scroll to the algorithm's range. For example, with a maximum of 3.2, a scroll
        // of 4 becomes 3.2 and a scroll of -0.5 becomes 0.
        return Math.max(algorithm.getMinScroll(), Math.min(algorithm.getMaxScroll(), scroll));
    }

    /** How far the given scroll lies outside the bounds (0 when inside). */
    public float getOverscrollAmount(float scroll) {
        if (scroll < algorithm.getMinScroll()) {
            return algorithm.getMinScroll() - scroll;
        } else if (scroll > algorithm.getMaxScroll()) {
            return scroll - algorithm.getMaxScroll();
        }
        return 0f;
    }

    public boolean isScrollOutOfBounds() {
        // Float.compare is exact, so any overscroll, however small, counts as out of bounds.
        return Float.compare(getOverscrollAmount(stackScroll), 0f) != 0;
    }

    /** Animates the scroll back within bounds, when it is out of them. */
    public void animateBoundScroll() {
        float bounded = getBoundedStackScroll(stackScroll);
        // When the scroll is already in bounds nothing happens, and any animation that is running
        // is left alone.
        if (Float.compare(bounded, stackScroll) != 0) {
            animateScroll(stackScroll, bounded);
        }
    }

    private void animateScroll(float from, float to) {
        // Cancels the previous animation first, so two animators never write the scroll at the
        // same time.
        stopScrollAnimation();
        scrollAnimator = ValueAnimator.ofFloat(from, to);
        scrollAnimator.setDuration(BOUND_SCROLL_DURATION);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setStackScroll, so the cards follow the animation.
                setStackScroll((float) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    public ValueAnimator getScrollAnimator() {
        return scrollAnimator;
    }

    public void stopScrollAnimation() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
    }

    public OverScroller getScroller() {
        return scroller;
    }

    /** Whether a fling is running. */
    public boolean isScrolling() {
        return !scroller.isFinished();
    }

    public void stopScroller() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    public int scrollToPixels(float scroll) {
        // Converts rows to pixels with the row step. For example, a scroll of 2.5 with a 60-pixel
        // step gives 150.
        return Math.round(scroll * algorithm.getRowStep());
    }

    public float pixelsToScroll(int pixels) {
        // The inverse of scrollToPixels. The row step is never below 1, so this never divides by
        // zero.
        return (float) pixels / algorithm.getRowStep();
    }

    /**
     * Steps a running fling; true while it goes on, so the screen asks for the next frame.
     */
    public boolean computeScroll() {
        if (scroller.computeScrollOffset()) {
            // OverScroller works in whole pixels, so its y position is turned back into rows here.
            setStackScroll(pixelsToScroll(scroller.getCurrY()));
            return true;
        }
        return false;
    }
}
