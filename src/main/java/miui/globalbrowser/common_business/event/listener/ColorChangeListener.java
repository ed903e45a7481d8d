/*
 * A single-method observer for the page's theme colour.
 */
package miui.globalbrowser.common_business.event.listener;

/**
 * Observers (through ObserverManager) of the colour the current page asks the browser bars to
 * take (its theme colour), as an ARGB int.
 */
public interface ColorChangeListener {
    /**
     * For example, 0xFF2196F3 is fully opaque, since its alpha byte is FF.
     */
    void onColorChanged(int color);
}
