/*
 * While a drag is active the list takes every touch itself, ignoring moves, and on finger lift
 * turns the touch point into a target row and reports from and to. dragFrom doubles as the drag
 * flag: INVALID_POSITION means no drag.
 */
package com.miui.org.chromium.chrome.browser.bookmark.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place: a drag starts at a row (startDrag, from the
 * row's drag handle) and, when the finger lifts over another row, the DropListener is told the two
 * positions.
 */
public class SortableListView extends ListView {

    /** Told when a dragged row is dropped on another position. */
    public interface DropListener {
        void onDrop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public SortableListView(Context context) {
        super(context);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnOrderChangedListener(DropListener listener) {
        dropListener = listener;
    }

    /** Starts dragging the row at position; the drop happens when the touch ends. */
    public void startDrag(int position) {
        dragFrom = position;
    }

    public boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming the gesture here keeps child rows and their clicks from seeing it, so the
        // events arrive in onTouchEvent below.
        if (isDragging()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                int from = dragFrom;
                // Cleared before the listener runs, so the list is out of drag mode when onDrop is
                // called.
                dragFrom = INVALID_POSITION;
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (to == INVALID_POSITION) {
                    // A lift outside every row maps to the nearest end: above the list gives 0,
                    // otherwise the last row, e.g. 4 in a list of 5; an empty list gives -1, which
                    // the check below rejects.
                    to = ev.getY() < 0 ? 0 : getCount() - 1;
                }
                if (dropListener != null && to >= 0 && from != to) {
                    dropListener.onDrop(from, to);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                return true;
            default:
                return true;
        }
    }
}
