/*
 * One callback; the new colour arrives as an int.
 */
package miui.globalbrowser.common_business.provider.api;

/**
 * Told through ObserverManager when the toolbar's theme colour changes.
 */
public interface UiListener {
    void onThemeChanged(int color);
}
