/*
 * Shows a two-button alert built from a ConfirmDialogParams. Once the dialog is dismissed, it
 * reports the params' key and whether the positive button was chosen. Empty button labels fall
 * back to the app's OK and Cancel strings, and an empty title is left unset. The button handlers
 * only record the choice in the confirmed field, and the dismiss listener delivers it, so the
 * callback fires on every dismissal however the dialog was closed.
 */
package com.miui.org.chromium.chrome.browser.preferences;

import com.miui.org.chromium.chrome.R;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import miui.support.app.AlertDialogHelper;

public class ConfirmDialog {
    /**
     * Read by the dismiss listener. Dismissing without pressing a button, by the back key or an
     * outside tap, leaves it at its last value, which is false on a new instance.
     */
    private boolean confirmed;

    public void show(Context context, ConfirmDialogParams params, final ConfirmCallback callback) {
        AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(context);
        if (!TextUtils.isEmpty(params.getTitle())) {
            builder.setTitle(params.getTitle());
        }
        CharSequence positiveText = params.getPositiveText();
        if (TextUtils.isEmpty(positiveText)) {
            positiveText = context.getString(R.string.ok);
        }
        CharSequence negativeText = params.getNegativeText();
        if (TextUtils.isEmpty(negativeText)) {
            negativeText = context.getString(R.string.cancel);
        }
        builder.setMessage(params.getMessage());
        // Android runs a button's click handler before the dialog dismisses, so confirmed is set
        // by the time the dismiss listener reads it.
        builder.setPositiveButton(positiveText, (dialog, which) -> confirmed = true);
        builder.setNegativeButton(negativeText, (dialog, which) -> confirmed = false);
        Dialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(dialog -> {
            if (callback != null) {
                callback.onDismiss(params.getKey(), confirmed);
            }
        });
        alertDialog.show();
    }

    public interface ConfirmCallback {
        void onDismiss(String key, boolean confirmed);
    }

    /**
     * Fluent holder: each setter returns this so calls chain. Unset fields stay null, and show()
     * treats null like empty text for the title and button labels.
     */
    public static class ConfirmDialogParams {
        private CharSequence negativeText;
        private CharSequence positiveText;
        private CharSequence message;
        private CharSequence title;
        private String key;

        public CharSequence getNegativeText() {
            return negativeText;
        }

        public CharSequence getPositiveText() {
            return positiveText;
        }

        public CharSequence getMessage() {
            return message;
        }

        public String getKey() {
            return key;
        }

        public CharSequence getTitle() {
            return title;
        }

        public ConfirmDialogParams setNegativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public ConfirmDialogParams setPositiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public ConfirmDialogParams setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogParams setKey(String key) {
            this.key = key;
            return this;
        }

        public ConfirmDialogParams setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
    }
}
