/*
 * Shows a bottom sheet style dialog that offers to make incognito browsing the default. Choosing
 * the settings button saves that preference, logs an analytics event and closes; cancel or a touch
 * outside just closes. The dialog keeps its activity only until dismissed and refuses to show over
 * a finishing or destroyed activity.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import miui.globalbrowser.common_business.analytics.Analytics;

public class IncognitoDialog extends Dialog implements View.OnClickListener {
    /**
     * Cleared on dismiss; show() checks it, so a dismissed dialog cannot be shown again.
     */
    private Activity activity;

    public IncognitoDialog(Activity activity) {
        super(activity, R.style.incognito_dialog);
        this.activity = activity;
        initView(activity);
    }

    private void initView(Context context) {
        View inflate = View.inflate(context, R.layout.layout_incognito_dialog, null);
        inflate.findViewById(R.id.to_setting).setOnClickListener(this);
        inflate.findViewById(R.id.cancel).setOnClickListener(this);
        setContentView(inflate);
        setCanceledOnTouchOutside(true);
        // The window can be null, in which case the default layout is kept.
        Window window = getWindow();
        if (window != null) {
            int margin = context.getResources().getDimensionPixelSize(R.dimen.private_mode_margin);
            WindowManager.LayoutParams params = window.getAttributes();
            window.setBackgroundDrawableResource(2131100658);
            // Margin goes on the left, right and bottom with none on top, so the sheet floats
            // slightly above the screen's lower edge.
            window.getDecorView().setPadding(margin, 0, margin, margin);
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.activity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_setting:
                // Sets the preference before dismiss so the choice is saved even though the dialog
                // then drops its activity.
                BrowserPreferences.getInstance().setDefaultShowIncognito(true);
                Analytics.track("incognito_mode_default");
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        // Showing a dialog over a finishing or destroyed activity fails with a window error, so
        // the call is skipped instead.
        if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            super.show();
        }
    }
}
