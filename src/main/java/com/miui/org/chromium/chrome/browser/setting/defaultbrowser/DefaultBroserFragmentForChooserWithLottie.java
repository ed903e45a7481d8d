/*
 * Adds a Lottie animation above the chooser step list of its parent fragment. The animation asset
 * is named in the arguments. It plays from onActivityCreated, resumes in onStart and pauses in
 * onStop. Each time the animation starts, it schedules the parent's next step highlight. On
 * screens whose ratio exceeds 1.01, the animation view is made taller and the step content is
 * scaled and shifted.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import com.miui.org.chromium.chrome.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import miui.globalbrowser.common.util.DimenUtils;
import miui.globalbrowser.common.util.GlobalContext;

public class DefaultBroserFragmentForChooserWithLottie extends DefaultBrowserFragmentForChooser {
    private LottieAnimationView animationView;

    @Override // com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserFragmentForChooser
    protected void setupViews(View view) {
        super.setupViews(view);
        Bundle arguments = getArguments();
        this.animationView = (LottieAnimationView) view.findViewById(R.id.lottie_view);
        // getArguments is used without a null check, so the fragment must be created with
        // arguments. The asset path falls back to a bundled default.
        this.animationView.setAnimation(arguments.getString("LOTTIE_FILE", "lottie/set_as_default_browser.json"));
        this.animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationStart(Animator animator) {
                // Each start of the Lottie animation schedules a parent step advance 2400 ms
                // later.
                DefaultBroserFragmentForChooserWithLottie.this.scheduleNextStep();
            }
        });
        int screenWidth = DimenUtils.getScreenWidth(GlobalContext.getContext());
        float screenRatio = DefaultBrowserSettingHelper.getScreenRatio();
        if (screenRatio > 1.01f) {
            ViewGroup.LayoutParams layoutParams = this.animationView.getLayoutParams();
            float height = layoutParams.height;
            layoutParams.height = (int) (layoutParams.height * screenRatio);
            View stepContent = view.findViewById(R.id.step_content);
            stepContent.setScaleX(screenRatio);
            stepContent.setScaleY(screenRatio);
            // Example: screen width 1080 with a 40 px margin gives an available width of 1000.
            // With a ratio of 1.2, the offset factor is 0.1, so the content shifts by 100 px
            // horizontally and by 30 px vertically for a 300 px height, which becomes 360.
            float availableWidth = screenWidth - (getResources().getDimensionPixelSize(R.dimen.default_browser_lottie_margin) * 2);
            // The offset factor is half the growth, which is how far a center-pivot scale pushes
            // each edge outward.
            float offsetFactor = (screenRatio - 1.0f) / 2.0f;
            stepContent.setTranslationX(availableWidth * offsetFactor);
            stepContent.setTranslationY(offsetFactor * height);
        }
    }

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Playback begins here, after onCreateView has run setupViews and assigned animationView.
        this.animationView.playAnimation();
    }

    @Override // com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserFragmentForChooser, android.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        this.animationView.clearAnimation();
        // The view reference is dropped together with the fragment's view.
        this.animationView = null;
    }

    @Override // android.app.Fragment
    public void onStart() {
        super.onStart();
        this.animationView.resumeAnimation();
    }

    @Override // android.app.Fragment
    public void onStop() {
        super.onStop();
        this.animationView.pauseAnimation();
    }
}
