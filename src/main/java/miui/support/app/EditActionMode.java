/*
 * Adds or retitles text buttons in an edit-mode menu, keyed by item id so that each id appears at
 * most once.
 */
package miui.support.app;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The support library's edit mode bar, written over the menu of an androidx ActionMode: its two
 * text buttons (the ids android.R.id.button1 and button2) are items shown in the bar, and a click
 * on one reaches the mode's callback in onActionItemClicked with that id.
 */
public class EditActionMode {
    private final Menu menu;

    public EditActionMode(Menu menu) {
        this.menu = menu;
    }

    /**
     * Shows the button with this id, worded by textResId; a button already shown takes the new
     * text.
     */
    public void setButton(int id, int textResId) {
        // The id is looked up first, so a second call with the same id retitles the button instead
        // of adding a duplicate item.
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = menu.add(Menu.NONE, id, Menu.NONE, textResId);
            // Always shown in the bar together with its text, never moved to an overflow menu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            item.setTitle(textResId);
        }
    }
}
