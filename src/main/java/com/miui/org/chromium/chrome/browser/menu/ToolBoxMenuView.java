/*
 * Builds the tool box panel as a vertical list of four ListMenuItem rows and routes each row click
 * back to ChromeMenu.handleItemClick. updateForTab syncs the rows with the current tab and
 * preferences: it enables or disables find in page and translate, and marks the data saver and
 * desktop-mode switches. The panel registers with ObserverManager for night-mode changes, and each
 * change resets its background and every row's colours.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.translate.TranslateUtils;

import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

public class ToolBoxMenuView extends LinearLayout implements View.OnClickListener, NightModeListener {
    private Context context;
    private ChromeMenu controller;
    /**
     * The order of these ids is the order of the rows: translate, find in page, data saver,
     * desktop mode.
     */
    private final int[] itemIds = new int[]{2131296366, 2131296347, 2131296339, 2131296369};
    private ListMenuItem findInPageItem;
    private ListMenuItem dataSaverItem;
    private ListMenuItem translateItem;
    private ListMenuItem desktopModeItem;

    public ToolBoxMenuView(Context context, ChromeMenu controller) {
        super(context);
        this.context = context;
        this.controller = controller;
        setOrientation(VERTICAL);
        initialize();
        // Registered as a night-mode observer so each later change calls onNightModeChanged.
        ObserverManager.register(NightModeListener.class, this);
    }

    /**
     * Each known id creates one row and stores it in its field; unknown ids are skipped. All rows
     * get weight 1, so they share the panel height equally.
     */
    private void addItems() {
        for (int id : this.itemIds) {
            switch (id) {
                case 2131296339:
                    this.dataSaverItem = new ListMenuItem(this.context,id);
                    this.dataSaverItem.setImageResource(2131232122);
                    this.dataSaverItem.setTextTitle(2131821360);
                    // A visible switch also makes ChromeMenu.handleItemClick keep the menu open
                    // when this row is tapped.
                    this.dataSaverItem.setItemSwitchVisibility(VISIBLE);
                    this.dataSaverItem.setOnClickListener(this);
                    this.dataSaverItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                    addView(this.dataSaverItem);
                    break;
                case 2131296347:
                    this.findInPageItem = new ListMenuItem(this.context,id);
                    this.findInPageItem.setImageResource(2131231139);
                    this.findInPageItem.setTextTitle(2131820598);
                    this.findInPageItem.setOnClickListener(this);
                    this.findInPageItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                    addView(this.findInPageItem);
                    break;
                case 2131296366:
                    this.translateItem = new ListMenuItem(this.context,id);
                    // Marks the first row as the top of the list, and the desktop-mode row below
                    // is marked as the bottom.
                    this.translateItem.setTopItem(true);
                    this.translateItem.setImageResource(2131231192);
                    this.translateItem.setTextTitle(2131821559);
                    this.translateItem.setOnClickListener(this);
                    this.translateItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                    addView(this.translateItem);
                    break;
                case 2131296369:
                    this.desktopModeItem = new ListMenuItem(this.context,id);
                    this.desktopModeItem.setBottomItem(true);
                    this.desktopModeItem.setImageResource(2131231193);
                    this.desktopModeItem.setTextTitle(2131820608);
                    this.desktopModeItem.setItemSwitchVisibility(VISIBLE);
                    this.desktopModeItem.setOnClickListener(this);
                    this.desktopModeItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                    addView(this.desktopModeItem);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateEnabledState(Tab tab) {
        // A suspended page disables the translate and find in page rows. The translate row is also
        // disabled on translated URLs.
        boolean enable = !tab.isHomeViewShown();
        this.findInPageItem.setEnabled(enable);
        // The translate row is also disabled when the tab's URL is already a translated one.
        boolean translated = TranslateUtils.isTranslatedUrl(tab.getUrl());
        this.translateItem.setEnabled(enable && !translated);
    }

    /**
     * The rows must exist before the first onNightModeChanged, because applyNightMode uses all
     * four row fields.
     */
    private void initialize() {
        addItems();
        onNightModeChanged(BrowserPreferences.getInstance().isNightReadMode());
    }

    private void applyNightMode(boolean isNightMode) {
        this.findInPageItem.applyNightMode(isNightMode);
        this.dataSaverItem.applyNightMode(isNightMode);
        this.translateItem.applyNightMode(isNightMode);
        this.desktopModeItem.applyNightMode(isNightMode);
    }

    @Override
    public void onNightModeChanged(boolean isNight) {
        setNightBackground(isNight);
        applyNightMode(isNight);
    }

    public void setNightBackground(boolean isNight) {
        // Swaps the panel background between the night and day drawables.
        setBackgroundResource(isNight ? 2131231195 : 2131231194);
    }

    /**
     * Does nothing for a null tab; otherwise the switches mirror the data saver preference, and
     * desktop mode counts as selected when the user-agent type is 1.
     */
    public void updateForTab(Tab tab) {
        if (tab != null) {
            updateEnabledState(tab);
            BrowserPreferences prefs = BrowserPreferences.getInstance();
            this.dataSaverItem.setSelected(prefs.isUseSaveBandwidthMode());
            this.desktopModeItem.setSelected(prefs.getUserAgentType() == 1);
        }
    }

    /**
     * Hands every click to ChromeMenu with a runnable that re-syncs the rows. ChromeMenu passes it
     * to the presenter only for switch rows; for other rows it closes the menu instead.
     */
    public void onClick(final View v) {
        this.controller.handleItemClick(v, new Runnable() {
            public void run() {
                ToolBoxMenuView.this.updateForTab(ToolBoxMenuView.this.controller.getCurrentTab());
            }
        });
    }
}
