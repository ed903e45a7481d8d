/*
 * Plays a short full-screen overlay on the activity's content view when night reading mode
 * changes, and tells NightModeListener observers the current state once the overlay is fully
 * shown. updateNightMode picks one of two overlay routines from the stored preference. Both
 * routines add a view that swallows touches, fade it in over 300 ms, send the change at the end of
 * that fade, then fade it out and remove it. The handler keeps only the activity, and each call
 * builds its own overlay view, so overlapping calls stack separate overlays.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.ui.animation.AnimatorEndListener;

public class NightModeHandler implements NightModeUpdater {
    /**
     * Supplies the content frame the overlay is added to and the context for the overlay view.
     */
    private ChromeActivity activity;

    public NightModeHandler(ChromeActivity chromeActivity) {
        this.activity = chromeActivity;
    }

    /**
     * Timeline: the fade-in runs from 0 to 300 ms and the observers are notified when it ends. The
     * overlay then stays opaque until 1000 ms, fades out from 1000 to 1300 ms and is removed.
     */
    private void showOverlayFadeOut() {
        final FrameLayout frameLayout = (FrameLayout) this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        final View view = new View(this.activity);
        view.setBackgroundColor(-536870912);
        // Returning true consumes every touch, so taps made while the overlay is up never reach
        // the page underneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view2, MotionEvent motionEvent) {
                return true;
            }
        });
        // Added as the last child of the content frame, so it draws above all existing content.
        frameLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f);
        ofFloat.setDuration(300L);
        ofFloat.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The change is sent only once the overlay is opaque, so the switch happens while
                // the page is covered.
                NightModeHandler.this.notifyNightModeChanged();
            }
        });
        ofFloat.start();
        // Three keyframes split the 300 ms into two 150 ms segments, 1 to 0.4 and then 0.4 to 0.
        ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.4f, 0.0f);
        ofFloat2.setDuration(300L);
        // The delay is counted from start(), not from the end of the fade-in.
        ofFloat2.setStartDelay(1000L);
        ofFloat2.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationFinished(Animator animator) {
                // The overlay is removed only after the fade-out finishes, so touches stay blocked
                // until then.
                frameLayout.removeView(view);
            }
        });
        ofFloat2.start();
    }

    private void showOverlay() {
        final FrameLayout frameLayout = (FrameLayout) this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        final View view = new View(this.activity);
        view.setBackgroundColor(-536870912);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view2, MotionEvent motionEvent) {
                return true;
            }
        });
        frameLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f);
        ofFloat.setDuration(300L);
        ofFloat.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                NightModeHandler.this.notifyNightModeChanged();
            }
        });
        ofFloat.start();
        // Two keyframes give a single 1-to-0 fade over 300 ms, unlike the three-step fade in
        // showOverlayFadeOut.
        ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.0f);
        ofFloat2.setDuration(300L);
        ofFloat2.setStartDelay(1000L);
        ofFloat2.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationFinished(Animator animator) {
                frameLayout.removeView(view);
            }
        });
        ofFloat2.start();
    }

    @Override
    public void updateNightMode() {
        LogUtil.i("NightModeHandler", "updateNightModeState");
        // The preference is read at call time, so the caller must store the new mode before
        // calling.
        if (BrowserPreferences.getInstance().isNightReadMode()) {
            showOverlayFadeOut();
        } else {
            showOverlay();
        }
    }

    private void notifyNightModeChanged() {
        // The preference is read again here, 300 ms after updateNightMode, and that value is the
        // one passed to the observers.
        ObserverManager.getCallBackInterface(NightModeListener.class).onNightModeChanged(BrowserPreferences.getInstance().isNightReadMode());
    }
}
