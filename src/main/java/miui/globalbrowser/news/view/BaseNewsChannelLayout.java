/*
 * Turns a ViewPager's pages into a horizontally scrolling row of tabs, with an indicator under the
 * selected tab and subclasses supplying each tab view and per-tab updates. setupWithViewPager
 * stores the shared data, makes the inner PageChangeListener the pager's listener and then calls
 * populateTabs, which builds each tab through createTab and addTab. Pager scroll events update
 * currentPosition and pageOffset, scroll the strip and trigger a redraw. dispatchDraw then paints
 * an underline, dividers and an indicator that slides between the current and next tab. After each
 * layout, and once a touch fling has settled, every TabView is told whether it overlaps the
 * visible area. Night-mode changes arrive through ObserverManager while the view is attached and
 * restyle backgrounds and text.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.news.R;

/**
 * 滑动标签栏
 */
public abstract class BaseNewsChannelLayout<T> extends HorizontalScrollView implements NightModeListener {

    /**
     * Receives the pager callbacks that PageChangeListener forwards after the strip has handled
     * them, plus tab clicks.
     */
    public interface TabChangeListener {

        /**
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see ViewPager#SCROLL_STATE_IDLE
         * @see ViewPager#SCROLL_STATE_DRAGGING
         * @see ViewPager#SCROLL_STATE_SETTLING
         */
        void onPageScrollStateChanged(int state);

        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position Position index of the first page currently being displayed.
         *                 Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position Position index of the new selected page.
         */
        void onPageSelected(int position);

        /**
         * Called from a tab's click handler with that tab's index, before the pager is moved to
         * that page.
         */
        void onTabClicked(int currentPosition);
    }

    /**
     * 标签状态监听回调
     */
    public interface ScrollIdleListener {
        /**
         * Fired by scrollIdleCheck once the strip has gone a full 100 ms check interval without
         * any scroll change after the finger lifts.
         */
        void onScrollIdle();
    }

    /**
     * Only tab roots that implement this interface get text styling, indicator padding and
     * on-screen visibility updates; any other child gets only its background and updateTabView.
     */
    public interface TabView {

        /**
         * Return the tab's root view
         */
        View getCustomView();

        /**
         * 当首尾时返回为非零
         **/
        int getLineReferPaddingLeft();

        /**
         * 当首尾时返回为非零
         **/
        int getLineReferPaddingRight();

        TextView getTextView();

        /**
         * Called by updateTabVisibility with true when any horizontal part of the tab lies within
         * the currently scrolled-in area.
         */
        void setVisibleOnScreen(boolean visibleOnScreen);
    }

    /**
     * The constructor reads these by index, so index 0 must stay textSize and index 1 textColor.
     */
    private static final int[] TEXT_ATTRS = new int[] {
            android.R.attr.textSize,
            android.R.attr.textColor
    };
    private ScrollIdleListener scrollIdleListener;
    /**
     * Any non-zero value selects the rounded style, which draws beneath the tabs and moves the
     * background from the tab container onto this view.
     */
    private int indicatorStyle = 0; // 0代表长方形 1椭圆形
    private int textSizeState = 0; // 选中状态的变化，0代表不变，1代表变化
    protected int textColorState = 0; // // 选中状态的变化，0代表不变，1代表变化

    /**
     * Both instances are reused for every tab; the expanded one has width 0 and weight 1, so with
     * shouldExpand the tabs split the container width equally.
     */
    private LinearLayout.LayoutParams defaultTabLayoutParams;
    private LinearLayout.LayoutParams expandedTabLayoutParams;

    /**
     * A single instance is kept so that setupWithViewPager can remove it and add it again without
     * stacking duplicate listeners.
     */
    private final BaseNewsChannelLayout<T>.PageChangeListener pageChangeListener = new PageChangeListener();

    /**
     * Turns pager events into strip scrolling, indicator movement and tab restyling, then passes
     * each event on to tabChangeListener.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // When the pager settles, the strip snaps to the current item with no offset,
            // replacing the fractional position left by the last onPageScrolled.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(viewPager.getCurrentItem(), 0);
            }

            if (tabChangeListener != null) {
                tabChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Both fields feed the indicator interpolation in drawIndicator, which the invalidate
            // below triggers.
            currentPosition = position;
            pageOffset = positionOffset;

            if (tabChangeListener != null) {
                tabChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            try {
                // The offset is the fraction of the current tab's width, so positionOffset 0.5 on
                // a 200 px tab scrolls 100 px past its left edge; a position with no tab child
                // fails with an exception that is caught here.
                scrollToTab(position, (int)(positionOffset * tabContainer.getChildAt(position).getWidth()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {

            // The subclass learns of the selection before restyling, so data it updates is already
            // current when updateTabView runs.
            onItemSelected(data, position);

            updateTabStyles();
            updateTabVisibility();
            if (tabChangeListener != null) {
                tabChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Tab child widths captured in onLayout; updateTabVisibility adds them up to find tab
     * positions, and needsTabRebuild compares their count with tabCount.
     */
    private List<Integer> tabWidths;

