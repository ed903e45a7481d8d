/*
 * Shows a toggle button, a search-engine icon and a menu button at the end of the location bar,
 * and keeps the toggle's state as a Boolean in that button's tag. While attached, it registers
 * with ObserverManager for toolbar and UI callbacks. It also subscribes
 * BookmarkDatabase.observeBookmarkState to urlSubject, so each url published by bindTab leads to a
 * state emission that redraws the icons. Search start and end callbacks and taps on the toggle
 * also set the state. Theme changes only recolour, reusing the stored state. Detaching unregisters
 * both listeners and disposes the subscription.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.api.SearchToggleListener;
import miui.globalbrowser.common_business.provider.api.ToolbarStateListener;
import miui.globalbrowser.common_business.provider.api.UiListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.ui.theme.ThemeHelper;

/**
 * Location bar tools: bookmark toggle, engine icon and menu button. Icon colours follow the theme
 * and the bookmarked state.
 */
public class LocationBarToolView extends LinearLayout implements View.OnClickListener, ToolbarStateListener, UiListener {

    private View menuButton;
    private ImageView iconView;
    private ImageView bookmarkButton;
    private Tab currentTab;
    private View trailingView;
    private Disposable subscription;
    private ChromeMenu menuHelper;

    /**
     * A BehaviorSubject replays its latest url to a new subscriber, so a url published by bindTab
     * before attachment still reaches the subscription made in onAttachedToWindow.
     */
    final BehaviorSubject<String> urlSubject = BehaviorSubject.create();
    /**
     * True means a light theme, so icons get the darker black tints; onThemeChanged sets it from
     * whether the theme colour is a night colour.
     */
    private boolean useLightIcons = true;

