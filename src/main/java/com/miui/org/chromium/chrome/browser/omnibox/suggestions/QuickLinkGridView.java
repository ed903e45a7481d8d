/*
 * Grid view that reports touches on empty space, outside any item, to a registered
 * OnBlankTouchListener, and still passes every event on to GridView's own handling. onTouchEvent
 * tests the point of each event with pointToPosition. Blank down and up events are forwarded at
 * once; a move is forwarded only after it leaves the touch slop around the recorded down point.
 * With no listener set, the view behaves as a plain GridView.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

public class QuickLinkGridView extends GridView {
    private OnBlankTouchListener blankTouchListener;
    private float downX;
    private float downY;
    /**
     * Touch slop in pixels, scaled for the display density and read once in the constructor.
     */
    private int touchSlop;

    public interface OnBlankTouchListener {
        void onBlankTouch(MotionEvent ev);
    }

    public QuickLinkGridView(Context context) {
        this(context, null);
    }

    public QuickLinkGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickLinkGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.blankTouchListener != null) {
            if (!isEnabled()) {
                // When a listener is set and the view is disabled, the event is consumed if the
                // view is clickable, as View does. Neither the listener nor GridView's handling
                // sees it.
                return isClickable() || isLongClickable();
            } else {
                int action = ev.getActionMasked();
                float x = ev.getX();
                float y = ev.getY();
                if (pointToPosition((int) x, (int) y) != INVALID_POSITION) {
                    // Touches on an item are left to the grid itself.
                } else if (action == MotionEvent.ACTION_DOWN) {
                    this.downX = x;
                    this.downY = y;
                    this.blankTouchListener.onBlankTouch(ev);
                } else if (action != MotionEvent.ACTION_UP) {
                    // A move is only forwarded once it drifts beyond the touch slop on either
                    // axis.
                    if (action == MotionEvent.ACTION_MOVE && (Math.abs(this.downX - x) > this.touchSlop || Math.abs(this.downY - y) > this.touchSlop)) {
                        // With a slop of 24, a down at (100,100) and a move to (110,130) differ by
                        // 30 vertically, so the move is forwarded.
                        this.blankTouchListener.onBlankTouch(ev);
                    }
                } else {
                    // Lifting the finger clears the down point. An up over an item is not
                    // forwarded, because every event is checked against pointToPosition first.
                    this.downX = 0.0f;
                    this.downY = 0.0f;
                    this.blankTouchListener.onBlankTouch(ev);
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setOnTouchBlankPositionListener(OnBlankTouchListener listener) {
        this.blankTouchListener = listener;
    }
}
