/*
 * Base toolbar view that routes button clicks by view id to the current tab, the delegate or other
 * app screens, and records analytics for several of them. The current tab and the custom menu come
 * from a ToolBarDelegate set through setDelegate; without a tab, the back, forward, tab switcher,
 * home and menu buttons do nothing. setProgress turns a stream of progress values into one
 * onLoadStarted per load and an onLoadFinished at 100 or more, and setIncognito calls
 * onIncognitoChanged only on a change. The button fields are left to subclasses to assign.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.UrlConfig;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.share.ShareHelper;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.HashMap;
import java.util.Map;

import core.browser.base.lib.content.load.LoadUrlParams;
import miui.globalbrowser.common.util.LocaleUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.download.FileTypeUtils;
import miui.globalbrowser.homepage.HomeController;
import miui.globalbrowser.ui.widget.ToolBarItem;

/**
 * Shared click handling for browser toolbars. Subclasses assign the buttons and react to load and
 * incognito changes.
 */
public abstract class BaseToolBar extends ConstraintLayout implements View.OnClickListener {

    protected boolean nightMode;
    protected boolean incognito;

    private ToolBarDelegate delegate;
    /**
     * True from the first progress value below 100 until the next value of 100 or more.
     */
    private boolean loadingInProgress;

    public BaseToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LocaleUtils.init();
        // onAttributesSet is a hook called from the constructor, so an override runs before the
        // subclass's own field initializers.
        onAttributesSet(attrs);
    }

    /**
     * Sends a buttom_bar_click event with the button name as tab_name and action click or
     * long_press; each call here passes false, so action is click.
     */
    private void trackButtonClick(String name, boolean longClick) {
        Map<String, String> params = new HashMap<>();
        params.put("tab_name", name);
        params.put("action", longClick ? "long_press" : "click");
        Analytics.trackWithParams("buttom_bar_click", params);
    }

    protected void onAttributesSet(AttributeSet attrs) {

    }

    private ChromeMenu getCustomMenuHandler() {
        return delegate != null ? delegate.getCustomMenu() : null;
    }

    private HomeController getMiuiHome() {
        // Requires the context to be a ChromeActivity; its home view's HomeController tells
        // whether the home page is showing.
        return (HomeController) ((ChromeActivity) getContext()).getHomeView().getMiuiHome();
    }

    protected void refreshCurrentTab() {
        if (getCurrentTab() != null) {
            getCurrentTab().reload();
        }
    }

    private void dismissPopups() {
        ((ChromeActivity) getContext()).dismissGeolocationPrompt();
    }

    private boolean isHomeVisible() {
        return getMiuiHome().isInMiuiHome();
    }

    /**
     * onIncognitoChanged fires only on a real change. Repeating the same value does nothing.
     */
    public void setIncognito(boolean incognitoNew) {
        if (incognito != incognitoNew) {
            incognito = incognitoNew;
            onIncognitoChanged();
        }
    }

    /**
     * Does nothing if the subclass never assigned backButton.
     */
    public void disableBackButton() {
        if (backButton != null) {
            backButton.setEnabled(false);
        }
    }

    protected void onIncognitoChanged() {

    }

    protected Tab getCurrentTab() {
        return delegate != null ? delegate.getTab() : null;
    }

    public void setDelegate(ToolBarDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Example: 10, 40, 70 call onLoadStarted once, at 10; then 100 calls onLoadFinished and
     * resets, so the next value below 100 starts a new load. Each value of 100 or more calls
     * onLoadFinished, even with no load started.
     */
    public void setProgress(int progress) {
        boolean loadingFinished = progress >= 100;
        if (loadingFinished) {
            loadingInProgress = false;
            onLoadFinished();
        } else if (!loadingInProgress) {
            loadingInProgress = true;
            onLoadStarted();
        }
    }

    protected void applyIncognito(boolean incognito) {
        setIncognito(incognito);
    }

    /**
     * tabCountView must be assigned by the subclass before this is called.
     */
    protected void setTabCount(int count) {
        tabCount = count;
        tabCountView.setText(String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        // Every toolbar click is swallowed while the home page is showing.
        if (isHomeVisible()) {
            return;
        }

        // Any click first closes the find bar when a custom menu exists.
        ChromeMenu menu = getCustomMenuHandler();
        if (menu != null) {
            menu.hideFindBar();
        }

        Tab tab = getCurrentTab();
        switch (v.getId()) {
            case R.id.back_button:
                if (tab == null) {
                    return;
                }
                dismissPopups();

                // At the start of history the button is disabled instead of navigating.
                if (tab.canNavigateBack()) {
                    tab.goBack();
                } else {
                    disableBackButton();
                }
                trackButtonClick("click_b_back_event", false);
                break;

            case R.id.forward_button:
                if (tab == null) {
                    return;
                }
                dismissPopups();

                if (tab.canNavigateForward()) {
                    tab.goForward();
                } else {
                    forwardButton.setEnabled(false);
                }
                trackButtonClick("click_b_forward_event", false);
                break;
            case R.id.refresh_button:
                refreshCurrentTab();
                break;
            case R.id.controller_refresh:
                // The forward slot in its read mode state (WebBottomBar.updateForTab): the page's
                // article opens in read mode.
                if (tab != null) {
                    tab.openReadMode();
                }
                break;
            case R.id.stop_button:
            case R.id.controller_pending:
                stopCurrentTab();
                break;
            case R.id.tab_switcher_button:
                // Handled through the delegate's openTabSwitcher. Without a tab or a delegate, the
                // click is ignored.
                if (tab == null || delegate == null) {
                    return;
                }

                delegate.openTabSwitcher();
                trackButtonClick("click_b_new_tab_event", false);
                break;
            case R.id.home_button:
                if (tab == null) {
                    return;
                }
                // Loads the homepage stored in BrowserPreferences in the current tab.
                tab.navigate(new LoadUrlParams(BrowserPreferences.getInstance().getHomepage()));
                trackButtonClick("click_b_home_event", false);
                break;
            case R.id.miui_telegram:
                // Opens the URL from UrlConfig.getUrl(3) through an intent; no tab is needed.
                IntentUtils.openUrlInBrowser(getContext(), UrlConfig.getUrl(3));
                break;
            case R.id.toolbar_menu:
            case R.id.bookmark_selector:
                if (tab == null) {
                    return;
                }
                // Requires the delegate to return a custom menu, since the result is used here
                // without a null check.
                getCustomMenuHandler().toggleMenu();
                AdCheckHelper.getInstance().markMoreClicked();
                trackButtonClick("click_b_menu_event", false);
                Analytics.trackHomepageOp("click_menu");
                break;
            case R.id.download_btn:
                // The web bar's downloads button opens the downloads, as the menu's downloads row does.
                FileTypeUtils.openDownloadManager((Activity) getContext());
                break;
            case R.id.share_button:
                // Shares the current tab's page, passing "tool_bar" as the last argument.
                ShareHelper.shareWebPage((Activity) getContext(), getCurrentTab(), null, null, null, null, "tool_bar");
                break;
        }
    }

    public void stopCurrentTab() {
        if (getCurrentTab() != null) {
            getCurrentTab().stopLoading();
        }
    }

    public void onLoadStarted() {

    }

    public void onLoadFinished() {

    }

    /**
     * Supplies the toolbar with the current tab, the tab switcher action and the custom menu; each
     * is looked up at click time, not stored.
     */
    public interface ToolBarDelegate {
        Tab getTab();

        void openTabSwitcher();

        ChromeMenu getCustomMenu();
    }

    /**
     * Subclasses assign these views; this class reads backButton, forwardButton and tabCountView,
     * and null-checks only backButton.
     */
    protected int tabCount;

    protected ToolBarItem backButton;
    protected ToolBarItem forwardButton;
    protected ToolBarItem tabsButton;
    protected ToolBarItem downloadButton;
    protected ToolBarItem bookmarkButton;
    protected TextView tabCountView;
}
