/*
 * A preference row that, when tapped, opens a ConfirmDialog instead of the DialogPreference's own
 * dialog. The dialog is filled from the preference's dialog title, message, button texts and key.
 * The callback set through setListener receives the key and the user's choice when the dialog
 * closes. Binding also shows the right-arrow view if the row's layout has one.
 */
package com.miui.org.chromium.chrome.browser.preferences;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

public class ConfirmPreference extends DialogPreference {
    private ConfirmDialog.ConfirmCallback listener;

    public ConfirmPreference(Context context) {
        super(context);
    }

    public ConfirmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ConfirmPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Copies only non-empty values, so ConfirmDialog falls back to its default OK and Cancel
     * labels when none are declared here.
     */
    private ConfirmDialog.ConfirmDialogParams buildDialogParams() {
        ConfirmDialog.ConfirmDialogParams params = new ConfirmDialog.ConfirmDialogParams();
        if (!TextUtils.isEmpty(getDialogTitle())) {
            params.setTitle(getDialogTitle());
        }
        if (!TextUtils.isEmpty(getDialogMessage())) {
            params.setMessage(getDialogMessage());
        }
        if (!TextUtils.isEmpty(getPositiveButtonText())) {
            params.setPositiveText(getPositiveButtonText());
        }
        if (!TextUtils.isEmpty(getNegativeButtonText())) {
            params.setNegativeText(getNegativeButtonText());
        }
        if (!TextUtils.isEmpty(getKey())) {
            params.setKey(getKey());
        }
        return params;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The arrow view is looked up by id and may be missing from the row layout, hence the null
        // check.
        View view = holder.findViewById(R.id.arrow_right);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClick() {
        // Not calling super keeps the framework's own dialog from opening. A fresh ConfirmDialog
        // on each tap starts with confirmed false. If listener is null, the choice is not
        // reported.
        new ConfirmDialog().show(getContext(), buildDialogParams(), listener);
    }

    public void setListener(ConfirmDialog.ConfirmCallback listener) {
        this.listener = listener;
    }
}
