package miui.globalbrowser.common_business.transaction.Interface;

/**
 *  The interface for WebFullScreen enable changed
 */
public interface IWebFullScreenEnableChanged {
    /**
     * Through ObserverManager's callback proxy, every live observer receives the same enable flag.
     */
    void onWebFullScreenEnable(boolean enable);
}
