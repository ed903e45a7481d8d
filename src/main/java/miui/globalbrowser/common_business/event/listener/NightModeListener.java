package miui.globalbrowser.common_business.event.listener;

/**
 * The interface for night mode changed. Observers register through ObserverManager, and
 * NightModeHandler broadcasts the new night read mode to all of them.
 */
public interface NightModeListener {
    /**
     * Through ObserverManager's callback proxy, every live observer receives the same flag.
     */
    void onNightModeChanged(boolean nightMode);
}
