/*
 * A bottom-anchored, full-width dialog whose progress bar advances on a one-second timer while it
 * is visible. The constructor inflates the layout and schedules the first tick one second ahead.
 * Each tick reschedules itself only while the dialog is showing, and dismiss() removes any pending
 * tick.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common.util.ThreadUtils;

public class LoadingDialog extends Dialog {

    /**
     * Kept so show() can refuse to attach to a finishing or destroyed activity, whose window can
     * no longer take a dialog.
     */
    private Activity activity;

    private ProgressBar progressBar;

    public LoadingDialog(Activity context) {
        super(context, R.style.low_space_download_dialog);
        activity = context;
        initView(context);
    }

    private void initView(Context context) {
        @SuppressLint("InflateParams") View conView = View.inflate(context, R.layout.jsdownloader_dialog_loading, null);
        setContentView(conView);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setBackgroundDrawableResource(R.drawable.jsdownloader_loading_dialog_root);
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        progressBar = conView.findViewById(R.id.progressBar);
        // progressTicker is already assigned at this point, because field initializers run before
        // the constructor body that calls initView(). If the dialog is not showing when this first
        // tick runs, no further tick is posted.
        ThreadUtils.postOnUiThreadDelayed(progressTicker, 1000);
    }

    @Override public void dismiss() {
        super.dismiss();
        ThreadUtils.getUiThreadHandler().removeCallbacks(progressTicker);
    }

    @Override public void show() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            super.show();
            // 防误触
            setCanceledOnTouchOutside(false);
        }
    }

    // 每秒推进一次进度，最多到99
    private Runnable progressTicker = new Runnable() {
        @Override public void run() {
            if (isShowing()) {
                // Starting from 0, the values are 28, 56 and 84, then 112 capped to 99. Every
                // later tick stays at 99, so the bar never reaches 100.
                int progress = progressBar.getProgress() + 28;
                if (progress >= 100) {
                    progress = 99;
                }
                progressBar.setProgress(progress);
                ThreadUtils.postOnUiThreadDelayed(progressTicker, 1000);
            }
        }
    };
}
