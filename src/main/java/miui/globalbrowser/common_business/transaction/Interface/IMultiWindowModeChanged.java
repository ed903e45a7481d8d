package miui.globalbrowser.common_business.transaction.Interface;

/**
 * The interface for Multi Window Mode Changed
 */
public interface IMultiWindowModeChanged {
    /**
     * A void callback, so it can be broadcast through ObserverManager without losing results.
     */
    void onMultiWindowModeChanged(boolean isInMultiWindowMode);
}