    public LocationBarToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationBarToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.location_bar_tool_view, this);
        initViews(context);
        // Icons start dimmed when night read mode is already on.
        setIconsDimmed(BrowserPreferences.getInstance().isNightReadMode());
    }

    private void initViews(Context context) {
        menuButton = findViewById(R.id.more_menu);
        menuButton.setOnClickListener(this);

        iconView = (ImageView) findViewById(R.id.search_icon);

        bookmarkButton = (ImageView) findViewById(R.id.search_button);
        // The tag holds the current bookmarked state as a Boolean. Starting it at false keeps the
        // Boolean casts in onClick and onThemeChanged from meeting null.
        bookmarkButton.setTag(false);
        bookmarkButton.setOnClickListener(this);

        findViewById(R.id.favorite_button);
    }

    /**
     * Applies the state only when the url matches the current tab's url, so callbacks for another
     * page are ignored; with no tab nothing happens.
     */
    private void updateStateForUrl(boolean bookmarked, String url) {
        if (currentTab == null) return;
        if (TextUtils.equals(currentTab.getUrl(), url)) {
            updateToolIcons(bookmarked);
        }
    }

    private void publishUrl(String url) {
        urlSubject.onNext(url);
    }

    /**
     * Runs on every attach, replacing the previous Disposable; each emitted Boolean redraws the
     * icons, and an error resets them to the not-bookmarked look.
     */
    private void subscribeToState() {
        subscription = BookmarkDatabase
            .observeBookmarkState(getContext(), urlSubject)
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isBookmark) throws Exception {
                    // The emitted value is whether the page is bookmarked.
                    updateToolIcons(isBookmark);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // On error the icons fall back to the not-bookmarked state.
                    updateToolIcons(false);
                }
            });
    }

    @Override
    public void onThemeChanged(int color) {
        useLightIcons = !ThemeHelper.isNightTheme(color);
        Tab tab = currentTab;
        // With no tab or the home view showing, only the engine icon is recoloured, always with
        // color_999999 and only outside night read mode; the toggle is left untouched.
        if (tab == null || tab.isHomeViewShown()) {
            if (!BrowserPreferences.getInstance().isNightReadMode()) {
                iconView.setImageResource(R.drawable.search_engine_icon);
                CompatUtils.setDrawableLayoutDirection(iconView.getDrawable(), ContextCompat.getColor(getContext(), R.color.color_999999));
            }
            return;
        }
        // Redraws with the stored bookmarked state so only the colours change.
        updateToolIcons((Boolean) bookmarkButton.getTag());
    }

    @Override
    public void onSearchStarted(String keyword) {
        updateStateForUrl(true, keyword);
    }

    @Override
    public void onSearchEnded(String keyword) {
        updateStateForUrl(false, keyword);
    }

    public void setMenu(View view, ChromeMenu menu) {
        trailingView = view;
        menuHelper = menu;
    }

    /**
     * A null tab is ignored, so the previous tab stays current.
     */
    public void setCurrentTab(Tab tab) {
        if (tab != null) {
            currentTab = tab;
        }
    }

    /**
     * Worked example: bookmarked under light icons gives the engine icon black_60 and the close
     * icon black_40. Not bookmarked under a night theme gives both icons color_999999.
     */
    public void updateToolIcons(boolean bookmarked) {
        int idx;

        bookmarkButton.setTag(bookmarked);
        bookmarkButton.setImageResource(bookmarked ? R.drawable.icon_close : R.drawable.search);
        iconView.setImageResource(R.drawable.search_engine_icon);

        int color = useLightIcons ? R.color.black_60 : R.color.color_999999;
        CompatUtils.setDrawableLayoutDirection(iconView.getDrawable(), ContextCompat.getColor(getContext(), color));

        ImageView imageView = bookmarkButton;
        if (bookmarked) {
            // While bookmarked, the close icon uses black_40 under light icons; otherwise it shares
            // the engine icon's colour.
            idx = useLightIcons ? R.color.black_40 : R.color.color_999999;
        } else {
            idx = color;
        }
        CompatUtils.setDrawableLayoutDirection(imageView.getDrawable(), ContextCompat.getColor(getContext(), idx));
    }

    public void setIconsDimmed(boolean isDimmed) {
        // An alpha of 75 out of 255 draws both icons at roughly 29% opacity.
        bookmarkButton.setImageAlpha(isDimmed ? 75 : 255);
        ImageView imageView = iconView;
        int i2 = isDimmed ? 75 : 255;
        imageView.setImageAlpha(i2);
    }

    /**
     * Needs setMenu to have supplied trailingView first, since its layout params are read
     * unconditionally.
     */
    public void bindTab(Tab tab) {
        if (tab == null) {
            return;
        }
        currentTab = tab;
        boolean webViewSuspended = tab.isHomeViewShown();
        int i = webViewSuspended ? View.GONE : View.VISIBLE;
        bookmarkButton.setVisibility(i);
        MarginLayoutParams layoutParams = (MarginLayoutParams) trailingView.getLayoutParams();
        // Only a live page publishes its url for a state lookup. The home view hides the toggle
        // and resets its image without changing the stored tag, and the two cases use different
        // end margins on trailingView.
        if (!webViewSuspended) {
            publishUrl(tab.getUrl());
            layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.location_bar_tool_tab_activate_margin));
        } else {
            bookmarkButton.setImageResource(R.drawable.search);
            layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.location_bar_tool_tab_suspend_margin));
        }
        trailingView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ObserverManager.register(ToolbarStateListener.class, this);
        ObserverManager.register(UiListener.class, this);
        // Subscribing on attach pairs with disposing on detach, so no emissions arrive while the
        // view is off screen.
        subscribeToState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ObserverManager.unregister(ToolbarStateListener.class, this);
        ObserverManager.unregister(UiListener.class, this);
        Disposable disposable = subscription;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The menu opens only once both a tab and a ChromeMenu are set; the click is also recorded
        // for ad checks and analytics.
        if (id != R.id.more_menu) {
            if (id == R.id.search_button) {
                SearchToggleListener searchToggleListener = ServiceManager.getService(SearchToggleListener.class);
                if (searchToggleListener != null) {
                    // Reads the stored state, asks the service to do the opposite, then flips the
                    // icons locally. Without a registered SearchToggleListener the tap does
                    // nothing.
                    boolean booleanValue = ((Boolean) bookmarkButton.getTag()).booleanValue();
                    if (booleanValue) {
                        searchToggleListener.deactivate("searchbar");
                    } else {
                        searchToggleListener.activate("searchbar");
                    }
                    updateToolIcons(!booleanValue);
                }
            }
        } else if (currentTab != null && menuHelper != null) {
            menuHelper.toggleMenu();
            AdCheckHelper.getInstance().markMoreClicked();
            Analytics.trackHomepageOp("click_menu");
        }
    }
}
