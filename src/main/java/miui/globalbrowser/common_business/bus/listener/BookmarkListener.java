/*
 * A callback pair for bookmark changes that gives only the page address, not the title or other
 * bookmark fields.
 */
package miui.globalbrowser.common_business.bus.listener;

/**
 * Told when a page's bookmark is added or removed; the argument is the page's address. The menu
 * registers itself with ServiceManager under this interface.
 */
public interface BookmarkListener {
    void onBookmarkAdded(String url);

    void onBookmarkRemoved(String url);
}
