/*
 * Runs the browser's omnibox bar as a three-state machine: normal, highlighted and edited. On each
 * change of state, focus, tab, load progress or theme it works out again the right-hand action
 * button, the flipped side icons, the hint colour and the background drawable. changeState is the
 * hub. Leaving normal hides the search buttons and animates the right views in. Returning to
 * normal runs exitUrlEditing. A text watcher sends typing changes through a debounced handler.
 * Listeners registered in onAttached and removed in onDetached push night-mode and search-engine
 * changes in, and onClick maps the menu button to an action that depends on the state.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.browser.base.app.context.AppContextHolder;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.adblock.AdblockPlusHelper;
import com.miui.org.chromium.chrome.browser.adblock.AdblockWebView;
import com.miui.org.chromium.chrome.browser.external.ViewUtils;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import com.miui.org.chromium.chrome.browser.search.SearchEngineConfigs;
import com.miui.org.chromium.chrome.browser.search.SearchEngineDataProvider;
import com.miui.org.chromium.chrome.browser.search.SearchEngineObserver;
import com.miui.org.chromium.chrome.browser.search.SearchEnginePopup;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.theme.ThemeHelper;
import com.miui.org.chromium.chrome.browser.translate.TranslateUtils;
import com.miui.org.chromium.chrome.browser.webview.MiView;
import com.miui.org.chromium.chrome.browser.webview.MiWebView;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.task.BackgroundExecutor;
import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.DelayedHandler;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Logger;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.event.listener.ModeChangeEvent;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.event.listener.SearchEngineListener;
import miui.globalbrowser.common_business.event.registry.ListenerRegistry;
import miui.globalbrowser.common_business.event.registry.ServiceLocator;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The views it drives (urlBar, menuButton, bookmarkButton, voiceSearchButton, shareButton,
 * qrButton, deleteButton, container) come from LocationBarLayout; this class decides their
 * visibility, icons and colours.
 */
public class NavigationBar extends LocationBarLayout implements NightModeListener, SearchEngineObserver, SearchEngineListener {
    /**
     * Read from preferences in onFinishInflate and replaced by setNightMode; every colour,
     * drawable and alpha choice below picks its night variant from this flag.
     */
    private boolean nightMode;

    /**
     * Changed through changeState, except in onSearchSubmitted, which writes normal directly
     * without firing ModeChangeEvent or running exitUrlEditing.
     */
    private NavigationState state = NavigationState.STATE_NORMAL;
    /**
     * Loaded once in onFinishInflate; updateSecurityIcon2 picks among the secure, insecure and
     * night variants, and defaultIcon stands in when a tab has no favicon.
     */
    private Drawable defaultIcon;
    private Drawable secureIcon;
    private Drawable behaviorNightIcon;
    private Drawable insecureIcon;
    private Drawable insecureNightIcon;
    /**
     * Written by the background methods and read by getUrlDrawable, so it follows the last
     * background that was applied.
     */
    private int iconResId;
    /**
     * Recomputed by updatePageMode on every updateBackground call; phishing takes priority over
     * incognito.
     */
    private PageMode pageMode = PageMode.NORMAL;

    /**
     * When true, updateRightButton shows text labels (Cancel, Go, Search) on the menu button
     * instead of icons.
     */
    private boolean showTextAction;

    /**
     * Non-null only while exitUrlEditing's speed-dial animation runs; its end and cancel callbacks
     * clear it, so hideSearchButtons only cancels a live animation.
     */
    private ValueAnimator animator;

    /**
     * Created lazily, either on the first bookmark-button click or the first time the
     * search-engine icon is set.
     */
    private SearchEnginePopup searchEnginePopup;

    /**
     * Set through setFocusRequested; when true, a bookmark click hides the keyboard first and
     * applyLightBackground resets the right button icon.
     */
    private boolean focusRequested = false;

    public enum PageMode {
        NORMAL,
        INCOGNITO,
        PHISH,
    }

    private TextWatcher urlTextWatcher;
    /**
     * Computed once in the constructor, and only when isSearchSupported is false. When true, the
     * default right icon is the voice icon and a menu click on empty text starts voice search.
     */
    private boolean supportsLocalSearch = false;
    private Context appContext;

