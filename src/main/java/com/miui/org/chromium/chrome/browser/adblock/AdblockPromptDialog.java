/*
 * Shows a full-width dialog anchored to the bottom of the screen that offers to turn on ad
 * blocking. Confirming applies the switch through AdCheckHelper, reloads the page when the
 * activity supports it, dismisses the dialog and records a click. Cancelling or tapping outside
 * only dismisses. Show and click events are tagged with the window type given at construction.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.ReloadableTab;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common_business.analytics.Analytics;

public class AdblockPromptDialog extends Dialog implements View.OnClickListener {

    /**
     * Set to null in dismiss; show does nothing while it is null.
     */
    private ChromeActivity activity;
    private String windowType;

    public AdblockPromptDialog(ChromeActivity context, String windowType) {
        super(context, R.style.adblock_prompt_dialog);
        this.activity = context;
        this.windowType = windowType;
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.adblock_prompt_dialog, null);
        setContentView(view);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.ok_button).setOnClickListener(this);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if(window != null) {
            // The margin is applied as decor-view padding on the sides and bottom only, which
            // leaves a gap around the full-width window.
            int margin = context.getResources().getDimensionPixelSize(R.dimen.adblock_window_margin);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setBackgroundDrawableResource(R.drawable.strip_white_background);
            window.getDecorView().setPadding(margin, 0, margin, margin);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    private void trackOp(String op) {
        Map<String, String> params = new HashMap<>();
        params.put("op", op);
        params.put("windowtype", windowType);
        Analytics.trackWithParams("adblock_window_op", params);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Dropping the reference lets the activity be collected while the dialog object lives on.
        this.activity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // The switch and the reload use activity, so they must run before dismiss sets it
                // to null.
                AdCheckHelper.getInstance().applyAdblockSwitch(activity, true);
                if (activity instanceof ReloadableTab) {
                    ((ReloadableTab)activity).reload();
                }
                dismiss();
                trackOp("click");
                break;
            case R.id.cancel_button:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        // Skips showing over a missing, finishing or destroyed activity, and then tracks no show
        // event.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return ;
        }
        super.show();
        trackOp("show");
    }
}
