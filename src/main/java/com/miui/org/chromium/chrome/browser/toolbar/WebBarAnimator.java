/*
 * Animates the bars when a web view scrolls: the translated view slides by its own height while
 * the web view moves within its container by the container's top padding. onWebViewScroll filters
 * requests by the hide-on-scroll preference, the running state and the controller's mode.
 * animateBars then builds and starts a fresh AnimatorSet for each accepted request. When the set
 * ends, the controller is put into mode 2 after hiding or mode 1 after showing. The preference and
 * bar color stay current through ObserverManager registrations made in the constructor and removed
 * by unregister. animateBars uses the views from bindViews and setBackgroundView, so both must be
 * called before a scroll is handled.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.toolbar2.ToolbarController;
import com.miui.org.chromium.chrome.browser.webview.MiView;

import miui.globalbrowser.common_business.components.api.FullScreenFeature;
import miui.globalbrowser.common_business.event.listener.ColorChangeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

/**
 * Slides the web bars and the web view while the page scrolls.
 * The mode change itself is handed to {@link ToolbarController} when the animation ends.
 */
public class WebBarAnimator implements FullScreenFeature, ColorChangeListener {
    /**
     * Plays the slide and padding animations together.
     */
    private AnimatorSet animatorSet;
    /**
     * Height of the translated view, measured on the first animation that finds it laid out; 0
     * means not yet measured.
     */
    private int viewHeight;

    /**
     * Top padding of the web view's container.
     */
    private int paddingTop;
    /**
     * Scratch holder for the web view's layout params, used by the padding listeners.
     */
    private ViewGroup.LayoutParams layoutParams;
    private View containerView;
    private View backgroundView;
    private ValueAnimator slideAnimator;
    private ValueAnimator paddingAnimator;

    /**
     * Animation state: idle or running.
     */
    private int animationState = ANIMATION_STATE_IDLE;
    private static final int ANIMATION_STATE_IDLE = 0;
    private static final int ANIMATION_STATE_RUNNING = 1;
    private ChromeActivity activity;
    private ToolbarController stateProvider;
    /**
     * Last color from onColorChanged, painted on the background view when a hide starts; 0 until
     * the first change.
     */
    private int barColor;

    /**
     * Mirrors the full-screen preference; it is read at construction and again on every setting
     * change.
     */
    private boolean hideOnScroll;

    private View topBarView;

    /**
     * The view that slides by its own height.
     */
    private View translatedView;
    /**
     * Shown or hidden when the slide animation ends.
     */
    private View visibilityView;

    public WebBarAnimator(ChromeActivity activity, ToolbarController stateProvider) {
        this.activity = activity;
        this.stateProvider = stateProvider;

        hideOnScroll = BrowserPreferences.getInstance().isWebFullScreenEnabled();
        // Keeps this instance receiving both notifications until unregister is called.
        ObserverManager.register(FullScreenFeature.class, this);
        ObserverManager.register(ColorChangeListener.class, this);
    }

    @Override
    public void onColorChanged(int barColor) {
        this.barColor = barColor;
    }

