/*
 * isEnabled reports the switch's current state, and each toggle call reverses that state.
 */
package miui.globalbrowser.common_business.provider.interfaces;

/**
 * The on/off switch that the quick input bar's toggle icon flips. Whoever owns the switch
 * registers itself with ServiceManager under this interface; callers must allow for null.
 */
public interface ToggleService {
    /**
     * Flips the switch.
     */
    void toggle();

    boolean isEnabled();
}
