/*
 * Overrides dispatchTouchEvent so each gesture is decided at its ACTION_DOWN. If that down closed
 * a menu, the whole gesture is consumed. Otherwise every event goes through a GestureDetector, and
 * a tap in the middle third is consumed while the web view is sent a cancel instead.
 * swallowGesture carries the decision across the later events of the gesture.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The web view that shows the reader page. Before the page sees a touch it is filtered: a touch
 * while a read mode menu is showing only closes the menu, and a tap in the middle third of the
 * view asks for the bottom bar. Taps in the top and bottom thirds reach the page, which turns the
 * page up or down.
 */
public class ReaderBrowserWebView extends BrowserWebView {

    public interface OnTouchFilterListener {
        /**
         * A touch on the page closed the read mode menu that was showing.
         */
        void onMenuDismissed();

        /**
         * A tap in the middle of the page asks for the bottom bar.
         */
        void onBottomBarRequested();
    }

    private OnTouchFilterListener touchFilterListener;
    /**
     * Set at each down event and read for every event until the next down.
     */
    private boolean swallowGesture;
    private final GestureDetector gestureDetector;

    public ReaderBrowserWebView(Context context) {
        super(context, null, android.R.attr.webViewStyle, false);
        getSettings().setJavaScriptEnabled(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int height = getHeight();
                // Only y decides; e.g. with height 900 a tap counts when 300 < y < 600. With no
                // listener every tap reaches the page.
                if (touchFilterListener != null && e.getY() > height / 3f && e.getY() < height * 2 / 3f) {
                    touchFilterListener.onBottomBarRequested();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnTouchFilterListener(OnTouchFilterListener listener) {
        touchFilterListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Reset for each new gesture, so one swallowed gesture never blocks the next.
            swallowGesture = false;
            // A menu that was showing is closed here without telling its own listener; the
            // filter listener gets the news instead.
            if (touchFilterListener != null && AbsMiuiMenuLayout.dismissCurrentNotified(false)) {
                swallowGesture = true;
                touchFilterListener.onMenuDismissed();
            }
        }
        if (swallowGesture) {
            // Consumed without reaching the page, so the touch that closed the menu neither
            // scrolls nor taps.
            return true;
        }
        if (gestureDetector.onTouchEvent(ev)) {
            // The page has already seen this gesture's down, so it is sent a cancel copied from
            // the tap event to end the gesture instead of seeing a tap.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        // Every other event goes to the page unchanged.
        return super.dispatchTouchEvent(ev);
    }
}
