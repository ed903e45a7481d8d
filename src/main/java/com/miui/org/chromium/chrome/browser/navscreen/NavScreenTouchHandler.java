/*
 * Drives vertical scrolling of the nav screen's tab stack from touch events. Each event is first
 * offered to a NavSwipeDetector. If the detector claims the gesture in onInterceptTouchEvent,
 * onTouchEvent keeps routing events to it. Otherwise the handler follows one active pointer and
 * turns its movement past the touch slop into NavScroller stack-scroll changes. On release it
 * starts an OverScroller fling or a bound-snap animation. Both entry points share the pointer,
 * drag and velocity-tracker state, so a gesture's DOWN must reach one of them before its MOVE and
 * UP events are useful.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

public class NavScreenTouchHandler {

    private NavScreen navScreen;
    private NavScroller scrollController;
    private NavScreenConfig navConfig;
    private NavSwipeDetector swipeDetector;
    /**
     * Result of the swipe detector's intercept check for the current event; onTouchEvent reads it
     * to decide whether the detector gets the event first.
     */
    private boolean handledByChild;

    private VelocityTracker velocityTracker;

    private int maximumFlingVelocity;
    private int minFlingVelocity;
    /**
     * MotionEvent pointer ids are never negative, so -1 marks that no gesture pointer is being
     * tracked; UP, CANCEL and a collapse reset to it, and MOVE events are ignored while it is set.
     */
    private static int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;
    private int lastTouchY;
    private int initialTouchY;
    private boolean isDragging;
    private int touchSlop;
    private float pagingTouchSlop;
    /**
     * Stack scroll that corresponds to lastTouchY, kept in step with it so each MOVE applies only
     * the change since the previous event.
     */
    private float stackScrollPosition;

    /**
     * Slops and the maximum fling velocity come from ViewConfiguration already scaled for the
     * screen density; the paging slop and density are handed on to the swipe detector.
     */
    public NavScreenTouchHandler(Context context, NavScreen nScreen, NavScreenConfig config,
                                 NavScroller controller) {
        navScreen = nScreen;
        scrollController = controller;
        navConfig = config;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        pagingTouchSlop = configuration.getScaledPagingTouchSlop();

        float densityScale = context.getResources().getDisplayMetrics().density;

        swipeDetector = new NavSwipeDetector(context, 0, nScreen,
                densityScale, pagingTouchSlop);
    }

    /**
     * Builds an event whose position is the stack's current scroll in pixels (x forced to 0), so
     * the velocity tracker measures how fast the stack moves rather than where the finger is.
     */
    private MotionEvent offsetEventToStack(MotionEvent event) {
        int offset = scrollController.scrollToPixels(scrollController.getStackScroll());
        MotionEvent mEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                event.getX(), offset, event.getMetaState());
        mEvent.setLocation(0, offset);
        return mEvent;
    }

    /**
     * Used on DOWN so a new gesture never inherits samples from the previous one;
     * ensureVelocityTracker instead keeps existing samples.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Called at the end of every gesture and on collapse; later events recreate the tracker
     * through ensureVelocityTracker.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Returns true to take the gesture from child views when the stack is already scrolling or the
     * finger has moved vertically more than the touch slop from where it went down.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int childCount = navScreen.getChildCount();
        boolean haveChildren = childCount > 0;
        if (!haveChildren) {
            return false;
        }
        // The swipe detector gets first claim; once it intercepts, this handler does no scroll
        // tracking for that event.
        handledByChild = swipeDetector.onInterceptTouchEvent(event);
        if (handledByChild) {
            return true;
        }

        // Captured before the DOWN branch stops the scroller, so a touch that lands during a fling
        // or scroll animation is still intercepted and simply halts the motion.
        boolean scrolling = scrollController.isScrolling() || (scrollController.getScrollAnimator() != null && scrollController.getScrollAnimator().isRunning());

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                int y = (int)event.getY();
                initialTouchY = lastTouchY = y;
                stackScrollPosition = navScreen.getStackAlgorithm().getScrollForY(lastTouchY);
                activePointerId = event.getPointerId(0);

                scrollController.stopScroller();
                scrollController.stopScrollAnimation();

                resetVelocityTracker();
                velocityTracker.addMovement(offsetEventToStack(event));

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == INVALID_POINTER_ID) break;

                ensureVelocityTracker();
                velocityTracker.addMovement(offsetEventToStack(event));
                int activeIndex = event.findPointerIndex(activePointerId);
                if (activeIndex < 0 || activeIndex >= event.getPointerCount()) {
                    activePointerId = event.getPointerId(0);
                    activeIndex = 0;
                }
                int y = (int)event.getY(activeIndex);
                float x = event.getX(activeIndex);
                int count = Math.abs(y - initialTouchY);
                // Compared against the DOWN position rather than the last one, so several small
                // moves can add up past the slop; once set, isDragging stays true until UP or
                // CANCEL.
                if (count > touchSlop) {
                    isDragging = true;

                    ViewParent parent = navScreen.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                lastTouchY = y;

                stackScrollPosition = navScreen.getStackAlgorithm().getScrollForY(lastTouchY);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A release without any drag still settles a collapsed stack back inside its
                // scroll bounds.
                if (!navScreen.isStackExpanded()) {
                    scrollController.animateBoundScroll();
                }
                isDragging = false;
                activePointerId = INVALID_POINTER_ID;
                recycleVelocityTracker();
                break;
            }
        }

        if (!scrolling && !isDragging) {
            return false;
        }
        return true;
    }

    /**
     * Once the nav screen has children, every event is consumed (returns true), even ones no case
     * handles.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int childCount = navScreen.getChildCount();
        boolean haveChildren = childCount > 0;
        if (!haveChildren) {
            return false;
        }

        // Only when the detector intercepted this gesture, and only if it consumes the event, does
        // stack scrolling skip it.
        if (handledByChild) {
            if (swipeDetector.onTouchEvent(event)) {
                return true;
            }
        }

        ensureVelocityTracker();

        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                int y = (int)event.getY();
                initialTouchY = lastTouchY = y;
                stackScrollPosition = navScreen.getStackAlgorithm().getScrollForY(lastTouchY);
                activePointerId = event.getPointerId(0);

                scrollController.stopScroller();
                scrollController.stopScrollAnimation();

                resetVelocityTracker();
                velocityTracker.addMovement(offsetEventToStack(event));

                // Asks ancestors not to intercept as soon as the finger lands, so a parent scroll
                // view cannot steal the gesture.
                ViewParent parent = navScreen.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            // A second finger becomes the active pointer, and the reference Y is rebased to it so
            // the switch causes no jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                activePointerId = event.getPointerId(index);
                x = event.getX(index);
                lastTouchY = (int)event.getY(index);

                stackScrollPosition = navScreen.getStackAlgorithm().getScrollForY(lastTouchY);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                if (pointerId == activePointerId) {
                    // Hands tracking to the other finger: if pointer index 0 lifts, index 1 takes
                    // over, and otherwise index 0 does.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    x = event.getX(newIndex);
                    lastTouchY = (int)event.getY(newIndex);

                    stackScrollPosition = navScreen.getStackAlgorithm().getScrollForY(lastTouchY);

                    // Older samples belong to the lifted finger; mixing them in would distort the
                    // release velocity.
                    velocityTracker.clear();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == INVALID_POINTER_ID) break;

                velocityTracker.addMovement(offsetEventToStack(event));

                int activeIndex = event.findPointerIndex(activePointerId);
                if (activeIndex < 0 || activeIndex >= event.getPointerCount()) {
                    activePointerId = event.getPointerId(0);
                    activeIndex = 0;
                }
                x = event.getX(activeIndex);
                y = (int)event.getY(activeIndex);
                int count = Math.abs(y - initialTouchY);
                float position = navScreen.getStackAlgorithm().getScrollForY(y);
                // Scroll change covered since the previous event, taken from the stack algorithm's
                // mapping of Y to scroll.
                float distance = stackScrollPosition - position;

                if (!isDragging && count > touchSlop) {
                    isDragging = true;

                    parent = navScreen.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                if (isDragging) {

                    // A drag on an expanded stack collapses it instead of scrolling
                    if (navScreen.isStackExpanded()) {
                        // The gesture ends here: the pointer is dropped, so further MOVEs are
                        // ignored until the next DOWN.
                        navScreen.collapseTabStack();
                        activePointerId = INVALID_POINTER_ID;
                        isDragging = false;
                        recycleVelocityTracker();
                        return true;
                    }

                    // Damp the drag distance while the stack is overscrolled
                    float stackScroll = scrollController.getStackScroll();
                    float overScrollAmount = scrollController.getOverscrollAmount(stackScroll + distance);
                    // Worked example: if the target is overscrolled by half of maxOverscroll, the
                    // step is scaled by 1 - 0.5 and halved; at or beyond maxOverscroll the factor
                    // is 0 and the stack stops moving.
                    if (Float.compare(overScrollAmount, 0f) != 0) {
                        distance *= (1f - (Math.min(NavScreenConfig.maxOverscroll, overScrollAmount) /
                                NavScreenConfig.maxOverscroll));
                    }

                    // Manual scrolling stops the highlighted tab from being held centred.
                    navScreen.setHighlightTabCentered(false);

                    // Scroll by the damped distance
                    scrollController.setStackScroll(stackScroll + distance);
                }
                lastTouchY = y;
                stackScrollPosition = navScreen.getStackAlgorithm().getScrollForY(lastTouchY);
                break;
            }
            case MotionEvent.ACTION_UP: {

                // Units of 1000 give pixels per second of stack motion, clamped to the system
                // maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000 /* units */, maximumFlingVelocity);
                int velocity = (int)velocityTracker.getYVelocity(activePointerId);

                // Fling scroll
                if (isDragging && (Math.abs(velocity) > minFlingVelocity)) {
                    // f is the speed as a fraction of the maximum, capped at 1. The derived value
                    // falls linearly from 200 at rest to 100 at full speed; for example, half the
                    // maximum speed gives 150.
                    float f = Math.min(1f, Math.abs((float) velocity / maximumFlingVelocity));
                    int duration = 200 + (int) (f * -100);
                    OverScroller scroller = scrollController.getScroller();
                    // The fling starts from the current stack scroll in pixels, is limited to the
                    // algorithm's min and max scroll in pixels, and has no horizontal motion. The
                    // tenth OverScroller.fling argument is the allowed vertical overscroll
                    // distance.
                    scroller.fling(0, scrollController.scrollToPixels(scrollController.getStackScroll()), 0, velocity, 0, 0,
                            scrollController.scrollToPixels(navScreen.getStackAlgorithm().getMinScroll()),
                            scrollController.scrollToPixels(navScreen.getStackAlgorithm().getMaxScroll()),
                            0, duration);
                    // Invalidating makes the view redraw, which is where the running scroller's
                    // position can be read.
                    navScreen.invalidate();
                } else if (scrollController.isScrollOutOfBounds() &&
                        !navScreen.isStackExpanded()) {
                    scrollController.animateBoundScroll();
                }

                activePointerId = INVALID_POINTER_ID;
                isDragging = false;
                recycleVelocityTracker();
                break;
            }
            // Unlike UP, a cancel snaps back whenever the scroll is out of bounds, even with the
            // stack expanded.
            case MotionEvent.ACTION_CANCEL: {
                if (scrollController.isScrollOutOfBounds()) {
                    scrollController.animateBoundScroll();
                }
                activePointerId = INVALID_POINTER_ID;
                isDragging = false;
                recycleVelocityTracker();
                break;
            }
        }

        return true;
    }

}
