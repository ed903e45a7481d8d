/*
 * Shows a full-width, bottom-anchored prompt with a single button that starts the default-browser
 * chooser. Pressing the button marks the dialog as clicked, posts the chooser launch to the main
 * looper and reports a "click" event. DefaultBrowserSettingHelper reads and resets that clicked
 * flag to decide on dismissal and on success reporting. show() does nothing once the owning
 * activity is finishing or destroyed, and cancel() drops the activity reference.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.external.DefaultBrowserHelper;

import miui.globalbrowser.common.util.LogUtil;

public class DefaultBrowserSettingDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    /**
     * The place code supplied by the helper. 100 swaps in different content text, and 3 changes
     * the flag passed to openDefaultBrowserChooser.
     */
    private int source;
    /**
     * Stays true after the button is pressed until the helper resets it on success. The helper's
     * dismissDialog(false) only dismisses a dialog in this state.
     */
    private boolean clicked = false;

    public DefaultBrowserSettingDialog(Activity context, int source) {
        super(context, R.style.DefaultBrowserSettingStyle);

        this.activity = context;
        this.source = source;
        initView(context);
    }

    private void initView(Context context) {
        View view = View.inflate(context, R.layout.default_browser_setting_dialog, null);
        view.findViewById(R.id.setting_dialog_btn).setOnClickListener(this);
        // 修复弹窗使用不同的文案
        if (source == 100) {
            TextView tvcontent = view.findViewById(R.id.setting_dialog_content);
            tvcontent.setText(R.string.default_browser_setting_dialog_content);
        }

        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            // The padding is applied to the left, right and bottom of the decor view but not the
            // top, so the card floats above the screen's bottom edge.
            final int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.privacy_dialog_margin);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setBackgroundDrawableResource(R.color.incognito_dialog_window_background);
            window.getDecorView().setPadding(sidePadding, 0, sidePadding, sidePadding);
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    private void openDefaultSetting(final Context context) {
        // Posting defers the chooser launch until the current click dispatch has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The second argument is false only for place 3.
                DefaultBrowserHelper.openDefaultBrowserChooser(context, source != 3);
            }
        });
    }

    public boolean isClicked() {
        return clicked;
    }

    @Override
    public void cancel() {
        super.cancel();
        LogUtil.d(DefaultBrowserSettingHelper.TAG, "setting browser dialog is cancel");
        // After a cancel, the activity is null, so a later show() returns early and a later click
        // passes null to openDefaultSetting.
        this.activity = null;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.setting_dialog_btn) {
            clicked = true;
            openDefaultSetting(activity);
            DefaultBrowserSettingHelper.reportSettingEvent("click");
        }
    }

    @Override
    public void show() {
        // Skips showing the dialog when the activity is gone, since adding a window for a
        // finishing or destroyed activity fails.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
        // This runs after super.show(), so it overrides the setCanceledOnTouchOutside(false) that
        // the helper applies before calling show().
        setCanceledOnTouchOutside(true);
        LogUtil.d(DefaultBrowserSettingHelper.TAG, "setting browser dialog is show");
        DefaultBrowserSettingHelper.reportSettingEvent("show");
    }
}
