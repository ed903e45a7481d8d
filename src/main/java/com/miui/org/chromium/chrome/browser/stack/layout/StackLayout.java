/*
 * Lays out two StackTab stacks, slot 0 fed by the non-incognito tab model and slot 1 by the
 * incognito model, and sends resize, animation and tab lifecycle calls to the stack that owns each
 * tab or flag. Switching models goes through pendingModelSelection. setMode records the wanted
 * model, and getTabIndex(-1) reports it as the current stack. The selector receives it once
 * snapToNearest finds the scroll offset already at rest, or when hiding finishes. Scrolling
 * between stacks is driven through setProperty with the SnapStage keys, and margin metrics are
 * built lazily per orientation and dropped on every size change.
 */
package com.miui.org.chromium.chrome.browser.stack.layout;

import android.os.SystemClock;
import android.view.ViewGroup;

import com.miui.org.chromium.chrome.browser.compositor.stack.Animation;
import com.miui.org.chromium.chrome.browser.compositor.stack.Layout;
import com.miui.org.chromium.chrome.browser.compositor.stack.event.LayoutEvent;
import com.miui.org.chromium.chrome.browser.stack.tab.StackTab;
import com.miui.org.chromium.chrome.browser.slots.SlotHolder;
import com.miui.org.chromium.chrome.browser.slots.TabUtils;

import java.io.Serializable;
import java.util.Comparator;

public class StackLayout extends Layout implements Animation.Animatable<StackLayout.SnapStage> {
    /**
     * onShowingDone and onHidingDone forward to the base class only while this is zero.
     */
    private int pendingOperations;
    /**
     * Divisor for the snap time: distance times getStackSpan() divided by this, plus 100 ms, gives
     * the duration.
     */
    private float snapSpeed;
    private boolean modelSwitched;
    /**
     * setProperty and syncOffsets write both offsets together. At rest they hold the negated stack
     * index: 0 for slot 0 and -1 for slot 1.
     */
    private float scrollOffset;
    private float scrollIndexOffset;
    private SortComparator defaultComparator;
    private Comparator<Object> sortingComparator;
    /**
     * Null when no switch is pending, and true asks for the incognito model. While set, it
     * overrides the selector in getTabIndex(-1).
     */
    private Boolean pendingModelSelection;
    /**
     * getMetrics builds these on first use, and onSizeChanged sets them to null so they pick up
     * the new size.
     */
    private StackMetrics portraitMetrics;
    private StackMetrics landscapeMetrics;
    private ViewGroup viewContainer;
    /**
     * Multiplier on the side margin in computeOffset, driven by INNER_MARGIN_PERCENT; at 0 the
     * margin is 0.
     */
    private float innerMarginPercent;
    private float stackOffsetYPercent;
    private int minMargin;
    /**
     * setSlotHolder gives slot 0 the non-incognito model and slot 1 the incognito model.
     */
    private StackTab[] stacks;

    /**
     * Property keys that setProperty applies; STACK_SNAP drives both scroll offsets at once.
     */
    public enum SnapStage {
        INNER_MARGIN_PERCENT,
        STACK_SNAP,
        STACK_OFFSET_Y_PERCENT
    }

    private static abstract class SortComparator implements Comparator<Object>, Serializable {
    }

    /**
     * Metrics with the axes swapped. The base field initializers first copy the layout size, then
     * this constructor overwrites them, so width holds the layout height.
     */
    class ScaledMetrics extends StackMetrics {
        ScaledMetrics() {
            super();
            width = StackLayout.this.getHeight();
            height = StackLayout.this.getWidth();
        }

        @Override
        float computeOffset() {
            // Same formula as the base class, applied to the swapped width. For example, layout
            // height 1000, minMargin 100 and innerMarginPercent 1 give max(100, 170) = 170.
            return StackLayout.this.innerMarginPercent * Math.max(StackLayout.this.minMargin, width * 0.17F);
        }
    }

    /**
     * Snapshot of the layout size at creation time, so it stays stale after a resize until
     * getMetrics rebuilds it.
     */
    class StackMetrics {
        protected float width = StackLayout.this.getWidth();
        protected float height = StackLayout.this.getHeight();

        float computeOffset() {
            // The margin is the larger of minMargin and 17% of width, times innerMarginPercent.
            // For example, width 400 and minMargin 80 give 80, since 68 is smaller.
            return StackLayout.this.innerMarginPercent * Math.max(StackLayout.this.minMargin, width * 0.17F);
        }
    }

