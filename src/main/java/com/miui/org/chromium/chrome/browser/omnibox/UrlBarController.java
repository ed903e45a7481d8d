/*
 * Sits between the address field and the suggestions, keeping the text the user typed apart from
 * the inline completion shown after it. Each user edit goes to the delegate and to the
 * coordinator. Text set from code goes through setUrlBarData or setAutocompleteText, which raise
 * settingText so the text watcher ignores that change. The watcher also records whether the last
 * edit added text, which shouldAutocomplete reads. The editor action listener turns the keyboard's
 * go, search, done or enter into submitText. Events that come before the delegate or the
 * coordinator is set are dropped.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.ActivityWindow;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.AutocompleteCoordinator;
import com.miui.org.chromium.chrome.browser.toolbar.FloatingActionModeCallback;

/**
 * Drives the address text field: the text it shows, the inline completion after what the user
 * typed (selected, so typing on replaces it), and the typing, focus and "go" events it passes on.
 */
public class UrlBarController {
    /** setUrlBarData scroll types. */
    public static final int SCROLL_NONE = 0;
    public static final int SCROLL_TO_BEGINNING = 2;
    /** setUrlBarData selection states: everything selected, or the cursor after the text. */
    public static final int SELECT_ALL = 0;
    public static final int SELECT_END = 1;

    private final UrlBar urlBar;
    private AutocompleteCoordinator.AutocompleteDelegate delegate;
    private AutocompleteCoordinator autocompleteCoordinator;
    private ActivityWindow windowDelegate;
    private ValueCallback<Boolean> focusChangedCallback;

    /** What the user typed; the inline completion, if any, follows it in the field. */
    private String userText = "";
    /**
     * The completion shown after userText, or empty when none is shown. While one is shown, the
     * field reads userText + autocompleteText.
     */
    private String autocompleteText = "";
    /** Set while the text is changed from code, so the watcher does not take it for typing. */
    private boolean settingText;
    /** False after the user deleted text: no completion is offered until they type on. */
    private boolean lastEditWasTyping = true;