    /**
     * Saves and restores only the indicator position.
     */
    static class SavedState extends BaseSavedState {
        int position;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            position = in.readInt();
        }
    }

    private TabChangeListener tabChangeListener;

    private LinearLayout tabContainer;
    private ViewPager viewPager;
    private int tabCount;
    /**
     * Opaque subclass data passed unchanged to onItemSelected, createTab and updateTabView.
     */
    private T data;

    /**
     * Index of the tab the indicator starts from; pageOffset is the fraction, from 0 up to but not
     * including 1, of the way toward the next tab.
     */
    private int currentPosition = 0;
    private float pageOffset = 0;

    private int indicatorColor = 0xFF666666;
    private int indicatorNightColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private boolean shouldExpand = false;
    private boolean textAllCaps = false;
    /**
     * Given in dp and converted to pixels in the constructor; scrollToTab subtracts it so a
     * selected tab, other than the first, stays this far from the left edge.
     */
    private int scrollOffset = 52;

    private int indicatorHeight = 8;
    private int underlineHeight = 2;
    private int dividerPadding = 12;
    private int tabPaddingLeftRight = 12;
    private int dividerWidth = 1;

    private int indicatorLinePaddingLeftRight = 0;

    private int textSize = 12;
    private int textSelectedSize = 13;
    private int textColor = 0xFF555555;
    private int textSelectedColor = 0xFFFFFFFF;
    private int textDefaultColor;
    private int textSelectedNightColor;
    private int textDefaultNightColor;

    private Paint underlinePaint;
    private Paint dividerPaint;
    private Paint indicatorPaint;

    private int lastScrollX = 0; // 记录上次停止滑动的ScrollX
    private boolean scrolling; // 是否正在滑动

    public BaseNewsChannelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseNewsChannelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Defaults are converted to pixels before the XML attributes are read, so an attribute
        // given in the layout replaces the converted default; for example, an indicatorHeight of 8
        // dp at density 2.0 becomes 16 px.
        scrollOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
        indicatorHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
        underlineHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
        dividerPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerPadding, dm);
        tabPaddingLeftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPaddingLeftRight, dm);
        dividerWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerWidth, dm);
        textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, dm);
        textSelectedSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSelectedSize, dm);
        indicatorLinePaddingLeftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                indicatorLinePaddingLeftRight, dm);
        paddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, dm);

        // get system attrs (android:textSize and android:textColor)

        TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);

        // Indices 0 and 1 follow the order of TEXT_ATTRS.
        textSize = a.getDimensionPixelSize(0, textSize);
        textColor = a.getColor(1, textColor);

        a.recycle();

        // get custom attrs

        a = context.obtainStyledAttributes(attrs, R.styleable.custom_news);

        indicatorColor = a.getColor(R.styleable.custom_news_indicatorColor, indicatorColor);
        indicatorNightColor = a.getColor(R.styleable.custom_news_indicatorNightColor, indicatorNightColor);
        underlineColor = a.getColor(R.styleable.custom_news_underlineColor, underlineColor);
        dividerColor = a.getColor(R.styleable.custom_news_dividerColor, dividerColor);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.custom_news_indicatorHeight, indicatorHeight);
        underlineHeight = a.getDimensionPixelSize(R.styleable.custom_news_underlineHeight, underlineHeight);
        dividerPadding = a.getDimensionPixelSize(R.styleable.custom_news_dividerPadding, dividerPadding);
        tabPaddingLeftRight = a.getDimensionPixelSize(R.styleable.custom_news_tabPaddingLeftRight, tabPaddingLeftRight);
        shouldExpand = a.getBoolean(R.styleable.custom_news_shouldExpand, shouldExpand);
        scrollOffset = a.getDimensionPixelSize(R.styleable.custom_news_scrollOffset, scrollOffset);
        textAllCaps = a.getBoolean(R.styleable.custom_news_txtAllCaps, textAllCaps);

        indicatorLinePaddingLeftRight = a.getDimensionPixelSize(R.styleable.custom_news_indicatorLinePaddingLeftRight, indicatorLinePaddingLeftRight);
        textSelectedSize = a.getDimensionPixelSize(R.styleable.custom_news_textSelectedSize, textSelectedSize);
        textSelectedColor = a.getColor(R.styleable.custom_news_textSelectedColor, textSelectedColor);

        // These three colors have no field initializer, so if the attribute is absent they stay 0.
        textDefaultColor = a.getColor(R.styleable.custom_news_textDefaultColor, textDefaultColor);

        textSelectedNightColor = a.getColor(R.styleable.custom_news_textSelectedNightColor, textSelectedNightColor);
        textDefaultNightColor = a.getColor(R.styleable.custom_news_textDefaultNightColor, textDefaultNightColor);

        indicatorStyle = a.getInt(R.styleable.custom_news_indicatorStyle, indicatorStyle);
        textSizeState = a.getInt(R.styleable.custom_news_textSelectedSizeState, textSizeState);
        textColorState = a.getInt(R.styleable.custom_news_textSelectedColorState, textColorState);
        paddingLeft = a.getDimensionPixelSize(R.styleable.custom_news_paddingLeft, paddingLeft);


        a.recycle();

        underlinePaint = new Paint();
        underlinePaint.setAntiAlias(true);
        underlinePaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dividerWidth);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);

        // Tab roots fill the strip's height; their width is either their content width or an equal
        // share, depending on shouldExpand.
        defaultTabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // The container is the scroll view's single direct child and holds every tab root in
        // order, so a child index is a page index.
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The same left padding is subtracted again in scrollToTab so that the first tab scrolls
        // to 0.
        tabContainer.setPadding(paddingLeft, 0, 0, 0);
        tabContainer.setBackgroundResource(NightModeManager.getInstance().isNightMode() ? R.color.news_flow_background_night : R.color.white);
        addView(tabContainer);
        tabWidths = new ArrayList<Integer>();
        // The current mode is applied at construction because the listener is only registered once
        // the view is attached.
        onNightModeChanged(NightModeManager.getInstance().isNightMode());
    }

    private int paddingLeft = 0;

    /**
     * Counts the tab views already built, whereas tabCount is the adapter count; populateTabs
     * compares the two to decide whether to rebuild.
     */
    private int getTabCount() {
        return tabContainer == null ? 0 : tabContainer.getChildCount();
    }

    /**
     * The last scroll target, used to skip scrollTo when the target has not changed.
     */
    private int lastScrollTo = 0;

    /**
     * Target is the tab's left edge plus the in-page offset, minus the container padding and
     * scrollOffset; with paddingLeft 0, scrollOffset 100, a tab at left 400 and offset 50 gives
     * 350. Tab 0 with offset 0 keeps the full value, so the strip goes back to its start.
     */
    private void scrollToTab(int tabPosition, int positionOffset) {
        if (tabCount == 0
                || tabContainer.getChildAt(tabPosition) == null) {
            return;
        }

        int newScrollX = tabContainer.getChildAt(tabPosition).getLeft() + positionOffset - paddingLeft;
        if (tabPosition > 0 || positionOffset > 0) {
            newScrollX -= scrollOffset;
        }

        // A target of 0 is always reissued, even when it is the same as the last target.
        if (newScrollX != lastScrollTo || newScrollX == 0) {
            lastScrollTo = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    /**
     * Paints, in this order, the full-width underline, a divider after every tab except the last,
     * and the indicator for currentPosition.
     */
    private void drawIndicator(Canvas canvas) {
        final int height = getHeight();

        // 底层线条
        underlinePaint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabContainer.getWidth(), height, underlinePaint);

        // 分割符
        dividerPaint.setColor(dividerColor);
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }

        // 渐变线条
        int color = nightMode ? indicatorNightColor : indicatorColor;
        indicatorPaint.setColor(color);

        View currentTab = tabContainer.getChildAt(currentPosition);

        int paddingLeft = 0;
        int paddingRight = 0;
        if (currentTab instanceof TabView) {
            paddingLeft = ((TabView) currentTab).getLineReferPaddingLeft();
            paddingRight = ((TabView) currentTab).getLineReferPaddingRight();
        }

        // Both paddings are added, so a positive right padding stretches the line past the tab's
        // right edge.
        float lineLeft = currentTab.getLeft() + paddingLeft;
        float lineRight = currentTab.getRight() + paddingRight;

        // The line moves linearly toward the next tab; with the current tab at 100–200, the next
        // at 200–320 and pageOffset 0.25, left = 0.25·200 + 0.75·100 = 125 and right = 0.25·320 +
        // 0.75·200 = 230.
        if (pageOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabContainer.getChildAt(currentPosition + 1);
            // If the next tab is not a RedDotTab, the paddings read from the current tab carry
            // over to it.
            if (nextTab instanceof RedDotTab) {
                paddingLeft = ((TabView) nextTab).getLineReferPaddingLeft();
                paddingRight = ((TabView) nextTab).getLineReferPaddingRight();
            }
            final float nextTabLeft = nextTab.getLeft() + paddingLeft;
            final float nextTabRight = nextTab.getRight() + paddingRight;

            lineLeft = (pageOffset * nextTabLeft + (1f - pageOffset) * lineLeft);
            lineRight = (pageOffset * nextTabRight + (1f - pageOffset) * lineRight);
        }

        // Style 0 is a bar of indicatorHeight at the bottom, inset on each side by
        // indicatorLinePaddingLeftRight. Any other style is a pill inset 10 px on every side, with
        // x radius a quarter of the tab width (integer division) and y radius half the inset
        // height; for a height of 100 the pill spans y 10–90 with y radius 40.
        if (indicatorStyle == 0) {
            canvas.drawRect(lineLeft + indicatorLinePaddingLeftRight, height - indicatorHeight, lineRight - indicatorLinePaddingLeftRight, height,
                    indicatorPaint);
        } else {
            RectF rectF = new RectF(lineLeft + 10, 10, lineRight - 10, height - 10);
            float rx = currentTab.getWidth() / 4;
            canvas.drawRoundRect(rectF, rx, (height - 20) / 2, indicatorPaint);
        }
    }

    /**
     * Style 0 paints the indicator over the tabs, and the rounded style paints it underneath so
     * the tab text stays on top; any exception is logged rather than allowed to end the draw.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // With no tabs there is no current tab to measure, so only the children are drawn.
            if (isInEditMode() || tabCount == 0) {
                super.dispatchDraw(canvas);
                return;
            }

            if (indicatorStyle == 0) {
                super.dispatchDraw(canvas);
                drawIndicator(canvas);

            } else {
                drawIndicator(canvas);
                super.dispatchDraw(canvas);
            }
        } catch (Exception e) {
            Log.e("PagerSlidingTabStrip", e.toString());
        }
    }

    /**
     * Called from setupWithViewPager with the initial index and from onPageSelected on every page
     * change.
     */
    protected abstract void onItemSelected(T data, int position);

    /**
     * Called once per adapter position while populateTabs rebuilds; the returned view must not be
     * null, or addTab throws.
     */
    protected abstract TabView createTab(androidx.viewpager.widget.PagerAdapter adapter, T data, int position);

    /**
     * Runs last for every tab in updateTabStyles, after the base styling, so anything it sets
     * takes precedence.
     */
    protected abstract void updateTabView(View childAt, T data, int index, int currentIndex);

    /** 是否夜间模式， 用于对tab内的内容进行处理 */
    protected boolean nightMode = false;

    /**
     * Stores the mode that drawIndicator, updateTabStyles and subclasses read, moves the
     * background according to indicatorStyle, and then restyles and redraws.
     */
    @Override
    public void onNightModeChanged(boolean nightMode) {
        this.nightMode = nightMode;
        if (indicatorStyle == 0) {
            tabContainer.setBackgroundResource(nightMode ? R.color.news_flow_background_night : R.color.white);
        } else {
            // Pill style: the background sits on this view so the indicator stays visible behind the tabs.
            tabContainer.setBackgroundResource(0);
            setBackgroundResource(nightMode ? R.color.news_flow_background_night : R.color.white);
        }
        // 对Tab进行重绘
        updateTabStyles();
        invalidate();
    }

    public void setNormalTextTypefaceStyle(int typefaceStyle) {
    }

    public TabChangeListener getTabChangeListener() {
        return tabChangeListener;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Night-mode notifications arrive only while the view is attached; onDetachedFromWindow
        // unregisters them.
        ObserverManager.register(NightModeListener.class, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ObserverManager.unregister(NightModeListener.class, this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recaptures every tab's width after each layout, since text changes or rebuilt tabs alter
        // them, and recomputes on-screen visibility.
        super.onLayout(changed, l, t, r, b);
        this.tabWidths.clear();

        for (int i = 0; i < this.tabContainer.getChildCount(); i++) {
            View child = this.tabContainer.getChildAt(i);
            this.tabWidths.add(child.getWidth());
        }
        lastScrollX = 0;// 设置为0，因View刷新了
        updateTabVisibility();
    }

    /**
     * The state must be the SavedState made by onSaveInstanceState, or the cast fails. The
     * restored position is later replaced by the pager's current item when the layout listener
     * added in populateTabs runs.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPosition = savedState.position;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.position = currentPosition;
        return savedState;
    }

    /**
     * 必须的重写，用活记录滚动的位置
     */
    @Override
    protected void onScrollChanged(int dx, int dy, int oldLeft, int oldTop) {
        // Marks that a scroll happened and records where, for scrollIdleCheck to compare against.
        super.onScrollChanged(dx, dy, oldLeft, oldTop);
        scrolling = true; // 只记录滑动的状态
        lastScrollX = getScrollX();// 记录当前的scrollx
    }

    /**
     * The event is always passed to the scroll view; an ACTION_UP only adds a delayed idle check.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_UP:
            // 松手时进行滚动位置的获取
            postDelayed(scrollIdleCheck, 100);
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Polls every 100 ms after the finger lifts. A check that finds scrolling set clears it and
     * polls again, so idle is reported only after one full interval without onScrollChanged. With
     * a fling ending at 250 ms, the checks at 100, 200 and 300 ms repost, and the one at 400 ms
     * reports idle.
     */
    private Runnable scrollIdleCheck = new Runnable() {
        @Override
        public void run() {
            if (lastScrollX == getScrollX()) {
                if (scrolling) {
                    scrolling = false;
                    postDelayed(scrollIdleCheck, 100);

                } else {
                    if (scrollIdleListener != null) {
                        scrollIdleListener.onScrollIdle();
                    }
                    updateTabVisibility();
                }
            } else {
                // 没有停止，则再次进行检测
                postDelayed(scrollIdleCheck, 100);
            }
        }
    };

    /**
     * 根据滚动位置进行隐藏
     */
    private void updateTabVisibility() {
        // Tab start positions are found by adding up the stored widths from 0, and a tab counts as
        // visible when its span overlaps the range from scrollX to scrollX plus the view width. At
        // scrollX 300 and width 1000, a 150 px tab starting at 200 is visible, while one starting
        // at 100 ends at 250 and is not.
        int childSize = tabContainer.getChildCount();
        int tabWidthCount = tabWidths.size();
        int tabStart = 0; // 起始位置
        int tabWidth = 0;

        int scrollX = getScrollX() + getWidth();
        // Bounded by both sizes because tabWidths can lag behind the children until the next
        // layout.
        for (int i = 0; i < tabWidthCount && i < childSize; i++) {
            tabWidth = tabWidths.get(i);
            View view = tabContainer.getChildAt(i);
            if (view instanceof TabView) {
                ((TabView) view).setVisibleOnScreen(tabStart > (getScrollX() - tabWidth) && tabStart < scrollX);
            }
            tabStart += tabWidth;
        }
    }

    public void setOnScrollListener(ScrollIdleListener listener) {
        scrollIdleListener = listener;
    }

    public void setTabChangeListener(TabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    public void setTabPadding(int tabPaddingLeftRight) {
        // Takes dp and converts it to pixels; only tabs added by addTab afterwards use the new
        // value.
        this.tabPaddingLeftRight = (int) DensityUtils.dpToPx(tabPaddingLeftRight);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        updateTabStyles();
    }

    public void setTextSize(int textSizeSp) {
        this.textSize = textSizeSp;
        updateTabStyles();
    }

    /**
     * 创建Tab内的元素，子类可能需要重写
     */
    protected void addTab(final int position, TabView tabView) {
        // Needs viewPager and its adapter, and a non-null page title for this position. The title
        // string is stored as the tag that needsTabRebuild checks.
        View tabRoot = tabView.getCustomView();
        if (tabRoot == null) {
            throw new IllegalStateException("The view of the tab is null");
        }
        tabRoot.setTag(viewPager.getAdapter().getPageTitle(position).toString());
        tabRoot.setFocusable(true);
        tabRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (tabChangeListener != null) {
                    tabChangeListener.onTabClicked(position);
                }
                // The pager fires onPageSelected and the restyle only when this moves it to a
                // different page.
                viewPager.setCurrentItem(position);
            }
        });

        tabRoot.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
        // Inserted at its page index, so the container order matches the adapter order.
        tabContainer.addView(tabRoot, position, shouldExpand ? expandedTabLayoutParams : defaultTabLayoutParams);
    }

    /**
     * 更新Tab的样式
     */
    public void updateTabStyles() {
        // Needs the pager so it knows which tab is current; the loop stops at the first missing
        // child when tabCount is ahead of the built tabs.
        if (viewPager == null) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        for (int i = 0; i < tabCount; i++) {
            View v = tabContainer.getChildAt(i);
            if (v == null) {
                return;
            }
            // Only style 0 gives each tab an opaque background; in the rounded style it must stay
            // transparent so the pill drawn behind it shows through.
            v.setBackgroundResource(indicatorStyle != 0 ? 0
                    : (nightMode ? R.color.news_flow_background_night : R.color.white));

            if (v instanceof TabView) {
                TextView textView = ((TabView) v).getTextView();
                if (i != currentItem) {
                    textView.getPaint().setFakeBoldText(false);
                } else {
                    textView.getPaint().setFakeBoldText(true);
                }

                // A state of 0 uses textSize for all tabs; any other value uses textSelectedSize
                // for the current tab only. Text color follows the same rule below.
                if (textSizeState == 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    // 设置选中状态的字体大小
                    if (i == currentItem) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSelectedSize);
                    } else {
                         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }

                if (textColorState == 0) {
                    textView.setTextColor(textColor);
                } else {
                    // 字体颜色
                    if (i == currentItem) {
                        textView.setTextColor(nightMode ? textSelectedNightColor : textSelectedColor);
                    } else {
                        textView.setTextColor(nightMode ? textDefaultNightColor : textDefaultColor);
                    }
                }

                // This only turns all-caps on; nothing here turns it off.
                if (textAllCaps) {
                    textView.setAllCaps(true);
                }
            }

            // Called for every child, including ones that are not TabView.
            updateTabView(v, data, i, currentItem);

        }
    }

    public void populateTabs() {

        // Must be called after setupWithViewPager, since it reads the pager's adapter.
        tabCount = viewPager.getAdapter().getCount();

        // The existing tabs are kept when their number matches the adapter, the widths list is
        // filled to the same size and every tag equals the adapter's title.
        if (tabCount == getTabCount() && !needsTabRebuild()) {
            return;
        }
        tabContainer.removeAllViews();

        androidx.viewpager.widget.PagerAdapter adapter = this.viewPager.getAdapter();

        for (int i = 0; i < tabCount; i++) {
            addTab(i, createTab(adapter, data, i));
        }
        updateTabStyles();

        // The initial scroll waits for a layout in which the tabs have real widths, because
        // scrollToTab needs each tab's left edge.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (tabContainer == null || tabContainer.getChildCount() == 0) {
                    return;
                }

                // Waits for a layout in which the first tab has a positive width. Until then
                // the listener stays registered.
                if (tabContainer.getChildAt(0).getWidth() <= 0) {
                    return;
                }

                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // This replaces any position restored from saved state with the pager's actual
                // item.
                currentPosition = viewPager.getCurrentItem();
                scrollToTab(currentPosition, 0);
            }
        });
    }

    private boolean needsTabRebuild() {
        // An empty list means no layout has happened since setupWithViewPager cleared it, so the
        // tabs are rebuilt.
        if (tabWidths.isEmpty() || tabWidths.size() != this.tabCount) {
            return true;
        }

        for (int i = 0; i < getTabCount(); i++) {
            // Compares each adapter title with the tag addTab stored; the first mismatch forces a
            // rebuild.
            if (!this.viewPager.getAdapter().getPageTitle(i).equals(tabContainer.getChildAt(i).getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigns the pager first, throws if the pager has no adapter, then replaces every page-change
     * listener on it with this strip's listener.
     */
    public void setupWithViewPager(ViewPager viewPager, T data, int selectIndex) {
        this.viewPager = viewPager;
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        this.data = data;
        this.viewPager.clearOnPageChangeListeners();
        this.viewPager.addOnPageChangeListener(pageChangeListener);

        // Clearing the widths makes needsTabRebuild return true, so populateTabs always rebuilds
        // here.
        tabWidths.clear();
        lastScrollX = 0;

        // The initial selection reaches the subclass before the tabs are built, so createTab sees
        // it.
        onItemSelected(data, selectIndex);
        populateTabs();
    }

}
