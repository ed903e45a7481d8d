/*
 * Runs a looping pull-down hint. A hand image slides down, then presses further while fading out,
 * and then a second image rises and falls back while the hand slides down again. Each stage starts
 * the next one from its onAnimationEnd listener, so the cycle repeats until clearRefreshAnimation
 * clears both views and hides the container.
 */
package miui.globalbrowser.privatefolder;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import miui.globalbrowser.common.util.DisplayUtil;

public class RefreshAnimationHelper {
    public static void initAnimation(final View animationView, final View downPic, final View handPic) {
        animationView.setVisibility(View.VISIBLE);

        // The hand fades from opaque to invisible over 300 ms, at the same time as it is pressed
        // from 45 dp to 55 dp.
        AlphaAnimation handAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        TranslateAnimation handDownAnimation = new TranslateAnimation(0, 0, 0, DisplayUtil.dp2px(45));
        TranslateAnimation handPressDownAnimation = new TranslateAnimation(0, 0, DisplayUtil.dp2px(45), DisplayUtil.dp2px(55));
        TranslateAnimation picDownAnimation = new TranslateAnimation(0, 0, DisplayUtil.dp2px(-20), 0);
        // Final because the fade listener below starts it; it lifts the image 20 dp, which is the
        // reverse of picDownAnimation.
        final TranslateAnimation picUpAnimation = new TranslateAnimation(0, 0, 0, DisplayUtil.dp2px(-20));
        picUpAnimation.setDuration(300);
        picDownAnimation.setDuration(400);
        handDownAnimation.setDuration(400);
        handAlphaAnimation.setDuration(300);
        handPressDownAnimation.setDuration(300);
        // The true flag makes the press and the fade share one interpolator.
        final AnimationSet handAnimationSet = new AnimationSet(true);
        handAnimationSet.addAnimation(handPressDownAnimation);
        handAnimationSet.addAnimation(handAlphaAnimation);

        // The end of the fade ends the press stage: the hand is hidden and the image begins to
        // rise.
        handAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handPic.setVisibility(View.GONE);
                downPic.startAnimation(picUpAnimation);
            }
        });

        // The hand is made visible on every restart because the fade listener hid it.
        handDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                handPic.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Press and fade run together as one 300 ms set that starts at 45 dp, where the
                // slide left the hand.
                handPic.startAnimation(handAnimationSet);
            }
        });

        picUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Closes the loop: after the 300 ms rise, the image drops again and the hand restarts
            // its 400 ms slide, so one cycle takes 400 + 300 + 300 = 1000 ms.
            @Override
            public void onAnimationEnd(Animation animation) {
                downPic.startAnimation(picDownAnimation);
                handPic.startAnimation(handDownAnimation);
            }
        });

        handPic.setAnimation(handAnimationSet);
        handPic.setAnimation(handDownAnimation);
        downPic.setAnimation(picDownAnimation);
        downPic.setAnimation(picUpAnimation);
        // The first cycle starts the hand slide and the image drop together; both last 400 ms.
        handPic.startAnimation(handDownAnimation);
        downPic.startAnimation(picDownAnimation);
    }

    public static void clearRefreshAnimation(View animationView, View downPic, View handPic) {
        // Both images must be non-null for their animations to be stopped, but the container is
        // checked on its own, so it is still hidden when an image is null.
        if (downPic != null && handPic != null) {
            downPic.clearAnimation();
            handPic.clearAnimation();
        }

        if (animationView != null) {
            animationView.setVisibility(View.GONE);
        }
    }
}
