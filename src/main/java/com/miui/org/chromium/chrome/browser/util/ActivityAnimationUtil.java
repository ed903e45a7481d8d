/*
 * Builds ActivityOptions that apply the miui.support activity open enter and exit animations when
 * an activity is started.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.app.ActivityOptions;
import android.content.Context;

import miui.support.R;

public class ActivityAnimationUtil {

    public static ActivityOptions getActivityCustomAnimation(Context context) {
        return ActivityOptions.makeCustomAnimation(context, R.anim.activity_open_enter, R.anim.activity_open_exit);
    }
}
