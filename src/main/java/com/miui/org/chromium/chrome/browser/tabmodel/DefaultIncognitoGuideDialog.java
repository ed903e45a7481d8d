/*
 * Shows a bottom-anchored dialog offering to make incognito the default: the left button turns on
 * that setting, reports an event and closes, while the right button only closes. The constructor
 * builds the layout and window once. Its show does nothing when the activity is finishing,
 * destroyed or null. Its dismiss clears the activity reference, so any later show call is a no-op
 * and each instance can be shown at most once.
 */
package com.miui.org.chromium.chrome.browser.tabmodel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import miui.globalbrowser.common_business.report.BrowserReportUtils;

public class DefaultIncognitoGuideDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept only so show can check the activity is alive; set to null in dismiss.
     */
    private Activity mActivity;

    public DefaultIncognitoGuideDialog(Activity activity) {
        super(activity, R.style.DefaultBrowserSettingStyle);
        mActivity = activity;

        init(activity);
    }

    private void init(Context context) {
        View root = View.inflate(context, R.layout.default_incognito_guide_dialog, null);
        root.findViewById(R.id.btn_left).setOnClickListener(this);
        root.findViewById(R.id.btn_right).setOnClickListener(this);
        setContentView(root);

        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            // This margin pads the sides and bottom of the decor view but not the top, so the
            // dialog sits inset from the bottom edge.
            int margin = context.getResources().getDimensionPixelSize(R.dimen.privacy_dialog_margin);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setBackgroundDrawableResource(R.color.transparent);
            window.getDecorView().setPadding(margin, 0, margin, margin);

            layoutParams.gravity = Gravity.BOTTOM;
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the dialog spans the width less
            // padding and is as tall as its content.
            layoutParams.width = -1;
            layoutParams.height = -2;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void show() {
        // Showing a dialog on a finishing or destroyed activity's window would fail, so the call
        // is dropped instead.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mActivity = null;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case R.id.btn_left:
                BrowserSettings settings = BrowserSettings.getInstance();
                settings.setDefaultShowIncognito(true);
                //也上报一下
                BrowserReportUtils.report("incognito_mode_default");
                dismiss();
                break;
            case R.id.btn_right:
                dismiss();
                break;
        }
    }
}
