package miui.globalbrowser.common_business.transaction.Interface;

/**
 *  The interface for clipboard content changed
 */
public interface IClipboardContentChanged {
    /**
     * Through ObserverManager's callback proxy, every live observer receives the same clipboard
     * text.
     */
    void onClipboardContentChanged(String clipboardText);
}
