package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.R;

import miui.globalbrowser.common.util.DimenUtils;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.homepage.animation.CubicBezierInterpolator;

/**
 * Shows a two-step guide to setting the default browser through system settings. An animated
 * vector icon plays first. Each time it ends, the icon restarts, the step views reset, and a
 * sequence is scheduled 1700 ms later. That sequence fades the first step's highlight out and the
 * second step's in, and slides the content left when it is wider than the screen. onStart starts
 * the cycle and onStop removes the pending runnables. Lifting a finger on the scroll area, or
 * clicking a root view whose id is container, finishes the activity.
 */
public class DefaultBroserFragmentForSystemSettings extends Fragment implements View.OnClickListener {
    /**
     * The end callback of this icon drives the repeating cycle.
     */
    private AnimatedVectorDrawableCompat animatedIcon;
    /**
     * A new set is created on each sequence run. Only the latest one is kept, so onDestroy can
     * cancel it.
     */
    private AnimatorSet animatorSet;
    private View content;
    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeOutAnimator;
    private TextView firstLabel;
    private Drawable firstIcon;
    /**
     * Index 0 is the start drawable of the first label and index 1 that of the second.
     */
    private int[] iconResIds = {R.drawable.default_browser_step1, R.drawable.default_browser_step2};
    private HorizontalScrollView scrollView;
    private TextView secondLabel;
    private Drawable secondIcon;
    /**
     * Stays 0 unless laid-out content is wider than the screen. In that case slideAnimator also
     * stays null.
     */
    private float slideDistance;
    private ValueAnimator slideAnimator;

    private void finishActivity() {
        // Skips the finish when the fragment is no longer attached, because touch and click
        // callbacks can arrive late.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        getActivity().finish();
    }