    public UrlBarController(UrlBar urlBar) {
        this.urlBar = urlBar;
        urlBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Edits made from code are skipped so they don't reset the flag. An edit counts as
                // typing when it adds more than it removes, or when it replaces exactly the
                // selected completion with something. With userText "goo" and completion
                // "gle.com", typing "d" gives start 3, count 7, after 1, which counts as typing.
                // Backspace on that completion gives after 0, which counts as deleting.
                if (!settingText) {
                    lastEditWasTyping = after > count
                            || (after > 0 && !TextUtils.isEmpty(autocompleteText)
                            && start == userText.length() && count == autocompleteText.length());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (settingText) {
                    return;
                }
                // Typing replaces the selected completion, so what is left is all typed text.
                userText = s.toString();
                autocompleteText = "";
                if (delegate != null) {
                    // The delegate gets the whole field text. Because autocompleteText was just
                    // cleared, the coordinator gets the same text.
                    delegate.onTextChanged(userText);
                }
                if (autocompleteCoordinator != null) {
                    autocompleteCoordinator.onTextChanged(getTextWithoutAutocomplete());
                }
            }
        });
        urlBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no coordinator the action is not consumed, so the field handles it itself.
                if (autocompleteCoordinator == null) {
                    return false;
                }
                boolean go = actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
                // Returns true only when text was submitted. Empty text, or any other action,
                // leaves the event to the field.
                return go && autocompleteCoordinator.submitText();
            }
        });
    }

    public void setDelegate(AutocompleteCoordinator.AutocompleteDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAutocompleteCoordinator(AutocompleteCoordinator coordinator) {
        this.autocompleteCoordinator = coordinator;
    }

    public void setWindowDelegate(ActivityWindow window) {
        this.windowDelegate = window;
    }

    public void setScrollListener(UrlBar.ScrollListener listener) {
        urlBar.setScrollListener(listener);
    }

    public void setActionModeCallback(FloatingActionModeCallback callback) {
        urlBar.setCustomSelectionActionModeCallback(callback);
    }

    public void setOnFocusChangedCallback(final ValueCallback<Boolean> callback) {
        focusChangedCallback = callback;
        // Replaces any focus listener the field had. Focus changes are forwarded only while a
        // callback is set.
        urlBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusChangedCallback != null) {
                    focusChangedCallback.onReceiveValue(hasFocus);
                }
            }
        });
    }

    public void setFocusable(boolean focusable) {
        urlBar.setFocusable(focusable);
        urlBar.setFocusableInTouchMode(focusable);
    }

    /**
     * Replaces the text with data's and drops any completion. SELECT_ALL selects the whole text
     * while the field has focus; SELECT_END puts the cursor after it. Returns whether the text
     * changed.
     */
    public boolean setUrlBarData(UrlBarData data, int scrollType, int selectionState) {
        String newText = data.displayText.toString();
        // Compared first so that an unchanged text is not set again, which would reset the
        // selection and the scroll.
        boolean changed = !TextUtils.equals(urlBar.getText(), newText);
        userText = newText;
        autocompleteText = "";
        // Raised so the watcher neither takes this text as typed nor passes it on. The finally
        // block lowers it even if a view call throws.
        settingText = true;
        try {
            if (changed) {
                urlBar.setText(newText);
            }
            // SELECT_ALL on an unfocused field falls to the last branch, as does any other state,
            // and puts the cursor at the start.
            if (selectionState == SELECT_ALL && urlBar.hasFocus()) {
                urlBar.selectAll();
            } else if (selectionState == SELECT_END) {
                urlBar.setSelection(urlBar.length());
            } else {
                urlBar.setSelection(0);
            }
            if (scrollType == SCROLL_TO_BEGINNING) {
                urlBar.scrollTo(0, 0);
            }
        } finally {
            settingText = false;
        }
        if (delegate != null) {
            delegate.onUrlBarRefresh();
        }
        return changed;
    }

    /**
     * Shows inlineAutocompleteText after userText, selected, so the next key typed replaces it.
     */
    public void setAutocompleteText(String userText, String inlineAutocompleteText) {
        // Null parts become empty. For example, userText "goo" with completion "gle.com" shows
        // "google.com" with characters 3 to 10 selected.
        this.userText = userText == null ? "" : userText;
        this.autocompleteText = inlineAutocompleteText == null ? "" : inlineAutocompleteText;
        settingText = true;
        try {
            String full = this.userText + this.autocompleteText;
            if (!TextUtils.equals(urlBar.getText(), full)) {
                urlBar.setText(full);
            }
            applyAutocompleteSelection();
        } finally {
            settingText = false;
        }
    }

    /**
     * Selects the completion again, or forgets it when the field no longer ends with it.
     */
    public void refreshAutocomplete() {
        if (TextUtils.isEmpty(autocompleteText)) {
            return;
        }
        // The field was edited after the completion was shown. The completion is dropped rather
        // than reselected over the wrong characters.
        if (!TextUtils.equals(urlBar.getText(), userText + autocompleteText)) {
            autocompleteText = "";
            return;
        }
        applyAutocompleteSelection();
    }

    /**
     * A completion is offered only after typing (not deleting) with the cursor at the end.
     */
    public boolean shouldAutocomplete() {
        if (!lastEditWasTyping) {
            return false;
        }
        Editable text = urlBar.getText();
        int end = text == null ? 0 : text.length();
        // True when the selection ends at the end of the text, which also holds while the
        // completion is selected.
        return Selection.getSelectionEnd(text) == end;
    }

    public String getTextWithAutocomplete() {
        return urlBar.getText() == null ? "" : urlBar.getText().toString();
    }

    public String getTextWithoutAutocomplete() {
        // The completion is stripped only while the field still reads userText + autocompleteText;
        // otherwise the whole field is returned. For example, field "google.com" with userText
        // "goo" and completion "gle.com" gives "goo".
        if (!TextUtils.isEmpty(autocompleteText)
                && TextUtils.equals(getTextWithAutocomplete(), userText + autocompleteText)) {
            return userText;
        }
        return getTextWithAutocomplete();
    }

    private void applyAutocompleteSelection() {
        int start = userText.length();
        int end = urlBar.length();
        // Guards setSelection, which throws when an index is past the end of the text. If userText
        // is longer than the field, nothing is selected.
        if (start <= end) {
            urlBar.setSelection(start, end);
        }
    }
}
