/*
 * Decides whether this browser is or can become the default browser, and sends the user to pick
 * one. It builds cached http and https view intents and asks PackageManager which activity would
 * handle them; hasOtherBrowser and isDefaultBrowser test that result. openDefaultBrowserChooser
 * uses canOpenSettings to choose between a system default-apps screen and a chooser for a web
 * page. In both cases it then posts DefaultBrowserSettingActivity to open a short delay later, on
 * top of whatever was launched. The two cached intents are static and shared by every caller.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserSettingActivity;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.intent.FeedbackHelper;

public class DefaultBrowserHelper {

    private static Intent httpIntent;
    private static Intent httpsIntent;

    private static final Uri HTTP_URI = Uri.parse("http:");
    private static final Uri HTTPS_URI = Uri.parse("https:");
    private static final String[] BROWSER_SCHEMES = {"http", "https"};

    /**
     * True only below Android N, off the ROM that FeedbackHelper.isMiuiRom() flags, and when the
     * reported default browser package is something other than "android", the package the system
     * chooser belongs to.
     */
    public static boolean isLegacySettingsNeeded(Context context){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !FeedbackHelper.isMiuiRom()
                && !TextUtils.equals(DeviceInfo.getDefaultBrowserPackage(context),"android")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the activity that would open a bare URL of the given scheme, or null when there is
     * no PackageManager or resolution throws. With flags 0, a scheme with no chosen default
     * usually resolves to the system chooser in package "android" rather than to a browser.
     */
    private static ResolveInfo resolveBrowser(Context context, String scheme) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            Intent intent = chooseIntent(scheme);
            return pm.resolveActivity(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Built once on first use and then reused by every later resolution, so callers must not
     * change the returned intent.
     */
    private static Intent getHttpIntent() {
        if (httpIntent == null) {
            // Lazy initialize
            httpIntent = new Intent(Intent.ACTION_VIEW);
            httpIntent.addCategory(Intent.CATEGORY_DEFAULT);
            httpIntent.setData(HTTP_URI);
        }
        return httpIntent;
    }

    private static Intent getHttpsIntent() {
        if (httpsIntent == null) {
            // Lazy initialize
            httpsIntent = new Intent(Intent.ACTION_VIEW);
            httpsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            httpsIntent.setData(HTTPS_URI);
        }
        return httpsIntent;
    }

    /**
     * Only "https" picks the https intent, and "http" or any other string falls to the http one. A
     * null scheme makes the switch throw, which resolveBrowser catches and turns into null.
     */
    private static Intent chooseIntent(String scheme) {
        switch (scheme) {
            case "https" : {
                return getHttpsIntent();
            }
            case "http":
            default: {
                return getHttpIntent();
            }
        }
    }

    /**
     * True as soon as http or https resolves to a named package other than "android", meaning a
     * concrete app is picked rather than the chooser. Null resolutions are skipped, so no handlers
     * at all gives false.
     */
    public static boolean hasOtherBrowser(Context context) {
        for (String scheme : BROWSER_SCHEMES) {
            ResolveInfo info = resolveBrowser(context, scheme);
            if (info == null) {
                continue;
            }
            String packageName = info.activityInfo.packageName;
            boolean available = !TextUtils.isEmpty(packageName) && !"android".equals(packageName);
            if (available) {
                return true;
            }
        }
        return false;
    }
    /**
     * One matching scheme is enough; http and https need not both resolve to packageName.
     */
    public static boolean isDefaultBrowser(Context context, String packageName) {
        for (String scheme : BROWSER_SCHEMES) {
            ResolveInfo info = resolveBrowser(context, scheme);
            if (info == null) {
                continue;
            }
            boolean isDefault = TextUtils.equals(packageName, info.activityInfo.packageName);
            if (isDefault) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-activity contexts get no animation override. The open animations go with the system
     * settings path and the close animations with the others.
     */
    private static void overrideTransition(Context context, boolean showSystemSettings) {
        if (context instanceof Activity) {
            if (showSystemSettings) {
                ((Activity) context).overridePendingTransition(
                        R.anim.activity_open_enter, R.anim.activity_open_exit);
            } else {
                ((Activity) context).overridePendingTransition(
                        R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        }
    }

    /**
     * The runnable keeps a reference to context until ThreadUtils runs it delayMillis later.
     */
    private static void postOpenSettings(final Context context, long delayMillis, final boolean showSystemSettings) {
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                openBrowserSettingsPage(context, showSystemSettings);
            }
        }, delayMillis);
    }

    /**
     * The flag is passed on as the "default_browser_show_system_settings" extra.
     * overrideTransition runs after startActivity so that its animations apply to this launch.
     */
    private static void openBrowserSettingsPage(final Context context, boolean showSystemSettings) {
        Intent intent = new Intent(context, DefaultBrowserSettingActivity.class);
        intent.putExtra("default_browser_show_system_settings", showSystemSettings);
        context.startActivity(intent);
        overrideTransition(context, showSystemSettings);

    }

    /**
     * Below N, only the flagged ROM can open settings. On other versions an explicit request
     * always can, and an implicit one only when hasOtherBrowser finds a resolved package.
     */
    private static boolean canOpenSettings(final Context context, boolean showSystemSettings) {
        if (!FeedbackHelper.isMiuiRom() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        if (showSystemSettings) {
            return true;
        }
        return hasOtherBrowser(context);
    }

    /**
     * Passes false, so system settings open only when hasOtherBrowser is true; otherwise the
     * chooser path runs.
     */
    public static void openDefaultBrowserSettings(final Context context) {
        openDefaultBrowserChooser(context, false);
    }

    // Opens the system default-apps settings when possible, otherwise a browser chooser for a web page.
    public static void openDefaultBrowserChooser(Context context, boolean showSystemSettings) {
        if (context == null) return;

        try {
            final boolean finalCanOpenSettings = canOpenSettings(context, showSystemSettings);
            Intent intent;
            // Example: on N or later with a resolved default, the default-apps settings screen
            // opens. On an older flagged ROM, the ROM's own preferred-applications action is used
            // instead.
            if (finalCanOpenSettings) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String action;
                    // The device check in DeviceInfo swaps in a vendor-specific preferred-settings
                    // action in place of the standard default-apps one.
                    if (DeviceInfo.isHuawei()) {
                        action = "com.android.settings.PREFERRED_SETTINGS";
                    } else {
                        action = Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS;
                    }
                    intent = new Intent(action);
                } else {
                    // ACTION_PREFERRED_APPLICATION_SETTINGS for MIUI
                    intent = new Intent("miui.intent.action.PREFERRED_APPLICATION_SETTINGS");
                }
                // NEW_TASK lets startActivity work when context is not an Activity, and together
                // with MULTIPLE_TASK it always starts a fresh task instead of reusing one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);
            } else {
                // Reached only when settings cannot be opened. Viewing a web page through the
                // chooser lets the user pick which browser handles it.
                String url = "http://promo.example/cms/global/en/#page=index&id=ab6e1182-40ca-4c1e-8407-df8399f99f09";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    // The copy is pointed explicitly at the system resolver so that a chooser
                    // appears even if a default is set. If starting it throws, the plain intent
                    // goes to whatever handler the system picks.
                    Intent selectorIntent = new Intent(intent);
                    selectorIntent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
                    context.startActivity(selectorIntent);
                    // finalCanOpenSettings is always false on this path, so the close animations
                    // are used.
                    overrideTransition(context, finalCanOpenSettings);
                } catch (Exception e) {
                    context.startActivity(intent);
                }
            }

            // Both paths then post the in-app settings page: 500 ms on Android M (API 23), 100 ms
            // otherwise. If any launch above throws, the outer catch skips this post.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                postOpenSettings(context, 500, finalCanOpenSettings);
            } else {
                postOpenSettings(context, 100, finalCanOpenSettings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
