/*
 * Lays out history items from its adapter as wrapping chips in at most two rows, with a clear
 * button placed after the last chip. populateViews rebuilds all children whenever the adapter
 * reports a change and always adds the clear view last. onMeasure and onLayout rely on that order
 * and loop over every child except the last one. On the second row, room is reserved for the clear
 * button. Item taps are reported by position to the item click listener. The clear button empties
 * the view and notifies the action listener. Any touch on the group leaves edit state.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

import java.util.List;

import androidx.core.content.ContextCompat;
import miui.globalbrowser.common.util.LocaleUtils;

/**
 * Shows history items without a title, followed by a clear button.
 */
public class HistoryViewNoTitle extends ViewGroup {

    private BaseAdapter adapter;
    private ItemClickListener itemClickListener;
    private AdapterDataObserver observer;
    private View clearView;
    private ImageView icon;
    private TextView text;
    private ActionListener actionListener;
    private boolean editing = false;
    private boolean nightMode = false;
    private int edgePadding;
    /**
     * Left offset of the first chip in each row; it equals edgePadding.
     */
    private int firstRowStart;//(childs' left position)
    /**
     * Top offset of the first row.
     */
    private int rowStart;
    private int topPadding;
    private int rowGap;
    private int columnGap;
    /**
     * Measured once in init at natural size and used as the button's fixed width during layout.
     */
    private int clearViewWidth;
    private EditStateListener editStateListener;

    public HistoryViewNoTitle(Context context) {
        super(context);
        Resources r = context.getResources();
        edgePadding = r.getDimensionPixelSize(2131165557);
        firstRowStart = edgePadding;
        rowStart = r.getDimensionPixelSize(2131165559);
        topPadding = r.getDimensionPixelSize(2131165551);

        rowGap = r.getDimensionPixelSize(2131165554);
        // Columns use the same gap as rows.
        columnGap = rowGap;

        init(context);
    }

    /**
     * Height cap for two rows. For example, rowStart 10, topPadding 8, cellHeight 40 and rowGap 6
     * give 10 + 8 + 80 + 6 = 104.
     */
    private int maxRowBottom(int cellHeight) {
        // total two rows plus one line gap plus top
        return rowStart + topPadding + cellHeight * 2 + rowGap * 1;
    }

    /**
     * Row 2 reserves the clear button's width plus one gap. With width 400, clear 80 and gap 6,
     * the usable width is 314. Every other row gets the full width.
     */
    private int availableWidth(int row, int width) {
        return (row != 2) ? width : width - clearViewWidth - columnGap;
    }