    /**
     * Debounces typing changes posted by postTypingState: the message object is true when text
     * starts appearing at position 0 and false when text there is removed. It shows the forward
     * icon and passes the inverted flag to onTypingChanged.
     */
    private DelayedHandler messageHandler = new DelayedHandler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Only messages with what 1001 are acted on; any other message is consumed with no
            // effect.
            if (message.what != 1001)
                return true;
            updateForwardButton((boolean) message.obj);
            onTypingChanged(!(boolean) message.obj);
            return true;
        }
    });

    /**
     * The view must be inflated in an Activity context, because the voice-search check casts
     * getContext() to Activity whenever isSearchSupported is false.
     */
    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        if (!isSearchSupported()) {
            supportsLocalSearch = DeviceUtils.isVoiceSearchSupported((Activity) getContext());
        }
        resetRightButtonIcon();
    }

    /**
     * Drops URL focus and the keyboard and returns to normal, which runs exitUrlEditing. It then
     * refills the bar: a speed-dial tab gets an empty bar, other tabs get a valid suggestion or
     * else their URL with the security icon refreshed. The right button is refreshed only when a
     * tab exists.
     */
    private void checkUrlFocus(boolean force) {
        setUrlBarFocus(false);
        hideSoftInput();

        if (state != NavigationState.STATE_NORMAL) {
            changeState(NavigationState.STATE_NORMAL);
        }

        Tab tab = getCurrentTab();
        if (tab != null) {
            if (tab.isSpeedDial()) {
                clearAutocompleteText();
            } else {
                String url = tab.getUrl();
                String suggestion = getSearchSuggestion(url);
                if (isValidSearchText(suggestion)) {
                    setOmniboxEditingText(suggestion);
                } else {
                    setOmniboxEditingText(url);
                    updateSecurityIcon();
                }
            }
            updateRightButton("checkUrlInputFocus");
        }
    }

    public NavigationState getState() {
        return state;
    }

    /**
     * Trimmed, so text made only of spaces counts as empty, and comparisons with the page URL
     * ignore leading and trailing spaces.
     */
    public String getUrlText() {
        return urlBar.getText().toString().trim();
    }

    private void onTypingChanged(boolean typing) {
    }

    private String getSearchSuggestion(String url) {
        return null;
    }

    /**
     * True only when there is a current tab and its URL yields a non-empty suggestion; this picks
     * the enabled or disabled refresh icon and the branch taken in refreshOmniboxState.
     */
    private boolean hasSearchableUrl() {
        if (getCurrentTab() == null)
            return false;

        String suggestion = getSearchSuggestion(getCurrentTab().getUrl());
        boolean hasSearchableSuggestion = !TextUtils.isEmpty(suggestion);

        return hasSearchableSuggestion;
    }

    /**
     * Requires a current tab with a non-null URL as well as non-empty text; otherwise callers fall
     * back to showing the raw URL.
     */
    private boolean isValidSearchText(String searchText) {
        if (getCurrentTab() == null)
            return false;
        String url = getCurrentTab().getUrl();
        if (url == null)
            return false;

        return !TextUtils.isEmpty(searchText);
    }

    private boolean isLandscapeLayout() {
        // The resource qualifier decides the orientation, and getForwardNewIconResource and
        // resetRightButtonIcon pick horizontal icon variants from it.
        return getResources().getBoolean(R.bool.isLandscape);
    }

    private boolean isSpeedDialTab() {
        return getCurrentTab() != null && getCurrentTab().isSpeedDial();
    }

    /**
     * Sets the analytics search source and detail before tracking "search", so the event carries
     * the engine name, the position, the method, and whether the query came from speed dial or
     * from a website.
     */
    private void reportSearchBarUsage() {
        AnalyticsConfig.setSearchSource("search_bar");
        AnalyticsConfig.setSearchSourceDetail(isSpeedDialTab() ? "searchBar_speed_dail" : "searchBar_website");
        Map<String, String> params = new HashMap<>();
        params.put("used_searchengine", SearchEngineChecker.getInstance(appContext).getEngineName());
        params.put("search_position", AnalyticsConfig.getSearchPosition());
        params.put("search_method", AnalyticsConfig.getSearchMethod());
        Analytics.track("search", params);
    }

    /**
     * Acts only while the URL bar has focus, so a debounced message that arrives after focus is
     * lost leaves the button alone. True shows the forward icon and false restores the default
     * voice or forward icon.
     */
    private void updateForwardButton(boolean animation) {
        if (!isUrlFocused()) {
            return;
        }
        if (animation) {
            menuButton.setImageResource(getForwardNewIconResource());
        } else {
            resetRightButtonIcon();
        }
    }

    /**
     * Runs when the bar leaves normal. The icon follows the text: empty text gets the default icon
     * and any other text gets forward. Focus and the keyboard are requested 300 ms later.
     */
    private void startRightViewEnterAnimation() {
        updateRightViews();
        updateRightButton("rightViewEnterAnimation");
        if (TextUtils.isEmpty(getUrlText())) {
            resetRightButtonIcon();
        } else {
            menuButton.setImageResource(getForwardNewIconResource());
        }
        urlBar.setHintTextColor(nightMode ? getResources().getColor(R.color.url_bar_hint_text_color_night_forward) : getResources()
                .getColor(R.color.url_bar_hint_text_color_normal_forward));
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have returned to normal during the 300 ms delay; in that case focus
                // must not be pulled back.
                if (state == NavigationState.STATE_NORMAL) {
                    return;
                }
                if (urlBar.isShown()) {
                    urlBar.requestFocus();
                    showSoftInput();
                    // The delete button appears only in the highlighted state, where the bar holds
                    // the full page URL.
                    if (state == NavigationState.STATE_HIGHLIGHTED) {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 300);
    }

    /**
     * Cancels a running exit animation before the enter sequence, so the two sequences of
     * right-view changes do not overlap.
     */
    private void hideSearchButtons() {
        if (animator != null) {
            animator.cancel();
        }
        shareButton.setVisibility(GONE);
        qrButton.setVisibility(GONE);
        startRightViewEnterAnimation();
    }

    /**
     * Called when focus is gained in normal. Non-empty text moves to highlighted with the tab's
     * URL, or to edited with the current text when the URL is searchable. Empty text goes straight
     * to edited. Example: a non-searchable page URL becomes the tab URL, highlighted.
     */
    public void refreshOmniboxState() {
        if (urlBar.getEditableText().length() != 0) {
            Tab tab = getCurrentTab();
            if (tab != null) {
                if (hasSearchableUrl()) {
                    setOmniboxEditingText(urlBar.getText().toString());
                    changeState(NavigationState.STATE_EDITED);
                } else {
                    setOmniboxEditingText(tab.getUrl());
                    changeState(NavigationState.STATE_HIGHLIGHTED);
                }
            }
        } else {
            changeState(NavigationState.STATE_EDITED);
        }
    }

    /**
     * Restores the right-hand views after editing ends. Speed-dial tabs animate a value from 0 to
     * the button width over 400 ms; no view reads that value, so the animation only spaces out the
     * start steps and the end steps. Other tabs apply the restore at once.
     */
    public void exitUrlEditing() {
        Tab tab = getCurrentTab();
        if (tab == null)
            return;

        boolean isSpeedDialTab = tab.isSpeedDial();
        if (isSpeedDialTab) {
            final int toWidth = getResources().getDimensionPixelOffset(R.dimen.omnibar_right_btn_width);

            Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    animator = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears any horizontal offset left on the menu button before it is shown
                    // again.
                    menuButton.setTranslationX(0);
                    updateRightButton("exitUrlEditWithAnimation");
                    animator = null;
                    // Passing false keeps the search-icon tip popup from appearing while editing
                    // ends.
                    updateSearchButtons(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Hint colour and delete button change at the animation's start, so they
                    // switch back before the 400 ms run finishes.
                    updateRightViews();
                    deleteButton.setVisibility(GONE);
                    urlBar.setHintTextColor(nightMode ? getResources().getColor(R.color.url_bar_hint_text_color_speed_dail_night)
                            : getResources().getColor(R.color.url_bar_hint_text_color_speed_dail_day));
                    menuButton.setVisibility(View.VISIBLE);
                }
            };

            animator = new ValueAnimator();
            animator.setIntValues(0, toWidth);
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator(1.6f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                }
            });
            animator.addListener(animatorListener);
            animator.start();
        } else {
            // Same restore as the animated path, without the delay and without re-running
            // updateRightButton.
            updateRightViews();
            deleteButton.setVisibility(GONE);
            urlBar.setHintTextColor(nightMode ? getResources().getColor(R.color.url_bar_hint_text_color_speed_dail_night)
                    : getResources().getColor(R.color.url_bar_hint_text_color_speed_dail_day));
            deleteButton.setVisibility(GONE);
            updateSearchButtons(false);
        }
    }

    @Override
    protected boolean isNightMode() {
        return nightMode;
    }

    /**
     * Trims first, so a query of only spaces is dropped before any load or analytics event.
     * Example: "  cats " loads "cats" and then records both the search and the click.
     */
    public void searchFor(String query) {
        query = query.trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        UrlTracker.loadQuery(query, null, "browser-type");
        reportSearchBarUsage();
        Analytics.trackClick("click_search");
    }

    public void cancelSearchSuggestions() {
        UrlTracker.getInstance().hide();
    }

    @Override
    public void onDetached() {
        // Removes every pending delayed runnable and typing message so none of them touches views
        // after detach; the unregistrations mirror onAttached.
        super.onDetached();
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        urlBar.removeTextChangedListener(urlTextWatcher);
        ListenerRegistry.unregister(NightModeListener.class, this);
        ListenerRegistry.unregister(SearchEngineObserver.class, this);
        ServiceLocator.unregister(SearchEngineListener.class);
    }

    /**
     * Gaining focus in normal enters highlighted or edited through refreshOmniboxState, and losing
     * focus anywhere else returns to normal. The background is refreshed both ways because it
     * depends on focus.
     */
    @Override
    public void onUrlFocusChange(boolean hasFocus) {
        super.onUrlFocusChange(hasFocus);
        if (hasFocus) {
            if (state == NavigationState.STATE_NORMAL) {
                refreshOmniboxState();
            }
        } else if (state != NavigationState.STATE_NORMAL) {
            changeState(NavigationState.STATE_NORMAL);
        }
        refreshUrlBarViews();
        updateBackground();
    }

    /**
     * Share, search-icon and delete buttons are hidden while a page loads; updateRightButton then
     * shows the stop icon because the tab reports it is loading.
     */
    public void onProgressStarted() {
        shareButton.setVisibility(GONE);
        qrButton.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        updateSecurityIcon2();
        updateSecurityIcon();
        updateRightViews();
        updateRightButton("onProgressStarted");
    }

    /**
     * After a load, icons and search buttons are refreshed. On a web page with ad blocking enabled
     * both globally and in preferences, the view's block count is added to the stored total, and a
     * toast is shown when the count is positive.
     */
    public void onProgressStopped() {
        updateSecurityIcon2();
        updateSecurityIcon();
        updateRightButton("onProgressStopped");
        updateSearchButtons(false);
        if (!isSpeedDialTab() && getCurrentTab() != null && AdblockPlusHelper.getInstance().isEnabled()
                && BrowserPreferences.getInstance().isAdBlockEnabled()) {
            MiView view = getCurrentTab().getCurrentView();
            if (view instanceof MiWebView) {
                AdblockWebView webView = (MiWebView) view;
                int totalBlockCount = webView.getTotalBlockCount();
                // Example: five blocked requests with toasts enabled show the tip, which is
                // dismissed after 2000 ms if still visible; a stored total of 10 becomes 15
                // whether or not the toast shows.
                if (BrowserPreferences.getInstance().isAdBlockToastEnabled() && totalBlockCount > 0) {
                    webView.onBlockCountReported();
                    showBlockCountTip(totalBlockCount, 2131689472);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The popup is read into a local and checked before dismissing; any
                            // exception from dismiss is caught and printed.
                            PopupWindow popup = tipPopup;
                            if (popup != null && popup.isShowing()) {
                                try {
                                    tipPopup.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 2000);
                }
                KvPrefs.setAdBlockTotalCount(KvPrefs.getAdBlockTotalCount() + totalBlockCount);
            }
        }
    }

    /**
     * Puts the tab's display text back in the bar and refreshes the toolbar icons for the current
     * tab.
     */
    public void onUrlUpdated(String url, boolean succeeded) {
        clearUrlBarText();
        toolbarIconContainer.updateTab(getCurrentTab());
    }

    public void reportSearchPageImpression() {
        UrlTracker.getInstance().show();
    }

    /**
     * Called from a background thread in onFinishInflate; setSearchEngineIcon moves the drawable
     * update onto the UI thread.
     */
    @Override
    public void updateSearchEngineIcon() {
        SearchEngineDataProvider searchEngineProvider = SearchEngineDataProvider.getInstance(appContext);
        Bitmap icon = searchEngineProvider.getCurrentEngineIcon(SearchEngineDataProvider.IconType.SEARCH_ENGINE);
        setSearchEngineIcon(icon);
    }

    /**
     * Only the normal state shows search buttons; passing true lets updateSearchButtons show the
     * search-icon tip.
     */
    public void onTabUpdated(Tab tab) {
        if (state == NavigationState.STATE_NORMAL) {
            updateSearchButtons(true);
        }
    }

    @Override
    public void onSoftInputChanged(boolean visible) {
        if (visible) {
            showSoftInput();
        } else {
            hideSoftInput();
        }
    }

    @Override
    public boolean exitHighlightedState() {
        boolean isSearchEngineSearchResult = (state == NavigationState.STATE_HIGHLIGHTED) && TextUtils.equals(getUrlText(), getCurrentWebUrl());
        if (isSearchEngineSearchResult) {
            restoreUrlFocus();
        }
        return isSearchEngineSearchResult;
    }

    /**
     * Sets the menu button per state. In normal it is stop while loading, the default icon on
     * speed dial, and otherwise refresh. In highlighted and edited, empty text gives Cancel or
     * forward; loading gives stop in highlighted only; other text gives Go, Search, Cancel or the
     * forward icon.
     */
    private void updateRightButton(String source) {
        LogUtil.debug("NavigationBar", "updateRightButton, from: " + source);
        // Despite the name, this is just whether the current tab is loading.
        boolean hasPendingRedirect = getCurrentTab() != null && getCurrentTab().isLoading();

        if (state == NavigationState.STATE_NORMAL) {
            menuButton.setVisibility(View.VISIBLE);
            if (hasPendingRedirect) {
                menuButton.setImageResource(nightMode ? R.drawable.stop_night : R.drawable.stop);
            } else if (isSpeedDialTab()) {
                resetRightButtonIcon();
            } else {
                updateRightButtonIcon();
            }

            // On speed dial the bookmark (search-engine) button replaces a visible voice button.
            if (isSpeedDialTab() && voiceSearchButton.getVisibility() == View.VISIBLE) {
                bookmarkButton.setVisibility(View.VISIBLE);
                voiceSearchButton.setVisibility(View.GONE);
            }
        } else if (state == NavigationState.STATE_HIGHLIGHTED) {
            menuButton.setVisibility(View.VISIBLE);
            if (urlBar.getText().length() == 0) {
                if (showTextAction) {
                    menuButton.setText(getResources().getString(R.string.action_cancel));
                } else {
                    menuButton.setImageResource(getForwardNewIconResource());
                }
            } else if (hasPendingRedirect) {
                menuButton.setImageResource(nightMode ? R.drawable.stop_night : R.drawable.stop);
            } else {
                if (isUrlFocused()) {
                    if (showTextAction) {
                        if (hasUrlText()) {
                            // Text identical to the page URL means nothing was changed, so the
                            // action is Cancel instead of Go.
                            if (urlBar.getEditableText().toString().equals(toolbarDataProvider.getUrl())) {
                                menuButton.setText(getResources().getString(R.string.action_cancel));
                            } else {
                                menuButton.setText(getResources().getString(R.string.action_go));
                            }
                        } else {
                            menuButton.setText(getResources().getString(R.string.action_search));
                        }
                    } else {
                        menuButton.setImageResource(getForwardNewIconResource());
                    }
                } else {
                    if (showTextAction) {
                        menuButton.setText(getResources().getString(R.string.action_cancel));
                    } else {
                        menuButton.setImageResource(getForwardNewIconResource());
                    }
                }
            }
        } else {
            // In edited with empty text and icon mode, the button keeps whatever icon it already
            // has.
            if (urlBar.getText().length() == 0) {
                if (showTextAction) {
                    menuButton.setText(getResources().getString(R.string.action_cancel));
                }
            } else if (isUrlFocused()) {
                if (showTextAction) {
                    if (hasUrlText()) {
                        menuButton.setText(getResources().getString(R.string.action_go));
                    } else {
                        menuButton.setText(getResources().getString(R.string.action_search));
                    }
                } else {
                    menuButton.setImageResource(getForwardNewIconResource());
                }
            } else {
                if (showTextAction) {
                    menuButton.setText(getResources().getString(R.string.action_cancel));
                } else {
                    menuButton.setImageResource(getForwardNewIconResource());
                }
            }
        }
    }

    /**
     * Picks the target view: the ad-block tip anchor, the lightning anchor, or the voice button by
     * default. The bookmark button is the other view. Focused or speed-dial bars flip from target
     * to bookmark; other bars flip from bookmark to target.
     */
    private void updateRightViews() {
        View targetButton, anotherButton;
        if (shouldShowAdBlockTip()) {
            targetButton = tipAnchorView;
            // In both tip branches the voice button is hidden while focused or on speed dial.
            voiceSearchButton.setVisibility(isSpeedDialTab() || isUrlFocused() ? GONE : View.VISIBLE);
        } else if (canShowTip()) {
            targetButton = lightningAnchorView;
            voiceSearchButton.setVisibility(isSpeedDialTab() || isUrlFocused() ? GONE : View.VISIBLE);
        } else {
            updateButtonVisibility();
            updateLightningAnchor();
            targetButton = voiceSearchButton;
        }
        anotherButton = bookmarkButton;
        if (isUrlFocused()) {
            animateSwap(targetButton, anotherButton);
        } else if (isSpeedDialTab()) {
            animateSwap(targetButton, anotherButton);
        } else {
            animateSwap(anotherButton, targetButton);
        }

        // The lightning tip is shown 300 ms later, and only if its anchor is still visible after
        // the flip.
        if (canShowTip()) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lightningAnchorView.getVisibility() == VISIBLE) {
                        maybeShowLightningTip();
                    }
                }
            }, 300);
        }
    }

    /**
     * Clears any running flips first so a half-done animation does not fight the new one. It
     * returns early when the swap is already done (source hidden, target visible). The offset is
     * half the icon size, for example 12 px for a 24 px icon.
     */
    private void animateSwap(View fromView, View toView) {
        final float translationX = getResources().getDimensionPixelOffset(R.dimen.omnibox_icon_size) / 2;
        fromView.clearAnimation();
        toView.clearAnimation();
        if (!ViewUtils.isVisible(fromView) && ViewUtils.isVisible(toView))
            return;
        ViewAnimations.flip(fromView, toView, translationX, -90, 0, 0, 90);
    }

    /**
     * Used while the URL bar has focus; see updateBackground.
     */
    public void applyDarkBackground() {
        int backgroundRes;
        if (nightMode) {
            backgroundRes = R.drawable.search_url_night_background;
        } else {
            backgroundRes = R.drawable.search_url_day_background;
        }
        container.setBackgroundResource(backgroundRes);
    }

    /**
     * Speed-dial background, which also switches to the non-gray URL icon and resets the right
     * button when focus was requested.
     */
    public void applyLightBackground() {
        container.setBackgroundResource(nightMode ? R.drawable.speed_dial_night_background : R.drawable.speed_dial_day_background);
        iconResId = nightMode ? R.drawable.url_icon_night : R.drawable.url_icon;

        if (isFocusRequested()) {
            resetRightButtonIcon();
        }
    }

    /**
     * Background for a web page without focus, with the gray URL icon.
     */
    public void applyNormalBackground() {
        container.setBackgroundResource(nightMode ? R.drawable.url_background_night : R.drawable.url_background_day);
        iconResId = nightMode ? R.drawable.url_icon_gray_night : R.drawable.url_icon_gray;
    }

    /**
     * Enabled refresh icon only when the current URL is searchable; otherwise the disabled
     * variant.
     */
    private void updateRightButtonIcon() {
        if (hasSearchableUrl()) {
            menuButton.setImageResource(R.drawable.actionbar_refresh);
        } else {
            menuButton.setImageResource(R.drawable.actionbar_refresh_disable);
        }
    }

    private void onTextEdited() {
    }

    @Override
    public boolean isHighlighted() {
        return state == NavigationState.STATE_HIGHLIGHTED;
    }

    /**
     * A switched tab needs its text, background, side views and toolbar icons worked out again
     * from the new current tab.
     */
    public void onTabSwitched() {
        clearUrlBarText();
        updateBackground();
        updateRightViews();
        toolbarIconContainer.updateTab(getCurrentTab());
    }

    /**
     * Back leaves editing through checkUrlFocus and then refreshes the right button for the new
     * state.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        checkUrlFocus(isFocusRequested());
        updateRightButton("dispatchKeyEventPreIme");
    }

    private String getCurrentWebUrl() {
        Tab tab = getCurrentTab();
        if (tab != null) {
            return tab.getUrl();
        }
        return null;
    }

    /**
     * Menu clicks follow a priority chain: stop a loading tab; reload in normal off speed dial;
     * restore focus on unedited highlighted text; search typed text; voice search on empty text;
     * search a non-default hint; focus the bar in normal. Example: normal on a loaded page
     * reloads.
     */
    @Override
    public void onClick(View v) {
        if (v == menuButton) {
            Tab tab = getCurrentTab();
            if (tab != null && tab.isLoading()) {
                // Suggestions are hidden before stopping only when the bar has focus, shows
                // suggestions, and focus was not requested.
                if (!isFocusRequested() && isUrlFocused() && isSuggestionsShown()) {
                    hideSuggestions();
                }
                tab.stopLoading();
            } else if (state == NavigationState.STATE_NORMAL && !isSpeedDialTab()) {
                if (getCurrentTab() != null) {
                    getCurrentTab().reload();
                }
            } else if (state == NavigationState.STATE_HIGHLIGHTED && TextUtils.equals(getUrlText(), getCurrentWebUrl())) {
                restoreUrlFocus();
            } else if (!TextUtils.isEmpty(getTextWithAutocomplete())) {
                searchFor(getTextWithAutocomplete());
            } else if ((getUrlText().length() == 0) && supportsLocalSearch && (urlBar.hasFocus() || isSpeedDialTab())) {
                startVoiceSearch();
            } else if (!TextUtils.isEmpty(urlBar.getHint()) && !TextUtils.equals(urlBar.getHint(), appContext.getString(R.string.url_hint_omnibox))) {
                searchFor(urlBar.getHint().toString());
            } else if (state == NavigationState.STATE_NORMAL) {
                setUrlBarFocus(true);
            }
        } else if (shareButton == v) {
            if (getCurrentTab() != null) {
                getCurrentTab().share();
            }
        } else if (bookmarkButton == v) {
            // The popup is created on first use; the keyboard is hidden first when focus was
            // requested, so it does not cover the popup.
            if (searchEnginePopup == null) {
                searchEnginePopup = new SearchEnginePopup(getContext());
            }
            if (focusRequested) {
                hideSoftInput();
            }
            searchEnginePopup.show(bookmarkButton, true, nightMode);
            Analytics.trackEvent("click_search_engine");
        } else if (qrButton == v) {
            // Passing false opens the search-icon popup in its non-quiet mode, unlike the
            // automatic tip.
            attachSearchIcon(false);
            TranslateUtils.track("click", "search_icon");
        } else {
            super.onClick(v);
        }
    }

    private int getForwardNewIconResource() {
        int forwardNewIconResource;
        if (isLandscapeLayout()) {
            forwardNewIconResource = R.drawable.omnibar_status_forward_new_horizontal;
        } else {
            forwardNewIconResource = R.drawable.omnibar_status_forward_new;
        }
        return forwardNewIconResource;
    }

    /**
     * Labels come from the first available source: the checker's own labels, then the external
     * search configs, then the provider's engine list.
     */
    private String[] getSearchEngineLabels() {
        String[] searchLabels;
        SearchEngineChecker searchEngineChecker = SearchEngineChecker.getInstance(appContext.getApplicationContext());
        if (searchEngineChecker.hasLabels()) {
            searchLabels = searchEngineChecker.getLabels();
        } else if (BrowserPreferences.isExternalSearch()) {
            searchLabels = SearchEngineConfigs.getInstance(appContext).getLabels();
        } else {
            SearchEngineDataProvider provider = SearchEngineDataProvider.getInstance(appContext);
            searchLabels = provider.getSearchEngines();
        }
        return searchLabels;
    }

    /**
     * Skipped while focused, because focus keeps the dark background. Otherwise empty text gets
     * the light background and non-empty text the normal one, and the icon resources are loaded
     * again for the new configuration.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isUrlFocused()) {
            if (TextUtils.isEmpty(urlBar.getText())) {
                applyLightBackground();
            } else {
                applyNormalBackground();
            }
        }
    }

    private Drawable getUrlDrawable() {
        return getResources().getDrawable(iconResId);
    }


    @Override
    public void onDismiss() {
        // Posted so the focus check runs after the dismissal has finished.
        post(new Runnable() {
            @Override
            public void run() {
                checkUrlFocus(isFocusRequested());
            }
        });
    }

    /**
     * The default right icon: voice (landscape variant when needed) when local voice search is
     * supported, else the forward icon.
     */
    private void resetRightButtonIcon() {
        int voiceSearchIcon = isLandscapeLayout() ? R.drawable.voice_search_icon_h : R.drawable.voice_search_icon;
        int iconRes;
        if (supportsLocalSearch) {
            iconRes = voiceSearchIcon;
        } else {
            iconRes = getForwardNewIconResource();
        }
        menuButton.setImageResource(iconRes);
    }

    /**
     * Loads the security drawables, attaches the text watcher, reads night mode from preferences
     * and applies the initial background, hint colour and alphas. The engine icon is fetched on a
     * background thread.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Resources resources = getResources();
        int dimensionPixelOffset = resources.getDimensionPixelOffset(R.dimen.toolbar_top_padding);
        defaultIcon = CompatUtils.getDrawable(resources, R.drawable.search_engine_default_icon_rounded_corner);
        secureIcon = CompatUtils.getDrawable(resources, R.drawable.ic_omnibox_https_valid_red_sink);
        behaviorNightIcon = CompatUtils.getDrawable(resources, R.drawable.ic_omnibox_https_valid_red_sink_night);
        insecureIcon = CompatUtils.getDrawable(resources, R.drawable.ic_omnibox_http_red_sink);
        insecureNightIcon = CompatUtils.getDrawable(resources, R.drawable.ic_omnibox_http_red_sink_night);

        urlTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The first change to the text while highlighted moves the bar to edited.
                if (getState() == NavigationState.STATE_HIGHLIGHTED) {
                    changeState(NavigationState.STATE_EDITED);
                }
                isUrlFocused();
                onTextEdited();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only changes at position 0 count. An insertion that replaces nothing posts true
                // and a pure deletion posts false. Example: typing "a" into an empty bar (start 0,
                // before 0, count 1) posts true; clearing "abc" (before 3, count 0) posts false.
                if (start == 0) {
                    if (count > 0 && before == 0) {
                        postTypingState(true);
                    } else if (count == 0 && before > 0) {
                        postTypingState(false);
                    }
                }
            }
        };
        urlBar.addTextChangedListener(urlTextWatcher);

        nightMode = BrowserPreferences.getInstance().isNightReadMode();
        setClickable(true);
        ThemeHelper.init(AppContextHolder.getContext());
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateSearchEngineIcon();
            }
        });
        applyLightBackground();
        urlBar.setHintTextColor(isUrlFocused() ? (resources.getColor(nightMode ? R.color.url_bar_hint_text_color_night_forward : R.color.url_bar_hint_text_color_normal_forward))
                : (resources.getColor(nightMode ? R.color.url_bar_hint_text_color_speed_dail_night : R.color.url_bar_hint_text_color_speed_dail_day)));

        // Night mode dims the bookmark icon to alpha 75 of 255 and the menu button to 70 percent.
        bookmarkButton.setImageAlpha(nightMode ? 75 : 255);
        menuButton.setAlpha(nightMode ? 0.7f : 1.0f);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible with an empty bar is passed on as a typing change, as when text is
        // typed.
        if (TextUtils.isEmpty(urlBar.getEditableText()) && visibility == VISIBLE) {
            onTypingChanged(true);
        }
    }

    /**
     * Share and search-icon buttons appear only in normal on a non-speed-dial tab. A search icon
     * wins over share, and its "show" event is tracked only when the button goes from hidden to
     * visible. Otherwise share shows when the tab can share.
     */
    private void updateSearchButtons(boolean fadeIn) {
        Tab currentTab = getCurrentTab();
        if (currentTab == null || currentTab.isSpeedDial() || state != NavigationState.STATE_NORMAL) {
            shareButton.setVisibility(GONE);
            qrButton.setVisibility(GONE);
            return;
        }

        if (currentTab.hasSearchIcon()) {
            if (qrButton.getVisibility() != View.VISIBLE) {
                TranslateUtils.track("show", "search_icon");
            }
            qrButton.setVisibility(VISIBLE);
            shareButton.setVisibility(GONE);
            // The tip needs the preference, a fade-in call and the tab's consent. It is posted so
            // the popup anchors to qrButton after it becomes visible.
            if (KvPrefs.isSearchIconTipEnabled() && fadeIn && currentTab.shouldShowSearchIconTip()) {
                qrButton.post(new Runnable() {
                    @Override
                    public void run() {
                        attachSearchIcon(true);
                    }
                });
            }
        } else {
            qrButton.setVisibility(GONE);
            shareButton.setVisibility(currentTab.canShare() ? View.VISIBLE : View.GONE);
        }
    }

    private void attachSearchIcon(boolean quiet) {
        if (getCurrentTab() != null) {
            getCurrentTab().showSearchIconPopup(qrButton, quiet);
        }
    }

    /**
     * Pushes the flag to the menu button, UrlTracker and the icon container, then applies every
     * colour and drawable again through applyNightTheme.
     */
    @Override
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        menuButton.setNightMode(nightMode);
        applyNightTheme();
        UrlTracker.setNightMode(nightMode);
        toolbarIconContainer.setNightMode(nightMode);
    }

    /**
     * Hint colour follows focus as elsewhere; text, highlight, delete and share drawables are
     * swapped, then security icon, right button and background are refreshed.
     */
    private void applyNightTheme() {
        Resources resources = getResources();
        urlBar.setHintTextColor(isUrlFocused() ? (resources.getColor(nightMode ? R.color.url_bar_hint_text_color_night_forward : R.color.url_bar_hint_text_color_normal_forward))
                : (resources.getColor(nightMode ? R.color.url_bar_hint_text_color_speed_dail_night : R.color.url_bar_hint_text_color_speed_dail_day)));
        urlBar.setTextColor(resources.getColor(nightMode ? R.color.url_bar_text_color_night : R.color.url_bar_text_color_day));
        urlBar.setHighlightColor(resources.getColor(nightMode ? R.color.url_bar_highlight_text_color_night: R.color.url_bar_highlight_text_color_day));
        bookmarkButton.setImageAlpha(nightMode ? 75 : 255);
        menuButton.setAlpha(nightMode ? 0.7f : 1.0f);
        deleteButton.setImageResource(nightMode ? R.drawable.omnibox_clear_night : R.drawable.omnibox_clear);
        // Incognito and phishing pages use the white share icon; normal pages use the selector.
        if (pageMode == PageMode.NORMAL) {
            shareButton.setImageResource(R.drawable.share_icon_selector);
        } else {
            shareButton.setImageResource(R.drawable.share_white);
        }
        updateSecurityIcon2();
        updateRightButton("updateDrawables");
        updateBackground();
    }

    /**
     * After the base class clears the text, the bar is refilled with the tab's display title or
     * URL and the security icon is refreshed.
     */
    @Override
    public void clearUrlBarText() {
        super.clearUrlBarText();
        setDisplayTitle(getCurrentTab());
        updateSecurityIcon();
    }

    /**
     * Draws the security state on the voice button: the lock for secure, the insecure icon for
     * mixed or bad certificates, else the favicon. Favicons get padding, FIT_XY scaling and alpha
     * 122 in night mode.
     */
    private void updateSecurityIcon2() {
        if (voiceSearchButton == null)
            return;

        Tab tab = getCurrentTab();
        if (tab == null)
            return;
        Tab.SecurityState securityState = tab.getSecurityState();
        Drawable drawable;
        int padding = 0;
        switch (securityState) {
            case SECURITY_STATE_SECURE:
            case SECURITY_STATE_MIXED:
            case SECURITY_STATE_BAD_CERTIFICATE:
                if (securityState == Tab.SecurityState.SECURITY_STATE_SECURE) {
                    drawable = nightMode ? behaviorNightIcon : secureIcon;
                } else {
                    drawable = nightMode ? insecureNightIcon : insecureIcon;
                }
                voiceSearchButton.setScaleType(ImageView.ScaleType.CENTER);
                break;
            default:
                drawable = getIconDrawable(tab.getFavicon());
                drawable.setAlpha(nightMode ? 122 : 255);
                voiceSearchButton.setScaleType(ImageView.ScaleType.FIT_XY);
                padding = getResources().getDimensionPixelSize(R.dimen.omnibox_favicon_padding);
                break;
        }
        voiceSearchButton.setImageDrawable(drawable);
        voiceSearchButton.setPaddingRelative(padding, voiceSearchButton.getPaddingTop(), padding, voiceSearchButton.getPaddingBottom());
    }

    /**
     * Falls back to the default search-engine drawable when the tab has no favicon bitmap.
     */
    private Drawable getIconDrawable(Bitmap bitmap) {
        if (bitmap == null) {
            return defaultIcon;
        } else {
            Resources resources = getResources();
            return new BitmapDrawable(resources, bitmap);
        }
    }

    /**
     * URL focus is allowed only outside normal, so the state must leave normal before focus can be
     * granted.
     */
    @Override
    protected boolean isUrlFocusAllowed() {
        return state != NavigationState.STATE_NORMAL;
    }

    @Override
    public void onAttached() {
        // Registers for night-mode and search-engine events, then applies the current night mode
        // so views inflated earlier match the theme.
        super.onAttached();
        ListenerRegistry.register(NightModeListener.class, this);
        ListenerRegistry.register(SearchEngineObserver.class, this);
        ServiceLocator.register(SearchEngineListener.class, this);
        setNightMode(nightMode);
        toolbarIconContainer.updateTab(getCurrentTab());
    }

    /**
     * Only the last change within 100 ms is delivered, because any pending one is removed first.
     * Example: typing and deleting within 100 ms delivers only false.
     */
    private void postTypingState(boolean isTyping) {
        Message message = Message.obtain();
        message.what = 1001;
        message.obj = isTyping;
        if (messageHandler.hasMessages(1001)) {
            messageHandler.removeMessages(1001);
        }
        messageHandler.sendMessageDelayed(message, 100);
    }

    private boolean isFocusRequested() {
        return focusRequested;
    }

    /**
     * True when the trimmed, lower-cased text is not a search keyword for UrlUtils, which yields
     * the Go label; otherwise Search.
     */
    private boolean hasUrlText() {
        Editable editable = urlBar.getEditableText();
        String urlText = editable.toString().trim().toLowerCase();
        return !UrlUtils.isSearchKeyword(urlText);
    }

    /**
     * Fires ModeChangeEvent only on a real change, with true when entering normal. Normal runs
     * exitUrlEditing, cancelling suggestions when coming from highlighted. Highlighted always
     * re-runs the enter sequence and impression report. Edited cancels suggestions and then either
     * re-grants focus and keyboard or, coming from normal, hides the search buttons.
     */
    public void changeState(NavigationState newState) {
        LogUtil.debug("NavigationBar", "changedState, new state: " + newState + ", old state: " + state + ", isSoftInputShowing: " + isSoftInputShowing());
        if (Logger.isEnabled())
            Logger.log("NavigationBar", "onStateChanged state:" + newState);
        if (state != newState) {
            ListenerRegistry.get(ModeChangeEvent.class).onModeChanged(newState == NavigationState.STATE_NORMAL);
        }
        switch (newState) {
            case STATE_NORMAL:
                if (state != NavigationState.STATE_NORMAL) {
                    if (state == NavigationState.STATE_HIGHLIGHTED)
                        cancelSearchSuggestions();
                    // State is set before exitUrlEditing because updateSearchButtons inside it
                    // shows buttons only in normal.
                    state = newState;
                    exitUrlEditing();
                }
                break;
            case STATE_HIGHLIGHTED:
                state = newState;
                hideSearchButtons();
                updateRightButton("changedState");
                reportSearchPageImpression();
                break;
            case STATE_EDITED:
                if (state == NavigationState.STATE_HIGHLIGHTED) {
                    cancelSearchSuggestions();
                } else {
                    cancelSearchSuggestions();
                }
                // Re-entering edited makes sure focus and the keyboard are back without replaying
                // the enter animation.
                if (state == NavigationState.STATE_EDITED) {
                    if (!isUrlFocused()) {
                        setUrlBarFocus(true);
                    }
                    if (!isSoftInputShowing()) {
                        showSoftInput();
                    }
                }
                // Coming from highlighted, the right views were already entered, so
                // hideSearchButtons runs only when coming from normal.
                if (state == NavigationState.STATE_NORMAL) {
                    state = newState;
                    hideSearchButtons();
                }
                break;
        }
        state = newState;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void onSearchSubmitted(String displayText, String url, String postData) {
        super.onSearchSubmitted(displayText, url, postData);
        state = NavigationState.STATE_NORMAL;
    }

    /**
     * Repeated calls with the same value do nothing; a real change refreshes the background.
     */
    public void setFocusRequested(boolean focusRequested) {
        if (this.focusRequested == focusRequested) {
            return;
        }
        this.focusRequested = focusRequested;
        updateBackground();
    }

    public void setSearchEngineIcon(Bitmap bitmap) {
        // Can be called from a background thread, so the drawable is built and applied on the UI
        // thread; a null bitmap falls back to the camera icon.
        ThreadUtils.runOnUiThread(() -> {
            Resources resources = getContext().getResources();
            Drawable drawable = (bitmap != null) ? new BitmapDrawable(resources, bitmap) : resources.getDrawable(R.drawable.search_camera_icon);
            bookmarkButton.setImageDrawable(drawable);

            if (searchEnginePopup == null) {
                searchEnginePopup = new SearchEnginePopup(appContext);
            }
        });
    }

    /**
     * Starts from normal each call, so a tab that stops being phishing or incognito goes back to
     * normal.
     */
    public void updatePageMode() {
        pageMode = PageMode.NORMAL;
        Tab tab = getCurrentTab();
        if (tab != null) {
            if (tab.isPhishing()) {
                pageMode = PageMode.PHISH;
            } else if (tab.isIncognito()) {
                pageMode = PageMode.INCOGNITO;
            }
        }
    }

    /**
     * Normal and incognito share one rule: dark when focused, normal on web pages, light on speed
     * dial. Phishing always uses its own background and URL icon, whatever the focus.
     */
    public void updateBackground() {
        updatePageMode();
        if (pageMode == PageMode.NORMAL || pageMode == PageMode.INCOGNITO) {
            if (isUrlFocused()) {
                applyDarkBackground();
            } else if (!isSpeedDialTab()) {
                applyNormalBackground();
            } else {
                applyLightBackground();
            }
        } else if (pageMode == PageMode.PHISH) {
             container.setBackgroundResource(nightMode ? R.drawable.url_phish_background_night : R.drawable.url_phish_background);
             iconResId = nightMode ? R.drawable.url_icon_phish_night : R.drawable.url_icon_phish;
        }
    }

    /**
     * A null tab just empties the bar. Otherwise text is written only when unfocused and normal,
     * so typed text is never overwritten. The URL is kept as the bar's tag, an empty URL shows the
     * title, and the selection goes to 0.
     */
    void setDisplayTitle(Tab tab) {
        if (tab == null) {
            clearAutocompleteText();
            return;
        }

        if (!isUrlFocused() && state == NavigationState.STATE_NORMAL) {
            String url = tab.getUrl();
            urlBar.setTag(url);
            if (tab.isSpeedDial()) {
                clearAutocompleteText();
                urlBar.setHintTextColor(nightMode ? getResources().getColor(R.color.url_bar_hint_text_color_speed_dail_night)
                        : getResources().getColor(R.color.url_bar_hint_text_color_speed_dail_day));
            } else if (TextUtils.isEmpty(url)) {
                setOmniboxEditingText(tab.getTitle());
            } else {
                String suggestion = getSearchSuggestion(url);
                if (isValidSearchText(suggestion)) {
                    setOmniboxEditingText(suggestion);
                } else {
                    setOmniboxEditingText(url);
                }
            }
            urlBar.setSelection(0);
        }
    }

    @Override
    public void onOmniboxQuery(String query) {
        if (state == NavigationState.STATE_NORMAL) {
            Tab currentTab = getCurrentTab();
            if (currentTab == null)
                return;

            MiView view = currentTab.getCurrentView();
            if (!(view instanceof WebView))
                return;
            // Replaces the focused input's selection with the escaped query and moves the caret
            // after it. Example: value "hello world", selection 6 to 11, query "there" gives
            // "hello there" with the caret at 11; nothing happens when no input or textarea has
            // focus.
            String script = String.format(";" +
                    "(function(e,t){" +
                    "if(e){" +
                    "var a=e.selectionStart," +
                    "b=e.selectionEnd," +
                    "v=e.value," +
                    "v1=v.substring(0,a)," +
                    "v2=v.substring(b,v.length);" +
                    "e.value=v1+t+v2;" +
                    "e.selectionStart=e.selectionEnd=a+t.length;" +
                    "}})(document.querySelector('input:focus,textarea:focus'),\"%s\");", escapeJsString(query));
            WebViewUtils.evaluateJavascript((WebView) view, script);
        } else {
            setUrlText(query);
        }
    }

    // Keeps the text inside the double-quoted JavaScript string literal.
    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * In normal the text is ignored and a non-empty bar goes back to the tab URL. In highlighted,
     * a caret away from 0 inserts at the controller's selection, else the text replaces everything
     * with the caret at the end. In edited it inserts at the caret.
     */
    public void setUrlText(String text) {
        Tab currentTab = getCurrentTab();
        if (currentTab == null)
            return;

        if (state == NavigationState.STATE_NORMAL) {
            if (urlBar.getEditableText().length() != 0) {
                setOmniboxEditingText(currentTab.getUrl());
            }
        } else if (state == NavigationState.STATE_HIGHLIGHTED) {
            int index = urlBarController.getSelectionStart();
            if (urlBar.getEditableText().length() != 0) {
                if (urlBar.getSelectionStart() != 0) {
                    urlBar.getText().insert(index, text);
                } else {
                    setOmniboxEditingText(text);
                    urlBar.setSelection(urlBar.getText().length());
                }
            } else {
                setOmniboxEditingText(text);
                urlBar.setSelection(urlBar.getText().length());
            }
        } else if (state == NavigationState.STATE_EDITED) {
            int index = urlBar.getSelectionStart();
            urlBar.getText().insert(index, text);
        }
    }

    /**
     * Leaves editing the same way as back and a popup dismiss do, through checkUrlFocus.
     */
    public void restoreUrlFocus() {
        checkUrlFocus(isFocusRequested());
    }

    /**
     * Normal shows the page without editing, highlighted is entered when focus arrives with
     * non-empty text, and edited follows the first change to the text or focus on an empty bar.
     */
    public enum NavigationState {
        STATE_NORMAL,
        STATE_HIGHLIGHTED,
        STATE_EDITED,
    }
}
