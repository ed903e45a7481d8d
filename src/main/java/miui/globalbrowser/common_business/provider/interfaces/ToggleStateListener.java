/*
 * Receives the switch's new state after each change; true means enabled.
 */
package miui.globalbrowser.common_business.provider.interfaces;

/**
 * Told through ObserverManager each time the ToggleService switch changes.
 */
public interface ToggleStateListener {
    void onToggleStateChanged(boolean enabled);
}
