/*
 * Holds the tab and incognito flag that the location bar and both toolbars read; the manager
 * writes them together through setCurrentTab. A tab counts as current only once it reports itself
 * initialized, so until then getCurrentTab gives null and getUrl an empty string, even though a
 * tab was stored.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import com.miui.org.chromium.chrome.browser.tab.Tab;

class ToolbarDataModel extends ToolbarDataBase implements ToolbarHost {
    private Tab currentTab;
    private boolean incognito;
    private int securityLevel;
    private boolean loading;

    ToolbarDataModel() {
    }

    public void reset() {
    }

    @Override
    public Tab getCurrentTab() {
        return hasCurrentTab() ? this.currentTab : null;
    }

    @Override
    public boolean isIncognito() {
        return this.incognito;
    }

    @Override
    public boolean hasCurrentTab() {
        // Both checks are needed: a stored tab that is not yet initialized is treated exactly like
        // no tab.
        return this.currentTab != null && this.currentTab.isInitialized();
    }

    @Override
    public String getUrl() {
        if (!hasCurrentTab() || getCurrentTab() == null) {
            return "";
        }
        // Surrounding whitespace is removed, so " example.com " is returned as "example.com".
        return getCurrentTab().getUrl().trim();
    }

    @Override
    public int getSecurityLevel() {
        return this.securityLevel;
    }

    @Override
    public boolean isBookmarked() {
        return this.loading;
    }

    public void setCurrentTab(Tab tab, boolean incognito) {
        this.currentTab = tab;
        this.incognito = incognito;
    }
}
