/*
 * Lays out and animates the overview's tab cards inside one frame layout. After setTabModels and
 * setTransitionListener, applyLayout rebuilds the cards from the shown model and starts the enter
 * animation. NavStackLayoutAlgorithm turns the size, insets, column count and card count into each
 * card's size and position, and the scroll value kept by NavScroller moves the cards. Only one
 * enter or exit animator runs at a time; it is held in transition and drives
 * setFullScreenFraction. Touches go to the interceptor first and then to NavScreenTouchHandler.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.slots.TabUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The tab overview's cards: one NavTabView per tab of the selected model (normal or incognito),
 * scrolled as a stack (NavScroller, NavScreenTouchHandler). Entering, the current tab's card
 * shrinks from the full screen into its place; leaving, the chosen tab's card grows back to fill
 * it and that tab is selected. NavScreenContainer hears every step through TransitionListener.
 */
public class NavScreen extends FrameLayout {

    /**
     * How the cards are laid out: in one overlapping stack (vertical) or side by side in rows
     * (horizontal).
     */
    public enum LayoutState {
        LAYOUT_STATE_VERTICAL,
        LAYOUT_STATE_HORIZONTAL
    }

    /**
     * The screen's shape: portrait or landscape, and whether a wide screen shows a grid.
     */
    public enum ScreenMode {
        /**
         * getColumnCount maps these to columns: 3 in either landscape mode, 2 for PORTRAIT_GRID,
         * and 1 or 2 for PORTRAIT_PAVE depending on the layout state. Only PORTRAIT_PAVE with the
         * vertical state can stack.
         */
        PORTRAIT_PAVE,
        PORTRAIT_GRID,
        LANDSCAPE,
        LANDSCAPE_GRID
    }

    /**
     * Told of the overview's transitions and of what its views around the cards should show.
     */
    public interface TransitionListener {
        /** Bottom of the incognito hint, in pixels: the cards start below it in incognito. */
        int getIncognitoBottom();

        /** Height of the bottom bar, in pixels: the cards end above it. */
        int getNavBottomBarHeight();

        boolean isTipShown();

        /** The cards now show the other model. */
        void onTabModelSwitched(boolean currentModelIsIncognito);

        void onMultiWindowModeChanged(boolean enable);

        void onClearAllTabs();

        /**
         * Called before the enter animation starts, with the tab whose card shrinks, which may be
         * null.
         */
        void onScreenModeEntering(ScreenMode mode, Tab tab);

        /**
         * Called when the enter animation ends without being cancelled.
         */
        void onScreenModeEntered(ScreenMode screenMode, Tab tab);

        /**
         * Called before the exit animation starts.
         */
        void onScreenModeExiting(ScreenMode start, Tab pendingActiveTab);

        /**
         * Called after an exit that was not cancelled, once the tab has been selected in the shown
         * model.
         */
        void onScreenModeExited(ScreenMode screenMode, Tab tab);

        /** The overview has no tab to go back to and wants a new one. */
        void onNewTabRequested();

        /**
         * True as each enter or exit animation starts, false when it ends, cancelled or not.
         */
        void onTransitionStateChanged(boolean inProgress);

        void onBringBottomBarToFront(boolean keepBottomBar);

        void onTabViewTouchStarted(NavTabView view);

        /**
         * Called for each card as rebuildTabViews creates it.
         */
        void onTabViewChanged(NavTabView navTabView);

        void onTabViewTouchEnded(NavTabView view);

        /**
         * Receives the current tab's title, its URL when the title is empty, or null when there is
         * no tab.
         */
        void updateTitle(String title);

        void showEmptyView(boolean show);

        void showTip(boolean shown);

        void showOverlayTip();

        void hideOverlayTip();
    }

