/*
 * Hosts the omnibox. It inflates a toolbar layout, links a UrlBar to a UrlBarController and an
 * AutocompleteCoordinator, and reacts to focus, key, text and window events from them. Focus
 * changes arrive through the controller callback installed in setToolbarDataProvider and pass to
 * onUrlFocusChange, which updates the keyboard, records the url and notifies the
 * OmniboxFocusListeners unless ignoreFocusChange holds that notice back. The flags urlFocused,
 * ignoreFocusChange and initialized decide which paths run, and setSearchQuery calls made before
 * onAttached are queued and posted once it runs. Two popup tips, an ad block count tip and a
 * lightning tip, are anchored to views in the bar, and onMeasure places the url bar between the
 * views before it and the url container's visible views after it.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ActivityWindow;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.adblock.AdblockPlusHelper;
import com.miui.org.chromium.chrome.browser.adblock.AdblockUpdater;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.AutocompleteCoordinator;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.OmniboxSuggestionsList;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionWrapper;
import com.miui.org.chromium.chrome.browser.omnibox.view.AnimatorButton;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.toolbar.FloatingActionModeCallback;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarHost;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarHost2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.browser.base.common.ui.KeyboardUtils;
import com.miui.org.chromium.ui.base.WindowAndroid;
import core.browser.base.common.util.ObserverList;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.intent.UrlUtils;
import com.miui.org.chromium.chrome.browser.adblock.IAdblockConfigChanged;
import miui.globalbrowser.common_business.provider.interfaces.SiteClickService;
import miui.globalbrowser.common_business.provider.interfaces.ModeChangeEvent;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Layout for the URL bar in the {@link LocationBar}.
 */
