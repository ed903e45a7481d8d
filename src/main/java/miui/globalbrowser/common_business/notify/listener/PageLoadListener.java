/*
 * Both callbacks carry only the address, so listeners get no other page state from them.
 */
package miui.globalbrowser.common_business.notify.listener;

/**
 * Observers (through ObserverManager) of the current page's load: it started, then it finished.
 * The argument is the page's address.
 */
public interface PageLoadListener {
    void onPageStarted(String url);

    void onPageFinished(String url);
}
