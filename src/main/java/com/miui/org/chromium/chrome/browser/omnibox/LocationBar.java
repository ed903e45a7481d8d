/*
 * Lets the toolbars drive the address bar without depending on its view. The toolbars hand it a
 * data source, an owning toolbar, a text action callback and a window, then call onAttached once
 * it is in its window. After that they reset it, focus it or fill it. Focus changes go out to
 * listeners added with addListener. getAutocompleteCoordinator exposes the suggestion list that
 * setSearchQuery fills.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import com.miui.org.chromium.chrome.browser.ActivityWindow;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.AutocompleteCoordinator;
import com.miui.org.chromium.chrome.browser.toolbar.FloatingActionModeCallback;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarHost;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarHost2;
import com.miui.org.chromium.ui.base.WindowAndroid;

/**
 * The address bar as the toolbars drive it. LocationBarLayout is the view that implements it.
 */
public interface LocationBar {
    /**
     * Where the bar reads the current tab, its address and its load state.
     */
    void setToolbarDataProvider(ToolbarHost toolbarDataProvider);

    /**
     * The toolbar manager that owns the bar.
     */
    void setToolbarHost(ToolbarHost2 toolbarHost);

    void setDefaultTextEditActionModeCallback(FloatingActionModeCallback callback);

    void setWindowAndroid(ActivityWindow window, WindowAndroid windowAndroid);

    /**
     * Puts the bar back to showing the current tab: no text typed, no suggestions.
     */
    void resetState();

    /**
     * Whether the address text may be edited.
     */
    void setEditable(boolean editable);

    void setUrlBarFocus(boolean shouldBeFocused);

    /**
     * Shows the ad block state of the current page again.
     */
    void refreshAdblockState();

    /**
     * Wires the bar's buttons and starts its suggestions; runs once the bar is in its window.
     */
    void onAttached();

    /**
     * Each listener added here is told of every gain and every loss of focus of the bar.
     */
    void addListener(OmniboxFocusListener listener);

    AutocompleteCoordinator getAutocompleteCoordinator();

    /**
     * Focuses the bar, puts text in it and asks for its suggestions.
     */
    void setSearchQuery(String text);

    boolean hasFocus();

    boolean requestFocus();

    void clearFocus();
}
