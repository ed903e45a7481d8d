/*
 * Decides when to prompt the user to make this browser the default, and records the outcome.
 * showDialogIfNeeded checks, in order: the "key_need_show" gate for place 3, whether the browser
 * is already the default, whether a dialog is already showing, the throttle, and the per-place
 * flag. It then posts either the setting dialog or a direct jump to the system settings.
 * checkOnResume is meant to run when the main activity resumes, so it sees the result of a chooser
 * or settings trip. Shared state lives in the static dialog and chooserPending fields plus the
 * KvPrefs keys.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.external.DefaultBrowserHelper;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.DimenUtils;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.intent.FeedbackHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * 设置为默认浏览器的帮助类
 */
public class DefaultBrowserSettingHelper {
    static final String TAG = "DefaultBrowserSettingHelper";

    /**
     * These keys store the last show time, the total number of prompts, the per-place flags (with
     * the place appended, as in "sp_setting_default_browser_3") and whether the default was ever
     * set.
     */
    private static final String KV_KEY_LAST_SHOW_TIME_PREFIX = "sp_guide_dialog_show_time";
    private static final String KV_KEY_TOTAL_SHOW_TIME_PREFIX = "sp_guide_dialog_total_show_time";
    private static final String KV_KEY_SETTING_DEFAULT_BROWSER_PREFIX = "sp_setting_default_browser_";
    private static final String KV_KEY_HAD_SET_DEFAULT_BROWSER = "sp_had_set_default_browser";

    private static final int MAX_SHOW_TIME = 3;
    /**
     * The period is 24 × 3600 × 1000 = 86,400,000 ms, so at least one day must pass between
     * counted prompts.
     */
    private static final long SHOW_PERIOD = 24 * 3600 * 1000;

    /**
     * Place code for the repair prompt. Its shows update the last show time but never the total
     * count.
     */
    private static final int REPAIR_EVENT = 100;

    /**
     * Only one dialog is tracked at a time. onDialogDismissed clears the field through
     * clearDialog.
     */
    private static DefaultBrowserSettingDialog dialog;
    /**
     * Set when place 3 opens the system settings directly without a dialog. handleIfSelfDefault or
     * checkOnResume resets it on the next resume.
     */
    private static boolean chooserPending = false;

    public static void closeSettingActivity() {
        DefaultBrowserSettingActivity.sendCloseBroadcast();
    }

    public static void checkOnResume(Activity mainActivity) {
        // Passing false dismisses the dialog only if its button was pressed, which fires
        // onDialogDismissed through its listener.
        dismissDialog(false);

        if (chooserPending) {
            // Treats a pending settings trip like a dismissed place-3 dialog. This either reports
            // success or shows the tips fragment.
            onDialogDismissed(mainActivity, 3);
            // Cleared here as well, because handleIfSelfDefault only clears the flag when the
            // browser became the default.
            chooserPending = false;
        }

        if (DefaultBrowserHelper.isDefaultBrowser(mainActivity, mainActivity.getPackageName())) {
            setHadSetDefaultBrowser(true);
            // Clearing the repair place flag lets the repair prompt appear again if the default is
            // lost later.
            resetSettingPlace();
            return;
        }

        // The browser was the default once but no longer is, so the one-time repair prompt is
        // offered.
        if (hasSetDefaultBrowser()) {
            showRepairDialog(mainActivity);
        }
    }

