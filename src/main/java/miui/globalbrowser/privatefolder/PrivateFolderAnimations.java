/*
 * Plays a looping hint in which a hand image moves down and fades while a picture drops into place
 * and rises again, and stops that hint. The steps are chained through animation listeners. The end
 * of handDown starts the combined press and fade. The end of the fade hides the hand and starts
 * picUp. The end of picUp starts picDown and handDown again. Nothing in the chain ends the loop on
 * its own, and hideViews clears the views' animations and hides the parent.
 */
package miui.globalbrowser.privatefolder;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import miui.globalbrowser.common.util.DensityUtils;

public class PrivateFolderAnimations {
    /**
     * Loops: the hand moves 45dp down while the picture moves from -20dp to rest (400 ms); the hand
     * then moves on to 55dp while fading out (300 ms) and is hidden; the picture rises 20dp (300 ms)
     * and the cycle restarts.
     */
    public static void showViews(final View parent, final View downPic, final View handPic) {
        parent.setVisibility(View.VISIBLE);
        AlphaAnimation handFade = new AlphaAnimation(1.0f, 0.0f);
        // dp2px converts dp to pixels so the distances scale with screen density. handPress starts
        // at 45dp, where handDown ends, so the hand moves on without a jump.
        TranslateAnimation handDown = new TranslateAnimation(0, 0, 0, DensityUtils.dp2px(45));
        TranslateAnimation handPress = new TranslateAnimation(0, 0, DensityUtils.dp2px(45), DensityUtils.dp2px(55));
        TranslateAnimation picDown = new TranslateAnimation(0, 0, DensityUtils.dp2px(-20), 0);
        TranslateAnimation picUp = new TranslateAnimation(0, 0, 0, DensityUtils.dp2px(-20));
        picUp.setDuration(300);
        picDown.setDuration(400);
        handDown.setDuration(400);
        handFade.setDuration(300);
        handPress.setDuration(300);
        // true makes the children share one interpolator. The move and the fade both last 300 ms
        // and run together.
        final AnimationSet handPressAndFade = new AnimationSet(true);
        handPressAndFade.addAnimation(handPress);
        handPressAndFade.addAnimation(handFade);
        handFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // No fillAfter is set, so at the end the hand would return to its start position
                // at full opacity; hiding it keeps the hand out of view while the picture rises.
                handPic.setVisibility(View.GONE);
                downPic.startAnimation(picUp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        handDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The previous fade left the hand GONE, so each cycle shows it again.
                handPic.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handPic.startAnimation(handPressAndFade);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        picUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both restart at the same moment, so the picture's drop and the hand's descent
                // stay in step on every cycle.
                downPic.startAnimation(picDown);
                handPic.startAnimation(handDown);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        handPic.setAnimation(handPressAndFade);
        handPic.setAnimation(handDown);
        downPic.setAnimation(picDown);
        downPic.setAnimation(picUp);
        // The first steps start together, and picDown begins 20dp above the picture's resting
        // place.
        handPic.startAnimation(handDown);
        downPic.startAnimation(picDown);
    }

    public static void hideViews(View parent, View downPic, View handPic) {
        // Animations are cleared only when both views are given, while the parent is hidden under
        // its own null check.
        if (downPic != null && handPic != null) {
            downPic.clearAnimation();
            handPic.clearAnimation();
        }
        if (parent != null) {
            parent.setVisibility(View.GONE);
        }
    }
}
