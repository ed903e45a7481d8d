/*
 * Reaches ROM-specific screen scale, notification and status bar features through reflection, with
 * plain defaults when they are absent. The static block runs first and replaces the default flag
 * and scale constants with the ROM's own values wherever it can read them; the public methods then
 * use those values. Each method looks up its reflected Method on the first call and caches it in a
 * static field, so a failed lookup is retried on the next call. Exceptions are caught, logged only
 * when LogUtil is enabled, and turned into a fallback result or a no-op.
 */
package miui.globalbrowser.common.system;

import android.app.Notification;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

import miui.globalbrowser.common.reflect.ReflectUtil;
import miui.globalbrowser.common.util.LogUtil;

public class MiuiSdkUtil {
    /**
     * The bit passed to both addExtraFlags and clearExtraFlags, so dark and light mode stay exact
     * opposites; 16 is used unless the static block reads the ROM constant.
     */
    public static int extraFlagStatusBarDarkMode = 16;
    /**
     * Cached reflective handles, filled on the first successful use and reused afterwards.
     */
    private static Method getScaleModeMethod;
    private static Method setMessageCountMethod;
    private static Method statusBarDarkModeMethod;
    private static Method statusBarLightModeMethod;
    private static Class<?> scaleModeConfigClass;
    /**
     * Scale mode values compared by isLargeScaleMode; the static block overwrites them together
     * from MiuiConfiguration.
     */
    public static int uiModeScaleGodzilla = 11;
    public static int uiModeScaleHuge = 15;
    public static int uiModeScaleLarge = 14;

    public static int getScaleMode() {
        try {
            // Only the Method is checked, because the class is looked up in the same step.
            if (getScaleModeMethod == null) {
                scaleModeConfigClass = ReflectUtil.findClass("android.content.res.MiuiConfiguration");
                getScaleModeMethod = ReflectUtil.findMethod(scaleModeConfigClass, "getScaleMode");
            }
            // Invoked with a null receiver as a static method; a null result fails unboxing and
            // lands in the catch like any other error.
            return ((Integer) ReflectUtil.invoke(getScaleModeMethod, null)).intValue();
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "getScaleMode ex = " + e);
            }
            // The fallback is UI_MODE_TYPE_NORMAL, 1, which matches none of the default large
            // scale values, so isLargeScaleMode then reports false.
            return Configuration.UI_MODE_TYPE_NORMAL;
        }
    }

    public static boolean isLargeScaleMode() {
        int mode = getScaleMode();
        // Example: with the defaults, a mode of 14, 15 or 11 counts as large, while 12 does not.
        return mode == uiModeScaleLarge || mode == uiModeScaleHuge || mode == uiModeScaleGodzilla;
    }

    public static void setNotificationMessageCount(Notification notification, int count) {
        try {
            // Reads the per-instance extraNotification object; where Notification has no such
            // field this throws and the notification is left unchanged.
            Object extraNotification = ReflectUtil.getField(Notification.class, "extraNotification").get(notification);
            if (setMessageCountMethod == null) {
                // Resolved from the runtime class of the first extraNotification seen and reused
                // for every later notification.
                setMessageCountMethod = ReflectUtil.getMethod(extraNotification.getClass(), "setMessageCount", Integer.TYPE);
            }
            ReflectUtil.invoke(setMessageCountMethod, extraNotification, Integer.valueOf(count));
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "setMessageCount ex = " + e);
            }
        }
    }

    public static void setStatusBarDarkMode(Window window) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later, asks for dark status bar icons through the standard flag,
                // keeping the other visibility bits.
                View decorView = window.getDecorView();
                // Added without clearing the other bits.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            // Only API 23 also gets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // The ROM extra flag is applied on every API level; if this lookup throws, the
            // standard flags set above stay in place.
            if (statusBarDarkModeMethod == null) {
                statusBarDarkModeMethod = ReflectUtil.getMethod(Window.class, "addExtraFlags", Integer.TYPE);
            }
            ReflectUtil.invoke(statusBarDarkModeMethod, window, Integer.valueOf(extraFlagStatusBarDarkMode));
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "setStatusBarDarkMode ex = " + e);
            }
        }
    }

    public static void setStatusBarLightMode(Window window) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                // Clears only the light status bar bit.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            // Mirror of setStatusBarDarkMode: clears the same extra flag bit that was added there.
            if (statusBarLightModeMethod == null) {
                statusBarLightModeMethod = ReflectUtil.getMethod(Window.class, "clearExtraFlags", Integer.TYPE);
            }
            ReflectUtil.invoke(statusBarLightModeMethod, window, Integer.valueOf(extraFlagStatusBarDarkMode));
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "setStatusBarLightMode ex = " + e);
            }
        }
    }

    static {
        // Runs once at class load, before any method here, so the reflected constants are in place
        // for the first call; each group has its own try, so one missing class does not skip the
        // others.
        try {
            ReflectUtil.getFieldByClassName("miui.util.ErrorReport", "FLAG_UNMETERED_NETWORK_ONLY").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field miui.util.ErrorReport.FLAG_UNMETERED_NETWORK_ONLY ex = " + e);
            }
        }
        try {
            String extraBundle = (String) ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "EXTRA_BUNDLE").get(null);
            String extraUpdateType = (String) ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "EXTRA_UPDATE_TYPE").get(null);
            String extraWipeData = (String) ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "EXTRA_WIPE_DATA").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field miui.accounts.ExtraAccountManager.EXTRA_BUNDLE EXTRA_UPDATE_TYPE EXTRA_WIPE_DATA ex = " + e);
            }
        }
        try {
            ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "TYPE_REMOVE").getInt(null);
            ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "TYPE_ADD").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field miui.accounts.ExtraAccountManager.TYPE_REMOVE TYPE_ADD ex = " + e);
            }
        }
        try {
            String uploadLog = (String) ReflectUtil.getFieldByClassName("miui.provider.ExtraSettings$Secure", "UPLOAD_LOG").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field miui.provider.ExtraSettings.Secure.UPLOAD_LOG ex = " + e);
            }
        }
        try {
            // Replaces the default 16 only when the field is readable.
            extraFlagStatusBarDarkMode = ReflectUtil.getFieldByClassName("android.view.MiuiWindowManager$LayoutParams", "EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field android.view.MiuiWindowManager.LayoutParams.EXTRA_FLAG_STATUS_BAR_DARK_MODE ex = " + e);
            }
        }
        try {
            String accountType = (String) ReflectUtil.getFieldByClassName("miui.content.ExtraIntent", "XIAOMI_ACCOUNT_TYPE").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field miui.content.ExtraIntent.Secure.XIAOMI_ACCOUNT_TYPE ex = " + e);
            }
        }
        try {
            // One try covers all five reads, so the first failure stops the rest. If
            // UI_MODE_TYPE_SCALE_SMALL is missing, for example, the large, huge and godzilla
            // values all keep their defaults of 14, 15 and 11.
            ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_SMALL").getInt(null);
            ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_MEDIUM").getInt(null);
            uiModeScaleLarge = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_LARGE").getInt(null);
            uiModeScaleHuge = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_HUGE").getInt(null);
            uiModeScaleGodzilla = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_GODZILLA").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("MiuiSdkUtil", "get field android.content.res.MiuiConfiguration.UI_MODE_TYPE_SCALE_* mode ex = " + e);
            }
        }
    }
}
