/*
 * Reaches MIUI-specific platform constants and methods through reflection, and falls back to stock
 * behavior when they are absent. The static initializer gives the public constants literal
 * defaults and then overwrites each group from the platform classes. When a lookup throws, it logs
 * the error instead of failing. Each method looks up its reflected Method on first use, caches it
 * in a static field, and catches any Exception; it then returns null, does nothing, or returns
 * Configuration.UI_MODE_TYPE_NORMAL. getScaleMode feeds isLargeUiMode, and the status bar methods
 * pass the EXTRA_FLAG_STATUS_BAR_DARK_MODE value read at class load.
 */
package miui.globalbrowser.common.os;

import android.accounts.Account;
import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import miui.globalbrowser.common.reflect.ReflectUtil;
import miui.globalbrowser.common.util.LogUtil;

public class MiuiSdkUtil {
    private static final String TAG = "MiuiSdkUtil";

    /**
     * These public constants hold the literal defaults from the static block unless reflection
     * replaced them with the platform's values there.
     */
    public static int TYPE_ADD;
    public static int TYPE_REMOVE;
    public static String EXTRA_BUNDLE;
    public static String EXTRA_UPDATE_TYPE;
    public static String EXTRA_WIPE_DATA;

    public static int FLAG_UNMETERED_NETWORK_ONLY;

    public static String UPLOAD_LOG;

    private static String sUserId;
    /**
     * The methods used below stay null until a lookup succeeds, so a failed lookup is retried on
     * the next call.
     */
    private static Method SEND_EXCEPTION_REPORT;
    private static Method GET_USER_MODE;
    private static Method GET_DEVICES_NAME;
    private static Method GET_MIUI_DEVICE_ID;
    private static Method MARK_WEBVIEW_CREATED;
    private static Method IS_SCREEN_PAPER_MODE_SUPPORTED;
    private static Method GET_DEFAULT;
    private static Method GET_XIAOMIACCOUNT;
    private static Method ADDEXTRAFLAGS;
    private static Method CLEAREXTRAFLAGS;
    private static Method GET_SCALE_MODE;
    private static Method SET_MESSAGE_COUNT;
    public static int EXTRA_FLAG_STATUS_BAR_DARK_MODE;
    public static String XIAOMI_ACCOUNT_TYPE;

    public static int UI_MODE_TYPE_SCALE_SMALL;
    public static int UI_MODE_TYPE_SCALE_MEDIUM;
    public static int UI_MODE_TYPE_SCALE_LARGE;
    public static int UI_MODE_TYPE_SCALE_HUGE;
    public static int UI_MODE_TYPE_SCALE_GODZILLA;

    /**
     * Filled as a side effect of the lazy lookups; among these, the shown methods assign only
     * extraAccountManagerClass and miuiConfigurationClass.
     */
    private static Class<?> errorReportClass;
    private static Class<?> themeFontChangeHelperClass;
    private static Class<?> miuiBuildClass;
    private static Class<?> extraAccountManagerClass;
    private static Class<?> miuiSettingsSystemClass;
    private static Class<?> screenEffectClass;
    private static Class<?> telephonyManagerExClass;
    private static Class<?> miuiConfigurationClass;

