/*
 * Bridges a WebView's long press to a ContextMenuPopulator: on menu creation it hit-tests the
 * view, wraps the result with the page URL as referrer, lets the populator decide and fill the
 * menu, and routes every item click back to it with the same params.
 */
package com.miui.org.chromium.chrome.browser.contextmenu;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.miui.org.chromium.content_public.common.Referrer;

/**
 * Shows a page's long-press menu: the populator builds it for what was pressed (link, image,
 * phone number, mail address, place) and carries out the item chosen.
 */
public class ContextMenuHelper implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
    private final ContextMenuPopulator populator;
    private ContextMenuParams params;

    public ContextMenuHelper(ContextMenuPopulator populator) {
        this.populator = populator;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (!(view instanceof WebView)) {
            return;
        }
        WebView webView = (WebView) view;
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) {
            return;
        }
        // The referrer is the address of the page showing the link or image.
        ContextMenuParams menuParams = new ContextMenuParams(result, new Referrer(webView.getUrl()));
        if (!populator.shouldShowContextMenu(menuParams)) {
            return;
        }
        // Stored only when a menu is actually built, so clicks act on the last menu shown.
        params = menuParams;
        populator.buildContextMenu(menu, view.getContext(), menuParams);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // No menu built yet: returning false leaves the click to the menu's default handling.
        if (params == null) {
            return false;
        }
        return populator.onItemSelected(this, params, item.getItemId());
    }
}
