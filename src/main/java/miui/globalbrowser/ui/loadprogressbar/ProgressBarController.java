/*
 * Owns at most one ValueAnimator at a time, which moves the attached bar's shown fraction over 300
 * ms with deceleration. Every new target cancels the running animator and starts from where the
 * bar currently stands. At the end of a load, a listener fades the bar's alpha to zero, but only
 * if the bar has not been shown again in the meantime.
 */
package miui.globalbrowser.ui.loadprogressbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

/**
 * Moves a FlexibleProgressBar's shown fraction smoothly toward the reported progress, and at the
 * end of a load fills it (on success) and fades it out.
 */
public class ProgressBarController {
    private static final long PROGRESS_DURATION = 300;
    private static final long FADE_DURATION = 200;

    private FlexibleProgressBar bar;
    private ValueAnimator animator;

    void attach(FlexibleProgressBar bar) {
        this.bar = bar;
    }

    void detach() {
        cancel();
        bar = null;
    }

    void onStart() {
        cancel();
    }

    void onProgress(float progress) {
        // The bar never moves back within one load.
        if (bar == null || progress <= bar.getShownProgress()) {
            return;
        }
        // Example: with the bar shown at 0.5 while animating toward 0.6, a report of 0.55 restarts
        // the animation from 0.5 to 0.55.
        animateTo(progress, null);
    }

    void onFinish(boolean success) {
        if (bar == null) {
            return;
        }
        AnimatorListenerAdapter fadeOut = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (bar != null && !bar.isShowing()) {
                    bar.animate().alpha(0f).setDuration(FADE_DURATION).start();
                }
            }
        };
        if (success) {
            animateTo(1f, fadeOut);
        } else {
            cancel();
            // A failed load has no fill to wait for, so the fade listener is run directly. Its
            // animator argument is never read.
            fadeOut.onAnimationEnd(null);
        }
    }

    private void animateTo(float target, AnimatorListenerAdapter listener) {
        cancel();
        animator = ValueAnimator.ofFloat(bar.getShownProgress(), target);
        animator.setDuration(PROGRESS_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (bar != null) {
                    bar.setShownProgress((Float) animation.getAnimatedValue());
                }
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private void cancel() {
        if (animator != null) {
            // Listeners are removed before cancel because a cancelled animator still reports its
            // end, which would otherwise start the fade.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        if (bar != null) {
            bar.animate().cancel();
        }
    }
}