    static {
        // Defaults come first, so every constant has a value on builds without these platform
        // classes. Each try below stops at its first failure, so earlier fields in a group may
        // already hold platform values while later ones keep their defaults.
        EXTRA_BUNDLE = "extra_bundle";
        EXTRA_UPDATE_TYPE = "extra_update_type";
        EXTRA_WIPE_DATA = "extra_wipe_data";
        FLAG_UNMETERED_NETWORK_ONLY = 1;
        TYPE_ADD = 2;
        TYPE_REMOVE = 1;
        UPLOAD_LOG = "upload_log_pref";
        EXTRA_FLAG_STATUS_BAR_DARK_MODE = 0x10;
        XIAOMI_ACCOUNT_TYPE = "com.xiaomi";
        UI_MODE_TYPE_SCALE_SMALL = 12;
        UI_MODE_TYPE_SCALE_MEDIUM = 13;
        UI_MODE_TYPE_SCALE_LARGE = 14;
        UI_MODE_TYPE_SCALE_HUGE = 15;
        UI_MODE_TYPE_SCALE_GODZILLA = 11;
        try {
            // getInt(null) reads a static field; a missing class or field is logged and leaves the
            // default 1.
            FLAG_UNMETERED_NETWORK_ONLY = ReflectUtil.getFieldByClassName("miui.util.ErrorReport", "FLAG_UNMETERED_NETWORK_ONLY").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field miui.util.ErrorReport.FLAG_UNMETERED_NETWORK_ONLY ex = " + e);
            }
        }
        try {
            EXTRA_BUNDLE = (String) ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "EXTRA_BUNDLE").get(null);
            EXTRA_UPDATE_TYPE = (String) ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "EXTRA_UPDATE_TYPE").get(null);
            EXTRA_WIPE_DATA = (String) ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "EXTRA_WIPE_DATA").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field miui.accounts.ExtraAccountManager.EXTRA_BUNDLE EXTRA_UPDATE_TYPE EXTRA_WIPE_DATA ex = " + e);
            }
        }

        try {
            TYPE_REMOVE = ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "TYPE_REMOVE").getInt(null);
            TYPE_ADD = ReflectUtil.getFieldByClassName("miui.accounts.ExtraAccountManager", "TYPE_ADD").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field miui.accounts.ExtraAccountManager.TYPE_REMOVE TYPE_ADD ex = " + e);
            }
        }

        try {
            // The $ form names the nested Secure class for reflection.
            UPLOAD_LOG = (String) ReflectUtil.getFieldByClassName("miui.provider.ExtraSettings$Secure", "UPLOAD_LOG").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field miui.provider.ExtraSettings.Secure.UPLOAD_LOG ex = " + e);
            }
        }

        try {
            // This value is later passed to addExtraFlags and clearExtraFlags by the status bar
            // methods.
            EXTRA_FLAG_STATUS_BAR_DARK_MODE = ReflectUtil.getFieldByClassName("android.view.MiuiWindowManager$LayoutParams", "EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field android.view.MiuiWindowManager.LayoutParams.EXTRA_FLAG_STATUS_BAR_DARK_MODE ex = " + e);
            }
        }

        try {
            XIAOMI_ACCOUNT_TYPE = (String) ReflectUtil.getFieldByClassName("miui.content.ExtraIntent", "XIAOMI_ACCOUNT_TYPE").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field miui.content.ExtraIntent.Secure.XIAOMI_ACCOUNT_TYPE ex = " + e);
            }
        }

        try {
            // These replace the defaults 12 to 15 and 11 that isLargeUiMode compares against.
            UI_MODE_TYPE_SCALE_SMALL = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_SMALL").getInt(null);
            UI_MODE_TYPE_SCALE_MEDIUM = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_MEDIUM").getInt(null);
            UI_MODE_TYPE_SCALE_LARGE = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_LARGE").getInt(null);
            UI_MODE_TYPE_SCALE_HUGE = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_HUGE").getInt(null);
            UI_MODE_TYPE_SCALE_GODZILLA = ReflectUtil.getFieldByClassName("android.content.res.MiuiConfiguration", "UI_MODE_TYPE_SCALE_GODZILLA").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "get field android.content.res.MiuiConfiguration.UI_MODE_TYPE_SCALE_* mode ex = " + e);
            }
        }
    }

    /**
     * Returns null when the platform class or method is missing or the call throws. The method is
     * cached only after a successful lookup, so unsupported devices are probed again on each call.
     */
    public static Account getXiaomiAccount(Context context) {
        try {
            if (GET_XIAOMIACCOUNT == null) {
                extraAccountManagerClass = ReflectUtil.forName("miui.accounts.ExtraAccountManager");
                GET_XIAOMIACCOUNT = ReflectUtil.getMethod(extraAccountManagerClass, "getXiaomiAccount", Context.class);
            }
            return (Account) ReflectUtil.invokeMethod(GET_XIAOMIACCOUNT, null, context);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "getXiaomiAccount ex = " + e);
            }
        }
        return null;
    }

    public static void setMessageCount(Notification n, int count) {
        try {
            // Reads the hidden extraNotification field of this notification; if that is null,
            // getClass() throws and the count is silently not set.
            Field f = ReflectUtil.getField(Notification.class, "extraNotification");
            Object object = f.get(n);

            // Resolved from the runtime class of the first notification's object and reused for
            // every later notification.
            if (SET_MESSAGE_COUNT == null) {
                SET_MESSAGE_COUNT = ReflectUtil.getMethod(object.getClass(), "setMessageCount", int.class);
            }
            ReflectUtil.invokeMethod(SET_MESSAGE_COUNT, object, count);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "setMessageCount ex = " + e);
            }
        }
    }


    /**
     * Sets the platform extra flag and, from API 23, SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks
     * for dark status bar icons. Both steps share one try, so if the reflective lookup or call
     * throws, the standard flag is not set either.
     */
    public static void setStatusBarDarkMode(Window window) {
        try {
            if (ADDEXTRAFLAGS == null) {
                ADDEXTRAFLAGS = ReflectUtil.getMethod(Window.class, "addExtraFlags", int.class);
            }
            ReflectUtil.invokeMethod(ADDEXTRAFLAGS, window, EXTRA_FLAG_STATUS_BAR_DARK_MODE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                int ui = decorView.getSystemUiVisibility();
                // For example, a visibility of 0 becomes 0x2000, and other bits are kept.
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(ui);
            }
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "setStatusBarDarkMode ex = " + e);
            }
        }
    }

    /**
     * Clears the same two flags that setStatusBarDarkMode sets, and likewise skips the decor view
     * step if the reflective call throws.
     */
    public static void setStatusBarLightMode(Window window) {
        try {
            if (CLEAREXTRAFLAGS == null) {
                CLEAREXTRAFLAGS = ReflectUtil.getMethod(Window.class, "clearExtraFlags", int.class);
            }
            ReflectUtil.invokeMethod(CLEAREXTRAFLAGS, window, EXTRA_FLAG_STATUS_BAR_DARK_MODE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                int ui = decorView.getSystemUiVisibility();
                // Clears only that bit, so 0x2004 becomes 0x0004.
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(ui);
            }
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "setStatusBarLightMode ex = " + e);
            }
        }
    }


    public static int getScaleMode() {
        try {
            if (GET_SCALE_MODE == null) {
                miuiConfigurationClass = ReflectUtil.forName("android.content.res.MiuiConfiguration");
                GET_SCALE_MODE = ReflectUtil.getMethod(miuiConfigurationClass, "getScaleMode");
            }
            // The result is unboxed, so a null return throws and falls through to the default
            // below.
            return (Integer) ReflectUtil.invokeMethod(GET_SCALE_MODE, null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "getScaleMode ex = " + e);
            }
        }
        // UI_MODE_TYPE_NORMAL (1) equals none of the default scale constants, so isLargeUiMode
        // reports false when the lookup fails.
        return Configuration.UI_MODE_TYPE_NORMAL;
    }

    /**
     * With the defaults, 14, 15 and 11 count as large, while 12 and 13 do not.
     */
    public static boolean isLargeUiMode() {
        int uiMode = getScaleMode();
        return (uiMode == UI_MODE_TYPE_SCALE_LARGE) || (uiMode == UI_MODE_TYPE_SCALE_HUGE) || (uiMode == UI_MODE_TYPE_SCALE_GODZILLA);
    }

}
