/*
 * A RelativeLayout that stacks a full-size ViewPager with an indicator bar pinned to its bottom.
 * Page events from the pager move the bar's highlighted point, switch the background colour while
 * a scroll is in progress, and are passed on to an optional outside listener. The bar draws one
 * point per page and, under the search indicator theme, also shows a clickable image that reaches
 * the IndicatedViewPagerListener. Edit mode hides the bar and keeps the pager out of touch
 * handling, and the pager can claim or refuse horizontal swipes that begin over two registered
 * views.
 */
package miui.globalbrowser.homepage.view.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import miui.globalbrowser.common.util.DisplayUtils;
import miui.globalbrowser.common.util.RtlUtils;
import miui.globalbrowser.common_business.settings.theme.ThemeManager;
import miui.globalbrowser.common_business.utils.ThemeUtils;
import miui.globalbrowser.homepage.R;

public class IndicatedViewPager extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private IndicatorBar indicatorBar;
    /**
     * When true the bar is invisible, this layout declines to intercept, and the pager neither
     * intercepts nor handles touches.
     */
    private boolean inEditMode = false;
    /**
     * Chooses between the dark and light colours in updateBackground; set from ThemeManager in
     * initViews and later by setNightMode.
     */
    private boolean nightMode;
    /**
     * Colours painted behind the pager while it scrolls, loaded in initViews from either the
     * divider colours or the homepage colours.
     */
    private int lightBgColor = 0;
    private int darkBgColor = 0;
    /**
     * Outside listener that receives the selected, scrolled and scroll-state events handled below.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private IndicatedViewPagerListener listener;
    private boolean clickEnabled = true;
    private InnerViewPager viewPager;
    /**
     * Set on the first dispatchDraw so onFirstDraw is sent once per instance; it is never cleared
     * and plays no part in the area check, which uses the pager's own flag.
     */
    private boolean needCheckArea = false;
    /**
     * Tracks the bar's visibility from setIndicatorVisible; while false the pager never intercepts
     * touches.
     */
    private boolean visible = true;

    public IndicatedViewPager(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The bar's point count is not taken from the adapter; callers set it separately with
     * setItemCount.
     */
    public void setAdapter(PagerAdapter adapter) {
        this.viewPager.setAdapter(adapter);
    }

    public void setIndicatorBarBackground(Drawable drawable) {
        this.indicatorBar.setBackground(drawable);
    }

    public Drawable getIndicatorBarBackground() {
        return this.indicatorBar.getBackground();
    }

    public void setItemCount(int count) {
        this.indicatorBar.setPageCount(count);
    }

    public void setClickEnable(boolean enable) {
        this.clickEnabled = enable;
    }

    /**
     * Only the bar's drawables are reloaded here; the stored flag affects the background at the
     * next updateBackground call.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        this.indicatorBar.applyTheme(nightMode);
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, unlike setIndicatorVisible, which uses GONE.
     */
    public void setInEditMode(boolean editMode) {
        this.inEditMode = editMode;
        if (this.inEditMode) {
            this.indicatorBar.setVisibility(View.INVISIBLE);
        } else {
            this.indicatorBar.setVisibility(View.VISIBLE);
        }
    }

    private void initViews(Context context) {
        this.viewPager = new InnerViewPager(context);
        this.viewPager.a(this);
        this.viewPager.setId(R.id.view_pager_id);
        // -1 is MATCH_PARENT, so the pager fills the whole layout and the bar, added after it, is
        // drawn over its bottom strip.
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        addView(this.viewPager, layoutParams);
        int barId = R.id.view_pager_bar_id;
        int dimensionPixelOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.indicator_bar_height);
        this.indicatorBar = new IndicatorBar(context);
        this.indicatorBar.setId(barId);
        this.indicatorBar.setBackgroundColor(0);
        layoutParams = new RelativeLayout.LayoutParams(-1, dimensionPixelOffset);
        // Rule 12 is ALIGN_PARENT_BOTTOM, pinning the bar to the bottom edge at the height from
        // indicator_bar_height.
        layoutParams.addRule(12);
        addView(this.indicatorBar, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(12);
        layoutParams.addRule(14);
        layoutParams.bottomMargin = (int) DisplayUtils.dpToPx(8.0f);
        // The night flag is read here and applied by setNightMode at the end, once the bar exists.
        this.nightMode = ThemeManager.getInstance().isNightMode();
        Resources resources = context.getResources();
        // The divider colours replace the plain homepage colours when the theme asks for a divider
        // background.
        if (ThemeUtils.useDividerBackground()) {
            this.lightBgColor = resources.getColor(R.color.homepage_divider_bg_color);
            this.darkBgColor = resources.getColor(R.color.homepage_divider_bg_color_night);
        } else {
            this.lightBgColor = resources.getColor(R.color.homepage_bg_color);
            this.darkBgColor = resources.getColor(R.color.homepage_bg_color_night);
        }
        setNightMode(this.nightMode);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setIndicatedViewPagerListener(IndicatedViewPagerListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    private void notifyIndicatorClicked() {
        if (this.listener != null) {
            this.listener.onIndicatorClick();
        }
    }

    public void setCurrentItem(int i) {
        setCurrentItemInternal(i, false);
    }

    /**
     * setCurrentItem always passes false, jumping straight to the page; callers can pass true here
     * for an animated move.
     */
    public void setCurrentItemInternal(int i, boolean smoothScroll) {
        this.viewPager.setCurrentItem(i, smoothScroll);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change resyncs the bar; a height-only change leaves it as is.
        if (w != oldw && this.indicatorBar != null) {
            updateIndicatorPosition();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns 0 when the bar is missing, and also before the first measure pass has set its
     * height.
     */
    public int getIndicatorBarHeight() {
        return this.indicatorBar == null ? 0 : this.indicatorBar.getMeasuredHeight();
    }

    /**
     * Copies the pager's current item into the bar, skipping when there is no adapter or it has no
     * pages; with 3 pages and current item 2, the third point is highlighted.
     */
    private void updateIndicatorPosition() {
        int count;
        PagerAdapter adapter = this.viewPager.getAdapter();
        if (adapter == null) {
            count = 0;
        } else {
            count = adapter.getCount();
        }
        if (count != 0) {
            int currentItem = this.viewPager.getCurrentItem();
            this.indicatorBar.setCurrentPage(currentItem);
        }
    }

    @Override
    public void onPageSelected(int i) {
        // The outside listener hears the selection before the bar moves its highlighted point.
        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageSelected(i);
        }
        this.indicatorBar.setCurrentPage(i);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void updateBackground(boolean scrolling) {
        // With the search indicator theme on, the background is left as it is.
        if (ThemeUtils.isSearchIndicatorEnabled()) {
            return;
        }
        if (scrolling) {
            // A scroll paints the night or day colour; at rest the background is removed.
            setBackgroundColor(this.nightMode ? this.darkBgColor : this.lightBgColor);
        } else {
            setBackground(null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // States 1 and 2 are ViewPager's dragging and settling, 0 is idle, so the colour shows
        // from the first drag until the page comes to rest.
        if (i == 1 || i == 2) {
            updateBackground(true);
        } else if (i == 0) {
            updateBackground(false);
        }
        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrollStateChanged(i);
        }
    }

    public int getCurrentItem() {
        return this.viewPager.getCurrentItem();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In edit mode interception is disallowed along the pager's parent chain and this layout
        // declines the event; otherwise the flag is cleared and normal interception applies.
        if (this.inEditMode) {
            this.viewPager.requestDisallowInterceptTouchEvent(true);
            return false;
        }
        this.viewPager.requestDisallowInterceptTouchEvent(false);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * A horizontal swipe that starts inside this view is taken by the pager once it passes the
     * check in InnerViewPager.
     */
    public void setEnableChangePageArea(View view) {
        this.viewPager.setLeftArea(view);
    }

    /**
     * A horizontal swipe that starts inside this view is refused by the pager, leaving it to the
     * children.
     */
    public void setDisableChangePageArea(View view) {
        this.viewPager.setRightArea(view);
    }

    public void setNeedCheckArea(boolean needCheck) {
        // Without this flag set on the pager, both registered areas are ignored.
        this.viewPager.areaCheckEnabled = needCheck;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Marks both children so the next layout pass lays them out again even if their size is
        // unchanged.
        this.viewPager.forceLayout();
        this.indicatorBar.forceLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Notify the listener only once, on the first draw
        if (!this.needCheckArea) {
            this.needCheckArea = true;
            if (this.listener != null) {
                this.listener.onFirstDraw();
            }
        }
    }

    public void setIndicatorVisible(boolean isVisible) {
        if (isVisible != this.visible) {
            this.visible = isVisible;
            // GONE removes the bar from layout; the same flag also stops the pager from
            // intercepting.
            this.indicatorBar.setVisibility(this.visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draws the page points centred in its bounds and, under the search indicator theme, lays out
     * a clickable image near the end edge.
     */
    private class IndicatorBar extends ViewGroup implements OnClickListener {
        private ImageView imageView;
        /**
         * Set from isSearchIndicatorEnabled, not from night mode; decides whether the image view
         * is created at all.
         */
        private final boolean isNight;
        /**
         * Drawable resource ids, -1 until applyTheme runs; the outer initViews calls it through
         * setNightMode right after construction.
         */
        private int selectedRes;
        private int normalRes;
        /**
         * Point size overrides; 0 or less falls back to the selected drawable's intrinsic size.
         */
        private int customHeight;
        private int customWidth;
        /**
         * Starts at 1, so no points are drawn until a count above 1 is set.
         */
        private int pageCount;
        private int currentPage;
        private Drawable selectedDrawable;
        private Drawable normalDrawable;
        /**
         * Distance of the image from the side edge; stays 0 when there is no image.
         */
        private int padding;
        /**
         * Pixel step added to the translation for each point.
         */
        private int pointSpacing;

        public IndicatorBar(Context context) {
            super(context);
            this.isNight = ThemeUtils.isSearchIndicatorEnabled();
            this.selectedRes = -1;
            this.normalRes = -1;
            this.customHeight = 0;
            this.customWidth = 0;
            this.pageCount = 1;
            this.currentPage = 0;
            this.selectedDrawable = null;
            this.normalDrawable = null;
            this.padding = 0;
            this.pointSpacing = 20;
            initImage(context);
        }

        private void initImage(Context context) {
            if (this.isNight) {
                this.imageView = new ImageView(context);
                this.imageView.setOnClickListener(this);
                addView(this.imageView);
                this.padding = context.getResources().getDimensionPixelSize(R.dimen.homepage_padding);
            }
        }

        public void setImageRes(int res) {
            // Has no effect when the image view was not created.
            if (this.imageView != null) {
                this.imageView.setImageResource(res);
            }
        }

        private Drawable getSelectedDrawable() {
            if (this.selectedDrawable == null) {
                this.selectedDrawable = getContext().getResources().getDrawable(this.selectedRes);
            }
            return this.selectedDrawable;
        }

        /**
         * Loads both point drawables right away so the lazy getters never hand out a drawable from
         * the previous theme, then schedules a redraw, which postInvalidate allows from any
         * thread.
         */
        public void applyTheme(boolean nightMode) {
            if (nightMode) {
                this.selectedRes = R.drawable.homepage_point_s_night;
                this.normalRes = R.drawable.homepage_point_n_night;
            } else {
                this.selectedRes = R.drawable.homepage_point_s;
                this.normalRes = R.drawable.homepage_point_n;
            }
            setImageRes(nightMode ? R.drawable.homepage_indicate_bar_search_night : R.drawable.homepage_indicate_bar_search);
            this.selectedDrawable = getContext().getResources().getDrawable(this.selectedRes);
            this.normalDrawable = getContext().getResources().getDrawable(this.normalRes);
            postInvalidate();
        }

        private Drawable getNormalDrawable() {
            if (this.normalDrawable == null) {
                this.normalDrawable = getContext().getResources().getDrawable(this.normalRes);
            }
            return this.normalDrawable;
        }

        public void setPageCount(int i) {
            // A new count triggers a relayout and redraw; the same count does nothing.
            if (this.pageCount != i) {
                this.pageCount = i;
                requestLayout();
                postInvalidate();
            }
        }

        public void setCurrentPage(int i) {
            // A new page triggers a relayout and redraw; the same page does nothing.
            if (this.currentPage != i) {
                this.currentPage = i;
                requestLayout();
                postInvalidate();
            }
        }

        private int getPointWidth() {
            return this.customWidth <= 0 ? getSelectedDrawable().getIntrinsicWidth() : this.customWidth;
        }

        private int getPointHeight() {
            return this.customHeight <= 0 ? getSelectedDrawable().getIntrinsicHeight() : this.customHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full size given by the parent whatever the spec mode.
            int specSize = MeasureSpec.getSize(widthMeasureSpec);
            int specSize2 = MeasureSpec.getSize(heightMeasureSpec);
            if (this.imageView != null) {
                // Spec 0 is UNSPECIFIED with size 0, so the image reports its natural size.
                this.imageView.measure(0, 0);
            }
            setMeasuredDimension(specSize, specSize2);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centres the image vertically, padding pixels from the end: the left edge in RTL, the
            // right edge otherwise. For a 1080-wide, 48-high bar with padding 32 and a 40x40 image
            // in LTR, it spans x 1008 to 1048 and y 4 to 44.
            if (this.imageView != null) {
                int width = getWidth() - this.padding;
                if (RtlUtils.isRtl()) {
                    this.imageView.layout(this.padding, (getHeight() - this.imageView.getMeasuredHeight()) >> 1, this.padding + this.imageView.getMeasuredWidth(),
                            (getHeight() + this.imageView.getMeasuredHeight()) >> 1);
                } else {
                    this.imageView.layout(width - this.imageView.getMeasuredWidth(), (getHeight() - this.imageView.getMeasuredHeight()) >> 1, width,
                            (getHeight() + this.imageView.getMeasuredHeight()) >> 1);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A count of 0 or 1 draws nothing.
            if (this.pageCount > 1) {
                Drawable drawable;
                // Example: 3 pages, 10-pixel points, spacing 20, width 1080 gives total 2*20 +
                // 3*10 = 70 and start (1080 - 70) >> 1 = 505.
                int totalWidth = ((this.pageCount - 1) * this.pointSpacing) + (this.pageCount * getPointWidth());
                int startX = (getWidth() - totalWidth) >> 1;
                int top = (getHeight() - getPointHeight()) >> 1;
                int left;
                int x = startX;
                int index = 0;
                while (index < this.pageCount) {
                    // The point's own offset (width times index) plus the translation (spacing
                    // times index) puts point i at start + i*(width + spacing): 505, 535 and 565
                    // in the example, the last ending at 575.
                    left = getPointWidth() * index;
                    drawable = getPointDrawable(index);
                    // save and restore keep each translation from adding to the next.
                    canvas.save();
                    canvas.translate((float) x, (float) top);
                    drawable.setBounds(left, 0, getPointWidth() + left, getPointHeight());
                    drawable.draw(canvas);
                    canvas.restore();
                    index++;
                    x += this.pointSpacing;
                }
            }
        }

        private Drawable getPointDrawable(int index) {
            if (index == this.currentPage) {
                return getSelectedDrawable();
            }
            return getNormalDrawable();
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View view) {
            // The tracking helper records every click first; only clicks on the image reach the
            // outer listener.
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            if (view == this.imageView) {
                IndicatedViewPager.this.notifyIndicatorClicked();
            }
        }
    }

    /**
     * onFirstDraw is sent once, after the first dispatchDraw; onIndicatorClick is sent when the
     * bar's image is clicked.
     */
    public interface IndicatedViewPagerListener {
        void onFirstDraw();

        void onIndicatorClick();
    }

    /**
     * ViewPager that stays out of touch handling in edit mode, treats IllegalArgumentException
     * from the base class as a refusal, and lets swipes over the registered areas be forced on or
     * off.
     */
    private class InnerViewPager extends ViewPager {
        private View leftArea;
        private View rightArea;
        private boolean areaCheckEnabled;
        /**
         * Decision for the current gesture: null defers to ViewPager, true intercepts, false
         * refuses; cleared on each down, up and cancel.
         */
        private Boolean forceIntercept;
        /**
         * Minimum movement in pixels before a drag counts, from the platform configuration.
         */
        private float touchSlop;
        /**
         * Raw screen coordinates of the down event, matched against the screen positions used in
         * isPointInView.
         */
        float downRawX;
        float downRawY;

        public InnerViewPager(Context context) {
            super(context);
            this.touchSlop = (float) ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // While the bar is hidden or edit mode is on, the pager never intercepts.
            if (!IndicatedViewPager.this.inEditMode && IndicatedViewPager.this.visible) {
                // Actions 0, 1, 2 and 3 are MotionEvent DOWN, UP, MOVE and CANCEL.
                switch (ev.getAction()) {
                    case 0:
                        // A touch starting in a registered area decides whether a horizontal swipe is intercepted
                        this.forceIntercept = null;
                        if (!this.areaCheckEnabled) {
                            break;
                        }
                        this.downRawX = ev.getRawX();
                        this.downRawY = ev.getRawY();
                        if (this.rightArea != null && isPointInView(this.rightArea, (int) this.downRawX, (int) this.downRawY)) {
                            this.forceIntercept = Boolean.valueOf(false);
                        }
                        // The left area is checked second, so a point inside both areas forces
                        // interception.
                        if (this.leftArea != null && isPointInView(this.leftArea, (int) this.downRawX, (int) this.downRawY)) {
                            this.forceIntercept = Boolean.valueOf(true);
                        }
                        break;
                    case 1:
                    case 3:
                        this.forceIntercept = null;
                        break;
                    case 2:
                        if (this.forceIntercept != null && this.areaCheckEnabled) {
                            float abs = Math.abs(ev.getRawX() - this.downRawX);
                            float abs2 = Math.abs(ev.getRawY() - this.downRawY);
                            // Horizontal movement must exceed the slop and be more than twice the
                            // vertical; with slop 16, dx 30 and dy 10 qualifies, while dx 30 and
                            // dy 20 falls through to ViewPager.
                            if (abs > this.touchSlop && abs * 0.5f > abs2) {
                                return this.forceIntercept.booleanValue();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Exceptions from the base class are printed and treated as not intercepting.
                try {
                    return super.onInterceptTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (IndicatedViewPager.this.inEditMode) {
                return false;
            }
            try {
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Bounds are inclusive on every side and use the measured size from the view's screen
         * position; a 100x50 view at (200,300) contains raw points x 200 to 300 and y 300 to 350.
         */
        private boolean isPointInView(View view, int x, int y) {
            if (view == null) {
                return false;
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int measuredWidth = view.getMeasuredWidth() + left;
            int measuredHeight = view.getMeasuredHeight() + top;
            if (y < top || y > measuredHeight || x < left || x > measuredWidth) {
                return false;
            }
            return true;
        }

        public void setLeftArea(View view) {
            this.leftArea = view;
        }

        public void setRightArea(View view) {
            this.rightArea = view;
        }
    }
}
