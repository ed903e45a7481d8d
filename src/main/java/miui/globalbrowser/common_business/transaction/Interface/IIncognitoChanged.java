package miui.globalbrowser.common_business.transaction.Interface;

/**
 *  The interface for incognito mode changed
 */
public interface IIncognitoChanged {
    /**
     * Through ObserverManager's callback proxy, observers are notified in the order they
     * registered.
     */
    void onIncognitoChanged(boolean isIncognito);
}