    public static boolean showDialogIfNeeded(final Activity activity, final int place) {
        if (activity == null) {
            return false;
        }
        if (place == 3) {
            // Place 3 stays blocked until something stores false under "key_need_show". An absent
            // key counts as true.
            boolean needShow = KvPrefs.getBooleanValue("key_need_show", true);
            if (needShow) {
                return false;
            }
        }

        if (handleIfSelfDefault(activity, place)) {
            return false;
        }

        if (dialog != null && dialog.isShowing()) {
            LogUtil.d(TAG, "set browser dialog is showing");
            return false;
        }

        // 防止修复弹窗影响现有流程中的提示
        if (place > 0 && canShowDialog()) {
            if (!isPlaceShown(place)) {
                // Devices that need legacy settings only get a log entry, and the method returns
                // false.
                if (DefaultBrowserHelper.isLegacySettingsNeeded(activity)) {
                    LogUtil.w(TAG, "checkNeedShowDialog LessThan24");
                } else {
                    // The dialog is posted, so true means a prompt was scheduled, not that it is
                    // already on screen.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // For place 3 with no other browser installed, the settings screen
                            // opens instead of a dialog. It still counts as a show, and
                            // chooserPending makes the next resume check the outcome.
                            if (place == 3 && !DefaultBrowserHelper.hasOtherBrowser(activity)) {
                                DefaultBrowserHelper.openDefaultBrowserSettings(activity);
                                recordShowTime(System.currentTimeMillis(), place);
                                recordPlaceShown(place);
                                chooserPending = true;
                            } else {
                                showDialog(activity, place);
                            }
                        }
                    });
                    return true;
                }
            } else {
                LogUtil.d(TAG, "this place [" + place + "] is showed");
            }
        } else {
            LogUtil.d(TAG, "total time greater than 3 or show time less than 48h,place:" + place);
        }

        return false;
    }

    /**
     * Returns false once three prompts have been counted. Otherwise it needs a full day since the
     * last show: with 2 prompts counted and the last one 23 h ago it returns false, and at 25 h it
     * returns true.
     */
    private static boolean canShowDialog() {
        int totalShowTime = KvPrefs.getIntValue(KV_KEY_TOTAL_SHOW_TIME_PREFIX, 0);
        if (totalShowTime >= MAX_SHOW_TIME) {
            return false;
        }

        long showTime = getLastShowTime();
        return System.currentTimeMillis() - showTime >= SHOW_PERIOD;
    }

    /**
     * 如果已经是默认浏览器则返回true；若是经引导设置成功的，则提示设置成功并上报
     * @return 已经是默认浏览器返回true，否则返回false
     */
    private static boolean handleIfSelfDefault(Activity activity, int place) {
        // Returns true whenever the browser is already the default. The toast and the success
        // event fire only when this helper caused the change, either through a pending settings
        // trip or a clicked dialog.
        boolean isDefault = DefaultBrowserHelper.isDefaultBrowser(activity, activity.getPackageName());
        LogUtil.d(TAG, "default browser is self:" + isDefault + ",place:" + place);
        if (isDefault) {
            if (chooserPending || (dialog != null && dialog.isClicked())) {
                setHadSetDefaultBrowser(true);
                SafeToast.makeText(activity, activity.getString(R.string.set_default_browser_success), Toast.LENGTH_SHORT).show();

                if (dialog != null) {
                    // Resetting the clicked flag keeps the same dialog from reporting success
                    // twice.
                    dialog.setClicked(false);
                }
                
                if (chooserPending) {
                    chooserPending = false;
                    reportEvent("success", "chooser");
                } else {
                    reportSettingEvent("success");
                }
            }

            return true;
        }

        return false;
    }

    private static void showDialog(final Activity activity, final int place) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new DefaultBrowserSettingDialog(activity,place);
        // The dialog's own show() switches this back to true once it is on screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismissed(activity, place);
            }
        });
        LogUtil.d(TAG, "dialog show, to record time, the place:" + place);
        // The show time and the place flag are written before show() is called.
        recordShowTime(System.currentTimeMillis(), place);
        recordPlaceShown(place);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private static long getLastShowTime() {
        return KvPrefs.getLongValue(KV_KEY_LAST_SHOW_TIME_PREFIX, 0L);
    }

    public static float getScreenRatio() {
        // Screen width in dp relative to 360 dp. For example, 1080 px at density 3 gives 1.0.
        return DimenUtils.getScreenWidth(GlobalContext.getContext())
                / (DimenUtils.getDensity(GlobalContext.getContext()) * 360.0F);
    }

    public static void dismissDialog(boolean force) {
        // Any exception from dismiss is caught and only printed.
        try {
            if (dialog != null && (dialog.isClicked() || force)) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasSetDefaultBrowser() {
        return KvPrefs.getBooleanValue(KV_KEY_HAD_SET_DEFAULT_BROWSER, false);
    }

    /**
     * Reads the flag that recordPlaceShown stores under the prefix plus the place number.
     */
    public static boolean isPlaceShown(int place) {
        return KvPrefs.getBooleanValue(KV_KEY_SETTING_DEFAULT_BROWSER_PREFIX + place, false);
    }

    private static void onDialogDismissed(Activity activity, int place) {
        // The tips fragment is shown only after a failed place-3 attempt, and only on Android N or
        // later, on MIUI, or when the reported default package is "android".
        if (!handleIfSelfDefault(activity, place)
                && place == 3
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    || FeedbackHelper.isMiuiRom()
                    || TextUtils.equals(DeviceInfo.getDefaultBrowserPackage(activity), "android"))) {
            new DefaultBrowserTipsDialogFragment().show(activity.getFragmentManager(), "defaultBrowserTips");
        }

        // The dialog reference is cleared on every dismissal, so the next showDialog builds a new
        // dialog.
        clearDialog();
    }

    public static void reportSettingEvent(String op) {
        reportEvent(op, "setting");
    }

    public static void reportEvent(String op, String guideType) {
        // Nothing is tracked when op is empty or no referrer is set. The referrer becomes the
        // "guide" parameter.
        if (!TextUtils.isEmpty(op) && !TextUtils.isEmpty(AnalyticsConfig.getReferrer())) {
            Map<String, String> map = new HashMap<>();
            map.put("op", op);
            map.put("guide", AnalyticsConfig.getReferrer());
            map.put("guide_type", guideType);
            Analytics.trackWithParams("default_browser_set", map);
        }
    }

    public static void resetSettingPlace() {
        // Clears only the repair place flag. The flags for other places stay set.
        KvPrefs.putBooleanValue(KV_KEY_SETTING_DEFAULT_BROWSER_PREFIX + REPAIR_EVENT, false);
    }

    private static void clearDialog() {
        dialog = null;
    }

    public static void setHadSetDefaultBrowser(boolean hadSet) {
        KvPrefs.putBooleanValue(KV_KEY_HAD_SET_DEFAULT_BROWSER, hadSet);
    }

    private static void recordShowTime(long showTimestamp, int place) {
        KvPrefs.putLongValue(KV_KEY_LAST_SHOW_TIME_PREFIX, showTimestamp);
        // Repair shows move the one-day window but do not use up any of the three counted prompts.
        if (place != REPAIR_EVENT) {
            int i = KvPrefs.getIntValue(KV_KEY_TOTAL_SHOW_TIME_PREFIX, 0);
            KvPrefs.putIntValue(KV_KEY_TOTAL_SHOW_TIME_PREFIX, i + 1);
        }
    }

    private static void recordPlaceShown(int place) {
        KvPrefs.putBooleanValue(KV_KEY_SETTING_DEFAULT_BROWSER_PREFIX + place, true);
    }

    public static void showRepairDialog(Activity activity) {
        if (isPlaceShown(REPAIR_EVENT)) {
            return;
        }

        if (DefaultBrowserHelper.isLegacySettingsNeeded(activity)) {
            return;
        }

        // Setting the referrer first tags the show, click and success events of this dialog as
        // "inapp_repair".
        AnalyticsConfig.setReferrer("inapp_repair");
        showDialog(activity, REPAIR_EVENT);
    }
}
