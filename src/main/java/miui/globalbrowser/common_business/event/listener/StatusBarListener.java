/*
 * A single-method observer for status bar changes.
 */
package miui.globalbrowser.common_business.event.listener;

/**
 * Observers (through ObserverManager) of changes to the status bar.
 */
public interface StatusBarListener {
    /**
     * The meaning of value is not defined by this interface.
     */
    void onStatusBarChanged(int value);
}
