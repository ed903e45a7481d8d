/*
 * RecyclerView that answers whether it can scroll further up or down, and keeps a flag set by
 * setAtTop.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A feed list that tells whether it stands at its top or its bottom, and remembers which end it
 * was last left at.
 */
public class NewsRecyclerView extends RecyclerView {
    /**
     * Starts as true, the top; isAtTop does not read it but asks the list.
     */
    private boolean atTop = true;

    public NewsRecyclerView(Context context) {
        this(context, null);
    }

    public NewsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAtTop() {
        // True when nothing lies above; a list too short to scroll is at its top and at its bottom
        // at once.
        return !canScrollVertically(-1);
    }

    public boolean isAtBottom() {
        return !canScrollVertically(1);
    }

    /**
     * Records the end the list was last left at: true for the top, false for the bottom.
     */
    public void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }
}
