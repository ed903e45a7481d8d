/*
 * Narrows AnimatorListenerAdapter to one abstract callback, onAnimationFinished, which
 * onAnimationEnd forwards to. The other animator callbacks stay empty.
 */
package miui.globalbrowser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener for code that only cares about the end: onAnimationFinished runs when the
 * animation ends, whether it ran to the end or was cancelled (a cancelled animator also ends).
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinished(animation);
    }

    public abstract void onAnimationFinished(Animator animation);
}
