/*
 * Contract for deciding whether a context menu is shown for given ContextMenuParams, filling it
 * with items, and acting on the item id the user picks.
 */
package com.miui.org.chromium.chrome.browser.contextmenu;

import android.content.Context;
import android.view.ContextMenu;

public interface ContextMenuPopulator {
    void buildContextMenu(ContextMenu contextMenu, Context context, ContextMenuParams contextMenuParams);

    boolean onItemSelected(ContextMenuHelper contextMenuHelper, ContextMenuParams contextMenuParams, int itemId);

    boolean shouldShowContextMenu(ContextMenuParams contextMenuParams);
}
