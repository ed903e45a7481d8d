/*
 * Hosts one of several default-browser fragments in a window sized and placed like a dialog. The
 * intent extra "default_browser_show_system_settings" picks between a bottom-anchored
 * system-settings variant and a top-anchored chooser variant, and the ROM and screen shape refine
 * the chooser variant. The activity is short-lived: it finishes when stopped, on any resume after
 * the first, and on focus loss below Lollipop. It also finishes when any caller runs
 * sendCloseBroadcast, whose local broadcast reaches the receiver that onCreate registers and
 * onDestroy unregisters.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import com.miui.org.chromium.chrome.R;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.DimenUtils;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common_business.intent.FeedbackHelper;

public class DefaultBrowserSettingActivity extends AppCompatActivity {
    private Fragment fragment;
    /**
     * Set to true at the end of the first onResume, so any later resume finishes the activity
     * instead of showing it again.
     */
    private boolean hasResumed;
    private boolean showSystemSettings;

    /**
     * Finishes this instance when the "ACTION_CLOSE_DEFAULT_SETTING_SELF" local broadcast arrives.
     * The receiver is live only between the end of onCreate and onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DefaultBrowserSettingActivity.this.finish();
        }
    };

    /**
     * Uses the application context from GlobalContext, so callers need no reference to the
     * activity. LocalBroadcastManager delivers only within this process.
     */
    public static void sendCloseBroadcast() {
        LocalBroadcastManager.getInstance(GlobalContext.getContext())
                .sendBroadcast(new Intent("ACTION_CLOSE_DEFAULT_SETTING_SELF"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_NOT_TOUCH_MODAL passes touches outside this window on to the windows behind it. The
        // next flag also delivers ACTION_OUTSIDE events for those touches.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Android 8.0 上不设置屏幕方向
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // When the extra is missing, the default of true selects the system-settings branch.
        showSystemSettings = getIntent().getBooleanExtra("default_browser_show_system_settings", true);

        int width = DimenUtils.getScreenWidth(GlobalContext.getContext());
        int height;
        if (showSystemSettings) {
            // Width in dp divided by 360. For example, 1440 px at density 3.5 gives 1440 / 1260 ≈
            // 1.14, so the height grows by 14%. 1080 px at density 3 gives exactly 1.0 and is left
            // alone, and the 1.01 threshold also ignores ratios just above 1.
            float ratio = DefaultBrowserSettingHelper.getScreenRatio();
            height = getResources().getDimensionPixelSize(R.dimen.default_browser_system_settings_height);
            if (ratio > 1.01F) {
                height = (int) (height * ratio);
            }
            fragment = new DefaultBroserFragmentForSystemSettings();
            // set the dialog style
            Window dialogWindow = this.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            // The system-settings variant sits at the bottom at full screen width, with the decor
            // padding removed so the height is used exactly.
            lp.gravity = Gravity.BOTTOM;
            lp.width = width;
            lp.height = height;
            dialogWindow.setAttributes(lp);
        } else {
            // These are the non-MIUI defaults. The MIUI branch overrides the step array and the
            // Lottie asset, and usually the layout too.
            int layoutResId = R.layout.default_browser_chooser;
            String lottieName = "lottie/set_as_default_browser.json";
            int stepIndicatorId = R.array.default_browser_steps;
            boolean autoStartStep = true;
            if (FeedbackHelper.isMiuiRom()) {
                stepIndicatorId = R.array.default_browser_steps_miui;
                // Height-to-width ratio. 1920 / 1080 ≈ 1.78 is below 1.8 and gets the plain
                // chooser fragment. 2340 / 1080 ≈ 2.17 gets the Lottie fragment, 35 dp of extra
                // height, and no automatic step animation.
                float whR = DimenUtils.getScreenHeight(GlobalContext.getContext()) * 1.0F / width;
                height = getResources().getDimensionPixelSize(R.dimen.default_browser_chooser_miui_height);
                if (whR < 1.8F) {
                    fragment = new DefaultBrowserFragmentForChooser();
                    layoutResId = R.layout.default_browser_chooser_miui;
                } else {
                    autoStartStep = false;
                    int extraPaddingBottom = (int) DensityUtils.dpToPx(35F);
                    height += extraPaddingBottom;
                    fragment = new DefaultBroserFragmentForChooserWithLottie();
                    layoutResId = R.layout.default_browser_chooser_miui_lottie;
                }

                // On MIUI only, MiuiChooserCancelCoverActivity is started as well, with the same
                // transition pair that onDestroy uses for the chooser path.
                startActivity(new Intent(this, MiuiChooserCancelCoverActivity.class));
                overridePendingTransition(2130771997, 2130771998);
                lottieName = "lottie/set_as_default_browser_miui.json";
            } else {
                height = getResources().getDimensionPixelSize(R.dimen.default_browser_chooser_height);
                fragment = new DefaultBroserFragmentForChooserWithLottie();
                autoStartStep = false;
            }

            // The chosen fragment receives its layout, step array, Lottie asset path and
            // auto-start flag through its arguments, under these four keys.
            Bundle args = new Bundle();
            args.putInt("LAYOUT_RES_ID", layoutResId);
            args.putInt("STEP_RES_ID", stepIndicatorId);
            args.putString("LOTTIE_FILE", lottieName);
            args.putBoolean("AUTO_START_STEP_ANIM", autoStartStep);
            fragment.setArguments(args);

            // set the dialog style
            Window dialogWindow = this.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            // The chooser variant is pinned to the top at full width, using the height computed
            // above.
            lp.gravity = Gravity.TOP;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = height;
            dialogWindow.setAttributes(lp);
        }

        // The fragment replaces android.R.id.content directly, so the activity never sets a layout
        // of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        LocalBroadcastManager.getInstance(GlobalContext.getContext()).registerReceiver(closeReceiver,
                new IntentFilter("ACTION_CLOSE_DEFAULT_SETTING_SELF"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Picks the exit transition that matches the branch taken in onCreate, since
        // showSystemSettings still holds the intent value.
        if (showSystemSettings) {
            overridePendingTransition(2130772003, 2130772004);
        } else {
            overridePendingTransition(2130771997, 2130771998);
        }
        LocalBroadcastManager.getInstance(GlobalContext.getContext()).unregisterReceiver(closeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume means the activity was paused and came back, so it closes rather than
        // showing again.
        if (hasResumed) {
            finish();
        }
        hasResumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here means the activity never stays alive in the background.
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Below Lollipop, losing window focus also finishes the activity. On newer versions,
            // focus loss alone keeps it open.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finish();
            }
        }
    }
}
