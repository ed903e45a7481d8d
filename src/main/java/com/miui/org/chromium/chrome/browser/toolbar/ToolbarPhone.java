/*
 * Shows the current tab's address in the LocationBarLayout found by the id location_bar, and
 * switches between NORMAL and EDITING by giving that bar focus or taking it away. A local
 * broadcast receiver, registered only while the view is attached, switches to EDITING. Tab
 * changes, page loads and url updates all end in showAddress, which refreshes the bar's tools and
 * rewrites its text only while it is not focused.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBar;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBarLayout;
import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * The top toolbar of a phone: the address bar over the page. In NORMAL mode it shows the page's
 * address; in EDITING mode the address bar has the focus and takes typing.
 */
public class ToolbarPhone extends ToolbarLayout {
    public enum Mode {
        /**
         * The mode is not stored anywhere; setMode only sets or clears the focus of the url bar.
         */
        NORMAL, EDITING
    }

    /**
     * The home bar's search button asks for the search ("browser.action.open_search"): the address
     * bar takes the focus.
     */
    private final BroadcastReceiver openSearch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setMode(Mode.EDITING);
        }
    };

    public ToolbarPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps exactly one registration per
        // attachment, and broadcasts reach the view only while it is attached.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(openSearch, new IntentFilter("browser.action.open_search"));
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(openSearch);
        super.onDetachedFromWindow();
    }

    @Override
    public LocationBar getLocationBar() {
        // Looked up on every call rather than cached; the result is null when no child has that
        // id.
        return (LocationBar) findViewById(R.id.location_bar);
    }

    public void setMode(Mode mode) {
        LocationBar locationBar = getLocationBar();
        if (locationBar != null) {
            locationBar.setUrlBarFocus(mode == Mode.EDITING);
        }
    }

    /**
     * The address bar's menu button opens the same menu as the bottom bar's.
     */
    @Override
    public void init(ChromeActivity activity, ToolbarHost toolbarDataProvider, ToolbarHost2 toolbarHost, ChromeMenu menu) {
        super.init(activity, toolbarDataProvider, toolbarHost, menu);
        // Only a LocationBarLayout receives the menu; any other LocationBar gets nothing.
        if (getLocationBar() instanceof LocationBarLayout) {
            ((LocationBarLayout) getLocationBar()).setCustomMenuHandler(menu);
        }
    }

    @Override
    protected void onCurrentTabChanged(Tab tab) {
        showAddress(tab);
    }

    @Override
    public void onPageLoaded(Tab tab) {
        showAddress(tab);
    }

    @Override
    public void updateUrl(String url, boolean isReload) {
        // The text comes from the current tab, not from the url argument.
        showAddress(getCurrentTab());
    }

    /**
     * In NORMAL mode the bar shows the tab's address; the browser's own pages (home) leave it
     * empty, under its hint. What the user is typing is never replaced.
     */
    private void showAddress(Tab tab) {
        LocationBar locationBar = getLocationBar();
        // The tools beside the address follow the tab and its page.
        if (locationBar instanceof LocationBarLayout) {
            ((LocationBarLayout) locationBar).refreshToolbarTab();
        }
        // While the bar has focus the text is left alone, but the tools refresh above still runs.
        if (!(locationBar instanceof LocationBarLayout) || ((LocationBarLayout) locationBar).isUrlBarFocused()) {
            return;
        }
        // A native page, a null tab, or a tab without a view yet gets the empty string; any other
        // page shows tab.getUrl().
        boolean page = tab != null && tab.getCurrentView() != null && !tab.isNativePage();
        ((LocationBarLayout) locationBar).setOmniboxEditingText(page ? tab.getUrl() : "");
    }

    /**
     * The toolbar's own height, without the status bar strip above it.
     */
    public int getToolbarHeightWithoutShadow() {
        // Read from resources on every call.
        return getResources().getDimensionPixelSize(R.dimen.toolbar_height_no_shadow);
    }
}
