/*
 * Static helpers for the first-launch flow. checkNeedShowGuide decides whether a launch is
 * redirected to the user guide or the privacy screen by retargeting the caller's intent. The other
 * helpers build region- and locale-specific document URLs, open them, and forward a finished
 * screen to the tabbed main activity.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.userguide.UserGuideActivity;

import java.util.Locale;

import miui.globalbrowser.common.network.EurUnionUtil;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class BrowserPrivacyHelper {
    private static final String TAG = "BrowserPrivacyHelper";

    /**
     * The query takes LanguageUtil.region and the default Locale string. With a region of DE and
     * locale de_DE, it ends in region=DE&lang=de_DE.
     */
    public static String getAgreementUrl() {
        return String.format("http://www.vendor-docs.example/res/doc/eula.html?region=%1$s&lang=%2$s", LanguageUtil.region, Locale.getDefault().toString());
    }

    public static String getPolicyUrl() {
        return String.format("http://www.vendor-docs.example/res/doc/privacy.html?region=%1$s&lang=%2$s", LanguageUtil.region, Locale.getDefault().toString());
    }

    /**
     * The guide check runs first for every non-RU region, and the EU privacy check runs only when
     * no guide is due. The caller's intent is modified in place, so its data and extras carry
     * over. A true result means another activity was started.
     */
    public static boolean checkNeedShowGuide(Activity context, Intent intent) {
        if (!EurUnionUtil.isRURegion() && KvPrefs.isNeedShowGuidePage()) {
            intent.setClass(context, UserGuideActivity.class);
            context.startActivity(intent);
            return true;
        }

        // The preference defaults to true, so an EU install with no stored value is sent to the
        // privacy screen.
        if (EurUnionUtil.isEURegion() && KvPrefs.getBooleanValue("pref_need_show_privacy_alert", true)) {
            intent.setClassName(context.getApplicationContext().getPackageName(),
                    BrowserPrivacyActivity.class.getName());
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    public static void openUrl(Context context, String linkUrl) {
        PrivacyShowActivity.start(context, linkUrl);
    }

    /**
     * A null activity returns silently. The existing intent is reused so its data and extras reach
     * the main activity, and finish removes the current screen from the back stack.
     */
    public static void gotoMainPage(Activity activity) {
        if (activity == null)
            return;

        Intent intent = activity.getIntent();
        if (intent == null)
            intent = new Intent(activity, ChromeTabbedActivity.class);
        else
            intent.setClass(activity, ChromeTabbedActivity.class);

        activity.startActivity(intent);
        activity.finish();
    }
}
