/*
 * Shows a dialog where the user edits a page title and url and picks one of three save modes:
 * bookmark, shortcut or quick access. onCreateDialog inflates the layout, fills both fields, wires
 * the three option rows to one shared ModeClickListener and returns an AlertDialog whose buttons
 * get their handlers once it is shown. The selected state of the three icons is the shared state:
 * ModeClickListener writes it and the confirm handler reads it to pick which ShortcutCallback
 * method gets the validated title and url. setCallback has to run before the committed transaction
 * creates the fragment.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.support.app.AlertDialog;

/**
 * Title and url are held only in fields set by the two-argument constructor and are never put
 * into the argument bundle.
 */
@SuppressLint("ValidFragment")
public class AddShortcutDialogFragment extends DialogFragment {

    /**
     * One listener instance serves all three option rows and tells them apart by comparing the
     * clicked view.
     */
    private ModeClickListener modeClickListener = new ModeClickListener();
    /**
     * Null marks a fragment the system made anew, and onCreate closes such a fragment.
     */
    ShortcutCallback callback;
    View dialogView;
    private String title, url;
    private LinearLayout bookmarkOption, shortcutOption, quickAccessOption;
    /**
     * The selected state of these icons, not of the labels, is what the confirm handler reads to
     * choose the save mode.
     */
    ImageView bookmarkIcon,shortcutIcon,quickAccessIcon;
    private TextView bookmarkLabel, shortcutLabel, quickAccessLabel;

    // For the system, which makes the fragment anew when it restores the host.
    public AddShortcutDialogFragment() {
    }

    public AddShortcutDialogFragment(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system made anew has no callback, title or url, so it closes.
        if (callback == null) {
            // With showsDialog off, the fragment builds no dialog, so dismissing it only removes
            // the fragment.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Must be set before the fragment is created, which show only commits for later: one created
     * without it closes.
     */
    public void setCallback(ShortcutCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the images change, so the user's chosen mode survives rotation. The first set is used
     * in landscape and the second for any other orientation. The icons must already be assigned by
     * onCreateDialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bookmarkIcon.setImageResource(2131231545);
            shortcutIcon.setImageResource(2131231539);
            quickAccessIcon.setImageResource(2131231374);
        } else {
            bookmarkIcon.setImageResource(2131231544);
            shortcutIcon.setImageResource(2131231538);
            quickAccessIcon.setImageResource(2131231373);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the AlertDialog, not a view group here, hosts the inflated
        // view.
        dialogView = inflater.inflate(2131493022, null);
        quickAccessOption = dialogView.findViewById(R.id.quick_access);
        quickAccessIcon = dialogView.findViewById(R.id.quick_access_icon);
        quickAccessOption.setOnClickListener(modeClickListener);
        // Quick access starts selected and bookmark starts unselected. Shortcut keeps whatever
        // selected state the layout gives it.
        quickAccessIcon.setSelected(true);
        quickAccessLabel = dialogView.findViewById(R.id.quickaccess_label);
        quickAccessLabel.setSelected(true);
        bookmarkOption = dialogView.findViewById(R.id.normal_bookmark);
        bookmarkIcon = dialogView.findViewById(R.id.normal_bookmark_icon);
        bookmarkOption.setOnClickListener(modeClickListener);
        bookmarkIcon.setSelected(false);
        shortcutOption = dialogView.findViewById(R.id.ordinary_bookmark);
        shortcutIcon = dialogView.findViewById(R.id.ordinary_bookmark_icon);
        shortcutOption.setOnClickListener(modeClickListener);
        bookmarkLabel = dialogView.findViewById(R.id.normal_bookmark_label);
        bookmarkLabel.setSelected(false);
        shortcutLabel = dialogView.findViewById(R.id.ordinary_bookmark_label);
        LinearLayout quickAccessRegion = dialogView.findViewById(R.id.quick_access_view);
        EditText titleInput = dialogView.findViewById(R.id.title);
        // Title and url come from the two-argument constructor.
        titleInput.setText(title);
        EditText urlInput = dialogView.findViewById(R.id.url);
        urlInput.setText(url);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2131886430);
        builder.setView(dialogView);
        // Both buttons get null listeners here so they only appear. Their real handlers are
        // attached in onShow, because getButton returns the buttons only once the dialog is shown.
        builder.setNegativeButton(2131820778, null);
        builder.setPositiveButton(2131820799, null);
        AlertDialog alertDialog = builder.create();

        // The listener gets the two inputs so that the confirm handler can read and flag them
        // later.
        alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog, titleInput, urlInput));

