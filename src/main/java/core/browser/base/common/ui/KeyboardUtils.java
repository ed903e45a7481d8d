/*
 * Each method looks up the InputMethodManager from a context and does nothing, or reports false,
 * when that service is missing.
 */
package core.browser.base.common.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a text field.
 */
public class KeyboardUtils {

    public static void showKeyboard(View view) {
        InputMethodManager imm = getInputMethodManager(view.getContext());
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the input method may
            // decline, and the view needs focus.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = getInputMethodManager(view.getContext());
        if (imm != null) {
            // Flags of 0 hide the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True while the input method is bound to the view and accepting text from it.
     */
    public static boolean isKeyboardShowing(Context context, View view) {
        // Unlike the other two methods, this one takes the service from the given context rather
        // than from the view's context.
        InputMethodManager imm = getInputMethodManager(context);
        return imm != null && imm.isActive(view) && imm.isAcceptingText();
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
