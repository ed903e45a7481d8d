/*
 * Checks whether a package is the default handler for web links and sends the user to the right
 * place to change the default browser. Cached view intents for "http:" and "https:" are resolved
 * through the PackageManager to find each scheme's default handler. The settings launcher picks a
 * screen by Android version and ROM, then opens the guide activity on top of it. A web guide page
 * is opened instead on other systems.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserSettingActivity;

import miui.globalbrowser.common_business.utils.DeviceUtils;
import miui.globalbrowser.common_business.intent.FeedbackHelper;
import miui.globalbrowser.common.util.ThreadUtils;

public class SetDefaultBrowserUtil {
    private final static Uri HTTP_URI = Uri.parse("http:");
    private final static Uri HTTPS_URI = Uri.parse("https:");

    /**
     * Created on first use and reused afterward; callers only read them.
     */
    private static Intent HTTP_INTENT;
    private static Intent HTTPS_INTENT;

    private final static String[] SCHEMES = {"http", "https"};

    /**
     * Any scheme other than "https", including null, gets the http intent.
     */
    private static Intent getIntentByScheme(String scheme) {
        Intent intent;
        if (TextUtils.equals(scheme, "https")) {
            intent = getHttpsIntent();
        } else {
            intent = getHttpIntent();
        }
        return intent;
    }

    private static Intent getHttpIntent() {
        if (null == HTTP_INTENT) {
            HTTP_INTENT = new Intent(Intent.ACTION_VIEW);
            HTTP_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
            HTTP_INTENT.setData(HTTP_URI);
        }
        return HTTP_INTENT;
    }

    private static Intent getHttpsIntent() {
        if (null == HTTPS_INTENT) {
            HTTPS_INTENT = new Intent(Intent.ACTION_VIEW);
            HTTPS_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
            HTTPS_INTENT.setData(HTTPS_URI);
        }
        return HTTPS_INTENT;
    }

    /**
     * Returns true as soon as either scheme resolves to packageName. A scheme that resolves to
     * null is skipped. For example, if http resolves to another browser and https resolves to
     * packageName, the result is true.
     */
    public static boolean isDefaultBrowserSelf(Context context, String packageName) {
        boolean result = false;
        for (String scheme : SCHEMES) {
            ResolveInfo resolveInfo = getDefaultBrowser(context, scheme);
            if (null != resolveInfo) {
                result = (TextUtils.equals(packageName, resolveInfo.activityInfo.packageName));
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    private static ResolveInfo getDefaultBrowser(Context context, String scheme) {
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            // Flags 0 asks for the single best match for the scheme; any exception is treated as
            // having no default.
            return pm.resolveActivity(getIntentByScheme(scheme), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when the SDK is below N, the ROM is not MIUI, and the reported default browser
     * package is not "android".
     */
    public static boolean checkNotMiuiAndAndroidSDKLessThan24(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !FeedbackHelper.isMiuiRom() &&
                !TextUtils.equals(DeviceUtils.getDefaultBrowserPackageName(context), "android");
    }

    public static void startDefaultBrowserSettingActivity(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent;
            boolean startGuideActivity = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later the system default-apps screen is opened.
                intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            } else if (FeedbackHelper.isMiuiRom()) {
                intent = new Intent("miui.intent.action.PREFERRED_APPLICATION_SETTINGS");
            } else {
                // Only the guide web page is opened here, so the guide activity below is skipped.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://browser-guide.example/cms/global/en/#page=index&id=ab6e1182-40ca-4c1e-8407-df8399f99f09"));
                startGuideActivity = false;
            }
            // NEW_TASK lets this run from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            if (startGuideActivity) {
                // This branch can only be reached on the MIUI path, since M is below N; there the
                // guide activity is delayed rather than started at once.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    postDelayedStartDefaultBrowserSettingActivity(context);
                } else {
                    context.startActivity(new Intent(context, DefaultBrowserSettingActivity.class));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the guide activity 500 ms later using the captured context; this intent has no
     * NEW_TASK flag.
     */
    private static void postDelayedStartDefaultBrowserSettingActivity(final Context context) {
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, DefaultBrowserSettingActivity.class);
                context.startActivity(intent);
            }
        }, 500);
    }
}
