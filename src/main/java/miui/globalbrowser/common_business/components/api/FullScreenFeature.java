/*
 * A single no-argument callback for full-screen setting changes; the new value is not passed.
 */
package miui.globalbrowser.common_business.components.api;

/**
 * The interface for the web full screen setting changed, by the user or by remote config.
 * Observers register through ObserverManager and read the current setting again when called.
 */
public interface FullScreenFeature {
    /**
     * No argument is passed, so each observer must read the current setting itself.
     */
    void onFullScreenSettingChanged();
}