    @Override
    public void onFullScreenSettingChanged() {
        hideOnScroll = BrowserPreferences.getInstance().isWebFullScreenEnabled();
    }

    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
    }


    /**
     * controlBarView is stored as topBarView.
     */
    public void bindViews(View translatedView, View controlBarView, View visibilityView) {
        this.translatedView = translatedView;
        this.topBarView = controlBarView;
        this.visibilityView = visibilityView;
    }

    public void unregister() {
        ObserverManager.unregister(FullScreenFeature.class, this);
        ObserverManager.unregister(ColorChangeListener.class, this);
    }

    /**
     * Starts the bar animation for a scroll of the given web view, unless it is not wanted.
     *
     * @param webView the web view which is scrolling.
     * @param hideBars whether the bars slide out (true) or come back (false).
     */
    public void onWebViewScroll(WebView webView, boolean hideBars) {
        // hideBars=true slides the bars out and ends in mode 2, while hideBars=false brings them
        // back and ends in mode 1. With the preference off, bars may still come back but never slide out.
        if (!hideOnScroll && hideBars) return;

        //Discard any scrolling action while animating
        if (animationState == ANIMATION_STATE_RUNNING) return;

        // A hide is dropped while the controller reports fullscreen, and a show while it reports
        // normal mode. Any request is dropped while its mode is 3.
        if (stateProvider.isFullscreen() && hideBars) return;

        if (stateProvider.isNormalMode() && !hideBars) return;

        if (stateProvider.getMode() == 3) return;

        animateBars(webView, hideBars);
    }

    private void animateBars(final WebView webView, final boolean hideBars) {
        // The container is the web view's parent, whose top padding is removed and restored.
        containerView = (View) webView.getParent();
        if (viewHeight == 0) {
            viewHeight = this.translatedView.getHeight();
        }
        // Cached once, because a hide sets the container's padding to 0 and a later show needs the
        // first value to restore it.
        if (paddingTop == 0) {
            paddingTop = containerView.getPaddingTop();
        }
        // If either value is still 0, nothing animates and the controller's mode is left
        // unchanged.
        if (viewHeight == 0 || paddingTop == 0) return;
        int topBarViewHeight = 0;
        if (topBarView.getVisibility() == View.VISIBLE) {
            topBarViewHeight = topBarView.getHeight();
        }

        slideAnimator = ValueAnimator.ofInt();
        if (hideBars) {
            // Example: a viewHeight of 150 slides the view from 0 to -150, its full height upward.
            slideAnimator.setIntValues(0, -viewHeight);
            slideAnimator.setStartDelay(50);
        } else {
            slideAnimator.setIntValues(-viewHeight, 0);
        }
        // Timings, with the delays included: a hide runs the slide over 50+250 ms and the padding
        // over 200 ms; a show runs the slide over 200 ms and the padding over 50+250 ms. Either
        // way the set ends after 300 ms.
        slideAnimator.setDuration(hideBars ? 250 : 200);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                translatedView.setTranslationY(value);
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility runs opposite to the bars: the view becomes VISIBLE once the bars are
                // hidden and GONE once they are back.
                if (hideBars) {
                    visibilityView.setVisibility(View.VISIBLE);
                } else {
                    visibilityView.setVisibility(View.GONE);
                }
            }
        });

        paddingAnimator = ValueAnimator.ofInt();
        //animation for the web view within its container
        paddingAnimator.setDuration(hideBars ? 200 : 250);
        if (hideBars) {
            // When hiding, the web view moves from paddingTop down to 0, ending flush with the
            // container's top.
            paddingAnimator.setIntValues(paddingTop, 0);
        } else {
            paddingAnimator.setIntValues(0, paddingTop);
            paddingAnimator.setStartDelay(50);
        }
        paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                webView.setTranslationY(value);
            }
        });

        paddingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // At the start of a hide, the padding is taken off the container while the web
                // view is translated down by the same amount, so it does not jump. Example: a 1000
                // px web view with paddingTop 150 becomes 1150 px tall and starts at translation
                // 150.
                if (hideBars) {
                    layoutParams = webView.getLayoutParams();
                    layoutParams.height = webView.getHeight() + paddingTop;
                    webView.setLayoutParams(layoutParams);
                    containerView.setPadding(0, 0, 0, 0);
                    webView.setTranslationY(paddingTop);
                    backgroundView.setBackgroundColor(barColor);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After a hide the web view returns to MATCH_PARENT, which fills the container now
                // that it has no padding.
                if (hideBars) {
                    layoutParams = webView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(layoutParams);
                } else {
                    // A show animates the translation from 0 to paddingTop while the padding stays
                    // 0. The end state swaps this back to real padding with no translation, so the
                    // web view's position is unchanged.
                    containerView.setPadding(0, paddingTop, 0, 0);
                    webView.setTranslationY(0);
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

        });

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(slideAnimator, paddingAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                //starts animation,set state.
                animationState = ANIMATION_STATE_RUNNING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Idle is restored before the mode switch, so scroll requests are accepted again
                // after the handoff.
                animationState = ANIMATION_STATE_IDLE;
                if (hideBars) {
                    // The cast requires the scrolling web view to be a MiView.
                    stateProvider.setMode(2, (MiView) webView, activity.getCurrentTab());
                } else {
                    stateProvider.setMode(1, (MiView) webView, activity.getCurrentTab());
                }
            }
        });
        animatorSet.start();
    }
}
