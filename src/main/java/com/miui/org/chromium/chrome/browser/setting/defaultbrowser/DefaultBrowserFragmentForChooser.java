package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import com.miui.org.chromium.chrome.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.intent.FeedbackHelper;
import miui.globalbrowser.homepage.animation.CubicBezierInterpolator;

/**
 * Guides the user through the system chooser with a row of step labels. An 80 ms animator moves
 * the highlight from the current step to the next, wrapping modulo the step count. When the
 * animator ends, the step counter advances and the next run is posted 2400 ms later, which repeats
 * the loop. Step view ids, the layout and auto-start all come from fragment arguments, and the
 * close button finishes the activity.
 */
public class DefaultBrowserFragmentForChooser extends Fragment {
    private ValueAnimator animator;
    /**
     * The counter only increases. It is used modulo stepCount; for example, with 3 steps,
     * currentStep 4 fades step 1 out and step 2 in.
     */
    private int currentStep;
    /**
     * The initial 2 is replaced in setupViews by the length of the step array.
     */
    private int stepCount = 2;
    private TextView[] stepViews = null;
    private Drawable[] stepIcons = null;
    /**
     * setupViews indexes this array by step, so the step array can have at most three entries.
     */
    private int[] stepIconResIds = {R.drawable.default_browser_step1, R.drawable.default_browser_step2, R.drawable.default_browser_step3};
    private Runnable autoAdvanceRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            DefaultBrowserFragmentForChooser.this.animator.start();
        }
    };

    private int getStepIndex(int i) {
        return i % this.stepCount;
    }

    private void setupAnimator() {
        // Runs for 80 ms with values from 0 to 1. At 0.25, the current label's alpha is 0.9 with
        // its highlight at 191, and the next label's alpha is 0.7 with its highlight at 63.
        this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.animator.setDuration(80L);
        this.animator.setInterpolator(new CubicBezierInterpolator(0.409d, 0.111d, 0.684d, 0.511d));
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override // android.animation.ValueAnimator.AnimatorUpdateListener
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // stepViews becomes null in onDestroyView, while a pending or running animation
                // may still deliver updates.
                if (DefaultBrowserFragmentForChooser.this.stepViews == null) {
                    return;
                }
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                int stepIndex = DefaultBrowserFragmentForChooser.this.getStepIndex(DefaultBrowserFragmentForChooser.this.currentStep);
                DefaultBrowserFragmentForChooser.this.stepViews[stepIndex].setAlpha(0.6f + ((1.0f - floatValue) * 0.4f));
                DefaultBrowserFragmentForChooser.this.stepIcons[stepIndex].setAlpha((int) ((1.0f - floatValue) * 255.0f));
                int stepIndex2 = DefaultBrowserFragmentForChooser.this.getStepIndex(DefaultBrowserFragmentForChooser.this.currentStep + 1);
                DefaultBrowserFragmentForChooser.this.stepViews[stepIndex2].setAlpha(0.6f + (0.4f * floatValue));
                DefaultBrowserFragmentForChooser.this.stepIcons[stepIndex2].setAlpha((int) (floatValue * 255.0f));
            }
        });
        this.animator.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animator) {
                // Advancing the step only at the end keeps both indices fixed for the whole fade.
                // Each cycle is an 80 ms fade followed by a 2400 ms wait.
                DefaultBrowserFragmentForChooser.this.currentStep++;
                DefaultBrowserFragmentForChooser.this.scheduleNextStep();
            }
        });
    }

    protected void setupViews(View view) {
        Bundle arguments = getArguments();
        // The arguments must be present. The typed array lists view ids, and an entry that does
        // not resolve falls back to R.id.step_label.
        TypedArray obtainTypedArray = getActivity().getResources().obtainTypedArray(arguments.getInt("STEP_RES_ID", R.array.default_browser_steps));
        this.stepCount = obtainTypedArray.length();
        this.stepViews = new TextView[this.stepCount];
        this.stepIcons = new Drawable[this.stepCount];
        for (int i = 0; i < this.stepCount; i++) {
            TextView textView = (TextView) view.findViewById(obtainTypedArray.getResourceId(i, R.id.step_label));
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(this.stepIconResIds[i], 0, 0, 0);
            this.stepViews[i] = textView;
            this.stepIcons[i] = ((LayerDrawable) textView.getBackground()).getDrawable(1);
            // Only step 0 starts highlighted; every later step starts dimmed to 0.6 with a hidden
            // highlight.
            if (i != 0) {
                this.stepViews[i].setAlpha(0.6f);
                this.stepIcons[i].setAlpha(0);
            }
        }
        if (arguments.getBoolean("AUTO_START_STEP_ANIM", false)) {
            // This can be called before setupAnimator, but the runnable fires 2400 ms later, after
            // onCreateView has assigned the animator.
            scheduleNextStep();
        }
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                DefaultBrowserFragmentForChooser.this.getActivity().finish();
                // On a MIUI ROM, the chooser cover activity is dismissed as well.
                if (FeedbackHelper.isMiuiRom()) {
                    MiuiChooserCancelCoverActivity.dismiss();
                }
            }
        });
    }

    protected void scheduleNextStep() {
        // Once the fragment is detached or its activity is gone or destroyed, the pending advance
        // is removed instead of reposted, which ends the loop.
        if (isDetached() || getActivity() == null || getActivity().isDestroyed()) {
            ThreadUtils.getMainHandler().removeCallbacks(this.autoAdvanceRunnable);
        } else {
            ThreadUtils.postDelayed(this.autoAdvanceRunnable, 2400L);
        }
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DefaultBrowserSettingHelper.reportEvent("show", "chooser");
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Bundle arguments = getArguments();
        // The layout comes from the arguments and defaults to the Lottie chooser layout.
        View inflate = layoutInflater.inflate(arguments.getInt("LAYOUT_RES_ID", R.layout.default_browser_chooser_miui_lottie), null);
        setupViews(inflate);
        setupAnimator();
        return inflate;
    }

    @Override // android.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending advance so the animator is not started after the fragment is
        // destroyed.
        ThreadUtils.getMainHandler().removeCallbacks(this.autoAdvanceRunnable);
    }

    @Override // android.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Only the views are cleared. The update listener's null check then skips any late frames.
        this.stepViews = null;
    }
}
