/*
 * Builds a selectable TextView inside a ScrollView and wraps it in an AlertDialog; the constructor
 * does all the building and show only displays it.
 */
package miui.globalbrowser.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a piece of text in a dialog where it can be selected and copied.
 */
public class TextSelectionDialog {
    /**
     * The dialog is built once, so show can be called again to display the same text.
     */
    private final AlertDialog dialog;

    public TextSelectionDialog(Activity activity, String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        // A selectable text view supports long-press selection and the system copy action.
        textView.setTextIsSelectable(true);
        // 16 dp becomes 48 px at density 3; the cast drops any fraction.
        int padding = (int) DensityUtils.dpToPx(16);
        textView.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(activity);
        // The scroll view lets long text fit inside a dialog of bounded height.
        scrollView.addView(textView);
        // An OK button with a null listener just dismisses the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
