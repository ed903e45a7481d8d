/*
 * A single no-argument callback for top-site switch changes.
 */
package miui.globalbrowser.common_business.components.api;

/**
 * The interface for the remote top-site switch changed. Observers register through
 * ObserverManager and reload what depends on the switch.
 */
public interface ProgressFeature {
    /**
     * The new switch state is not passed; observers read it again.
     */
    void onTopSiteSwitchChanged();
}