    private void setupIcon(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.default_browser_icon);
        this.animatedIcon = AnimatedVectorDrawableCompat.create(GlobalContext.getContext(), R.drawable.default_browser_animated_icon);
        this.animatedIcon.registerAnimationCallback(this.animatedIconCallback);
        imageView.setImageDrawable(this.animatedIcon);
    }

    /**
     * The root view becomes the click target, but onClick finishes the activity only if the root's
     * id is container.
     */
    private void setupViews(View view) {
        setupIcon(view);
        setupAnimations(view);
        setupScroll(view);
        view.setOnClickListener(this);
    }

    private void createSlideAnimator() {
        // Moves the content from x offset 0 to -slideDistance over 400 ms, bringing its far end
        // into view.
        this.slideAnimator = ObjectAnimator.ofFloat(this.content, "translationX", 0.0f, -this.slideDistance);
        this.slideAnimator.setDuration(400L);
        this.slideAnimator.setInterpolator(new CubicBezierInterpolator(0.25d, 0.1d, 0.25d, 1.0d));
    }

    private void setupScroll(View view) {
        this.scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
        this.content = this.scrollView.findViewById(R.id.step_content);
        float screenRatio = DefaultBrowserSettingHelper.getScreenRatio();
        // On screens with a ratio above 1.01, only the top padding is changed; start, end and
        // bottom are kept.
        if (screenRatio > 1.01f) {
            this.content.setPaddingRelative(this.content.getPaddingStart(), getResources().getDimensionPixelSize(R.dimen.default_browser_system_settings_padding_top), this.content.getPaddingEnd(), this.content.getPaddingBottom());
        }
        // Returning true for every event consumes all touches, so the scroll view never scrolls by
        // hand. An ACTION_UP finishes the activity.
        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View view2, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    DefaultBroserFragmentForSystemSettings.this.finishActivity();
                    return true;
                }
                return true;
            }
        });
        // Widths are only known after layout. The listener removes itself first so it runs once.
        this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public void onGlobalLayout() {
                DefaultBroserFragmentForSystemSettings.this.scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenWidth = DimenUtils.getScreenWidth(GlobalContext.getContext());
                if (DefaultBroserFragmentForSystemSettings.this.content.getWidth() > screenWidth) {
                    // Example: content width 1500, screen width 1080 and a slide margin of 40 give
                    // a slideDistance of 460.
                    DefaultBroserFragmentForSystemSettings.this.slideDistance = (DefaultBroserFragmentForSystemSettings.this.content.getWidth() - screenWidth) + DefaultBroserFragmentForSystemSettings.this.getResources().getDimensionPixelSize(R.dimen.default_browser_system_settings_slide_margin);
                    DefaultBroserFragmentForSystemSettings.this.createSlideAnimator();
                }
            }
        });
    }

    private void setupAnimations(View view) {
        this.firstLabel = (TextView) view.findViewById(R.id.first_step_label);
        this.firstLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(this.iconResIds[0], 0, 0, 0);
        // Each label's background must be a LayerDrawable with at least two layers. Layer 1 is the
        // highlight whose alpha the animators change.
        this.firstIcon = ((LayerDrawable) this.firstLabel.getBackground()).getDrawable(1);
        this.secondLabel = (TextView) view.findViewById(R.id.second_step_label);
        this.secondLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(this.iconResIds[1], 0, 0, 0);
        this.secondIcon = ((LayerDrawable) this.secondLabel.getBackground()).getDrawable(1);
        // Runs for 80 ms with values from 1 to 0. The first label's alpha goes from 1.0 to 0.6 and
        // its highlight from 255 to 0; at 0.5, they are 0.8 and 127.
        this.fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        this.fadeOutAnimator.setDuration(80L);
        this.fadeOutAnimator.setInterpolator(new CubicBezierInterpolator(0.409d, 0.111d, 0.684d, 0.511d));
        this.fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override // android.animation.ValueAnimator.AnimatorUpdateListener
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                DefaultBroserFragmentForSystemSettings.this.firstLabel.setAlpha((floatValue * 0.4f) + 0.6f);
                DefaultBroserFragmentForSystemSettings.this.firstIcon.setAlpha((int) (floatValue * 255.0f));
            }
        });
        // Runs for 320 ms with values from 0 to 1. The second label's alpha goes from 0.6 to 1.0
        // and its highlight from 0 to 255.
        this.fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.fadeInAnimator.setDuration(320L);
        this.fadeInAnimator.setInterpolator(new CubicBezierInterpolator(0.163d, 0.422d, 0.369d, 1.0d));
        this.fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override // android.animation.ValueAnimator.AnimatorUpdateListener
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                DefaultBroserFragmentForSystemSettings.this.secondLabel.setAlpha((floatValue * 0.4f) + 0.6f);
                DefaultBroserFragmentForSystemSettings.this.secondIcon.setAlpha((int) (floatValue * 255.0f));
            }
        });
    }

    /**
     * Restores the starting state before each cycle: the first step is highlighted, the second is
     * dimmed with a hidden highlight, and the content is moved back only if a slide was possible.
     */
    private void resetViews() {
        this.firstLabel.setAlpha(1.0f);
        this.secondLabel.setAlpha(0.6f);
        this.firstIcon.setAlpha(255);
        this.secondIcon.setAlpha(0);
        if (this.slideDistance > 0.0f) {
            this.content.setTranslationX(0.0f);
        }
    }

    private void startAnimations() {
        resetViews();
        // The step sequence starts 1700 ms after the reset.
        ThreadUtils.postDelayed(this.sequenceRunnable, 1700L);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view.getId() == R.id.container) {
            finishActivity();
        }
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied from
        // a container.
        View inflate = layoutInflater.inflate(R.layout.default_browser_system_settings, null);
        setupViews(inflate);
        return inflate;
    }

    @Override // android.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        AnimatedVectorDrawableCompat icon = this.animatedIcon;
        if (icon != null) {
            // The callback is unregistered so a late icon end cannot restart the cycle after
            // destruction.
            icon.unregisterAnimationCallback(this.animatedIconCallback);
        }
        AnimatorSet animatorSet = this.animatorSet;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    @Override // android.app.Fragment
    public void onStart() {
        super.onStart();
        // Any exception while starting is printed and swallowed, so onStart completes regardless.
        try {
            if (this.animatedIcon != null) {
                this.animatedIcon.start();
            }
            startAnimations();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // android.app.Fragment
    public void onStop() {
        super.onStop();
        AnimatedVectorDrawableCompat icon = this.animatedIcon;
        if (icon != null) {
            icon.stop();
        }
        // Removing both runnables stops any pending icon restart or step sequence from running
        // while the fragment is stopped.
        ThreadUtils.getMainHandler().removeCallbacks(this.startAnimationRunnable);
        ThreadUtils.getMainHandler().removeCallbacks(this.sequenceRunnable);
    }

    private Animatable2Compat.AnimationCallback animatedIconCallback = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationEnd(Drawable drawable) {
            // While the fragment is attached, each icon end posts an icon restart and reschedules
            // the steps, so the cycle repeats until onStop or onDestroy.
            if (!DefaultBroserFragmentForSystemSettings.this.isAdded() || DefaultBroserFragmentForSystemSettings.this.getActivity() == null) {
                return;
            }
            ThreadUtils.getMainHandler().post(DefaultBroserFragmentForSystemSettings.this.startAnimationRunnable);
            DefaultBroserFragmentForSystemSettings.this.startAnimations();
        }
    };
    private Runnable startAnimationRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (DefaultBroserFragmentForSystemSettings.this.animatedIcon != null) {
                DefaultBroserFragmentForSystemSettings.this.animatedIcon.start();
            }
        }
    };
    private Runnable sequenceRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            DefaultBroserFragmentForSystemSettings.this.animatorSet = new AnimatorSet();
            // The fades total 80 + 320 = 400 ms. playTogether with the slide alone starts it at
            // time 0, so its 400 ms slide spans both fades.
            DefaultBroserFragmentForSystemSettings.this.animatorSet.playSequentially(DefaultBroserFragmentForSystemSettings.this.fadeOutAnimator, DefaultBroserFragmentForSystemSettings.this.fadeInAnimator);
            if (DefaultBroserFragmentForSystemSettings.this.slideAnimator != null) {
                DefaultBroserFragmentForSystemSettings.this.animatorSet.playTogether(DefaultBroserFragmentForSystemSettings.this.slideAnimator);
            }
            DefaultBroserFragmentForSystemSettings.this.animatorSet.start();
        }
    };
}