public class LocationBarLayout extends FrameLayout implements View.OnClickListener, LocationBar,
        AutocompleteCoordinator.AutocompleteDelegate,
        DeviceUtils.Host,
        DeviceUtils.Listener,
        SiteClickService {
    /**
     * KvPrefs key for the lightning tip. maybeShowLightningTip stores true after its first call
     * that passes the toolbar mode check, so the tip shows at most on that call.
     */
    private static final String PREF_LIGHTNING_TIP_EVER_DISPLAYED = "location_bar_lightning_tip_ever_displayed";

    /**
     * Tip offsets in dp, converted to pixels by DensityUtils.dpToPx for showAsDropDown and
     * PopupWindow.update. Negative values move the tip toward the anchor's left and up.
     */
    private static final float LIGHTNING_TIP_OFFSET_X_DP = -12f;
    private static final float LIGHTNING_TIP_OFFSET_Y_DP = -8f;
    /**
     * Delay in milliseconds before the automatically shown lightning tip is dismissed. Taps on an
     * anchor pass -1 instead, which sets no timer.
     */
    private static final int LIGHTNING_TIP_TIMEOUT = 3000;

    /**
     * Row of views at the url bar's end. getUrlContainerMarginEnd sums the widths and margins of
     * its visible children to get the url bar's end margin.
     */
    protected LinearLayout urlContainerLayout;
    /**
     * Parent of the url bar and of the views placed before it. layoutUrlChildren walks its
     * children in order up to the url bar.
     */
    protected FrameLayout container;

    protected UrlBarController urlBarController;
    protected AutocompleteCoordinator autocompleteCoordinator;

    /**
     * Shown only while hasUrlInput holds. A click empties the text and restarts zero-suggest.
     */
    protected ImageView deleteButton;

    protected LocationBarToolView toolbarIconContainer;

    /**
     * Created in the constructor with this layout as its Host. startVoiceSearch checks it for null
     * before use.
     */
    protected DeviceUtils voiceSearchHelper;
    protected ImageView voiceSearchButton;

    protected ImageView bookmarkButton;
    protected ImageView shareButton;
    protected ImageView qrButton;

    protected AnimatorButton menuButton;
    /**
     * A click starts voice search. updateHomeIcon shows it only when no url input is displayed and
     * securityIconVisible is set.
     */
    protected ImageView homeIcon;

    protected UrlBar urlBar;

    /**
     * Anchors for the ad block count tip and the lightning tip. They are also clickable and open
     * those tips.
     */
    protected View tipAnchorView;
    protected View lightningAnchorView;

    protected ToolbarHost toolbarDataProvider;

    /**
     * Hold the popups last returned by showPopupTip, which can be null for a finishing or
     * destroyed activity. Each show first dismisses a showing earlier one.
     */
    protected PopupWindow tipPopup;
    protected PopupWindow lightningTipPopup;

    protected float unfocusedWidth;
    /**
     * Set through setUrlFocusChangeInProgress. hasUrlInput treats a change in progress like focus,
     * and isUrlFocused returns this flag rather than urlFocused.
     */
    protected boolean urlFocusChangeInProgress;

    /**
     * The last focus value passed to onUrlFocusChange, which isUrlBarFocused reports.
     */
    private boolean urlFocused;
    /**
     * While set with the bar focused, the focus notice to the listeners is held back:
     * onUrlFocusChange skips it, and the first printing key or text change sends it. Any focused
     * notice and any focus loss clear the flag.
     */
    private boolean ignoreFocusChange;
    /**
     * Becomes true in onAttached. Until then setSearchQuery queues its work and
     * onWindowFocusChanged starts no suggestions.
     */
    protected boolean initialized;
    /**
     * Set in onWindowShown only when isSearchSupported holds. It feeds updateHomeIcon.
     */
    private boolean securityIconVisible;

    private boolean incognito;

    /**
     * When true, updateHomeIcon treats url input as not displayed, so the home icon can still
     * show.
     */
    private boolean suppressHomeIcon;

    private ActivityWindow windowDelegate;
    private WindowAndroid windowAndroid;
    private ToolbarHost2 toolbarHost;

    /**
     * Start from the dp constants and are shared by showPopupTip and onConfigurationChanged, so a
     * tip moved after a configuration change keeps its offset.
     */
    private float popupOffsetX = LIGHTNING_TIP_OFFSET_X_DP;
    private float popupOffsetY = LIGHTNING_TIP_OFFSET_Y_DP;

    /**
     * Receivers of notifyUrlFocusChanged, added through addListener.
     */
    private ObserverList<OmniboxFocusListener> listeners =
            new ObserverList<>();

    /**
     * Work queued before onAttached. It is posted to this view's queue there and the list is then
     * cleared, so each entry runs once.
     */
    private final List<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Url saved by clearUrlBarText and returned by getOriginalUrl. It stays empty until
     * clearUrlBarText gets past its early returns.
     */
    private String originalUrl = "";

    /**
     * Registered with ObserverManager while attached, so each ad block configuration change
     * re-runs updateButtonVisibility.
     */
    private IAdblockConfigChanged adblockConfigListener = new IAdblockConfigChanged() {
        @Override
        public void onChanged() {
            updateButtonVisibility();
        }
    };

    public LocationBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.toolbar_layout);
    }

    /**
     * Inflates layoutId into this view, so every id looked up below must exist in that layout. The
     * controller and coordinator are linked both ways: the coordinator is built with the
     * controller, and the controller then receives the coordinator.
     */
    public LocationBarLayout(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(layoutId, this, true);
        container = findViewById(R.id.location_bar_mask_container);
        toolbarIconContainer = findViewById(R.id.toolbar_icon_container);
        deleteButton = findViewById(R.id.delete);
        voiceSearchButton = findViewById(R.id.voice_search);
        bookmarkButton = findViewById(R.id.action_bookmark);
        shareButton = findViewById(R.id.action_share);
        qrButton = findViewById(R.id.action_qr_code);
        menuButton = findViewById(R.id.menu);
        tipAnchorView = findViewById(R.id.tip_anchor_view);
        lightningAnchorView = findViewById(R.id.lightning_anchor_view);

        urlBar = findViewById(R.id.url_bar);

        urlBarController = new UrlBarController(urlBar);
        urlBarController.setDelegate(this);

        // Tells the suggestion list where to sit. Its anchor is the omnibox_cl view, looked up
        // from the root view at each call. It reports no tablet mode and gives no alignment view.
        OmniboxSuggestionsList.Embedder autocompleteDelegate = new OmniboxSuggestionsList
                .Embedder() {
            @Override
            public boolean isEditing() {
                return toolbarDataProvider.isIncognito();
            }

            @Override
            public ActivityWindow getWindowDelegate() {
                return windowDelegate;
            }

            @Override
            public View getAnchorView() {
                return getRootView().findViewById(R.id.omnibox_cl);
            }

            @Override
            public boolean isTabletMode() {
                return false;
            }

            @Override
            public View getAlignmentView() {
                return null;
            }
        };

        autocompleteCoordinator = new AutocompleteCoordinator
                (this, this, autocompleteDelegate, urlBarController);
        urlBarController.setAutocompleteCoordinator(autocompleteCoordinator);

        homeIcon = findViewById(R.id.home_icon);
        // The home icon is tinted only when isSearchSupported holds. That method returns false in
        // this class, so only an overriding subclass gets the tint.
        if (isSearchSupported()) {
            CompatUtils.setTint(homeIcon.getDrawable(), ContextCompat.getColor(getContext(),
                    R.color.dark_foreground_color));
        }

        urlContainerLayout = findViewById(R.id.url_container_layout);

        voiceSearchHelper = new DeviceUtils(this);
    }

    /**
     * Gives view focus back to the page. Without a provider or a current tab it does nothing.
     */
    private void focusCurrentTab() {
        if (toolbarDataProvider == null) {
            return;
        }
        if (toolbarDataProvider.hasCurrentTab()) {
            getCurrentTab().requestViewFocus();
        }
    }

    private boolean isTipShowing() {
        return tipPopup != null && tipPopup.isShowing();
    }

    private boolean isLightningTipShowing() {
        return lightningTipPopup != null && lightningTipPopup.isShowing();
    }

    /**
     * Re-evaluates the lightning anchor, which can also show the lightning tip.
     * updateButtonVisibility calls it when the ad block anchor's visibility changes.
     */
    private void refreshOmniboxTip() {
        updateLightningAnchor();
    }

    /**
     * Sends imp_search_page with the install source that the focus callback set just before, and a
     * fixed ui type.
     */
    private void reportSearchPageImpression() {
        Map<String, String> params = new HashMap<>();
        params.put("enter_way", AnalyticsConfig.getInstallSource());
        params.put("uitype", "new_icon");
        Analytics.trackWithParams("imp_search_page", params);
    }

    private boolean setAutocompleteText(UrlBarData autocompleteText,
                                        final int startSelection, int endSelection) {
        return urlBarController.setUrlBarData(autocompleteText, startSelection,
                endSelection);
    }

    /**
     * Marks the url bar secure only for SECURITY_STATE_SECURE. With no tab the bar keeps its
     * previous secure state.
     */
    protected void updateSecurityIcon() {
        Tab tab = getCurrentTab();

        if (tab == null) {
            return;
        }

        boolean isSecurity = tab.getSecurityState() == Tab.SecurityState.SECURITY_STATE_SECURE;
        urlBar.setSecure(isSecurity);
    }

    /**
     * A focus gain clears ignoreFocusChange first, so the held-back notice in dispatchKeyEvent and
     * onTextChanged goes out only once. Listeners hear the change before the coordinator does.
     */
    protected void notifyUrlFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            ignoreFocusChange = false;
        }

        for (OmniboxFocusListener listener : listeners) {
            listener.onFocusChanged(hasFocus);
        }

        autocompleteCoordinator.onUrlFocusChangeNotified();
    }

    public final void hideSuggestions() {
        autocompleteCoordinator.hideSuggestions();
    }

    public boolean hasKeyboardShown() {
        return KeyboardUtils.isKeyboardShowing(getContext(), urlBar);
    }

    public boolean isSuggestionsShown() {
        return autocompleteCoordinator.isSuggestionListShown();
    }

    public void resetSuggestions() {
        autocompleteCoordinator.resetSuggestions();
    }

    /**
     * Runs for each focus change reported by the controller callback. The order is: mode event and
     * buttons first, then keyboard handling and url text, then the listeners, and last the
     * coordinator.
     */
    public void onUrlFocusChange(boolean hasFocus) {
        urlFocused = hasFocus;
        // The bar leaves (or enters) its normal state: the quick input bar follows it.
        ObserverManager.getCallBackInterface(ModeChangeEvent.class).onModeChanged(!hasFocus);
        updateButtons();
        onUrlFocusChangeInternal();
        if (hasFocus) {
            // On a gain, viewClicked tells the input method the bar was clicked, and
            // SuggestionWrapper's last query is cleared.
            InputMethodManager imm =
                    (InputMethodManager) urlBar.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.viewClicked(urlBar);
            }

            SuggestionWrapper.clearLastQuery();
        } else {
            // Losing focus drops any held-back notice, so the listeners below always hear a loss.
            ignoreFocusChange = false;

            // toolbarDataProvider is used here and below without a null check, so
            // setToolbarDataProvider must run before focus can change. With focus gone,
            // clearUrlBarText records the provider's url.
            if (toolbarDataProvider.hasCurrentTab()) {
                clearUrlBarText();
            }

            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden only while the input method is still attached to the url bar.
            if (imm != null && imm.isActive(urlBar)) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0, null);
            }
        }

        // On a bookmarked page, colors and text are refreshed through updateNightModeColors.
        if (toolbarDataProvider.isBookmarked()) {
            updateNightModeColors();
        }

        // If ignoreFocusChange is still set on a gain, the listeners wait for the first printing
        // key or text change.
        if (!ignoreFocusChange) {
            notifyUrlFocusChanged(hasFocus);
        }

        autocompleteCoordinator.onUrlFocusChange(hasFocus);
    }

    public void refreshToolbarTab() {
        toolbarIconContainer.setCurrentTab(getCurrentTab());
        // The tools follow the tab's page: its bookmark state shows on the bookmark button.
        toolbarIconContainer.bindTab(getCurrentTab());
    }

    /**
     * An unfocused bar re-syncs its text. A focused bar loses its suggestions and keyboard, but
     * keeps focus, since hideSoftInput only hides the keyboard.
     */
    public void handleEscapeKey() {
        if (!urlFocused) {
            clearUrlBarText();
        } else {
            hideSuggestions();
            hideSoftInput();
        }
    }

    /**
     * Replaces the bar data with UrlBarData.EMPTY, autocomplete part included, and returns the
     * controller's result.
     */
    protected boolean clearAutocompleteText() {
        return urlBarController.setUrlBarData(UrlBarData.EMPTY,
                2, 0);
    }

    /**
     * True only when ad block is enabled in preferences, its updater is enabled, the helper
     * reports it available, and the current tab is not showing the home view.
     */
    protected boolean shouldShowAdBlockTip() {
        boolean isEnabled = BrowserPreferences.getInstance().isAdblockEnabled();
        boolean isUpdateEnabled = AdblockUpdater.getInstance(getContext()).isEnabled();
        boolean isAvailable = AdblockPlusHelper.getInstance().isAvailable();

        return isEnabled && isUpdateEnabled && isAvailable && !isCurrentTabCustom();
    }

    /**
     * Example: 'goo' typed into an unfocused bar with no focus change in progress gives false. The
     * same text while focused gives true. An empty bar always gives false.
     */
    protected boolean hasUrlInput() {
        // When url is focused or changing, we can show input url.
        final boolean activeAutocomplete =
                urlBar.hasFocus() || urlFocusChangeInProgress;

        return !TextUtils.isEmpty(urlBarController.getTextWithAutocomplete()) && activeAutocomplete;
    }

    /**
     * The lightning tip may show only where the ad block tip does not apply, and never on a tab
     * showing the home view.
     */
    protected boolean canShowTip() {
        return !isCurrentTabCustom() && !shouldShowAdBlockTip();
    }

    /**
     * Replaces any showing count tip. Nothing is shown while the current tab's toolbar is not in
     * normal mode; with no tab, that check is skipped.
     */
    protected void showQuantityTip(int quantity, int stringId) {
        if (isTipShowing()) {
            tipPopup.dismiss();
        }

        Tab currentTab = getCurrentTab();
        if (currentTab != null) {
            if (!currentTab.isToolbarInNormalMode()) {
                return;
            }
        }

        // getQuantityString picks the plural form by quantity and also formats the same number
        // into it, so a count of 3 selects the 'other' form with 3 inserted.
        final String tip = getContext().getResources().
                getQuantityString(stringId, quantity, quantity);
        // -1 sets no timer, so this tip stays until its window loses focus or another count tip
        // replaces it.
        tipPopup = showPopupTip(tip, tipAnchorView, -1);
    }

    @Override
    public void onSuggestionsRefresh() {
        urlBarController.refreshAutocomplete();
    }

    public void showSoftInput() {
        KeyboardUtils.showKeyboard(urlBar);
    }

    @Override
    public boolean isUrlBarFocused() {
        return urlFocused;
    }

    /**
     * Replaces a showing lightning tip. millisecond is the auto-dismiss delay, or -1 for none.
     */
    protected void showLightningTip(long millisecond) {
        if (isLightningTipShowing()) {
            lightningTipPopup.dismiss();
        }
        final String tip = getContext().getResources().getString(R.string.tip_lightning);
        lightningTipPopup = showPopupTip(tip, lightningAnchorView, millisecond);
    }

    /**
     * A tab whose toolbar is not in normal mode returns before the flag is touched, so the tip
     * waits for a later call. After that, the flag is stored as true either way, so only the first
     * eligible call shows the tip.
     */
    protected void maybeShowLightningTip() {
        Tab currentTab = getCurrentTab();
        if (currentTab != null) {
            if (!currentTab.isToolbarInNormalMode()) {
                return;
            }
        }

        boolean value = KvPrefs.
                getBooleanValue(PREF_LIGHTNING_TIP_EVER_DISPLAYED, false);
        if (!value) {
            showLightningTip(LIGHTNING_TIP_TIMEOUT);
        }
        KvPrefs.putBooleanValue(PREF_LIGHTNING_TIP_EVER_DISPLAYED,
                true);
    }

    @Override
    public void hideSoftInput() {
        KeyboardUtils.hideKeyboard(urlBar);
    }

    /**
     * Returns null without showing anything when the context is a finishing or destroyed Activity.
     * Callers store that null, which isTipShowing and isLightningTipShowing allow for.
     */
    protected PopupWindow showPopupTip(String tip, View anchorView,
                                       long millisecond) {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            if (activity.isFinishing()) {
                return null;
            }
            if (activity.isDestroyed()) {
                return null;
            }
        }

        final TextView tipView = (TextView) View.
                inflate(getContext(), R.layout.location_bar_text_view, null);
        // Setting the background resets the padding, so it is restored afterwards.
        final int start = tipView.getPaddingStart();
        final int top = tipView.getPaddingTop();
        final int end = tipView.getPaddingEnd();
        final int bottom = tipView.getPaddingBottom();

        tipView.setText(tip);
        // isNightMode returns false in this class, so the light color and background apply unless
        // a subclass overrides it.
        final int colorId = isNightMode() ?
                R.color.popup_text_color_dark : R.color.popup_text_color_light;
        final int backgroundId = isNightMode() ?
                R.drawable.omnibox_tip_bg_dark : R.drawable.omnibox_tip_bg_light;
        tipView.setTextColor(getResources().getColor(colorId));
        tipView.setBackgroundResource(backgroundId);
        tipView.setPaddingRelative(start, top, end, bottom);

        final PopupWindow popup = new PopupWindow();
        // Dismisses the popup through WindowFocusListener when the tip view's window loses focus.
        tipView.getViewTreeObserver().addOnWindowFocusChangeListener(new WindowFocusListener(this, popup, tipView));
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setContentView(tipView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Placed below the anchor and shifted by the dp offsets, converted to pixels.
        popup.showAsDropDown(anchorView,
                (int) DensityUtils.dpToPx(popupOffsetX), (int) DensityUtils.dpToPx(popupOffsetY));

        // -1 means no timer. Otherwise a UI thread task dismisses the popup after the delay if it
        // is still showing. Any exception from dismiss is printed and swallowed, so the task never
        // throws.
        if (millisecond != -1) {
            ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popup.isShowing()) {
                        try {
                            popup.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, millisecond);
        }

        return popup;
    }

    /**
     * Children handle the key first. If they consumed a key down that is a printing key with no
     * modifiers, while the bar is focused and ignoreFocusChange is set, the held-back focus notice
     * is sent. That call clears ignoreFocusChange, so only the first such key sends it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean result = super.dispatchKeyEvent(event);

        if (result && urlFocused && ignoreFocusChange) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.isPrintingKey() && event.hasNoModifiers()) {
                    notifyUrlFocusChanged(urlFocused);
                }
            }
        }

        return result;
    }

    /**
     * Starts recognition with argument 0. The click is logged as a search page action when
     * suggestions are shown, and as a homepage action otherwise.
     */
    public void startVoiceSearch() {
        if (voiceSearchHelper != null) {
            voiceSearchHelper.startVoiceRecognition(0);
            if (isSuggestionsShown()) {
                Analytics.trackSearchPageOp("click_voice_search");
            } else {
                Analytics.trackHomepageOp("click_voice_search");
            }
        }
    }

    /**
     * Records the provider's url as originalUrl. If the bar is focused and ignoreFocusChange is
     * not set, it returns at once and keeps focus. With the flag set, it drops focus first. Before
     * a provider is set it does nothing.
     */
    @Override
    public void clearUrlBarText() {
        if (toolbarDataProvider == null) {
            return;
        }

        final String url = toolbarDataProvider.getUrl();

        if (urlBar.hasFocus()) {
            if (!ignoreFocusChange) {
                return;
            }

            setUrlBarFocus(false);
        }

        originalUrl = url;
    }

    protected void updateDeleteButton() {
        deleteButton.setVisibility(hasUrlInput() ? View.VISIBLE : View.GONE);
    }

    @Override
    public AutocompleteCoordinator getAutocompleteCoordinator() {
        return autocompleteCoordinator;
    }

    /**
     * Null before a provider is set, or when the provider has no tab.
     */
    protected Tab getCurrentTab() {
        if (toolbarDataProvider == null) {
            return null;
        }

        return toolbarDataProvider.getCurrentTab();
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    protected String getTextWithAutocomplete() {
        return urlBarController.getTextWithAutocomplete();
    }

    public final ToolbarHost getToolbarDataProvider() {
        return toolbarDataProvider;
    }

    /**
     * Sums layout width plus start and end margins over the url container's visible children. It
     * reads params.width directly, so it expects fixed widths. Example: two 40 px icons with 4 px
     * margins on each side give 2 × 48 = 96.
     */
    public int getUrlContainerMarginEnd() {
        int delta = 0;
        for (View view : getUrlContainerViewsForMargin()) {
            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            delta += params.width + MarginLayoutParamsCompat.getMarginStart(params) + MarginLayoutParamsCompat.getMarginEnd(params);
        }

        return delta;
    }

    /**
     * Children marked GONE are skipped, while INVISIBLE ones still count toward the margin. With
     * no url container the list is empty, so the margin is 0.
     */
    protected List<View> getUrlContainerViewsForMargin() {
        List<View> views = new ArrayList<>();
        if (urlContainerLayout == null) {
            return views;
        }

        for (int i = 0; i < urlContainerLayout.getChildCount(); i++) {
            final View child = urlContainerLayout.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            views.add(child);
        }

        return views;
    }

    /**
     * The page's view, or null when there is no tab.
     */
    @Override
    public View getViewForUrlBackFocus() {
        final Tab currentTab = getCurrentTab();
        if (currentTab == null) return null;
        return currentTab.getView();
    }

    @Override
    public WindowAndroid getWindowAndroid() {
        return windowAndroid;
    }

    protected ActivityWindow getWindowDelegate() {
        return windowDelegate;
    }

    @Override
    public void onUrlBarRefresh() {
        updateButtons();
        onUrlFocusChangeInternal();
    }

    /**
     * Runs from onMeasure before the parent measures. Each visible child of container before the
     * url bar gets a start margin equal to the measured widths of the visible children before it,
     * so they sit side by side. The url bar gets the running total and the loop stops there.
     * Example: icons 48 and 32 px wide give margins 0 and 48, and the url bar gets 80.
     */
    protected void layoutUrlChildren() {
        int childStart = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            final View child = container.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Layout params are reassigned only when they change, since setLayoutParams requests
            // another layout; setting them on every measure would request a layout each time.
            if (MarginLayoutParamsCompat.getMarginStart(params) != childStart) {
                MarginLayoutParamsCompat.setMarginStart(params, childStart);
                child.setLayoutParams(params);
            }

            if (child == urlBar) {
                break;
            }

            // Children are measured here against this view's size from the previous measure, 0 on
            // the first pass. WRAP_CONTENT gets that size as an upper bound, MATCH_PARENT gets it
            // exactly, and a fixed size is used exactly.
            int width = params.width, widthSpec;
            if (width == FrameLayout.LayoutParams.WRAP_CONTENT) {
                widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
            } else if (width == FrameLayout.LayoutParams.MATCH_PARENT) {
                widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            int height = params.height, heightSpec;
            if (height == FrameLayout.LayoutParams.WRAP_CONTENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
            } else if (height == FrameLayout.LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            child.measure(widthSpec, heightSpec);
            childStart += child.getMeasuredWidth();
        }

        // The end margin reserves room for the url container's trailing views.
        int delta = getUrlContainerMarginEnd();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) urlBar.getLayoutParams();
        if (MarginLayoutParamsCompat.getMarginEnd(params) != delta) {
            MarginLayoutParamsCompat.setMarginEnd(params, delta);
            urlBar.setLayoutParams(params);
        }
    }

    /**
     * True only when a provider is set and it is not incognito.
     */
    @Override
    public boolean hasToolbarTab() {
        if (toolbarDataProvider == null) {
            return false;
        }

        return !toolbarDataProvider.isIncognito();
    }

    /**
     * When canShowTip holds, shows the anchor and possibly the tip. Otherwise the anchor keeps its
     * space (INVISIBLE) while the bar is focused and collapses (GONE) when it is not.
     */
    public void updateLightningAnchor() {
        if (canShowTip()) {
            lightningAnchorView.setVisibility(View.VISIBLE);
            maybeShowLightningTip();
        } else {
            lightningAnchorView.setVisibility(urlFocused ?
                    View.INVISIBLE : View.GONE);
        }
    }

    /**
     * A tab counts as custom while it shows the home view. No tab gives false.
     */
    @Override
    public boolean isCurrentTabCustom() {
        Tab currentTab = getCurrentTab();
        return currentTab != null && currentTab.isHomeViewShown();
    }

    /**
     * The home icon shows only when no url input is displayed and securityIconVisible holds.
     * suppressHomeIcon makes input count as not displayed.
     */
    protected void updateHomeIcon(float w) {
        final boolean displayUrl = !suppressHomeIcon && hasUrlInput();
        final boolean securityShow = !displayUrl && securityIconVisible;
        final boolean homeIconShow = securityShow;

        homeIcon.setVisibility(homeIconShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on attach and each time the window becomes visible. The cast to Activity is reached
     * only when isSearchSupported holds.
     */
    @Override
    public void onWindowShown() {
        if (isSearchSupported()) {
            securityIconVisible = DeviceUtils.isSupported((Activity) getContext());
        }
        updateButtons();
    }

    /**
     * An unfocused bar goes through clearUrlBarText, which records the url. The coordinator then
     * receives the incognito flag.
     */
    public void updateNightModeColors() {
        int colorId = incognito ?
                R.color.visible_white_color : R.color.ac_start_panel_blue_color;
        AppCompatResources.getColorStateList(getContext(), colorId);
        if (!urlBar.hasFocus()) {
            clearUrlBarText();
        }
        autocompleteCoordinator.setIncognito(
                incognito);
    }

    /**
     * The anchor is VISIBLE when the ad block tip applies and the bar is unfocused, INVISIBLE when
     * it applies while focused, and GONE otherwise. Only a visibility change re-evaluates the
     * lightning anchor.
     */
    @Override
    public void updateButtonVisibility() {
        final boolean displayAdblockTip = shouldShowAdBlockTip();
        int newVisibility;

        if (displayAdblockTip) {
            final boolean updateTipVisibility = !urlFocused;
            newVisibility = updateTipVisibility ? View.VISIBLE : View.INVISIBLE;
        } else {
            newVisibility = View.GONE;
        }

        final int oldVisibility = tipAnchorView.getVisibility();
        tipAnchorView.setVisibility(newVisibility);

        if (newVisibility != oldVisibility) {
            refreshOmniboxTip();
        }
    }

    /**
     * Registers for device and ad block events and as the SiteClickService, then runs onAttached.
     * onDetachedFromWindow removes these registrations, but initialized stays set.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ObserverManager.register(DeviceUtils.Listener.class, this);
        ObserverManager.register(IAdblockConfigChanged.class, adblockConfigListener);
        ServiceManager.registerService(SiteClickService.class, this);
        onAttached();
    }

    /**
     * Delete empties the text only when there is some, then restarts zero-suggest either way. Both
     * anchors hide the keyboard before their tip shows. The count tip uses the stored ad block
     * count and has no timer.
     */
    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            if (!TextUtils.isEmpty(urlBarController.getTextWithAutocomplete())) {
                clearAutocompleteText();
                updateButtons();
            }
            autocompleteCoordinator.startZeroSuggest();
        } else if (v == homeIcon) {
            startVoiceSearch();
        } else if (v == tipAnchorView) {
            hideSoftInput();
            final int adblockCounts =
                    KvPrefs.getAdblockStatisticsCounts();
            showQuantityTip(adblockCounts,
                    R.plurals.adblock_tip);
        } else if (v == lightningAnchorView) {
            hideSoftInput();
            showLightningTip(-1);
        }
    }

    /**
     * Hooks for subclasses: this class always allows url focus and reports neither night mode nor
     * search support.
     */
    protected boolean isUrlFocusAllowed() {
        return true;
    }

    protected boolean isNightMode() {
        return false;
    }

    protected boolean isSearchSupported() {
        return false;
    }

    /**
     * A focused bar with ignoreFocusChange set drops focus when the new configuration has no
     * QWERTY keyboard. Showing tips are moved back to their anchors with the same offsets, and -1
     * for width and height keeps their current size.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (urlFocused && ignoreFocusChange) {
            if (newConfig.keyboard != Configuration.KEYBOARD_QWERTY) {
                setUrlBarFocus(false);
            }
        }

        if (isTipShowing()) {
            tipPopup.update(tipAnchorView,
                    (int) DensityUtils.dpToPx(popupOffsetX), (int) DensityUtils.dpToPx(popupOffsetY),
                    -1, -1);
        }
        if (isLightningTipShowing()) {
            lightningTipPopup.update(lightningAnchorView,
                    (int) DensityUtils.dpToPx(popupOffsetX), (int) DensityUtils.dpToPx(popupOffsetY),
                    -1, -1);
        }

        autocompleteCoordinator.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ObserverManager.unregister(DeviceUtils.Listener.class, this);
        ObserverManager.unregister(IAdblockConfigChanged.class, adblockConfigListener);
        ServiceManager.unregisterService(SiteClickService.class);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Layout transitions are turned off. Url bar scrolling redraws this view on the next
        // animation frame and re-lays out the suggestion list.
        setLayoutTransition(null);
        urlBar.setOnKeyListener(new OmniboxKeyListener());
        urlBarController.setScrollListener(new UrlBar.ScrollListener() {
            @Override
            public void onScrollChanged(final int scrollX) {
                ViewCompat.postInvalidateOnAnimation(LocationBarLayout.this);
                autocompleteCoordinator.updateSuggestionListLayout();
            }
        });
    }

    /**
     * Empty, so no saved state is restored into this view or its children, the url bar included.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> arg0) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child margins are set first so the normal measure uses them.
        layoutUrlChildren();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Losing window focus hides suggestions unless focus moved to the suggestion popup or a count
     * tip is showing. Regaining it while the bar is focused and initialized restarts suggestions:
     * zero-suggest for an empty bar, a refresh otherwise.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus && !autocompleteCoordinator.hasPopupFocus()
                && !isTipShowing()) {
            hideSuggestions();
        } else if (hasWindowFocus && urlFocused && initialized && isUrlFocusAllowed()) {
            if (TextUtils.isEmpty(urlBarController.getTextWithAutocomplete())) {
                autocompleteCoordinator.startZeroSuggest();
            } else {
                autocompleteCoordinator.refreshSuggestions();
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            onWindowShown();
        }
    }

    /**
     * Runs from onAttachedToWindow on each attach. initialized is set first, so the queued
     * setSearchQuery calls take the full path instead of queuing again. They are posted rather
     * than run inline, so they run after this method returns.
     */
    @Override
    public void onAttached() {
        initialized = true;
        autocompleteCoordinator.initialize();
        onWindowShown();
        deleteButton.setOnClickListener(this);
        homeIcon.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        qrButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        tipAnchorView.setOnClickListener(this);
        lightningAnchorView.setOnClickListener(this);
        // The ad block tip's anchor follows the ad block state the bar starts with, not only its changes.
        updateButtonVisibility();
        for (Runnable r : pendingRunnables) {
            post(r);
        }

        pendingRunnables.clear();
        updateNightModeColors();
    }

    /**
     * urlText is the new full text. If it extends the controller's text without autocomplete, the
     * extra tail becomes the autocomplete suffix: base 'goo' and new text 'google' give 'gle'.
     * Text that does not start with the base leaves the suffix empty. A focused bar with
     * ignoreFocusChange set sends its held-back focus notice here.
     */
    @Override
    public void onTextChanged(String urlText) {
        String urlSubText = "";
        String urlTextWithAutocomplete = urlBarController.getTextWithoutAutocomplete();
        if (urlText.startsWith(urlTextWithAutocomplete)) {
            urlSubText = urlText.substring(urlTextWithAutocomplete.length());
        }

        if (urlBarController.shouldAutocomplete()) {
            urlBarController.setAutocompleteText(urlTextWithAutocomplete, urlSubText);
        }

        if (ignoreFocusChange && urlFocused) {
            notifyUrlFocusChanged(urlFocused);
        }
        onUrlFocusChangeInternal();
    }

    @Override
    public void onOmniboxQuery(String keyword) {
        // Do nothing;
    }

    /**
     * Puts the query in the bar and drops focus, then reads the bar's text as the search word. A
     * 'browser-type' query whose filtered url starts with javascript: stops here when a tab
     * exists. Otherwise an ACTION_SEARCH intent limited to this app's package carries the query,
     * the optional extra and tag, and the search word.
     */
    @Override
    public void onSearchSubmitted(String url, String extra, String tag) {
        setOmniboxEditingText(url);
        setUrlBarFocus(false);
        final String searchWord = urlBarController.getTextWithAutocomplete();
        if ("browser-type".equals(tag)) {
            String fullUrl = UrlUtils.smartUrlFilter(url, false);
            if (fullUrl != null && fullUrl.startsWith("javascript:")) {
                if (toolbarDataProvider.hasCurrentTab()) {
                    setOmniboxEditingText(url);
                    return;
                }
            }
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, url);
        if (extra != null) {
            intent.putExtra(SearchManager.EXTRA_DATA_KEY, extra);
        }

        if (tag != null) {
            Bundle bundle = new Bundle();
            bundle.putString("source", tag);
            intent.putExtra(SearchManager.APP_DATA, bundle);
        }

        intent.putExtra("browser_input_search_word", searchWord);
        intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
        intent.setPackage(getContext().getPackageName());
        getContext().startActivity(intent);
    }

    @Override
    public void addListener(OmniboxFocusListener listener) {
        listeners.addObserver(listener);
    }

    @Override
    public boolean isTabletLayout() {
        return false;
    }

    @Override
    public View getContainerView() {
        return this;
    }

    public View getSecurityIconView() {
        return null;
    }

    /**
     * Passes the container along with the menu to the tool view.
     */
    public void setCustomMenuHandler(ChromeMenu menu) {
        toolbarIconContainer.setMenu(container, menu);
    }

    @Override
    public void onShowSuggestions() {
        // Do nothing;
    }

    @Override
    public void setDefaultTextEditActionModeCallback(FloatingActionModeCallback callback) {
        urlBarController.setActionModeCallback(callback);
    }

    @Override
    public void onDismiss() {
        // Do nothing;
    }

    @Override
    public void setOmniboxEditingText(String text) {
        // The text is formatted for display. The last selection argument is 1 when the bar is
        // unfocused and 0 when it is focused.
        final boolean autoComplete = !isUrlBarFocused();
        urlBarController.setUrlBarData(UrlBarData.create(UrlUtils.formatUrlForDisplay(text)),
                0, autoComplete ? 1 : 0);
    }

    /**
     * Empty text is ignored. Before onAttached the call is queued and repeated there. After it,
     * the bar takes focus and the keyboard, shows the text and the delete button, hides the home
     * icon and hands the query to the coordinator.
     */
    @Override
    public void setSearchQuery(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (!initialized) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    setSearchQuery(text);
                }
            });
            return;
        }

        setUrlBarFocus(true);
        showSoftInput();
        setAutocompleteText(UrlBarData.create(text), 0, 0);
        deleteButton.setVisibility(View.VISIBLE);
        homeIcon.setVisibility(View.GONE);

        autocompleteCoordinator.setQuery(text);
    }

    public void setShowTitle(boolean showTitle) {
        // Do nothing;
    }

    /**
     * Must run before any url bar focus change, since onUrlFocusChange reads the provider without
     * a null check. On a gain with a current tab, the callback sets the install source to
     * searchBar_speed_dail when the home view shows and searchBar_website otherwise, then logs the
     * impression.
     */
    @Override
    public void setToolbarDataProvider(ToolbarHost hostDataProvider) {
        this.toolbarDataProvider = hostDataProvider;
        updateButtons();

        autocompleteCoordinator.setToolbarDataProvider(hostDataProvider);
        urlBarController.setOnFocusChangedCallback(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean hasFocus) {
                onUrlFocusChange(hasFocus);

                if (toolbarDataProvider != null) {
                    if (toolbarDataProvider.hasCurrentTab()) {
                        boolean isShowWebsite =
                                toolbarDataProvider.getCurrentTab().isHomeViewShown();
                        if (hasFocus) {
                            AnalyticsConfig.setInstallSource(isShowWebsite ? "searchBar_speed_dail" : "searchBar_website");
                            AnalyticsConfig.setCampaign("search_bar");
                            reportSearchPageImpression();
                        }
                    }
                }
            }
        });
    }

    public void setUnfocusedWidth(float unfocusedWidth) {
        // Do nothing;
    }

    @Override
    public void setUrlBarFocus(boolean shouldBeFocused) {
        if (shouldBeFocused) {
            urlBar.requestFocus();
        } else {
            // On a loss, the keyboard is hidden before focus is cleared.
            hideSoftInput();
            urlBar.clearFocus();
        }
    }

    /**
     * Does nothing without a controller.
     */
    public void setUrlBarFocusable(boolean focusable) {
        if (urlBarController == null) {
            return;
        }

        urlBarController.setFocusable(focusable);
    }

    /**
     * The buttons are refreshed only when a change finishes.
     */
    protected void setUrlFocusChangeInProgress(boolean inProgress) {
        urlFocusChangeInProgress = inProgress;
        if (!inProgress) {
            updateButtons();
        }
    }

    /**
     * Closing suggestions also drops the keyboard and focus.
     */
    @Override
    public void onSuggestionsDismissed() {
        autocompleteCoordinator.hideSuggestions();
        hideSoftInput();
        setUrlBarFocus(false);
    }

    @Override
    public void setWindowAndroid(ActivityWindow window, WindowAndroid windowAndroid) {
        windowDelegate = window;
        this.windowAndroid = windowAndroid;
        urlBarController.setWindowDelegate(window);
    }

    public void updateButtons() {
        // Do nothing;
    }

    @Override
    public boolean isSecurityShown() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Reports whether a focus change is in progress, not the bar's own focus; isUrlBarFocused
     * gives that.
     */
    @Override
    public boolean isUrlFocused() {
        return urlFocusChangeInProgress;
    }

    private void onUrlFocusChangeInternal() {
        // Do nothing
    }

    @Override
    public boolean isVoiceEnabled() {
        return false;
    }

    @Override
    public void onFocusChanged(boolean focused) {
        // A gain records the url through clearUrlBarText.
        if (focused) {
            clearUrlBarText();
        }

        onUrlFocusChangeInternal();
    }

    @Override
    public void onBackPressed() {
        // Order: drop focus and keyboard, hide suggestions, record the url, then give view focus
        // back to the page.
        setUrlBarFocus(false);
        hideSuggestions();
        clearUrlBarText();
        focusCurrentTab();
    }

    @Override
    public void setToolbarHost(ToolbarHost2 toolbarHost) {
        this.toolbarHost = toolbarHost;
    }

    @Override
    public void resetState() {
        resetSuggestions();
        clearUrlBarText();
    }

    @Override
    public void setEditable(boolean editable) {
        setUrlBarFocusable(editable);
    }

    @Override
    public void refreshAdblockState() {
        updateButtonVisibility();
    }

    @Override
    public void search(String keyword) {
        // Takes the same path as setSearchQuery, including queuing before attach.
        setSearchQuery(keyword);
    }

    @Override
    public void recordClick() {
        Analytics.trackSearchPageOp("click_quicklink");
    }

    /**
     * Installed on the url bar in onFinishInflate, and the coordinator sees each key first. Back
     * is handled as a tracked press: the first down starts tracking and is consumed, and the up
     * runs onBackPressed only if tracking held and the press was not canceled. Repeated back downs
     * and other keys fall through as unhandled. Escape acts only on its first down.
     */
    private final class OmniboxKeyListener implements OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (autocompleteCoordinator.handleKeyEvent(keyCode, event)) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    getKeyDispatcherState().startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    getKeyDispatcherState().handleUpEvent(event);
                    if (event.isTracking() && !event.isCanceled()) {
                        onBackPressed();
                        return true;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_ESCAPE
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                handleEscapeKey();
                return true;
            }

            return false;
        }

    }
}