    private boolean canSnapTo(int index) {
        StackTab[] stacks = this.stacks;
        int length = stacks.length;
        float offset = this.scrollIndexOffset;
        // With two stacks, the accepted range for scrollIndexOffset is -1 to 0. A positive offset,
        // or one past the last stack, returns false.
        if (offset <= 0.0F) {
            length--;
            if (-offset <= length) {
                // index ^ 1 picks the other stack: 0 gives 1 and 1 gives 0.
                stacks[index ^ 1].isDisplayable();
                throw null;
            }
        }
        return false;
    }

    private void snapToNearest() {
        // Any running snap is cancelled first, so the new animation starts from the current
        // scrollOffset instead of competing with the old one.
        cancelAnimation(this, SnapStage.STACK_SNAP);
        int currentPosition = getCurrentPosition();
        // Distance from the current offset to the target -position. For example, position 1 and
        // scrollOffset -0.4 give 0.6 and target -1.
        float abs = Math.abs(currentPosition + scrollOffset);
        float target = -currentPosition;
        if (abs != 0.0F) {
            // Continuing that example with a span of 740 and snapSpeed 2: 0.6 × 740 / 2 = 222,
            // plus 100 gives 322 ms.
            long duration = (long) Math.abs(abs * getStackSpan() / snapSpeed) + 100L;
            addToAnimation(this, SnapStage.STACK_SNAP, scrollOffset, target, duration, 0L);
        } else {
            // The offset is already at the target, so it is set directly and any pending model
            // choice is committed now. When an animation is started instead, the pending choice is
            // left for later.
            setProperty(SnapStage.STACK_SNAP, target);
            Boolean pending = this.pendingModelSelection;
            if (pending != null) {
                this.tabModelSelector.selectModel(pending);
                this.pendingModelSelection = null;
            }
        }
    }

    private void applySnap(boolean reverse) {
        if (canSnapTo(!reverse ? 1 : 0)) {
            // setMode only records the choice and getCurrentPosition reads it back, so
            // snapToNearest heads for the newly chosen stack.
            setMode(reverse);
            snapToNearest();
            finishSnap();
            throw null;
        }
    }

    private float getStackSpan() {
        // Orientation 1 measures along the width and any other value along the height, minus the
        // margin on both sides; for example 1080 - 2 × 170 = 740.
        return (getOrientation() == 1 ? getWidth() : getHeight()) - getMetrics().computeOffset() * 2.0F;
    }

    private int getCurrentPosition() {
        return getTabIndex(-1);
    }

    private StackMetrics getMetrics() {
        if (getOrientation() == 1) {
            if (portraitMetrics == null) {
                portraitMetrics = new StackMetrics();
            }
            return portraitMetrics;
        }
        if (landscapeMetrics == null) {
            landscapeMetrics = new ScaledMetrics();
        }
        return landscapeMetrics;
    }

    private void finishSnap() {
        stacks[0].refresh();
        throw null;
    }

    private void syncOffsets() {
        // Aligns both offsets with the current stack so no snap distance remains; stack 1 gives
        // -1.
        scrollOffset = scrollIndexOffset = -getCurrentPosition();
    }

    private void resetStack(boolean action) {
        stacks[1].isDisplayable();
        throw null;
    }

    @Override
    protected boolean handleEvent(LayoutEvent event) {
        event.handle();
        throw null;
    }

    @Override
    public void onSizeChanged(float width, float height, int orientation) {
        // Dropping the cached metrics makes getMetrics rebuild them with the new size on next use.
        landscapeMetrics = null;
        portraitMetrics = null;
        stacks[0].onSizeChanged(width, height, orientation);
        stacks[1].onSizeChanged(width, height, orientation);
    }

    @Override
    protected void onHidingDone() {
        modelSwitched = false;
        // Commits a model choice that a still-running snap never applied.
        Boolean pending = this.pendingModelSelection;
        if (pending != null) {
            tabModelSelector.selectModel(pending);
            this.pendingModelSelection = null;
        }
        if (pendingOperations == 0) {
            super.onHidingDone();
        }
    }

    @Override
    protected void onShowingDone() {
        if (pendingOperations == 0) {
            super.onShowingDone();
        }
    }

    @Override
    public void onTabClosing(long time, int tabId) {
        StackTab stackTab = getTabAt(tabId);
        if (stackTab != null) {
            stackTab.onTabClosing(time, tabId);
            throw null;
        }
    }

    @Override
    public void onClosureCancelled(long time, int tabId, boolean incognito) {
        super.onClosureCancelled(time, tabId, incognito);
        getTabFor(incognito).onClosureCancelled(time, tabId);
        throw null;
    }

    @Override
    public void onTabCreated(long time, int tabId, int index, int sourceId, boolean incognito, boolean background,
            float originX, float originY) {
        super.onTabCreated(time, tabId, index, sourceId, incognito, background, originX, originY);
        startHiding(tabId, false);
        this.stacks[getTabIndex(tabId)].onTabCreated(time, tabId);
        throw null;
    }

