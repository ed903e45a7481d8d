package miui.globalbrowser.common_business.transaction.Interface;

/**
 * The interface for callback aware QuickLink favicon has updated on the same url
 */
public interface IQuickLinkFaviconUpdated {
    /**
     * Only the url is passed; observers must fetch the updated favicon themselves.
     */
    void onReceivedFavicon(String url);
}
