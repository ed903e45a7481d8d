/*
 * Paired callbacks, each given the keyword string of one search.
 */
package miui.globalbrowser.common_business.provider.api;

/**
 * Told through ObserverManager when a search for a keyword starts on the page and when it ends.
 */
public interface ToolbarStateListener {
    void onSearchStarted(String keyword);

    void onSearchEnded(String keyword);
}
