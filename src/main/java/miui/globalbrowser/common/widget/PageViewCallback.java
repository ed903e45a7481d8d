/*
 * Lets a page view toggle its indicator and show or hide itself.
 */
package miui.globalbrowser.common.widget;

public interface PageViewCallback {
    void setIndicatorVisible(boolean visible);
    void show();
    void hide();
}