    @Override
    public void onTabSelected(int tabId) {
        updateAnimations(SystemClock.currentThreadTimeMillis(), true);
        throw null;
    }

    @Override
    public void onModelSwitched(boolean incognito) {
        applySnap(incognito);
        modelSwitched = true;
    }

    @Override
    public void onAllTabsClosing(long time, boolean incognito) {
        super.onAllTabsClosing(time, incognito);
        getTabFor(incognito).onAllTabsClosing(time);
        throw null;
    }

    @Override
    public boolean updateAnimations(long time, boolean jumpToEnd) {
        super.updateAnimations(time, jumpToEnd);
        this.stacks[0].updateAnimations(time, jumpToEnd);
        throw null;
    }

    @Override
    public void setSlotHolder(SlotHolder slotHolder) {
        super.setSlotHolder(slotHolder);
        // getTabFor and getTabIndex rely on this pairing: false to slot 0, true to slot 1.
        stacks[0].setTabModel(slotHolder.getModel(false));
        stacks[1].setTabModel(slotHolder.getModel(true));
    }

    @Override
    public void show(long time, boolean animate) {
        super.show(time, animate);
        tabModelSelector.refresh();
        this.viewContainer.removeAllViews();
        tabModelSelector.isIncognitoSelected();
        StackTab[] currentStacks = this.stacks;
        int last = currentStacks.length - 1;
        if (last >= 0) {
            currentStacks[last].reset();
            throw null;
        }
        sortingComparator = defaultComparator;
        syncOffsets();
        StackTab[] visibleStacks = this.stacks;
        int lastVisible = visibleStacks.length - 1;
        if (lastVisible >= 0) {
            visibleStacks[lastVisible].isDisplayable();
            throw null;
        }
        resetStack(true);
        throw null;
    }

    public void updateIncognitoStack(long time) {
        this.stacks[1].update(time);
        throw null;
    }

    protected StackTab getTabAt(int index) {
        // The argument goes to getTabIndex as a tab id, or -1 for the current stack. The result is
        // therefore the stack that owns that tab, not a tab at a position.
        return stacks[getTabIndex(index)];
    }

    @Override
    public void attachViews(ViewGroup container, boolean visible) {
        ((ViewGroup) container.getParent()).addView(this.viewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public StackTab getTabFor(boolean rhs) {
        // true returns the incognito stack in slot 1, and false returns slot 0.
        return stacks[rhs ? 1 : 0];
    }

    // An id of -1 stands for the currently selected stack.
    protected int getTabIndex(int id) {
        if (id == -1) {
            // A pending choice wins over the selector's current state.
            Boolean pending = this.pendingModelSelection;
            return pending != null ? pending.booleanValue() ? 1 : 0 : tabModelSelector.isIncognitoSelected() ? 1 : 0;
        }
        // Other ids map to 1 only when found in the incognito model, so ids found in neither model
        // map to 0.
        return TabUtils.findTabById(tabModelSelector.getModel(true), id) == null ? 0 : 1;
    }

    @Override
    public void detachViews() {
        // Removes the container from its parent only when it is attached, then clears its children
        // either way.
        if (viewContainer.getParent() != null) {
            ((ViewGroup) viewContainer.getParent()).removeView(viewContainer);
        }
        viewContainer.removeAllViews();
    }

    @Override
    public void resetState() {
        super.resetState();
        // Zeroing both percents collapses the side margin to 0 until INNER_MARGIN_PERCENT is set
        // again.
        innerMarginPercent = 0.0F;
        stackOffsetYPercent = 0.0F;
        tabModelSelector.reset();
    }

    public boolean setMode(boolean mode) {
        // When the mode is already selected, returns false and leaves any pending choice
        // untouched. Otherwise it only records the choice, which snapToNearest at rest or
        // onHidingDone later applies.
        if (mode == tabModelSelector.isIncognitoSelected()) {
            return false;
        }
        pendingModelSelection = mode;
        return true;
    }

    @Override
    public void setProperty(SnapStage snapStage, float value) {
        switch (snapStage) {
            case STACK_SNAP:
                // Both offsets are written so they stay equal.
                scrollOffset = value;
                scrollIndexOffset = value;
                break;
            case INNER_MARGIN_PERCENT:
                innerMarginPercent = value;
                break;
            case STACK_OFFSET_Y_PERCENT:
                stackOffsetYPercent = value;
                break;
            default:
                break;
        }
    }

    @Override
    public int getSizingFlags() {
        return 4112;
    }

    @Override
    public boolean handlesTabClosing() {
        return true;
    }

    @Override
    public boolean handlesTabCreating() {
        return true;
    }

    @Override
    public boolean handlesCloseAll() {
        return true;
    }

    protected StackLayout() {
        super(null, null, null);
    }
}
