/*
 * activate and deactivate form an opposite pair sharing one source argument. Both return nothing,
 * so a caller learns no outcome from them.
 */
package miui.globalbrowser.common_business.provider.api;

/**
 * The current page's bookmark, which the address bar's button (its icon follows the page's bookmark
 * state) adds and removes: the menu's controller takes it as its BookmarkListener does. Registered
 * with ServiceManager; callers must allow for null. The argument names where the switch came from.
 */
public interface SearchToggleListener {
    void activate(String source);

    void deactivate(String source);
}
