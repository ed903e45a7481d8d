package miui.globalbrowser.privatefolder;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import miui.globalbrowser.common.util.DensityUtils;

public class PrivateFolderAnimations {
    /**
     * Loops: first moves 45dp down while second moves from -20dp to rest (400 ms); first then
     * moves on to 55dp while fading out (300 ms) and is hidden; second rises 20dp (300 ms) and the
     * cycle restarts. The argument order differs from hideViews.
     */
    public static void showViews(final View parent, final View second, final View first) {
        parent.setVisibility(View.VISIBLE);
        AlphaAnimation firstDisappear = new AlphaAnimation(1.0f, 0.0f);
        TranslateAnimation firstUp = new TranslateAnimation(0, 0, 0, DensityUtils.dp2px(45));
        TranslateAnimation thirdDown = new TranslateAnimation(0, 0, DensityUtils.dp2px(45), DensityUtils.dp2px(55));
        TranslateAnimation thirdUp = new TranslateAnimation(0, 0, DensityUtils.dp2px(-20), 0);
        TranslateAnimation secondUp = new TranslateAnimation(0, 0, 0, DensityUtils.dp2px(-20));
        secondUp.setDuration(300);
        thirdUp.setDuration(400);
        firstUp.setDuration(400);
        firstDisappear.setDuration(300);
        thirdDown.setDuration(300);
        final AnimationSet firstDown = new AnimationSet(true);
        firstDown.addAnimation(thirdDown);
        firstDown.addAnimation(firstDisappear);
        firstDisappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                first.setVisibility(View.GONE);
                second.startAnimation(secondUp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        firstUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The previous fade left first GONE, so each cycle shows it again.
                first.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                first.startAnimation(firstDown);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        secondUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                second.startAnimation(thirdUp);
                first.startAnimation(firstUp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        first.setAnimation(firstDown);
        first.setAnimation(firstUp);
        second.setAnimation(thirdUp);
        second.setAnimation(secondUp);
        first.startAnimation(firstUp);
        second.startAnimation(thirdUp);
    }

    public static void hideViews(View parent, View first, View second) {
        // Animations are cleared only when both views are given; the parent is hidden whenever it
        // is non-null.
        if (first != null && second != null) {
            first.clearAnimation();
            second.clearAnimation();
        }
        if (parent != null) {
            parent.setVisibility(View.GONE);
        }
    }
}
