/*
 * Hosts the tab overview (NavScreen) and the controls layered over it: the bottom bar, a
 * tap-to-expand hint bubble, tips, an incognito hint and an empty view. enterNavScreen picks a
 * screen mode from the orientation and a device feature flag, applies it, and lays out the
 * overlay; hideNavScreen leaves either through NavScreen's exit animation or at once. The
 * container listens to both NavScreen transitions and bottom-bar actions, and uses a
 * NavScreenInterceptor shared with NavScreen to swallow touches while entering or opening a tab.
 * Progress is reported to an EnterExitAnimListener. setTabModelSelector must be called before
 * enterNavScreen, which dereferences the selector without a check.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.slots.SlotHolder;
import com.miui.org.chromium.chrome.browser.slots.TabBrowsingController;
import com.miui.org.chromium.chrome.browser.slots.TabCreatorManager;
import com.miui.org.chromium.chrome.browser.slots.TabList;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.Interface.IIncognitoChanged;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class NavScreenContainer extends FrameLayout implements NavScreen.TransitionListener, NavBottomBar.NavActionListener, View.OnClickListener, NightModeListener {

    private NavScreen navScreen;
    private NavBottomBar bottomBar;
    /**
     * Set to intercept when entering starts or a tab is being added, and released in
     * onScreenModeEntered or onScreenModeExited.
     */
    private NavScreenInterceptor touchEventBlocker;
    private SlotHolder tabModelSelector;
    private boolean incognitoMode = false;
    private boolean nightMode = false;
    /**
     * Re-read on every enterNavScreen and updated by onMultiWindowModeChanged; when true, the
     * vertical dimensions are used even in landscape.
     */
    boolean inMultiWindow;
    private View emptyView;
    private TextView titleView;
    private TextView incognitoHint;
    /**
     * The orientation that margins were last computed for; onConfigurationChanged compares against
     * it to skip needless relayouts.
     */
    private int orientation;
    private ImageView layoutIcon;
    private TextView overlayText;
    private EnterExitAnimListener enterExitListener;
    private boolean transitionInProgress = false;
    /**
     * Created lazily on the first click; it collapses the hint bubble and sets hintCollapsed back
     * to true.
     */
    private Runnable hintResetRunnable;
    private TextView actionTextView;
    private TextView tipView;
    private NavScreen.LayoutState layoutState;
    /**
     * Set by every configuration change and consumed by the next enterNavScreen, which then
     * refetches each tab's thumbnail if the feature flag is on.
     */
    private boolean configChangePending = false;
    /**
     * True while the hint bubble shows no text; false only between the first tap and the reset
     * that follows.
     */
    private boolean hintCollapsed = true;
    private int incognitoBackgroundColor;
    private int normalBackgroundColor;
    private Dialog dialog;
    /**
     * Once set, updateIncognitoHintVisibility never makes the incognito hint visible again for
     * this instance.
     */
    private boolean incognitoHintShown;
    private TabCreatorManager tabCreatorManager;

    public NavScreenContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reached only from the delayed runnable in updateBackgroundWithAnimation. Tabs are suspended
     * when entering incognito and refreshed when leaving, before the selected model changes. The
     * toast and the IIncognitoChanged broadcast use the new state.
     */
    private void toggleIncognitoMode() {
        boolean incognito = !incognitoMode;
        if (incognito) {
            ((TabBrowsingController) tabModelSelector).suspendTabs();
        } else {
            ((TabBrowsingController) tabModelSelector).refreshTabs();
        }

        applyIncognitoMode(!incognitoMode);
        int resId = incognito ? R.string.incognito_mode_on : R.string.incognito_mode_off;
        SafeToast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
        ObserverManager.getCallBackInterface(IIncognitoChanged.class).onIncognitoChanged(incognito);
    }

    /**
     * The selected model is recorded first and reselected after its tabs are closed and the views
     * reset, so the replacement homepage tab from onAddTabClick opens in the same mode.
     */
    private void clearTabsAndReset() {
        boolean currentModelIsIncognito = tabModelSelector.isIncognitoSelected();
        tabModelSelector.getCurrentModel().closeAllTabs();
        navScreen.resetTabViews();
        tabModelSelector.selectModel(currentModelIsIncognito);
        onAddTabClick();
    }

    /**
     * Fades the layout icon, bottom bar, action text and tip from alpha 1 to 0 over 200 ms with
     * acceleration. At the end it hides them and restores alpha to 1, so a later enter shows them
     * fully opaque without its own fade-in.
     */
    private void animateHideOverlay(Tab tab) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();
                layoutIcon.setAlpha(value);
                bottomBar.setAlpha(value);
                actionTextView.setAlpha(value);
                tipView.setAlpha(value);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutIcon.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
                actionTextView.setVisibility(GONE);
                tipView.setVisibility(GONE);
                bottomBar.setAlpha(1f);
                layoutIcon.setAlpha(1f);
                actionTextView.setAlpha(1f);
                tipView.setAlpha(1f);
                if (enterExitListener != null) {
                    // Fires about 200 ms after the exit began, which on the non-animated path in
                    // hideNavScreen is after onExitFinished.
                    enterExitListener.onControlsHidden(tab);
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Brings the mode icon, the incognito hint and the NavScreen background colour into line with
     * incognitoMode.
     */
    private void refreshBottomBar() {
        prepareIncognitoMode();
        bottomBar.setIncognitoIcon(incognitoMode);
        updateIncognitoHintVisibility();
        navScreen.setBackgroundColor(incognitoMode ? incognitoBackgroundColor :
                normalBackgroundColor);
    }

    private void prepareIncognitoMode() {
    }

    /**
     * Plays the mode-switch background animation and delays the real switch until it ends. One of
     * four drawables is chosen by orientation and direction. The switch is scheduled only when the
     * drawable is Animatable; otherwise the background changes but the mode stays as it was.
     */
    private void updateBackgroundWithAnimation() {

        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // incognitoMode has not flipped yet, so the current normal mode means this is an enter
        // animation.
        boolean enter = !incognitoMode;

        Drawable drawable;
        if (isPortrait) {
            if (enter) {
                drawable = getResources().getDrawable(R.drawable.animate_enter_incognito_portrait);
            } else {
                drawable = getResources().getDrawable(R.drawable.animate_exit_incognito_portrait);
            }
        } else {
            if (enter) {
                drawable = getResources().getDrawable(R.drawable.animate_enter_incognito_landscape);
            } else {
                drawable = getResources().getDrawable(R.drawable.animate_exit_incognito_landscape);
            }
        }

        // The container background is saved so the runnable can put it back after the animation
        // has played on NavScreen over the normal colour.
        final Drawable previousBackground = getBackground();
        setBackgroundColor(normalBackgroundColor);
        navScreen.setBackground(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
            // The delay is the colour-transform duration resource, so the mode flips as the colour
            // animation finishes.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleIncognitoMode();
                    setBackground(previousBackground);
                }
            }, getResources().getInteger(R.integer.nav_screen_incognito_mode_color_transform_duration));
        }
    }

    /**
     * In incognito mode the hint is shown only the first time; leaving incognito always hides it.
     */
    private void updateIncognitoHintVisibility() {
        if (incognitoMode) {
            if (!incognitoHintShown) {
                incognitoHintShown = true;
                incognitoHint.setVisibility(VISIBLE);
            }
        } else {
            incognitoHint.setVisibility(GONE);
        }
    }

    /**
     * Portrait or multi-window uses the vertical dimension set, anything else the horizontal set.
     * The tip's top margin is derived from the action text, e.g. top margin 20 plus height 40 plus
     * tip margin 8 puts the tip at 68 px. The layout params are applied again at the end so the
     * new values take effect.
     */
    private void updateLayoutMargins() {
        Resources resource = getContext().getResources();
        FrameLayout.LayoutParams actionTextViewLayoutParams = (FrameLayout.LayoutParams) actionTextView.getLayoutParams();
        FrameLayout.LayoutParams bottomLayoutParams = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
        FrameLayout.LayoutParams tipLayoutParams = (FrameLayout.LayoutParams) tipView.getLayoutParams();

        int topMarginForTextView = 0;
        int heightOfTextView = 0;
        int tipViewBottomMargin = 0;
        int heightOfBottom = 0;
        int bottomSideMargin = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT || inMultiWindow) {
            // In portrait with horizontal layout state, the icon's visibility is left as it was.
            if (layoutState == NavScreen.LayoutState.LAYOUT_STATE_VERTICAL) {
                layoutIcon.setVisibility(VISIBLE);
            }
            topMarginForTextView = resource.getDimensionPixelSize(R.dimen.new_nav_vertical_action_text_top_margin);
            heightOfTextView = resource.getDimensionPixelSize(R.dimen.new_nav_vertical_action_text_height);
            heightOfBottom = resource.getDimensionPixelSize(R.dimen.new_nav_vertical_bottom_bar_height);
            bottomSideMargin = resource.getDimensionPixelSize(R.dimen.new_nav_vertical_bottom_bar_marginSide);
            bottomBar.setPaddingRelative(bottomSideMargin, 0, bottomSideMargin, 0);
            tipViewBottomMargin = resource.getDimensionPixelSize(R.dimen.nav_vertical_tips_margin_bottom);
        } else {
            // INVISIBLE rather than GONE, so the icon still takes up its place in the layout.
            layoutIcon.setVisibility(INVISIBLE);
            topMarginForTextView = resource.getDimensionPixelSize(R.dimen.new_nav_horizontal_action_text_top_margin);
            heightOfTextView = resource.getDimensionPixelSize(R.dimen.new_nav_horizontal_action_text_height);
            heightOfBottom = resource.getDimensionPixelSize(R.dimen.new_nav_horizontal_bottom_bar_height);
            bottomSideMargin = resource.getDimensionPixelSize(R.dimen.new_nav_horizontal_bottom_bar_marginSide);
            bottomBar.setPaddingRelative(bottomSideMargin, 0, bottomSideMargin, 0);
            tipViewBottomMargin = resource.getDimensionPixelSize(R.dimen.nav_horizontal_tips_margin_bottom);
        }
        actionTextViewLayoutParams.topMargin = topMarginForTextView;
        actionTextViewLayoutParams.height = heightOfTextView;
        bottomLayoutParams.height = heightOfBottom;
        tipLayoutParams.topMargin = actionTextViewLayoutParams.topMargin + actionTextViewLayoutParams.height +
                tipViewBottomMargin;

        actionTextView.setLayoutParams(actionTextViewLayoutParams);
        bottomBar.setLayoutParams(bottomLayoutParams);
        tipView.setLayoutParams(tipLayoutParams);
        // An expanded hint is collapsed at once. hintResetRunnable is non-null here because
        // hintCollapsed only becomes false in onClick after the runnable has been created.
        if (!hintCollapsed) {
            removeCallbacks(hintResetRunnable);
            hintResetRunnable.run();
        }
    }

    /**
     * The stored preference "0" means vertical; any other value, including null or empty, falls
     * back to horizontal.
     */
    private NavScreen.LayoutState getNavScreenLayoutState() {
        String navScreenLayoutState = BrowserPreferences.getInstance().getNavScreenLayoutState();
        if (!TextUtils.isEmpty(navScreenLayoutState) &&
                navScreenLayoutState.equals("0")) {
            return NavScreen.LayoutState.LAYOUT_STATE_VERTICAL;
        }
        return NavScreen.LayoutState.LAYOUT_STATE_HORIZONTAL;
    }

    /**
     * Unregisters the night-mode observer paired with enterNavScreen and collapses an expanded
     * stack first. With the empty view showing, it opens a new tab instead of exiting. A user exit
     * plays NavScreen's animation, whose callbacks arrive later. Otherwise it hides at once and
     * calls the exiting and exited callbacks directly, so the listener still gets onExitFinished
     * and, after the fade, onControlsHidden.
     */
    public void hideNavScreen(boolean fromUser) {
        ObserverManager.unregister(NightModeListener.class, this);
        if (navScreen.isStackExpanded()) {
            navScreen.collapseTabStack();
        }
        if (emptyView.getVisibility() == VISIBLE) {
            onAddTabClick();
        } else if (fromUser) {
            navScreen.exitWithAnimation();
        } else {
            setVisibility(INVISIBLE);
            navScreen.resetTabViews();
            NavScreen.ScreenMode screenMode = navScreen.getScreenMode();
            Tab currentTab = tabModelSelector.getCurrentTab();
            onScreenModeExiting(screenMode, currentTab);
            onScreenModeExited(screenMode, currentTab);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. The cast requires the context to be an Activity.
     * FLAG_SECURE is held while incognito, which blocks screenshots of the window. A mode_switch
     * analytics event records the new status.
     */
    public void applyIncognitoMode(boolean nextIncognito) {
        if (incognitoMode == nextIncognito) {
            return;
        }
        incognitoMode = nextIncognito;
        tabModelSelector.selectModel(incognitoMode);
        navScreen.switchIncognitoMode(incognitoMode);
        refreshBottomBar();
        Activity activity = (Activity) getContext();
        if (incognitoMode) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("mode_type", "incognito_mode");
        paramsMap.put("status", nextIncognito ? "on" : "off");
        Analytics.trackWithParams("mode_switch", paramsMap);
    }

    public void updateTabCount() {

        if (tabModelSelector == null) {
            return;
        }
        tabModelSelector.getModel(true).getComprehensiveModel().getCount();
        tabModelSelector.isIncognitoSelected();
    }

    /**
     * Registers for night-mode changes and recolours the bar only when the stored setting differs
     * from the last applied one. Thumbnails are requested for the current tab and, after a
     * configuration change with the feature on, for every tab in the current model.
     */
    public void enterNavScreen() {
        ObserverManager.register(NightModeListener.class, this);
        boolean ni = BrowserPreferences.getInstance().isNightReadMode();
        if (nightMode != ni) {
            nightMode = ni;
            onNightModeChanged(nightMode);
        }
        orientation = getResources().getConfiguration().orientation;
        setVisibility(View.VISIBLE);
        // Multi-window state is sampled on each entry because onMultiWindowModeChanged only relays
        // out while visible.
        inMultiWindow = ActivityUtils.isInMultiWindowMode((Activity) getContext());
        Tab tab = tabModelSelector.getCurrentTab();
        if (tab != null) {
            tab.getThumbnail();
        }

        if (DeviceInfo.isFeatureEnabled() && configChangePending) {
            TabList model = tabModelSelector.getCurrentModel();
            if (model != null && model.getCount() > 0) {
                int count = model.getCount();
                for (int i = 0; i < count; i++) {
                    Tab currentTab = model.getTabAt(i);
                    currentTab.getThumbnail();
                }
            }
            configChangePending = false;
        }
        NavScreen.ScreenMode mode;
        // Landscape maps to LANDSCAPE_GRID or LANDSCAPE, and every other orientation to
        // PORTRAIT_GRID or PORTRAIT_PAVE, depending on the feature flag.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mode = DeviceInfo.isFeatureEnabled() ? NavScreen.ScreenMode.LANDSCAPE_GRID :
                    NavScreen.ScreenMode.LANDSCAPE;
        } else {
            mode = DeviceInfo.isFeatureEnabled() ? NavScreen.ScreenMode.PORTRAIT_GRID :
                    NavScreen.ScreenMode.PORTRAIT_PAVE;
        }
        // layoutState has to be read before updateLayoutMargins, which uses it to decide on the
        // layout icon.
        layoutState = getNavScreenLayoutState();
        navScreen.applyLayout(mode, layoutState);
        navScreen.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        updateLayoutMargins();
        refreshBottomBar();
    }

    public boolean isNavScreenVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Only the bottom bar's background colour changes; the chosen colour comes from the day or
     * night resource.
     */
    public void onNightModeChanged(boolean nightMode) {
        Resources resource = getContext().getResources();
        bottomBar.setBackgroundColor(nightMode ? resource.getColor(R.color.new_nav_bottom_bar_night_mode_color) : resource.getColor(R.color.new_nav_bottom_bar_day_mode_color));
        bottomBar.setBottomBarStyle(nightMode);
    }

    /**
     * Answers NavScreen's TransitionListener query with the hint's bottom edge in this container's
     * coordinates.
     */
    @Override
    public int getIncognitoBottom() {
        return incognitoHint.getBottom();
    }

    @Override
    public int getNavBottomBarHeight() {
        return bottomBar.getHeight();
    }

    @Override
    public boolean isTipShown() {
        return tipView.getVisibility() == VISIBLE;
    }

    /**
     * While the interceptor reports interception, the event is consumed here, so neither NavScreen
     * nor the overlay controls receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchEventBlocker.isIntercepting(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Touch interception is switched on before the null check. The new tab goes into the currently
     * selected model with the homepage URL.
     */
    @Override
    public void onAddTabClick() {
        touchEventBlocker.setIntercepting(true);
        if (tabCreatorManager == null || tabModelSelector == null) {
            return;
        }
        final Tab newlyCreatedTab = tabCreatorManager.getTabCreator(tabModelSelector.isIncognitoSelected()).createTabForUrl(
                BrowserPreferences.getInstance().getHomepage(), TabModel.OpenReason.FROM_MENU_OR_OVERVIEW);
        // Thumbnail capture and openTab are posted, so they run after createTabForUrl has returned.
        post(new Runnable() {
            @Override
            public void run() {
                newlyCreatedTab.captureThumbnail(false);
                navScreen.openTab(newlyCreatedTab);
            }
        });
    }

    @Override
    public void onModeToggleClick() {
        // Only starts the animation; the incognito switch itself runs after the animation's delay.
        updateBackgroundWithAnimation();
    }

    @Override
    public void onOverviewClick() {
        hideNavScreen(true);
    }

    /**
     * The bubble works in two taps. The first shows the text and schedules a collapse after 3000
     * ms. A second tap within that window clears all tabs, cancels the pending collapse and
     * collapses at once. Clicks on the bottom bar also arrive here but match no branch.
     */
    @Override
    public void onClick(View v) {
        if (hintResetRunnable == null) {
            hintResetRunnable = new Runnable() {
                @Override
                public void run() {
                    actionTextView.setText(null);
                    actionTextView.setBackgroundResource(R.drawable.nav_screen_tip_bubble_collapsed);
                    actionTextView.setCompoundDrawablePadding(0);
                    hintCollapsed = true;
                }
            };
        }
        if (v == actionTextView) {
            if (hintCollapsed) {
                hintCollapsed = false;
                actionTextView.setText(R.string.tab_hint_text);
                actionTextView.setBackgroundResource(R.drawable.nav_screen_tip_bubble_expanded);
                actionTextView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.new_nav_tab_hint_icon_margin_right));
                postDelayed(hintResetRunnable, 3000);
            } else {
                onClearAllTabs();
                removeCallbacks(hintResetRunnable);
                hintResetRunnable.run();
            }
        }
    }

    @Override
    public void onTabModelSwitched(boolean currentModelIsIncognito) {

    }

    /**
     * The pending flag is set even when hidden, so the next entry refreshes thumbnails. While
     * hidden, only the orientation is recorded, and margins are recomputed by the next
     * enterNavScreen.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        configChangePending = true;
        if (!isNavScreenVisible()) {
            orientation = newConfig.orientation;
            return;
        }
        int newOrientation = newConfig.orientation;
        if (orientation == newOrientation) {
            return;
        }
        orientation = newOrientation;
        updateLayoutMargins();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        navScreen = (NavScreen) findViewById(R.id.nav_screen_content);
        navScreen.setTransitionListener(this);
        bottomBar = (NavBottomBar) findViewById(R.id.bottom_bar);
        bottomBar.setNavActionListener(this);
        bottomBar.bringToFront();
        bottomBar.setOnClickListener(this);
        layoutIcon = (ImageView) findViewById(R.id.layout_icon);
        layoutIcon.bringToFront();
        actionTextView = (TextView) findViewById(R.id.action_textview);
        actionTextView.setOnClickListener(this);
        actionTextView.bringToFront();
        tipView = (TextView) findViewById(R.id.tips_textview);
        incognitoHint = (TextView) findViewById(R.id.incognito_hint);
        incognitoHint.bringToFront();
        emptyView = findViewById(R.id.empty_view);
        titleView = (TextView) findViewById(R.id.titleView);
        overlayText = (TextView) findViewById(R.id.nav_overlay_tip);
        Resources resources = getContext().getResources();
        int incognitoTipHintBackground = resources
                .getColor(R.color.nav_incognito_hint_bar_background);
        int normalTipHintBackground = resources
                .getColor(R.color.nav_normal_hint_bar_background);
        normalBackgroundColor = getResources().getColor(R.color.nav_window_background_color);
        incognitoBackgroundColor = getResources().getColor(R.color.nav_incognito_window_background_color);
        touchEventBlocker = new NavScreenInterceptor();
        navScreen.setTouchEventBlocker(touchEventBlocker);
    }

    public void setEnterAndExitAnimListener(EnterExitAnimListener l) {
        enterExitListener = l;
    }

    public void setTabCreatorManager(TabCreatorManager tabCreatorManager) {
        this.tabCreatorManager = tabCreatorManager;
    }

    /**
     * incognitoMode is taken straight from the selector without applyIncognitoMode, so no
     * FLAG_SECURE, toast or analytics happen here. NavScreen receives both the normal and
     * incognito models.
     */
    public void setTabModelSelector(SlotHolder tabModelSelector) {
        this.tabModelSelector = tabModelSelector;
        incognitoMode = this.tabModelSelector.isIncognitoSelected();
        navScreen.setTabModels(
                this.tabModelSelector.getModel(false),
                this.tabModelSelector.getModel(true),
                this.tabModelSelector.isIncognitoSelected());
        if (incognitoMode) {
            prepareIncognitoMode();
        }
    }

    /**
     * Relays out only while visible and the value actually changed; when hidden, enterNavScreen
     * resamples it. NavScreen's overlay follows the new value either way.
     */
    @Override
    public void onMultiWindowModeChanged(boolean enable) {
        if (isNavScreenVisible()) {
            if (inMultiWindow == enable) {
                return;
            }
            inMultiWindow = enable;
            updateLayoutMargins();
        }
        navScreen.setOverlayEnabled(enable);
    }

    @Override
    public void onClearAllTabs() {
        overlayText.setVisibility(GONE);
        clearTabsAndReset();
    }

    /**
     * Releases touch interception and clears the one-time incognito tip preference once the
     * overview is fully shown.
     */
    @Override
    public void onScreenModeEntered(NavScreen.ScreenMode screenMode, Tab tab) {
        touchEventBlocker.setIntercepting(false);
        if (KvPrefs.isShowIncognitoTip())
            KvPrefs.setShowIncognitoTip(false);
        if (enterExitListener != null) {
            enterExitListener.onEnterFinished(tab);
        }
    }

    /**
     * Blocks touches for the length of the enter transition. The layout icon appears only for
     * PORTRAIT_PAVE in the vertical layout state.
     */
    @Override
    public void onScreenModeEntering(NavScreen.ScreenMode mode, Tab tab) {
        touchEventBlocker.setIntercepting(true);
        if (mode == NavScreen.ScreenMode.PORTRAIT_PAVE && layoutState == NavScreen.LayoutState.LAYOUT_STATE_VERTICAL) {
            layoutIcon.setVisibility(VISIBLE);
        }
        actionTextView.setVisibility(VISIBLE);
        bottomBar.setVisibility(VISIBLE);
        if (enterExitListener != null) {
            enterExitListener.onEnterStarted(tab);
        }
    }

    @Override
    public void onNewTabRequested() {
        onAddTabClick();
    }

    /**
     * Releases interception, hides the container and resets the tab views before telling the
     * listener the exit is finished.
     */
    @Override
    public void onScreenModeExited(NavScreen.ScreenMode screenMode, Tab tab) {
        DeviceInfo.isFeatureEnabled();
        touchEventBlocker.setIntercepting(false);
        setVisibility(View.INVISIBLE);
        navScreen.resetTabViews();
        if (enterExitListener != null) {
            enterExitListener.onExitFinished(tab);
        }
    }

    /**
     * Only records real changes of the transition state.
     */
    @Override
    public void onTransitionStateChanged(boolean inProgress) {
        if (transitionInProgress == inProgress) {
            return;
        }
        transitionInProgress = inProgress;
    }

    /**
     * The incognito hint hides immediately, while the other controls fade out.
     */
    @Override
    public void onScreenModeExiting(NavScreen.ScreenMode start, Tab pendingActiveTab) {
        animateHideOverlay(pendingActiveTab);
        incognitoHint.setVisibility(GONE);
    }

    @Override
    public void onBringBottomBarToFront(boolean keepBottomBar) {
        bottomBar.bringToFront();
    }

    @Override
    public void onTabViewTouchStarted(NavTabView view) {
        // The bar stays locked until onTabViewTouchEnded re-enables it.
        bottomBar.setAllButtonsEnable(false);
    }

    @Override
    public void onTabViewChanged(NavTabView navTabView) {

    }

    @Override
    public void onTabViewTouchEnded(NavTabView view) {
        bottomBar.setAllButtonsEnable(true);
    }

    @Override
    public void updateTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Both branches end by enabling the new-tab button, so with the empty view shown it is the
     * only active button in the bar.
     */
    @Override
    public void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(VISIBLE);
            emptyView.bringToFront();
            bottomBar.setAllButtonsEnable(false);
            actionTextView.setVisibility(INVISIBLE);
        } else {
            emptyView.setVisibility(GONE);
            bottomBar.setAllButtonsEnable(true);
            actionTextView.setVisibility(VISIBLE);
        }
        bottomBar.setAddTabButtonEnable(true);
    }

    @Override
    public void showTip(boolean shown) {
        tipView.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * The overlay tip and the action text bubble take turns: showing one hides the other, and
     * hideOverlayTip reverses it.
     */
    @Override
    public void showOverlayTip() {
        overlayText.bringToFront();
        overlayText.setVisibility(VISIBLE);
        actionTextView.setVisibility(INVISIBLE);
    }

    @Override
    public void hideOverlayTip() {
        overlayText.setVisibility(GONE);
        actionTextView.setVisibility(VISIBLE);
    }

    /**
     * On entering, onEnterStarted comes before onEnterFinished. On exiting, onExitFinished is
     * called from onScreenModeExited and onControlsHidden at the end of the 200 ms fade.
     */
    public interface EnterExitAnimListener {
        void onControlsHidden(Tab pendingActiveTab);

        void onEnterFinished(Tab activeTabOverview);

        void onEnterStarted(Tab currentTab);

        void onExitFinished(Tab lastActiveTab);
    }
}
