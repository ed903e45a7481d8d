package miui.globalbrowser.common_business.transaction.Interface;

/**
 *  The interface for keyboard state (Visible/InVisible)
 */
public interface IKeyboardVisibleState {
}
