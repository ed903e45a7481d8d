/*
 * Shows a bottom-anchored dialog for choosing a target language and translating the current tab.
 * The constructor loads two parallel string arrays, inflates and wires the view, then lays out the
 * window. loadArrays must run before bindViews because the preselection loop reads languageCodes.
 * The picker only changes selectedIndex and the label. Navigation and saving the choice happen
 * only when the translate button is pressed.
 */
package com.miui.org.chromium.chrome.browser.translate;

import com.miui.org.chromium.chrome.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.support.app.AlertDialogHelper;

public class LanguageChooserDialog extends Dialog implements View.OnClickListener {
    private TextView languageLabel;
    private ChromeActivity activity;
    /**
     * Parallel to languageNames: the same index gives a code and its display name.
     */
    private String[] languageCodes;
    private String[] languageNames;
    /**
     * -1 means no saved language has been matched yet.
     */
    private int selectedIndex = -1;
    /**
     * Stays 0, the first entry, when no code equals "en".
     */
    private int defaultIndex = 0;

    public LanguageChooserDialog(ChromeActivity chromeActivity) {
        super(chromeActivity, R.style.DefaultBrowserSettingStyle);
        this.activity = chromeActivity;
        setup(chromeActivity);
    }

    private void setup(Context context) {
        loadArrays(context);
        bindViews(context);
        configureWindow(context);
    }

    private void loadArrays(Context context) {
        languageCodes = context.getResources().getStringArray(R.array.language_code_list);
        languageNames = context.getResources().getStringArray(R.array.language_name_list);
    }

    private void bindViews(Context context) {
        View view = View.inflate(context, R.layout.translate_dialog_layout, null);
        this.setContentView(view);

        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.translate_btn).setOnClickListener(this);
        view.findViewById(R.id.language_select_panel).setOnClickListener(this);

        languageLabel = (TextView) this.findViewById(R.id.language_name);

        // Preselect the saved language, falling back to English.
        String savedCode = BrowserPreferences.getInstance().getTranslateLanguage();
        // The loop does not break, so a duplicated code selects its last match. For example, codes
        // {"de","en","fr"} with saved "fr" give index 2, and saved "xx" falls back to index 1
        // ("en").
        for (int i = 0; i < languageCodes.length; i++) {
            String code = languageCodes[i];
            if (savedCode.equals(code)) {
                selectedIndex = i;
            }
            if ("en".equals(code)) {
                defaultIndex = i;
            }
        }
        if (selectedIndex == -1) {
            selectedIndex = defaultIndex;
        }
        updateLabel();
    }

    /**
     * Canceling on outside touch is set before the null check, so it still applies when no window
     * is available. The margin pads the left, right and bottom sides, and the window spans the
     * full width at the bottom of the screen.
     */
    private void configureWindow(Context context) {
        this.setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        if (window == null) {
            return;
        }
        int margin = context.getResources().getDimensionPixelSize(R.dimen.privacy_dialog_margin);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setBackgroundDrawableResource(R.color.incognito_dialog_window_background);
        window.getDecorView().setPadding(margin, 0, margin, margin);
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void showPicker() {
        AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(activity);
        // The list opens with the current selection checked. A tap only updates the selection and
        // label; it does not translate.
        builder.setSingleChoiceItems(languageNames, selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                updateLabel();
                dialog.dismiss();
            }

        });
        builder.show();
    }

    private void applySelection() {
        // The selection is bounded by languageCodes here and by languageNames in updateLabel,
        // which keeps each array access in range.
        if (activity == null || selectedIndex < 0 || selectedIndex >= languageCodes.length) return;

        Tab currentTab = activity.getCurrentTab();
        if (currentTab != null) {
            String lang = languageCodes[selectedIndex];
            TranslateUtils.openTranslatePage(currentTab, lang);
            // The language is saved only when a tab exists, and after navigation starts.
            BrowserPreferences.getInstance().setTranslateLanguage(lang);
        }
    }

    private void updateLabel() {
        if (selectedIndex >= 0 && selectedIndex < languageNames.length) {
            languageLabel.setText(languageNames[selectedIndex]);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.cancel_btn) {
            this.dismiss();
        } else if (id == R.id.language_select_panel) {
            showPicker();
        } else if (id == R.id.translate_btn) {
            applySelection();
            // The dialog closes even when applySelection returned early without translating.
            this.dismiss();
        }
    }

    @Override
    public void show() {
        // Showing is skipped silently when the host activity is gone or finishing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
    }
}
