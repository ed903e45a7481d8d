/*
 * Decides which screen comes next at startup and opens the privacy-related screens.
 * navigateAfterPrivacy checks, in order, the guide page, the privacy screen and the user
 * experience choice. It starts the first that applies and returns true, or returns false when none
 * is pending. The open methods reuse the calling activity's intent so its data travels to the next
 * screen, then finish the caller.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.userguide.UserGuideActivity;

import miui.globalbrowser.common_business.provider.KvPrefs;

public class PrivacyNavigator {
    public static boolean navigateAfterPrivacy(Activity activity, Intent intent) {
        if (KvPrefs.isNeedShowGuidePage()) {
            // The launching intent is retargeted in place, keeping its extras and data.
            intent.setClass(activity, UserGuideActivity.class);
            activity.startActivity(intent);
            return true;
        }
        // After the guide, a start in an EU region shows the privacy screen until it is accepted.
        if (BrowserPrivacyHelper.checkNeedShowGuide(activity, intent)) {
            return true;
        }
        if (!UserExperienceProgram.getInstance().isProgramSet()) {
            intent.setClass(activity, UserExperienceActivity.class);
            activity.startActivity(intent);
            return true;
        }
        // False tells the caller to carry on with its own screen.
        return false;
    }

    public static void openUserExperience(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            // Without an intent a blank one is built; otherwise the current one is retargeted so
            // its extras carry over.
            intent = new Intent(activity, UserExperienceActivity.class);
        } else {
            intent.setClass(activity, UserExperienceActivity.class);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openChromeTabbed(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            intent = new Intent(activity, ChromeTabbedActivity.class);
        } else {
            intent.setClass(activity, ChromeTabbedActivity.class);
        }
        activity.startActivity(intent);
        // Finishing removes the calling activity from the back stack, so back does not return to
        // it.
        activity.finish();

    }

    public static void openPrivacyShow(Context context, String link) {
        PrivacyShowActivity.start(context, link);
    }
}