    private void init(Context context) {
        clearView = View.inflate(context, 2131493026, null);
        icon = (ImageView) clearView.findViewById(R.id.icon);
        text = (TextView) clearView.findViewById(R.id.text);

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every child, including the clear view, and the view stays empty until
                // populateViews runs again.
                removeAllViews();
                if (actionListener != null) {
                    actionListener.onClearClicked();
                }
            }
        });
        // Both specs are 0, which is UNSPECIFIED, so the button reports its natural width.
        clearView.measure(0, 0);
        clearViewWidth = clearView.getMeasuredWidth();

        HistoryAdapter adapter = new HistoryAdapter(context);
        adapter.setHistoryView(this);
        // init runs before anything else and setAdapter ignores later adapters, so this
        // HistoryAdapter is the only adapter the view ever holds; the casts below depend on that.
        setAdapter(adapter);

        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the group; setEditState does nothing if the view is not
                // editing.
                setEditState(false, true);
                return true;
            }
        });
    }

    public void populateViews() {
        // An empty adapter returns early, so the old children, including the clear view, stay in
        // place.
        if (adapter == null || adapter.getCount() == 0) return;

        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so each rebuild asks the adapter for fresh item views.
            View item = adapter.getView(i, null, null);
            // Each item captures its own index, which its click reports.
            final int pos = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(pos);
                    }
                }
            });
            addView(item);
        }
        // The clear view must stay the last child, because the measure and layout loops stop one
        // short of it.
        addView(clearView);
    }

    public void setEditState(boolean editing, boolean animate) {
        // Setting the same state again notifies nobody.
        if (this.editing == editing) return;
        this.editing = editing;
        // The state changes either way; the listener hears about it only when animate is true.
        if (animate && editStateListener != null) {
            editStateListener.onEditStateChanged(this.editing);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    public boolean isEditing() {
        return editing;
    }

    public void onItemDeleted(Object item) {
        if (actionListener != null) {
            actionListener.onItemDeleted(item);
        }
    }

    public void onQuerySelected(String query, String url, String title) {
        if (actionListener != null) {
            actionListener.onQuerySelected(query, url, title);
        }
    }

    public void setNightMode(boolean mode) {
        if (nightMode == mode) return;
        nightMode = mode;
        ((HistoryAdapter) adapter).setNightMode(nightMode);
        clearView.setBackgroundResource(nightMode
                ? 2131230980 : 2131230979);
        text.setTextColor(ContextCompat.getColor(getContext(),
                nightMode ? 2131100559
                        : 2131100558));
        icon.setImageAlpha(nightMode ? 75 : 255);
    }

    public void onEditDismissed(boolean animate) {
        setEditState(false, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window ends edit state and notifies the listener.
        setEditState(false, true);
    }

    /**
     * Places the chips left to right, mirrored in RTL. A chip moves to row 2 when it plus
     * edgePadding would pass the row's usable width. Placement stops at a would-be third row or at
     * the two-row height cap. The clear view then follows the last chip, wrapping to a fresh row
     * if it does not fit, with the tallest row's height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int rowBottom = 0;
        int offsetRight = r - l;
        int offsetLeftStart = firstRowStart;
        int offsetTop = rowStart;
        int offsetLeft = offsetLeftStart;
        int row = 1;
        int horizontalPadding = edgePadding;

        for (int i = 0; i < getChildCount() - 1; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) continue;
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // A zero-sized child stops placement for it and every later chip; those keep whatever
            // bounds they had before.
            if (width == 0 || height == 0) break;
            rowBottom = Math.max(height, rowBottom);
            //meet the real edge
            if (offsetLeft + width + horizontalPadding > availableWidth(row, offsetRight)) {
                if (row == 2) break;
                offsetTop += rowGap + rowBottom;
                row++;
                offsetLeft = offsetLeftStart;
                // The new row's height starts from the chip that wrapped.
                rowBottom = height;
            }
            if (offsetTop + height > maxRowBottom(rowBottom)) break; //meet the maximum

            if (LocaleUtils.isRtl(this)) {
                // Mirrors the left offset into a distance from the right. With width 400,
                // offsetLeft 16 and a 70-wide chip, the chip spans 314 to 384.
                int offsetRight2 = offsetRight - offsetLeft;
                view.layout(offsetRight2 - width, offsetTop, offsetRight2, offsetTop + height);
            } else {
                view.layout(offsetLeft, offsetTop, offsetLeft + width, offsetTop + height);
            }
            offsetLeft += width + columnGap;
        }

        // The clear button goes to the start of the next row when it would pass the right edge.
        if (offsetLeft + clearViewWidth > offsetRight) {
            offsetLeft = offsetLeftStart;
            offsetTop += rowGap + rowBottom;
        }

        if (LocaleUtils.isRtl(this)) {
            clearView.layout(offsetRight - offsetLeft - clearViewWidth, offsetTop,
                    offsetRight - offsetLeft, offsetTop + rowBottom);
        } else {
            clearView.layout(offsetLeft, offsetTop, offsetLeft + clearViewWidth,
                    offsetTop + rowBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an EXACTLY spec yields a non-zero width; AT_MOST and UNSPECIFIED resolve the
        // requested 0 to 0.
        int width = ViewGroup.resolveSize(0, widthMeasureSpec);
        int height = 0;
        int offsetLeftStart = firstRowStart;
        int horizontalPadding = edgePadding;
        int offsetTop = rowStart;
        int offsetLeft = offsetLeftStart;
        int row = 1;
        int rowBottom = 0;

        for (int i = 0; i < getChildCount() - 1; i++) {
            View v = getChildAt(i);
            // Each chip is measured at its natural size first.
            v.measure(0, 0);
            int h = v.getMeasuredHeight();
            int w = v.getMeasuredWidth();
            rowBottom = Math.max(h, rowBottom);
            if (offsetLeft + w + horizontalPadding > availableWidth(row, width)) {
                if (row == 2) break;
                // Moves to a new row only if the current row already holds something; a chip too
                // wide even for an empty row stays where it is and is shrunk below.
                if (offsetLeft != offsetLeftStart) {
                    offsetTop += rowGap + h;
                    row++;
                    offsetLeft = offsetLeftStart;
                }
                if (offsetLeftStart + w + horizontalPadding > availableWidth(row, width)) {
                    w = availableWidth(row, width) - offsetLeftStart - horizontalPadding;
                    // OR-ing the EXACTLY mode bits onto the size forms an exact spec. With width
                    // 400, start 16 and padding 16 on row 1, the chip is forced to 368.
                    v.measure(w | MeasureSpec.EXACTLY, 0);
                    w = v.getMeasuredWidth();
                }
                rowBottom = h;
            }
            offsetLeft += w + columnGap;
        }
        height += rowBottom;
        // If the clear button would not fit after the last chip, one more row height and gap is
        // added.
        if (offsetLeft + clearViewWidth > width) {
            height += rowGap + rowBottom;
        }
        height += offsetTop + topPadding;
        // Height never exceeds the two-row cap, even when more chips would wrap.
        height = Math.min(height, maxRowBottom(rowBottom));
        setMeasuredDimension(width, ViewGroup.resolveSize(height, heightMeasureSpec));
    }

    public void setAdapter(BaseAdapter adapter) {
        // Only the first adapter is taken; later calls change nothing.
        if (this.adapter != null) return;
        this.adapter = adapter;
        if (observer == null) {
            observer = new AdapterDataObserver();
            // The observer is registered once, and it rebuilds the views on every data change.
            this.adapter.registerDataSetObserver(observer);
        }
        populateViews();
    }

    /**
     * Sets the incognito mode of the HistoryViewNoTitle.
     *
     * @param mode whether to use incognito mode or not.
     */
    public void setIncognitoMode(boolean mode) {
        // Just update the mode for data Adapter.
        if (adapter instanceof HistoryAdapter) {
            ((HistoryAdapter) adapter).setIncognitoMode(mode);
        }
    }

    /**
     * Sets items (in the form of SuggestItem) for the HistoryViewNoTitle.
     *
     * @param items list of SuggestItem.
     */
    public void setItems(List<SuggestItem> items) {
        // Only passes the items to the adapter; the views change when the adapter notifies its
        // observer.
        if (adapter instanceof HistoryAdapter) {
            ((HistoryAdapter) adapter).setItems(items);
        }
    }

    public void setOnActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnEditStateChangedListener(EditStateListener editStateListener) {
        this.editStateListener = editStateListener;
    }

    /**
     * Listener that will be called when the edit state is changed.
     */
    public interface EditStateListener {
        /**
         * Called when the edit state changes.
         *
         * @param editing true if now it's in edit state, otherwise false.
         */
        void onEditStateChanged(boolean editing);
    }

    /**
     * Click event listener for history suggestion item.
     */
    public interface ItemClickListener {
        /**
         * Called when an item is clicked.
         *
         * @param position position of the clicked item.
         */
        void onItemClick(int position);
    }

    /**
     * Listener that will be called when actions are selected.
     */
    public interface ActionListener {

        /**
         * Called when a query suggestion is selected.
         */
        void onQuerySelected(String query, String url, String title);

        /**
         * Called when a suggestion item is deleted: tapped while the history is in edit state.
         *
         * @param suggestion the deleted suggestion.
         */
        void onItemDeleted(Object suggestion);

        /**
         * Called when the user clicked the clear item.
         */
        void onClearClicked();
    }

    /**
     * Every change rebuilds all children through populateViews; invalidation does nothing beyond
     * the default.
     */
    class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            populateViews();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }
}
