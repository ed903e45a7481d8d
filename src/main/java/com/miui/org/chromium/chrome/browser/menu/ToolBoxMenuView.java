package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.translate.TranslateUtils;

import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

/**
 * A vertical list of four menu rows that follows night mode and reflects the current tab's state.
 */
public class ToolBoxMenuView extends LinearLayout implements View.OnClickListener, NightModeListener {
    private Context context;
    private ChromeMenu controller;
    /**
     * This order is the row order. An id without a case in addItems is skipped and its field stays
     * null, and later calls dereference all four fields.
     */
    private final int[] itemIds = new int[]{2131296366, 2131296347, 2131296339, 2131296369};
    private ListMenuItem secondaryItem;
    private ListMenuItem switchItem;
    private ListMenuItem topItem;
    private ListMenuItem bottomItem;

    public ToolBoxMenuView(Context context, ChromeMenu controller) {
        super(context);
        this.context = context;
        this.controller = controller;
        // 1 is VERTICAL.
        setOrientation(1);
        initialize();
        // Registered after initialize, so all rows exist before a callback can arrive.
        ObserverManager.register(NightModeListener.class, this);
    }

    private void addItems() {
        for (int id : this.itemIds) {
            switch (id) {
                case 2131296339:
                    this.switchItem = new ListMenuItem(this.context,id);
                    this.switchItem.setImageResource(2131232122);
                    this.switchItem.setTextTile(2131821360);
                    // These two rows show a switch, which makes ChromeMenu keep the menu open when
                    // they are clicked.
                    this.switchItem.setItemSwitchVisibility(0);
                    this.switchItem.setOnClickListener(this);
                    // Full width, wrap height, weight 1, so the rows share spare height equally.
                    this.switchItem.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
                    addView(this.switchItem);
                    break;
                case 2131296347:
                    this.secondaryItem = new ListMenuItem(this.context,id);
                    this.secondaryItem.setImageResource(2131231139);
                    this.secondaryItem.setTextTile(2131820598);
                    this.secondaryItem.setOnClickListener(this);
                    this.secondaryItem.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
                    addView(this.secondaryItem);
                    break;
                case 2131296366:
                    this.topItem = new ListMenuItem(this.context,id);
                    this.topItem.setTopItem(true);
                    this.topItem.setImageResource(2131231192);
                    this.topItem.setTextTile(2131821559);
                    this.topItem.setOnClickListener(this);
                    this.topItem.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
                    addView(this.topItem);
                    break;
                case 2131296369:
                    this.bottomItem = new ListMenuItem(this.context,id);
                    this.bottomItem.setBottomItem(true);
                    this.bottomItem.setImageResource(2131231193);
                    this.bottomItem.setTextTile(2131820608);
                    this.bottomItem.setItemSwitchVisibility(0);
                    this.bottomItem.setOnClickListener(this);
                    this.bottomItem.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
                    addView(this.bottomItem);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateEnabledState(Tab tab) {
        // A suspended page disables the top and secondary rows. The top row is also disabled on
        // translated URLs.
        boolean enable = !tab.isHomeViewShown();
        this.secondaryItem.setEnabled(enable);
        boolean translated = TranslateUtils.isTranslatedUrl(tab.getUrl());
        this.topItem.setEnabled(enable && !translated);
    }

    private void initialize() {
        addItems();
        // Applies the current mode at once so the view does not start in the wrong theme.
        onNightModeChanged(BrowserPreferences.getInstance().isNightReadMode());
    }

    private void applyNightMode(boolean isNightMode) {
        this.secondaryItem.applyNightMode(isNightMode);
        this.switchItem.applyNightMode(isNightMode);
        this.topItem.applyNightMode(isNightMode);
        this.bottomItem.applyNightMode(isNightMode);
    }

    @Override
    public void onNightModeChanged(boolean isNight) {
        setNightBackground(isNight);
        applyNightMode(isNight);
    }

    public void setNightBackground(boolean isNight) {
        setBackgroundResource(isNight ? 2131231195 : 2131231194);
    }

    public void updateForTab(Tab tab) {
        // A null tab leaves every row as it was.
        if (tab != null) {
            updateEnabledState(tab);
            BrowserPreferences prefs = BrowserPreferences.getInstance();
            this.switchItem.setSelected(prefs.isUseSaveBandwidthMode());
            this.bottomItem.setSelected(prefs.getUserAgentType() == 1);
        }
    }

    public void onClick(final View v) {
        this.controller.handleItemClick(v, new Runnable() {
            public void run() {
                // Runs after a switch row is handled, so its selected state shows the new
                // preference.
                ToolBoxMenuView.this.updateForTab(ToolBoxMenuView.this.controller.getCurrentTab());
            }
        });
    }
}
