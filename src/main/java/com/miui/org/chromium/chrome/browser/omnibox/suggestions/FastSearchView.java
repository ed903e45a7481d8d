/*
 * Shows a row of site icons taken from the fast-search data provider, each one tappable, with a
 * divider line drawn along the bottom. setUp runs from the base constructor: it inflates the
 * layout, registers a proxy of this view as a provider listener, and fills the row from the
 * provider's items or, if those are empty, its default items. Later load callbacks rebuild the
 * row. Each icon carries its item as a tag, and a tap hands the icon view to the click listener.
 * Night mode recolours the divider and text children and dims the icons.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.miui.org.chromium.chrome.browser.fastsearch.FastSearchDataProvider;
import miui.globalbrowser.common_business.intent.ProxyUtils;

/**
 * A simple view contains fast search site links.
 *
 */
public class FastSearchView extends BaseSuggestionView implements
        FastSearchDataProvider.Listener {

    /**
     * The container's first child is kept across rebuilds, and icon cells are appended after it.
     */
    private LinearLayout container;
    private FastSearchClickListener clickListener;
    /**
     * Created in this class's constructor, which runs after setUp has already run from the base
     * constructor, so setUp must not use the paint.
     */
    private Paint paint;
    // Stroke width of the divider line drawn at the bottom.
    private float strokeWidth = 2;

    public FastSearchView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * The line sits strokeWidth pixels above the bottom edge and spans the full width; with the
     * default width 2 it is drawn at y = height - 2.
     */
    private void drawDivider(Canvas canvas) {
        canvas.drawLine(0, getHeight() - strokeWidth, getWidth(), getHeight() - strokeWidth, paint);
    }

    /**
     * Returns true for an empty list as well; a single cached bitmap among the items is enough to
     * return false.
     */
    private boolean noBitmapsCached(List<FastSearchDataProvider.FastSearchItem> items) {
        for (FastSearchDataProvider.FastSearchItem item : items) {
            if (FastSearchDataProvider.getInstance(context).getBitmap(item.icon) != null) {
                return false;
            }
        }
        return true;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onFastSearchLoadComplete(List<FastSearchDataProvider.FastSearchItem> suggestItems) {
        // Returns without hiding the view, so an empty or fully uncached result leaves the current
        // icons in place.
        if (suggestItems.isEmpty() || noBitmapsCached(suggestItems)) return;
        setVisibility(VISIBLE);

        int childNum = container.getChildCount();
        if (childNum > 1) { // keep the first child.
            // Removes children from the end down to index 1; with 5 children, indices 4, 3, 2 and
            // 1 go, leaving index 0.
            for (int i = childNum; i > 1; i--) {
                container.removeView(container.getChildAt(i - 1));
            }
        }
        final int width = getResources().getDimensionPixelSize(2131165476);
        for (final FastSearchDataProvider.FastSearchItem sg : suggestItems) {
            Bitmap bitmap = FastSearchDataProvider.getInstance(context).getBitmap(sg.icon);
            // Items without a cached bitmap get no cell, so the row can show fewer icons than
            // there are items.
            if (bitmap == null) continue;
            FrameLayout item = (FrameLayout) View.inflate(context, 2131493186, null);
            final ImageView icon = (ImageView) item.findViewById(2131296661);
            icon.setImageBitmap(bitmap);
            // The listener receives only the icon view, so the tag is how it finds which site was
            // tapped.
            icon.setTag(sg);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onFastSearchClick(icon);
                    }
                }
            });
            // Every cell is a square of the same dimension.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            container.addView(item, params);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the divider lies on top of them.
        drawDivider(canvas);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        paint.setColor(getResources().getColor(this.nightMode ?
                2131100096 : 2131100095));
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view == null) return;
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(context.getResources().getColor(nightMode ?
                        2131100100 : 2131100383));
            } else if (view instanceof FrameLayout) {
                // Only the first child of each cell is dimmed: alpha 75 of 255 in night mode,
                // fully opaque otherwise.
                View child = ((FrameLayout) view).getChildAt(0);
                if (child != null && (child instanceof ImageView)) {
                    ((ImageView) child).setImageAlpha(nightMode ? 75 : 255);
                }
            }
        }
    }

    @Override
    protected void setUp() {
        View v = View.inflate(context, 2131493185, this);
        container = (LinearLayout) v.findViewById(2131296662);
        FastSearchDataProvider.getInstance(context).registerListener(ProxyUtils.createProxy(this));
        // Registration comes before initialization, so a load completion reported during
        // initialization can reach this view.
        FastSearchDataProvider.getInstance(context).initFastSearchOnMainThread();
        List<FastSearchDataProvider.FastSearchItem> items = FastSearchDataProvider.getInstance(context).getItems();
        // Fall back to the other site list when the first one is empty.
        if (items == null || items.isEmpty()) {
            items = FastSearchDataProvider.getInstance(context).getDefaultItems();
        }
        if (items != null && !items.isEmpty()) {
            // The view is shown only when some site list is non-empty. onSuggestionsUpdated may
            // (onFastSearchLoadComplete) still add no icons if none are cached.
            setVisibility(View.VISIBLE);
            onFastSearchLoadComplete(items);
        } else {
            // Hidden when both lists are null or empty.
            setVisibility(View.GONE);
        }
    }

    /**
     * May be left null; taps are then ignored.
     */
    public void setOnFastSearchClickListener(FastSearchClickListener listener) {
        clickListener = listener;
    }

    public interface FastSearchClickListener {
        void onFastSearchClick(View view);
    }
}
