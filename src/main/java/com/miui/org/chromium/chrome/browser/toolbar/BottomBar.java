/*
 * Bottom toolbar view that holds the back, forward, tabs, home and more buttons, and lets the back
 * and forward buttons carry navigation items from NavigationManager (slot 1 for back, slot 2 for
 * forward) in place of plain history navigation. The constructor registers with NavigationManager
 * and starts loading items, and onDetach cancels the load and unregisters. updateNavigationState
 * stores the state, records in ToolbarSettings whether each slot has an item, and loads its day
 * and night bitmaps. updateButtonsForTab chooses each button's id and enabled state, then
 * refreshButtons chooses the matching image and tips badge with the same branch order. A button's
 * id also marks its current mode, so an ad impression is sent only when a button first switches to
 * its cms id.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.ToolbarSettings;
import com.miui.org.chromium.chrome.browser.drawable.LayeredDrawable;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBar;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.RtlUtils;
import miui.globalbrowser.common_business.event.bus.EventRegistry;
import miui.globalbrowser.common_business.event.model.ToolbarEvent;

public class BottomBar extends BaseToolBar implements NavigationManager.NavigationListener {
    private static final String TAG = BottomBar.class.getName();
    private Drawable background;
    private PopupWindow moreMenuPopup;
    private OnLayoutChangeListener layoutChangeListener;
    private boolean isMoreMenuShowing = false;
    private boolean isInitialized = false;
    private View bottomBarView;
    private View tabsView;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        isRtl = RtlUtils.isRtl();
        // The listener is added before the load starts, so a state the load delivers can reach
        // updateNavigationState.
        NavigationManager.getInstance(getContext().getApplicationContext()).addListener(this);
        NavigationManager.getInstance(getContext().getApplicationContext()).loadNavigationItems();
        EventRegistry.register(ToolbarEvent.class, this);
    }

    @Override
    public void updateNavigationState(NavigationManager.NavigationState item) {
        // A null state is ignored and the previous navigationState is kept.
        if (item == null) return;
        navigationState = item;
        LogUtil.d(TAG, " item.size: "
                + item.items.size() + "; ");
        NavigationManager.NavigationItem mBackNavigationItem = getNavigationItem(item, 1);
        setBackButton(mBackNavigationItem);
        NavigationManager.NavigationItem mForwardNavigationItem = getNavigationItem(item, 2);
        setForwardButton(mForwardNavigationItem);
    }

    private void setBackButton(NavigationManager.NavigationItem mBackNavigationItem) {
        // Only an item whose type is not 1 turns the slot on; otherwise the slot is turned off and
        // any bitmaps loaded earlier are kept. Both icons are loaded as squares of
        // toolbar_bottom_btn_size pixels.
        if (mBackNavigationItem != null && mBackNavigationItem.type != 1) {
            ToolbarSettings.getInstance().setNavigationAdEnabled(true, 1);
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_bottom_btn_size);
            backBitmap = NavigationManager.getInstance(getContext()).loadBitmap(mBackNavigationItem.icon, width, width);
            backNightBitmap = NavigationManager.getInstance(getContext()).loadBitmap(mBackNavigationItem.nightIcon, width, width);
        } else {
            ToolbarSettings.getInstance().setNavigationAdEnabled(false, 1);
        }

        Tab tab = getCurrentTab();
        // With no current tab, the settings flag and bitmaps are still updated but the button
        // itself is left unchanged.
        if (tab == null) return;

        if (isAdShown(1)) {
            // The id check sends the impression only on the switch into ad mode: a second update
            // while the id is already action_cms_back sends nothing.
            if (backButton.getId() != R.id.action_cms_back)
                sendAdImpression("adplace_imp", mBackNavigationItem);
            backButton.setEnabled(true);
            backButton.setId(R.id.action_cms_back);
            backButton.setImageBitmap((isNightMode) ? backNightBitmap : backBitmap);
            backButton.setTipsVisibility((hasAdTips(1)) ? VISIBLE : GONE);
        } else {
            // Restoring action_back makes the button a normal back button again, enabled only when
            // the tab has history to go back to.
            backButton.setId(R.id.action_back);
            backButton.setEnabled(tab.canGoBack());
            backButton.setTipsVisibility(GONE);
            backButton.setImageResource(isNightMode
                    ? R.drawable.action_backward_night
                    : R.drawable.action_backward);
        }
    }

    private void setForwardButton(NavigationManager.NavigationItem mForwardNavigationItem) {
        // Same steps as setBackButton, applied to slot 2 and the forward button.
        if (mForwardNavigationItem != null && mForwardNavigationItem.type != 1) {
            ToolbarSettings.getInstance().setNavigationAdEnabled(true, 2);
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_bottom_btn_size);
            forwardBitmap = NavigationManager.getInstance(getContext()).loadBitmap(mForwardNavigationItem.icon, width, width);
            forwardNightBitmap = NavigationManager.getInstance(getContext()).loadBitmap(mForwardNavigationItem.nightIcon, width, width);
        } else {
            ToolbarSettings.getInstance().setNavigationAdEnabled(false, 2);
        }

        Tab tab = getCurrentTab();
        if (tab == null) return;

        if (isAdShown(2)) {
            if (forwardButton.getId() != R.id.action_cms_forward)
                sendAdImpression("adplace_imp", mForwardNavigationItem);
            forwardButton.setEnabled(true);
            forwardButton.setId(R.id.action_cms_forward);
            forwardButton.setImageBitmap(isNightMode ? forwardNightBitmap : forwardBitmap);
            forwardButton.setTipsVisibility(hasAdTips(2) ? VISIBLE : GONE);
        } else {
            forwardButton.setId(R.id.action_forward);
            forwardButton.setEnabled(tab.canGoForward());
            forwardButton.setTipsVisibility(GONE);
            forwardButton.setImageResource(isNightMode
                    ? R.drawable.action_forward_night
                    : R.drawable.action_forward);
        }
    }

    @Override
    protected void initViews(AttributeSet attrs) {
        inflate(getContext(), R.layout.bottom_bar, this);
        isNightMode = ToolbarSettings.getInstance().isNightModeEnabled();
        bottomBarView = findViewById(R.id.bottomBar);
        // A clickable root consumes taps on the empty parts of the bar, so they do not reach views
        // behind it.
        bottomBarView.setClickable(true);
        backButton = (ToolBarItem) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        // Both navigation buttons start disabled until tab or navigation state enables them.
        backButton.setEnabled(false);
        backButton.setImageResource(isNightMode
                ? R.drawable.action_backward_night
                : R.drawable.action_backward);
        forwardButton = (ToolBarItem) findViewById(R.id.action_forward);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(false);
        forwardButton.setImageResource(isNightMode
                ? R.drawable.action_forward_night
                : R.drawable.action_forward);
        tabsTextView = (TextView) findViewById(R.id.action_tabs_tv);
        tabsView = findViewById(R.id.action_tabs);
        tabsView.setOnClickListener(this);
        tabsView.setOnLongClickListener(this);
        tabsView.setOnTouchListener(this);
        homeButton = (ImageButton) findViewById(R.id.action_home);
        homeButton.setOnClickListener(this);
        homeButton.setOnLongClickListener(this);
        background = getResources().getDrawable(isNightMode
                ? R.drawable.bottom_bar_bg_night
                : R.drawable.bottom_bar_bg);
        setBackground(background);
        // Keeps the background bounds equal to the view's size whenever any edge moves. For
        // example, left 0, right 1080, top 1800, bottom 1950 gives bounds 0,0,1080,150.
        layoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int
                    oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (background != null && (left != oldLeft || right != oldRight || top != oldTop ||
                        bottom != oldBottom)) {
                    background.setBounds(0, 0, right - left, bottom - top);
                }
            }
        };
        addOnLayoutChangeListener(layoutChangeListener);
        // applyRippleBackground also styles moreButton, which this method does not assign, so it
        // runs only after super.initViews.
        super.initViews(attrs);
        applyRippleBackground();
    }

    @Override
    public void setNightMode(boolean nightMode) {
        Tab tab = getCurrentTab();
        // A request that matches the current mode, or arrives while there is no current tab, is
        // dropped and isNightMode stays as it was.
        if (isNightMode == nightMode || tab == null) return;
        background.setBounds(0, 0, getWidth(), getHeight());
        isNightMode = nightMode;
        background = getResources().getDrawable(isNightMode
                ? R.drawable.bottom_bar_bg_night
                : R.drawable.bottom_bar_bg);
        setBackground(background);
        refreshButtons(tab);
        ((BaseToolBar.NightModeDrawable) moreButton.getDrawable()).setNightMode(nightMode);
        applyRippleBackground();
        // The flag is set before refresh so the base refresh knows the UI must be redrawn for the
        // new mode.
        needsRefresh = true;
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected void setLoadProgress(float progress) {
        super.setLoadProgress(progress);
        // The float progress is scaled to a whole percentage, and the cast truncates: 0.425
        // becomes 42.
        super.setProgress((int) (progress * 100f));
    }

    @Override
    public void showLoadingState() {
        // While a page loads, the forward slot becomes a stop button, identified by the
        // action_stop_loading id. The back button is forced to a plain, enabled back button, and
        // both ad badges are hidden.
        forwardButton.setId(R.id.action_stop_loading);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(true);
        forwardButton.setImageResource(isNightMode
                ? R.drawable.action_stop_night
                : R.drawable.action_stop);
        forwardButton.setTipsVisibility(GONE);
        backButton.setId(R.id.action_back);
        backButton.setOnClickListener(this);
        backButton.setEnabled(true);
        backButton.setImageResource(isNightMode
                ? R.drawable.action_backward_night
                : R.drawable.action_backward);
        backButton.setTipsVisibility(GONE);
    }

    @Override
    public void updateForwardButton() {
        Tab tab = getCurrentTab();
        if (tab != null) {
            // With a tab, the full id, enabled and image update runs. Without one, the forward
            // button falls back to a disabled plain forward button.
            updateButtonsForTab(tab);
        } else {
            forwardButton.setImageResource(isNightMode
                    ? R.drawable.action_forward_night
                    : R.drawable.action_forward);
            forwardButton.setEnabled(false);
            forwardButton.setId(R.id.action_forward);
            forwardButton.setTipsVisibility(GONE);
        }
    }

    @Override
    public void updateButtonsForTab(Tab tab) {
        if (tab == null) return;
        // Badges are hidden first, so only a branch that finds ad tips shows one again.
        backButton.setTipsVisibility(GONE);
        forwardButton.setTipsVisibility(GONE);

        // Reader mode takes the forward slot ahead of any ad, but only when there is no forward
        // history to lose.
        if (tab.isReaderModeAvailable() && !tab.canGoForward()) {
            forwardButton.setId(R.id.action_reader);
            forwardButton.setEnabled(true);
        } else if (isAdShown(2)) {
            if (forwardButton.getId() != R.id.action_cms_forward)
                sendAdImpression("adplace_imp",
                        getNavigationItem(navigationState, 2));
            forwardButton.setId(R.id.action_cms_forward);
            forwardButton.setEnabled(true);
            if(hasAdTips(2))forwardButton.setTipsVisibility(VISIBLE);
        } else {
            forwardButton.setId(R.id.action_forward);
            forwardButton.setEnabled(tab.canGoForward());
        }
        if (isAdShown(1)) {
            if (backButton.getId() != R.id.action_cms_back)
                sendAdImpression("adplace_imp", getNavigationItem(navigationState, 1));
            backButton.setId(R.id.action_cms_back);
            backButton.setEnabled(true);
            if (hasAdTips(1))backButton.setTipsVisibility(VISIBLE);
        } else {
            backButton.setId(R.id.action_back);
            backButton.setEnabled(tab.canGoBack());
        }

        // The ids and enabled states are set above; refreshButtons then applies the images and
        // badges that match them.
        refreshButtons(tab);
    }

    private void refreshButtons(Tab tab) {
        if (tab == null) return;
        backButton.setTipsVisibility(GONE);
        forwardButton.setTipsVisibility(GONE);

        // Uses the same condition order as updateButtonsForTab, so each image matches the id
        // chosen there.
        if (tab.isReaderModeAvailable() && !tab.canGoForward()) {
            forwardButton.setImageResource(isNightMode
                    ? R.drawable.action_reader_night
                    : R.drawable.action_reader);
        } else if (isAdShown(2)) {
            forwardButton.setImageBitmap(isNightMode ? forwardNightBitmap : forwardBitmap);
            if (hasAdTips(2)) {
                forwardButton.setTipsVisibility(VISIBLE);
                // The badge drawable is reset on every refresh so that it follows the current
                // night mode.
                forwardButton.setTipsResource(isNightMode
                        ? R.drawable.ads_notify_flag_night
                        : R.drawable.ads_notify_flag);
            }
        } else {
            forwardButton.setImageResource(isNightMode
                    ? R.drawable.action_forward_night
                    : R.drawable.action_forward);
        }

        updateTabsBackground();

        if (isAdShown(1)) {
            if (hasAdTips(1)) {
                backButton.setTipsVisibility(VISIBLE);
                backButton.setTipsResource(isNightMode
                        ? R.drawable.ads_notify_flag_night
                        : R.drawable.ads_notify_flag);
            }

            backButton.setImageBitmap(isNightMode ? backNightBitmap : backBitmap);
        } else {
            backButton.setImageResource(isNightMode
                    ? R.drawable.action_backward_night
                    : R.drawable.action_backward);
        }
        onButtonsRefreshed();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
    }

    private void applyRippleBackground() {
        // Before API 21 the method returns early and leaves the existing button backgrounds in
        // place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (isNightMode) {
            backButton.setBackgroundResource(R.drawable.bottom_bar_ripple_night);
            forwardButton.setBackgroundResource(R.drawable.bottom_bar_ripple_night);
            homeButton.setBackgroundResource(R.drawable.bottom_bar_ripple_night);
            tabsView.setBackgroundResource(R.drawable.bottom_bar_ripple_night);
            moreButton.setBackgroundResource(R.drawable.bottom_bar_ripple_night);
        } else {
            backButton.setBackgroundResource(R.drawable.bottom_bar_ripple);
            forwardButton.setBackgroundResource(R.drawable.bottom_bar_ripple);
            homeButton.setBackgroundResource(R.drawable.bottom_bar_ripple);
            tabsView.setBackgroundResource(R.drawable.bottom_bar_ripple);
            moreButton.setBackgroundResource(R.drawable.bottom_bar_ripple);
        }
    }

    @Override
    protected void onRefreshUi() {
        updateTabsBackground();
    }

    private void updateTabsBackground() {
        // Incognito mode selects a different background for the tab count.
        tabsTextView.setBackgroundResource(
                isIncognito
                        ? R.drawable.top_bar_tabs_incognito_n
                        : R.drawable.top_bar_tabs_n);
    }

    @Override
    public void updateVisibility(Configuration configuration) {
        // GONE hides the bar and also removes it from layout, so the content can use its height.
        int visibility = shouldHide(configuration) ? GONE : VISIBLE;
        this.setVisibility(visibility);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the load and removing the listener stop the shared manager from calling back
        // into a detached view.
        NavigationManager.getInstance(getContext().getApplicationContext()).cancelLoad();
        NavigationManager.getInstance(getContext().getApplicationContext()).removeListener(this);
    }

    public float[] getMoreMenuPosition() {
        if (moreButton == null) {
            return null;
        }
        // Adds the bar's own position to the button's position within the bar, giving coordinates
        // in the bar's parent. A bar at y 1800 with the button at y 10 gives y 1810. Returns null
        // when the more button is not set.
        return new float[]{moreButton.getX() + getX(), moreButton.getY() + getY()};
    }

    public int[] getMoreMenuSize() {
        if (moreButton == null) {
            return null;
        }
        // Returns the button's size in pixels; before the first layout both values are 0.
        return new int[]{moreButton.getWidth(), moreButton.getHeight()};
    }

    @Override
    public LocationBar getLocationBar() {
        // The bottom bar has no location bar, so callers must handle null.
        return null;
    }

    /**
     * Two-layer drawable that blends the bottom layer into the top layer as a single alpha goes
     * from 0 to 255.
     */
    public static class CrossfadeDrawable extends LayeredDrawable {
        private int alpha;

        public CrossfadeDrawable(Context context, int resIdBottom,
                int resIdTop) {
            super(context, resIdBottom, resIdTop);
        }

        public void setCrossfadeProgress(int alpha) {
            // Invalidating makes the new alpha show on the next draw.
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void draw(final Canvas canvas) {
            // The bottom layer takes the inverse alpha: at alpha 64 the bottom is drawn at 191 and
            // the top at 64. At 0 only the bottom is drawn, and at 255 only the top, so a fully
            // transparent layer is never drawn. The field starts at 0, so the bottom layer shows
            // first.
            if (alpha != 255) {
                Drawable bottom = getBottomDrawable();
                bottom.setAlpha(255 - alpha);
                bottom.draw(canvas);
            }

            if (alpha != 0) {
                Drawable top = getTopDrawable();
                top.setAlpha(alpha);
                top.draw(canvas);
            }
        }

    }
}
