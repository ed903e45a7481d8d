package miui.globalbrowser.common_business.provider.interfaces;

/**
 * The interface for the navigation bar mode changed. NavigationBar broadcasts it through
 * ObserverManager on every real change of its state.
 */
public interface ModeChangeEvent {
    /**
     * True when the bar enters its normal (not editing) state.
     */
    void onModeChanged(boolean normal);
}