    private final NavScreenConfig config;
    private final NavStackLayoutAlgorithm stackAlgorithm;
    private final NavScroller scroller;
    private final NavScreenTouchHandler touchHandler;
    /**
     * Cards in model order, shown mode only; a card's index here is the index the layout algorithm
     * uses for it.
     */
    private final List<NavTabView> tabViews = new ArrayList<>();
    private TransitionListener transitionListener;
    /**
     * Checked before the touch handler on every event; exitTo turns it on.
     */
    private NavScreenInterceptor touchEventBlocker;
    private TabModel normalModel;
    private TabModel incognitoModel;
    /**
     * Which model the cards show; getCurrentModel picks the model by this flag.
     */
    private boolean incognito;
    private ScreenMode screenMode = ScreenMode.PORTRAIT_PAVE;
    private LayoutState layoutState = LayoutState.LAYOUT_STATE_VERTICAL;
    private boolean stackExpanded;
    private boolean highlightTabCentered = true;
    /**
     * The running enter or exit animator, or null. newTransition cancels any earlier one before
     * storing a new one.
     */
    private ValueAnimator transition;

    public NavScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built in this order because each part takes the ones made before it.
        config = new NavScreenConfig(context);
        stackAlgorithm = new NavStackLayoutAlgorithm(config);
        scroller = new NavScroller(context, this, stackAlgorithm);
        touchHandler = new NavScreenTouchHandler(context, this, config, scroller);
    }

    public void setTransitionListener(TransitionListener listener) {
        transitionListener = listener;
    }

    public void setTouchEventBlocker(NavScreenInterceptor blocker) {
        touchEventBlocker = blocker;
    }

    /**
     * Must come before applyLayout; with no model the overview builds no cards.
     */
    public void setTabModels(TabModel normalModel, TabModel incognitoModel, boolean incognito) {
        this.normalModel = normalModel;
        this.incognitoModel = incognitoModel;
        this.incognito = incognito;
    }

    public NavStackLayoutAlgorithm getStackAlgorithm() {
        return stackAlgorithm;
    }

    public ScreenMode getScreenMode() {
        return screenMode;
    }

    private TabModel getCurrentModel() {
        return incognito ? incognitoModel : normalModel;
    }

    /** The selected tab when it belongs to the shown mode, else the last card's tab. */
    private Tab getCurrentTab() {
        TabModel model = getCurrentModel();
        Tab current = model != null ? TabUtils.getCurrentTab(model) : null;
        // One model may hold tabs of both modes, so a selected tab of the other mode is passed
        // over. With no cards the result is null.
        if (current != null && current.isOpenedIncognito() == incognito) {
            return current;
        }
        return tabViews.isEmpty() ? null : tabViews.get(tabViews.size() - 1).getTab();
    }

    /**
     * Shows the cards of the selected model in the given shape and runs the enter transition.
     */
    public void applyLayout(ScreenMode mode, LayoutState state) {
        screenMode = mode;
        layoutState = state;
        // Each entry starts collapsed and centred on the selected tab.
        stackExpanded = false;
        highlightTabCentered = true;
        rebuildTabViews();
        // The listener is called without a null check, so setTransitionListener must already have
        // run.
        transitionListener.showTip(KvPrefs.isShowIncognitoTip());
        if (getWidth() > 0 && getHeight() > 0) {
            startEnterTransition();
        } else {
            // Not laid out yet: the cards' places are known after the first layout.
            post(new Runnable() {
                @Override
                public void run() {
                    startEnterTransition();
                }
            });
        }
    }

    /** The other model's cards; the container has already selected that model. */
    public void switchIncognitoMode(boolean incognitoMode) {
        incognito = incognitoMode;
        stackExpanded = false;
        highlightTabCentered = true;
        rebuildTabViews();
        // No animation runs here: the new cards are placed at once, scrolled to centre the
        // selected tab if the highlight allows it.
        layoutTabViews(true);
        transitionListener.onTabModelSwitched(incognitoMode);
    }

    /**
     * Leaves the overview into the given tab (a tab just opened from it, say): its card grows to
     * fill the screen and the tab is selected.
     */
    public void openTab(Tab tab) {
        // Rebuilt first so that a tab added since entry has a card to grow. Without a card, exitTo
        // only fades the others.
        rebuildTabViews();
        layoutTabViews(false);
        exitTo(tab);
    }

    /** Leaves the overview into the selected tab, or asks for a new one when there is none. */
    public void exitWithAnimation() {
        Tab current = getCurrentTab();
        // With no tab, no animation runs and the listener is asked for a new tab instead.
        if (current == null) {
            transitionListener.onNewTabRequested();
            return;
        }
        exitTo(current);
    }

    /** Drops every card; the overview is hidden. */
    public void resetTabViews() {
        // Cancelling first runs the animator's end listener while the cards are still present, so
        // its callbacks finish before the cards are dropped. A cancelled exit selects no tab.
        if (transition != null) {
            transition.cancel();
            transition = null;
        }
        scroller.stopScroller();
        scroller.stopScrollAnimation();
        for (NavTabView view : tabViews) {
            view.animate().cancel();
        }
        removeAllViews();
        tabViews.clear();
        // The next entry starts from scroll 0 unless centring moves it.
        scroller.setStackScroll(0f);
    }

    public boolean isStackExpanded() {
        return stackExpanded;
    }

    /** Puts the cards back in their stack, scrolled within bounds. */
    public void collapseTabStack() {
        stackExpanded = false;
        layoutTabViews(false);
        // The scroll animation afterwards brings a scroll left beyond the collapsed stack back
        // within bounds.
        scroller.animateBoundScroll();
    }

    /**
     * While set, each layout scrolls the stack so the selected tab's card is in the middle; a drag
     * clears it.
     */
    public void setHighlightTabCentered(boolean centered) {
        highlightTabCentered = centered;
    }

    /** In multi-window mode a tip lies over the cards. */
    public void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            transitionListener.showOverlayTip();
        } else {
            transitionListener.hideOverlayTip();
        }
    }

    /** The topmost card under the point, or null. */
    public NavTabView findTabViewAt(float x, float y) {
        // Walks from the last child, which draws on top, so where cards overlap the front one
        // wins. Translation is added because transitions move cards by translation rather than by
        // layout. For example, a card laid out from 100 to 300 with translationX -50 is hit for x
        // from 50 up to, but not including, 250.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof NavTabView && child.getVisibility() == VISIBLE
                    && x >= child.getLeft() + child.getTranslationX()
                    && x < child.getRight() + child.getTranslationX()
                    && y >= child.getTop() + child.getTranslationY()
                    && y < child.getBottom() + child.getTranslationY()) {
                return (NavTabView) child;
            }
        }
        return null;
    }

    private NavTabView findTabView(Tab tab) {
        for (NavTabView view : tabViews) {
            // Matched by identity; returns null when the tab has no card, such as a null tab or a
            // tab of the other mode.
            if (view.getTab() == tab) {
                return view;
            }
        }
        return null;
    }

    private boolean isTransitionRunning() {
        return transition != null && transition.isRunning();
    }

    void onTabViewClicked(NavTabView view) {
        // Clicks during an animation are dropped, so a second exit or a close cannot start over
        // the running one.
        if (isTransitionRunning()) {
            return;
        }
        exitTo(view.getTab());
    }

    void onTabViewCloseClicked(NavTabView view) {
        if (isTransitionRunning()) {
            return;
        }
        closeTabView(view);
    }

    void onTabViewSwipeStarted(NavTabView view) {
        transitionListener.onTabViewTouchStarted(view);
    }

    void onTabViewSwipeCancelled(NavTabView view) {
        transitionListener.onTabViewTouchEnded(view);
    }

    void onTabViewDismissed(NavTabView view) {
        transitionListener.onTabViewTouchEnded(view);
        // Only a card still in the list is closed; a dismiss that arrives after a rebuild or reset
        // just ends the touch.
        if (tabViews.contains(view)) {
            closeTabView(view);
        }
    }

    /** Closes the card's tab; the other cards close up, and an empty model shows the empty view. */
    private void closeTabView(NavTabView view) {
        Tab tab = view.getTab();
        // The card leaves the list before its tab is closed, so the lookups after the close see
        // only the remaining cards.
        view.animate().cancel();
        removeView(view);
        tabViews.remove(view);
        TabModel model = getCurrentModel();
        if (model != null) {
            // Closing may select another tab in the model; the loop below moves the highlight to
            // it.
            model.closeTab(tab);
        }
        // Another tab may have been selected in its place.
        Tab current = getCurrentTab();
        for (NavTabView other : tabViews) {
            other.setSelected(other.getTab() == current);
        }
        transitionListener.showEmptyView(tabViews.isEmpty());
        updateTitle();
        // Re-placed without centring, then animateBoundScroll brings a scroll left beyond the
        // shorter stack back within bounds.
        layoutTabViews(false);
        scroller.animateBoundScroll();
    }

    /** One card per tab of the selected model, in tab order. */
    private void rebuildTabViews() {
        // Running animations on the old cards are cancelled before the cards are removed.
        for (NavTabView view : tabViews) {
            view.animate().cancel();
        }
        removeAllViews();
        tabViews.clear();
        TabModel model = getCurrentModel();
        // tabViews is already empty here, so getCurrentTab gives only the model's selected tab of
        // this mode, else null; with null, no card is highlighted.
        Tab current = getCurrentTab();
        // A null model gives zero cards and the empty view.
        int count = model != null ? model.getCount() : 0;
        for (int i = 0; i < count; i++) {
            Tab tab = model.getTabAt(i);
            // One model may hold both modes' tabs: only the shown mode's get cards.
            if (tab == null || tab.isOpenedIncognito() != incognito) {
                continue;
            }
            NavTabView view = new NavTabView(getContext(), this);
            view.bind(tab, tab == current);
            tabViews.add(view);
            addView(view);
            transitionListener.onTabViewChanged(view);
        }
        transitionListener.showEmptyView(tabViews.isEmpty());
        updateTitle();
    }

    private void updateTitle() {
        Tab current = getCurrentTab();
        String title = current != null ? current.getTitle() : null;
        // An empty or null title falls back to the URL; with no tab, null is sent.
        transitionListener.updateTitle(TextUtils.isEmpty(title) && current != null ? current.getUrl() : title);
    }

    private int getColumnCount() {
        // For example, PORTRAIT_PAVE gives 2 columns with the horizontal state and 1 with the
        // vertical state.
        switch (screenMode) {
            case LANDSCAPE:
            case LANDSCAPE_GRID:
                return 3;
            case PORTRAIT_GRID:
                return 2;
            default:
                return layoutState == LayoutState.LAYOUT_STATE_VERTICAL ? 1 : 2;
        }
    }

    private boolean isStacked() {
        // Cards overlap in a stack only in portrait pave with the vertical state and the stack not
        // expanded; every other case is laid out as a grid.
        return !stackExpanded && screenMode == ScreenMode.PORTRAIT_PAVE
                && layoutState == LayoutState.LAYOUT_STATE_VERTICAL;
    }

    private void updateStackAlgorithm(int width, int height) {
        int topInset = config.stackTopInset;
        // In incognito the cards start below whichever is lower, the configured inset or the hint.
        // For example, an inset of 40 and a hint bottom of 120 give 120.
        if (incognito && transitionListener != null) {
            topInset = Math.max(topInset, transitionListener.getIncognitoBottom());
        }
        // The listener may not be set yet while measuring, so both insets fall back to values that
        // do not need it.
        int bottomInset = transitionListener != null ? transitionListener.getNavBottomBarHeight() : 0;
        stackAlgorithm.update(width, height, topInset, bottomInset, getColumnCount(), isStacked(),
                tabViews.size());
    }

    /**
     * Measures and places every card for the current scroll. With centre set and the highlight on,
     * the stack is first scrolled to the selected tab's card.
     */
    private void layoutTabViews(boolean center) {
        updateStackAlgorithm(getWidth(), getHeight());
        // centre is true on entry, on a model switch and on a layout whose bounds changed. Once a
        // drag clears the highlight, the scroll the user chose is kept.
        if (center && highlightTabCentered) {
            Tab current = getCurrentTab();
            NavTabView view = findTabView(current);
            scroller.stopScroller();
            scroller.stopScrollAnimation();
            // Set without a second layout: the cards are placed just below.
            scroller.setStackScroll(stackAlgorithm.getScrollToCenter(tabViews.indexOf(view)));
            return;
        }
        placeTabViews();
    }

    private void placeTabViews() {
        // All cards share one size; only their position depends on index and scroll.
        int width = stackAlgorithm.getCardWidth();
        int height = stackAlgorithm.getCardHeight();
        float scroll = scroller.getStackScroll();
        for (int i = 0; i < tabViews.size(); i++) {
            NavTabView view = tabViews.get(i);
            // Measuring only when the size changes keeps each scroll frame to a re-layout.
            if (view.getMeasuredWidth() != width || view.getMeasuredHeight() != height) {
                view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            int left = stackAlgorithm.getCardLeft(i);
            int top = stackAlgorithm.getCardTop(i, scroll);
            view.layout(left, top, left + width, top + height);
        }
    }

    /** The scroll moved (NavScroller): the cards follow. */
    void onStackScrollChanged() {
        placeTabViews();
        // Redraws the cards at their new positions.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The full given size is taken whatever the spec mode. The algorithm is updated with it
        // here because getWidth is not yet set during the first measure.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        updateStackAlgorithm(width, height);
        for (NavTabView view : tabViews) {
            view.measure(MeasureSpec.makeMeasureSpec(stackAlgorithm.getCardWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(stackAlgorithm.getCardHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // During an animation the cards are only re-placed, never re-centred, so the scroll stays
        // put while a card grows or shrinks.
        if (isTransitionRunning()) {
            placeTabViews();
            return;
        }
        // changed is true when the bounds changed, which re-centres the stack on the selected
        // card.
        layoutTabViews(changed);
    }

    @Override
    public void computeScroll() {
        // True while the scroller still moves. Requesting the next animation frame calls
        // computeScroll again, so a fling advances frame by frame.
        if (scroller.computeScroll()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once exitTo turns the interceptor on, touches are taken here before the touch handler
        // sees them.
        if (touchEventBlocker != null && touchEventBlocker.isIntercepting(event)) {
            return true;
        }
        return touchHandler.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEventBlocker != null && touchEventBlocker.isIntercepting(event)) {
            return true;
        }
        return touchHandler.onTouchEvent(event);
    }

    /**
     * Sets a card between its place in the stack (0) and the full screen (1); the other cards fade
     * in step.
     */
    private void setFullScreenFraction(NavTabView focus, float fraction) {
        for (NavTabView view : tabViews) {
            if (view != focus) {
                // At fraction 1 the other cards are fully transparent; with a null focus, every
                // card fades.
                view.setAlpha(1f - fraction);
                continue;
            }
            // Math.max(1, ...) avoids dividing by zero for a card not yet laid out.
            float width = Math.max(1, view.getWidth());
            float height = Math.max(1, view.getHeight());
            // With the pivot at the top-left corner, the translation moves that corner to the
            // screen's origin and the scale stretches the card right and down. For example, a 300
            // by 500 card at (50, 200) on a 600 by 1000 screen gets, at fraction 1, translation
            // (-50, -200) and scale 2. At fraction 0.5 it gets translation (-25, -100) and scale
            // 1.5.
            view.setPivotX(0f);
            view.setPivotY(0f);
            view.setAlpha(1f);
            view.setTranslationX(-view.getLeft() * fraction);
            view.setTranslationY(-view.getTop() * fraction);
            view.setScaleX(1f + (getWidth() / width - 1f) * fraction);
            view.setScaleY(1f + (getHeight() / height - 1f) * fraction);
        }
    }

    /**
     * Used at the end of the enter animation, so the cards draw at their laid-out places again.
     */
    private void clearTransforms() {
        for (NavTabView view : tabViews) {
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    private ValueAnimator newTransition(float from, float to, final NavTabView focus) {
        if (transition != null) {
            // Cancelling runs the old animator's end listener first, while transition still points
            // at it.
            transition.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(config.transitionDuration);
        // Decelerating: fast at first, slowing near the end.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets the focus card's fraction, where 1 is full screen and 0 is its
                // place in the stack.
                setFullScreenFraction(focus, (float) animation.getAnimatedValue());
            }
        });
        transition = animator;
        return animator;
    }

    /** The selected tab's card shrinks from the full screen into its place in the stack. */
    private void startEnterTransition() {
        // The tab is read before layout and kept for the end callback, so entered reports the tab
        // the animation began with.
        final Tab current = getCurrentTab();
        // Centring first gives the card its final place, which the shrink aims for.
        layoutTabViews(true);
        NavTabView focus = findTabView(current);
        transitionListener.onScreenModeEntering(screenMode, current);
        transitionListener.onTransitionStateChanged(true);
        transitionListener.onBringBottomBarToFront(true);
        if (focus != null) {
            // Drawn above the other cards while it shrinks.
            focus.bringToFront();
        }
        ValueAnimator animator = newTransition(1f, 0f, focus);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on cancel too, so no card is left scaled or faded.
                clearTransforms();
                // Clears the field only if it still holds this animator, keeping any newer one.
                if (transition == animation) {
                    transition = null;
                }
                // Restores the stack's drawing order after the focused card was brought forward.
                for (NavTabView view : tabViews) {
                    view.bringToFront();
                }
                transitionListener.onTransitionStateChanged(false);
                // A cancelled entry does not report entered.
                if (!cancelled) {
                    transitionListener.onScreenModeEntered(screenMode, current);
                }
            }
        });
        // The card is set to full screen before the first frame, so the stacked layout never shows
        // before the shrink begins.
        setFullScreenFraction(focus, 1f);
        animator.start();
    }

    /** The tab's card grows to fill the screen; then the tab is selected and the overview leaves. */
    private void exitTo(final Tab tab) {
        // focus is null when the tab has no card; the cards then only fade.
        final NavTabView focus = findTabView(tab);
        if (touchEventBlocker != null) {
            // Touches are swallowed from this point, so the cards cannot be tapped or scrolled
            // during the exit.
            touchEventBlocker.setIntercepting(true);
        }
        transitionListener.onScreenModeExiting(screenMode, tab);
        transitionListener.onTransitionStateChanged(true);
        // Made before bringToFront: cancelling a running enter animation re-stacks every card in
        // its end listener, and bringing the focus forward afterwards keeps it on top.
        ValueAnimator animator = newTransition(0f, 1f, focus);
        if (focus != null) {
            focus.bringToFront();
        }
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (transition == animation) {
                    transition = null;
                }
                // Reported even when cancelled, so the listener's in-progress state always ends.
                transitionListener.onTransitionStateChanged(false);
                if (cancelled) {
                    return;
                }
                TabModel model = getCurrentModel();
                // Selects the tab only when it is not already selected. indexOf gives -1 for a tab
                // outside the shown model, and that tab is left unselected.
                if (tab != null && model != null && TabUtils.getCurrentTab(model) != tab) {
                    int index = model.indexOf(tab);
                    if (index != -1) {
                        TabUtils.selectTabAt(model, index);
                    }
                }
                // Transforms are left in place, so the card keeps covering the screen until the
                // cards are reset or rebuilt.
                transitionListener.onScreenModeExited(screenMode, tab);
            }
        });
        animator.start();
    }
}
