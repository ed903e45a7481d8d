/*
 * Bottom dialog that lets the user pick a target language and translate the current tab.
 * Construction loads the parallel code and name arrays from resources, builds the view, which
 * needs those arrays to choose the starting selection, then sizes the window. mSelectIndex is the
 * shared state: the language list changes it along with the label, and the translate button reads
 * it to pick the code, navigate the tab and save that code as the preference.
 */
package com.miui.org.chromium.chrome.browser.translate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import miui.support.app.AlertDialog;

public class TranslateDialog extends Dialog implements View.OnClickListener {

    private TextView mLanguageNameView;
    private String[] mLanguageCodeArr;
    private String[] mLanguageNameArr;
    private ChromeActivity mActivity;
    private int mSelectIndex;
    private int mDefaultIndex;

    public TranslateDialog(ChromeActivity activity) {
        super(activity, R.style.DefaultBrowserSettingStyle);
        mSelectIndex = -1;
        mDefaultIndex = 0;
        mActivity = activity;
        init(activity);
    }

    /**
     * Order matters: initView loops over the arrays that initLanguageArr loads.
     */
    private void init(Context context) {
        initLanguageArr(context);
        initView(context);
        initWindow(context);
    }

    private void initView(Context context) {
        View dialogView = View.inflate(context, R.layout.translate_dialog_layout, null);
        setContentView(dialogView);
        dialogView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.translate_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.language_select_panel).setOnClickListener(this);
        mLanguageNameView = findViewById(R.id.language_name);
        // Picks the saved language if listed, otherwise "en", otherwise the first entry; e.g.
        // codes {"de","en","fr"} with a saved "ja" leave mSelectIndex at -1 after the loop, so it
        // falls back to 1.
        String translateLanguageCode = BrowserPreferences.getInstance().getTranslateLanguage();
        for (int i = 0; i < mLanguageCodeArr.length; i++) {
            String code = mLanguageCodeArr[i];
            if (translateLanguageCode.equals(code)) {
                mSelectIndex = i;
            }
            if ("en".equals(code)) {
                mDefaultIndex = i;
            }
        }
        if (mSelectIndex == -1) {
            mSelectIndex = mDefaultIndex;
        }
        updateLanguageName();
    }

    private void updateLanguageName() {
        // The index comes from the code array, so it is checked against the name array before use.
        if (mSelectIndex >= 0 && mSelectIndex < mLanguageNameArr.length) {
            mLanguageNameView.setText(mLanguageNameArr[mSelectIndex]);
        }
    }

    private void initLanguageArr(Context context) {
        mLanguageCodeArr = context.getResources().getStringArray(R.array.language_code_list);
        mLanguageNameArr = context.getResources().getStringArray(R.array.language_name_list);
    }

    private void initWindow(Context context) {
        // Tapping outside cancels; the window sits at the bottom at full width with side and
        // bottom padding over a transparent background.
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            int padding = context.getResources().getDimensionPixelSize(R.dimen.privacy_dialog_margin);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
            dialogWindow.getDecorView().setPadding(padding, 0, padding, padding);
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    public void show() {
        // Skips showing once the activity is gone, finishing or destroyed.
        if (mActivity == null  || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        super.show();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        switch (view.getId()) {
            case R.id.translate_btn:
                startTranslate();
                dismiss();
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.language_select_panel:
                showLanguageListDialog();
                break;
            default:
                break;
        }
    }

    private void showLanguageListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The list opens on the current choice; picking an entry only updates the index and label,
        // and nothing is saved until the translate button is pressed.
        builder.setSingleChoiceItems(mLanguageNameArr, mSelectIndex, new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialogInterface, int index) {
                SensorsDataAutoTrackHelper.trackDialog(dialogInterface, index);
                mSelectIndex = index;
                updateLanguageName();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void startTranslate() {
        // Keeps the index inside the code array, so an invalid selection does nothing.
        if (mActivity == null || mSelectIndex < 0 || mSelectIndex >= mLanguageCodeArr.length) {
            return;
        }
        Tab tab = mActivity.getCurrentTab();
        if (tab == null) {
            return;
        }
        String languageCode = mLanguageCodeArr[mSelectIndex];
        TranslateHelper.startTranslate(tab, languageCode);
        // Saved after navigating, so later prompt translations go straight to TranslateHelper with
        // this code instead of opening this dialog.
        BrowserPreferences.getInstance().setTranslateLanguage(languageCode);
    }
}
