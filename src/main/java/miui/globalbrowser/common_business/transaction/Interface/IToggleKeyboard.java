package miui.globalbrowser.common_business.transaction.Interface;

/**
 * The interface for showing/hiding the keyboard
 */
public interface IToggleKeyboard {
    /**
     * Broadcasting through ObserverManager sends the same show or hide request to every observer.
     */
    void toggleKeyboard(boolean isShow);
}
