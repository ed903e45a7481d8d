/*
 * A bottom sheet shown after a failed place-3 attempt to become the default browser, offering to
 * retry or to set it later. Retry opens the chooser and sets a flag. When the fragment resumes
 * after the chooser, it dismisses itself and reports success if this browser is now the default.
 * The bottom padding depends on orientation and is recomputed on configuration changes. Exceptions
 * from show and dismiss are caught and printed.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.external.DefaultBrowserHelper;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;

public class DefaultBrowserTipsDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set when retry is pressed. onResume acts only after this is set, so the first resume when
     * the fragment appears does nothing.
     */
    private boolean retryRequested;

    private void initDialogView(Dialog dialog) {
        View view = View.inflate(getActivity(), R.layout.default_browser_tips_dialog, null);
        // retry / later buttons
        view.findViewById(R.id.set_default_btn).setOnClickListener(this);
        view.findViewById(R.id.later_btn).setOnClickListener(this);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setBackgroundDrawableResource(R.color.incognito_dialog_window_background);
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            adjustPadding(window);
        }
    }

    public void adjustPadding(Window window) {
        // A detached fragment leaves the window's padding unchanged.
        if (isDetached()) return;

        Resources res = GlobalContext.getContext().getResources();
        final int sidePadding = res.getDimensionPixelSize(R.dimen.default_browser_tips_side_padding);
        int orientation = res.getConfiguration().orientation;
        int extraGap = res.getDimensionPixelSize(R.dimen.default_browser_tips_bottom_gap);
        // The extra gap applies in portrait only. For example, a side padding of 16 and a gap of
        // 24 give a bottom padding of 40 in portrait and 16 in landscape.
        int bottomGap = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : extraGap;
        window.getDecorView().setPadding(sidePadding, 0, sidePadding, bottomGap + sidePadding);
    }

    @Override
    public void dismiss() {
        try {
            // Failures from super.dismiss(), such as an IllegalStateException after the state has
            // been saved, are only printed.
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // Clicks are ignored once the host activity is gone.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;

        int id = v.getId();
        if (id == R.id.later_btn) {
            dismiss();
            DefaultBrowserSettingHelper.reportSettingEvent("later");
        } else if (id == R.id.set_default_btn) {
            DefaultBrowserHelper.openDefaultBrowserChooser(getActivity(), true);
            DefaultBrowserSettingHelper.reportSettingEvent("retry");
            // The flag is set after the chooser launches, so the return to this fragment triggers
            // the check in onResume.
            retryRequested = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dialog dialog = getDialog();
        if (dialog != null) {
            adjustPadding(dialog.getWindow());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DefaultBrowserTipsStyle);
        initDialogView(dialog);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (retryRequested) {
            // Dismisses the fragment whether or not the retry worked. Only the success case shows
            // a toast and reports an event.
            dismiss();

            Context context = GlobalContext.getContext();
            if (DefaultBrowserHelper.isDefaultBrowser(context, context.getPackageName())) {
                SafeToast.makeText(context, context.getString(R.string.set_default_browser_success), Toast.LENGTH_SHORT).show();
                DefaultBrowserSettingHelper.reportSettingEvent("success");
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
            // These lines run only if super.show() does not throw. After that, the "show" event
            // and later events carry "tips_back" as their guide.
            AnalyticsConfig.setReferrer("tips_back");
            DefaultBrowserSettingHelper.reportSettingEvent("show");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
