package miui.globalbrowser.common_business.provider.interfaces;

/**
 * What quick links and the quick input bar ask of the address bar. The location bar registers
 * itself with ServiceManager under this interface; callers must allow for null.
 */
public interface SiteClickService {
    /**
     * Runs a search for the keyword from the address bar.
     */
    void search(String keyword);

    /**
     * Counts a click on a quick-link site shown in the suggestions.
     */
    void recordClick();
}
