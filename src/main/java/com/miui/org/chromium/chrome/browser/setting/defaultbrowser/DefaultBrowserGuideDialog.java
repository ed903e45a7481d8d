/*
 * Shows a bottom-anchored dialog that asks the user to make this browser the default. The "set"
 * button records that it was tapped, posts a launch of the system default-browser settings to the
 * main looper and reports a click. The cancel button closes the dialog and drops the activity
 * reference. show() refuses to open over a finishing or destroyed activity. Each real show is
 * reported, but only when an analytics referrer is present.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.util.SetDefaultBrowserUtil;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.intent.FeedbackHelper;

public class DefaultBrowserGuideDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "DefaultBrowserSettingHelper";

    /**
     * Set to true when the set button is tapped. Inside this class only the constructor and
     * onClick write it, and callers can read or reset it through the accessors.
     */
    private boolean mSetBtnClicked;

    /**
     * Used for the lifecycle check in show() and as the context for the settings launch; cancel()
     * sets it to null.
     */
    private Activity mActivity;

    public DefaultBrowserGuideDialog(Activity activity) {
        super(activity, R.style.DefaultBrowserSettingStyle);
        mSetBtnClicked = false;
        mActivity = activity;
        init(activity);
    }

    public boolean isSetButtonClicked() {
        return mSetBtnClicked;
    }

    public void setSetButtonClicked(boolean flag) {
        mSetBtnClicked = flag;
    }

    /**
     * Makes the window full width and wrap-content height, pinned to the bottom, with a
     * transparent background and margin padding on the left, right and bottom but not the top.
     */
    private void init(final Context context) {
        View v = View.inflate(context, R.layout.default_browser_setting_dialog_layout, null);
        v.findViewById(R.id.cancel_btn).setOnClickListener(this);
        v.findViewById(R.id.set_default_browser_btn).setOnClickListener(this);
        setContentView(v);

        Window window = getWindow();
        if (null != window) {
            int padding = context.getResources().getDimensionPixelSize(R.dimen.privacy_dialog_margin);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setBackgroundDrawableResource(R.color.transparent);
            window.getDecorView().setPadding(padding, 0, padding, padding);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void show() {
        // A null, finishing or destroyed activity skips both the show and the "show" report.
        if (!(mActivity == null || mActivity.isFinishing())) {
            if (mActivity.isDestroyed()) {
                return;
            }
            super.show();
            LogUtil.d(TAG, "setting browser dialog is show");
            report("show");
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        LogUtil.d(TAG, "setting browser dialog is cancel");
        // Once this is null, a later show() on the same instance returns without showing.
        mActivity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.set_default_browser_btn:
                // The flag is set at once, while the settings launch itself runs later from the
                // posted runnable.
                mSetBtnClicked = true;
                startDefaultBrowserSettingActivity(mActivity);
                report("click");

                // Below Android N on non-MIUI devices the dialog is dismissed right away
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !FeedbackHelper.isMiuiRom()) {
                    cancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports only when both op and the referrer are non-empty. For example, op "show" with
     * referrer "r" sends event default_browser_set with op=show and guide=r.
     */
    private void report(String op) {
        if (TextUtils.isEmpty(op) || TextUtils.isEmpty(AnalyticsConfig.getReferrer())) {
            return;
        }
        Map<String, String> reportData = new HashMap<>();
        reportData.put("op", op);
        reportData.put("guide", AnalyticsConfig.getReferrer());
        BrowserReportUtils.report("default_browser_set", reportData);
    }

    /**
     * Posting defers the launch until the current click handling returns, even when this is
     * already called on the main thread.
     */
    private static void startDefaultBrowserSettingActivity(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SetDefaultBrowserUtil.startDefaultBrowserSettingActivity(context);
            }
        });
    }
}
