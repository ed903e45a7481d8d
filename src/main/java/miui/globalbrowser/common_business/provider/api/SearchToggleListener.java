package miui.globalbrowser.common_business.provider.api;

/**
 * The page search that the address bar's search button switches on and off. Registered with
 * ServiceManager; callers must allow for null. The argument names where the switch came from.
 */
public interface SearchToggleListener {
    void activate(String source);

    void deactivate(String source);
}