        return alertDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Allowing state loss lets show be called after the host has saved its state, but the
        // added fragment is then not part of the saved state.
        ft.commitAllowingStateLoss();
    }

    /**
     * The dialog calls exactly one of these methods per confirm, and passes the entered title and
     * the filtered url.
     */
    public interface ShortcutCallback {
        void onShortcutAdded(String title, String urlString);

        void onBookmarkAdded(String title, String urlString);

        void onQuickAccessAdded(String title, String urlString);
    }

    private class DialogShowListener implements DialogInterface.OnShowListener {

        private AlertDialog alertDialog;
        private EditText titleInput;
        private EditText urlInput;
        final AddShortcutDialogFragment fragment;

        DialogShowListener(AddShortcutDialogFragment fragment, AlertDialog dialog, EditText titleInput, EditText urlInput) {
            this.fragment = fragment;
            this.alertDialog = dialog;
            this.titleInput = titleInput;
            this.urlInput = urlInput;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Listeners are set on the buttons directly so that invalid input keeps the dialog open.
            Button confirmButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // The confirm listener gets the shown dialog so that it can dismiss it after a valid
            // save.
            confirmButton.setOnClickListener(new ConfirmClickListener(dialog));
            cancelButton.setOnClickListener(new KeyboardHideClickListener(dialog));
        }

        private class ConfirmClickListener implements View.OnClickListener {

            final DialogInterface dialog;

            ConfirmClickListener(DialogInterface dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                String title = titleInput.getText().toString();
                // The url is checked before the title. If both fields are empty, only the url
                // field shows an error and gets focus, and the dialog stays open.
                String urlString = UrlUtils.smartUrlFilter(urlInput.getText().toString(), false);

                if (TextUtils.isEmpty(urlString)) {
                    urlInput.requestFocus();
                    // Returning early keeps the dialog open, so the user can correct the url
                    // without losing the other input.
                    urlInput.setError(fragment.getResources().getText(2131820660));
                    return;
                }

                if (TextUtils.isEmpty(title)) {
                    titleInput.requestFocus();
                    titleInput.setError(fragment.getResources().getText(2131820663));
                    return;
                }

                // Only the icon's selected state decides the mode, checked in order bookmark,
                // shortcut, quick access. If none is selected, no callback runs but the dialog is
                // still dismissed.
                if(fragment.bookmarkIcon.isSelected()){
                    fragment.callback.onBookmarkAdded(title, urlString);
                }else if(fragment.shortcutIcon.isSelected()){
                    fragment.callback.onShortcutAdded(title, urlString);
                }else if(fragment.quickAccessIcon.isSelected()){
                    fragment.callback.onQuickAccessAdded(title, urlString);
                }
                // The dialog is dismissed only after a callback has run, or after none matched. It
                // is never dismissed on invalid input.
                dialog.dismiss();
            }

        }

        /**
         * Cancel hides the soft keyboard before dismissing, so the keyboard opened by the edit
         * fields does not stay on screen.
         */
        private class KeyboardHideClickListener implements View.OnClickListener {

            final DialogInterface dialog;

            KeyboardHideClickListener(DialogInterface dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The dialog view's window token picks the window whose keyboard is hidden. The
                // flag value 0 adds no extra hide conditions.
                imm.hideSoftInputFromWindow(fragment.dialogView.getWindowToken(), 0);
                dialog.dismiss();
            }
        }

    }

    // Keeps exactly one of the three save modes selected.
    class ModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each branch clears the other two rows' icon and label and then selects its own, so
            // after any row click exactly one icon is selected. A click from any other view
            // changes nothing.
            if (v == bookmarkOption) {
                shortcutLabel.setSelected(false);
                shortcutIcon.setSelected(false);
                quickAccessIcon.setSelected(false);
                quickAccessLabel.setSelected(false);
                bookmarkLabel.setSelected(true);
                bookmarkIcon.setSelected(true);
            } else if (v == shortcutOption) {
                bookmarkLabel.setSelected(false);
                bookmarkIcon.setSelected(false);
                quickAccessIcon.setSelected(false);
                quickAccessLabel.setSelected(false);
                shortcutLabel.setSelected(true);
                shortcutIcon.setSelected(true);
            }else if(v == quickAccessOption){
                bookmarkLabel.setSelected(false);
                bookmarkIcon.setSelected(false);
                shortcutLabel.setSelected(false);
                shortcutIcon.setSelected(false);
                quickAccessIcon.setSelected(true);
                quickAccessLabel.setSelected(true);
            }
        }
    }

}
