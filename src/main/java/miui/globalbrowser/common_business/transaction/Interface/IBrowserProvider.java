package miui.globalbrowser.common_business.transaction.Interface;

/**
 * This is the interface for browser provider
 */
public interface IBrowserProvider {

    /**
     * BrowserProviderProxy looks this up per call, returning null or false when none is
     * registered.
     */
    String getLanguage();

    boolean isNightModeEnabled();

    boolean urlHasAcceptableScheme(String url);

    String getReportSearchEngine();
}
