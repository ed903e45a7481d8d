/*
 * Follows one gesture at a time across two calls. onInterceptTouchEvent watches from the down
 * event and claims the gesture once it becomes a sideways swipe on a card. onTouchEvent then moves
 * and fades that card. On release it either animates the card off and reports onTabViewDismissed,
 * or animates it back and reports onTabViewSwipeCancelled. The two calls share the down position,
 * the claimed card, the dragging flag and a single VelocityTracker. X or Y chooses which axis
 * counts as sideways, and every position, translation and size helper follows that choice.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

import com.miui.org.chromium.chrome.R;

/**
 * Swipes a card of the tab overview sideways: a swipe past part of the card's width, or a quick
 * one, slides it off and closes its tab; a shorter one slides it back.
 */
public class NavSwipeDetector {
    /** Swipes along x. */
    public static final int X = 0;
    /** Swipes along y. */
    public static final int Y = 1;

    /** A swipe this fast (dp per second) away from the centre dismisses the card. */
    private static final float ESCAPE_VELOCITY = 500f;
    /** A card moved by this share of its size is dismissed when let go. */
    private static final float DISMISS_FRACTION = 0.4f;

    /**
     * Any value other than X behaves as Y in every helper.
     */
    private final int swipeDirection;
    private final NavScreen navScreen;
    /**
     * Pixels per dp; it scales ESCAPE_VELOCITY to pixels.
     */
    private final float densityScale;
    /**
     * How far, in pixels, the finger must travel along the swipe axis before the gesture is
     * claimed.
     */
    private final float pagingTouchSlop;
    private final int duration;
    /**
     * Kept across gestures and cleared on each down instead of being obtained again.
     */
    private VelocityTracker velocityTracker;
    /**
     * The card under the down point, or null when the down missed every card.
     */
    private NavTabView currentView;
    private float initialTouchPos;
    private float initialCrossPos;
    /**
     * True from the claim until release or cancel.
     */
    private boolean dragging;

    public NavSwipeDetector(Context context, int swipeDirection, NavScreen navScreen,
                            float densityScale, float pagingTouchSlop) {
        this.swipeDirection = swipeDirection;
        this.navScreen = navScreen;
        this.densityScale = densityScale;
        this.pagingTouchSlop = pagingTouchSlop;
        duration = context.getResources().getInteger(R.integer.nav_screen_swipe_duration);
    }

    private float getPos(MotionEvent event) {
        return swipeDirection == X ? event.getX() : event.getY();
    }

    private float getCrossPos(MotionEvent event) {
        return swipeDirection == X ? event.getY() : event.getX();
    }

    private float getTranslation(View view) {
        return swipeDirection == X ? view.getTranslationX() : view.getTranslationY();
    }

    private void setTranslation(View view, float translation) {
        if (swipeDirection == X) {
            view.setTranslationX(translation);
        } else {
            view.setTranslationY(translation);
        }
    }

    private float getSize(View view) {
        return swipeDirection == X ? view.getWidth() : view.getHeight();
    }

    /** Fades the card as it moves away: clear at half its size. */
    private float getAlphaForTranslation(View view, float translation) {
        float size = getSize(view);
        if (size <= 0) {
            return 1f;
        }
        // For example, a 400-pixel card moved 100 pixels has alpha 1 - 100 / 200 = 0.5; at 200
        // pixels or more its alpha is 0.
        return Math.max(0f, 1f - Math.abs(translation) / (size * 0.5f));
    }

    /**
     * Claims the gesture once it moves sideways past the paging slop, more than it moves along the
     * stack, from a point on a card.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                // When this is null the gesture is never claimed, because the move case needs a
                // card.
                currentView = navScreen.findTabViewAt(event.getX(), event.getY());
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                initialTouchPos = getPos(event);
                initialCrossPos = getCrossPos(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentView != null && !dragging) {
                    velocityTracker.addMovement(event);
                    // Both deltas are measured from the down point, so the slop test uses total
                    // movement, not the movement of one event.
                    float delta = getPos(event) - initialTouchPos;
                    float crossDelta = getCrossPos(event) - initialCrossPos;
                    // A diagonal move that goes further along the stack than across it is left to
                    // scrolling.
                    if (Math.abs(delta) > pagingTouchSlop && Math.abs(delta) > Math.abs(crossDelta)) {
                        dragging = true;
                        // Measured from here on from where the card stands now.
                        initialTouchPos = getPos(event) - getTranslation(currentView);
                        // Keeps ancestors from taking the gesture for their own scrolling once the
                        // swipe is claimed.
                        ViewParent parent = navScreen.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // Called once per swipe, before onTouchEvent applies the first
                        // translation.
                        navScreen.onTabViewSwipeStarted(currentView);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                currentView = null;
                break;
        }
        // Tells the caller whether the swipe is now claimed.
        return dragging;
    }

    /** Moves the claimed card with the finger, and settles it when let go. */
    public boolean onTouchEvent(MotionEvent event) {
        // Events before the claim, or after release, are not handled here.
        if (!dragging || currentView == null) {
            return false;
        }
        // Move, up and cancel events all feed the tracker, so the release velocity reflects the
        // latest moves.
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // initialTouchPos was shifted by the card's translation at the claim, so the card
                // stays where it is instead of jumping by the slop distance.
                float translation = getPos(event) - initialTouchPos;
                setTranslation(currentView, translation);
                currentView.setAlpha(getAlphaForTranslation(currentView, translation));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // 1000 gives the velocity in pixels per second, the same units as ESCAPE_VELOCITY
                // times the density.
                velocityTracker.computeCurrentVelocity(1000 /* px per second */);
                float velocity = swipeDirection == X ? velocityTracker.getXVelocity()
                        : velocityTracker.getYVelocity();
                float translation = getTranslation(currentView);
                // A fast swipe counts only when it goes the same way the card has already moved,
                // so flinging back toward the centre snaps the card back. For example, at density
                // 3 the threshold is 1500, and 1600 pixels per second in the card's direction
                // dismisses it.
                boolean fastAway = Math.abs(velocity) > ESCAPE_VELOCITY * densityScale
                        && Math.signum(velocity) == Math.signum(translation);
                // The card is dismissed when moved past 40% of its size, for example more than 160
                // pixels on a 400-pixel card.
                boolean farAway = Math.abs(translation) > getSize(currentView) * DISMISS_FRACTION;
                // A cancel always snaps the card back, however far or fast it moved.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && (fastAway || farAway)) {
                    dismiss(currentView, translation != 0 ? translation : velocity);
                } else {
                    snapBack(currentView);
                }
                dragging = false;
                currentView = null;
                break;
            }
        }
        return true;
    }

    private void dismiss(final NavTabView view, float direction) {
        // The card's full size along the axis, on the side it moved to, so the card ends just past
        // its own place.
        float target = Math.signum(direction) * getSize(view);
        // Stops any animation still running on the card before starting the new one.
        view.animate().cancel();
        (swipeDirection == X ? view.animate().translationX(target) : view.animate().translationY(target))
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // ViewPropertyAnimator keeps its listener for later animations, so the
                        // listener is cleared before the report.
                        view.animate().setListener(null);
                        navScreen.onTabViewDismissed(view);
                    }
                })
                .start();
    }

    private void snapBack(final NavTabView view) {
        // Also used for cancelled gestures, so the card always returns to its place at full
        // opacity.
        view.animate().cancel();
        (swipeDirection == X ? view.animate().translationX(0f) : view.animate().translationY(0f))
                .alpha(1f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        navScreen.onTabViewSwipeCancelled(view);
                    }
                })
                .start();
    }
}
