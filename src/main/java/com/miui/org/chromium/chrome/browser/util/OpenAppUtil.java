/*
 * Decides and records whether links may be handed to other apps, and reports deep-link outcomes
 * back to page script. A lazily created single instance loads the app-forward black and white
 * lists once at construction. It keeps in-memory allow and deny histories keyed by "package|url",
 * which the confirm dialog fills and the hasUser* checks read. The deep-link methods start the
 * target package's launch activity when possible, then pass a numeric status for the outcome to
 * the stored WebView callback through JsCallbackExecutor.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common_business.provider.KVPrefs;

public class OpenAppUtil {

    /**
     * Created on the first getsInstance call; the check-then-assign has no locking, so it relies
     * on being called from one thread.
     */
    private static OpenAppUtil sInstance;

    /**
     * Read once from KVPrefs in initData; prefs changed later are not seen by this instance.
     */
    private Set<String> mAppForwardBlackList;
    private Set<String> mAppForwardWhiteList;

    private boolean mIsLoadFromDeepLink;
    private WebView mDeepLinkWebView;
    private String mDeepLinkUrl;
    private String mDeepLinkJsCallBack;
    private String mDeepLinkPackageName;

    /**
     * Entries are package name and URL joined by "|"; held only in memory, so they are empty again
     * for a new instance, and they stay null until the first dialog choice.
     */
    private Set<String> mUserAllowHistory;
    private Set<String> mUserDenyHistory;

    public static OpenAppUtil getsInstance() {
        if (sInstance == null) {
            sInstance = new OpenAppUtil();
        }
        return sInstance;
    }

    private OpenAppUtil() {
        initData();
    }

    public boolean isInBlackList(String packageName) {
        return mAppForwardBlackList != null && mAppForwardBlackList.contains(packageName);
    }

    public boolean isInWhiteList(String packageName) {
        return mAppForwardWhiteList != null && mAppForwardWhiteList.contains(packageName);
    }

    /**
     * The same package with a different URL forms a different key, so a choice applies only to
     * that exact pair.
     */
    public boolean hasUserAllowed(String packageName, String url) {
        return mUserAllowHistory != null && mUserAllowHistory.contains(packageName + "|" + url);
    }

    public boolean hasUserDenied(String packageName, String url) {
        return mUserDenyHistory != null && mUserDenyHistory.contains(packageName + "|" + url);
    }

    private void initData() {
        mAppForwardBlackList = KVPrefs.getAppForwardBlackList();
        mAppForwardWhiteList = KVPrefs.getAppForwardWhiteList();
    }

    /**
     * Here is the correct way to load application names.
     */
    public static String getAppName(ResolveInfo info, PackageManager pm, Resources resources) {
        // Falls back in order: application label, then activity label, then the empty-name
        // resource string; TextUtils.isEmpty treats an empty label the same as a missing one.
        String appName = null;
        if (info.activityInfo != null && info.activityInfo.applicationInfo != null) {
            //Get application info through app name is correct
            appName = info.activityInfo.applicationInfo.loadLabel(pm).toString();
        }
        if (TextUtils.isEmpty(appName)) {
            //Get activity name as an alternative
            appName = info.loadLabel(pm).toString();
        }
        if (TextUtils.isEmpty(appName)) {
            appName = resources.getString(R.string.empty_app_name);
        }
        return appName;
    }

    public void showOpenAppConfirmDialog(final ChromeActivity activity, final Tab tab,
                                         final Intent intent, String appName, String intentName, final String packageName,
                                         final String url, String intentPackageName) {
        // Built before the dialog so both buttons and the cancel listener record the same key that
        // hasUserAllowed and hasUserDenied look up.
        final String entry = packageName + "|" + url;
        String message = String.format(activity.getResources().getString(R.string.open_app_confirm_message), appName);
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(miui.support.R.string.common_ok, new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                        if (mUserAllowHistory == null) {
                            mUserAllowHistory = new HashSet<>();
                        }
                        mUserAllowHistory.add(entry);
                        try {
                            // The allow entry is stored before launching, so it stays recorded
                            // even if no activity handles the intent; the tab is closed only when
                            // the launch actually started something.
                            if (activity.startActivityIfNeeded(intent, -1,
                                    ActivityAnimationUtil.getActivityCustomAnimation(activity).toBundle())) {
                                activity.closeEmptyTabIfNeed(tab);
                            }
                        } catch (ActivityNotFoundException e) {
                            //No activity in this phone
                        }
                    }
                })
                .setNegativeButton(miui.support.R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                        if (mUserDenyHistory == null) {
                            mUserDenyHistory = new HashSet<>();
                        }
                        mUserDenyHistory.add(entry);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mUserDenyHistory == null) {
                            mUserDenyHistory = new HashSet<>();
                        }
                        mUserDenyHistory.add(entry);
                    }
                })
                .create();
        // Touching outside does not dismiss the dialog, so only the two buttons or back can close
        // it, and each of these records a choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public boolean isLoadFromDeepLink() {
        return mIsLoadFromDeepLink;
    }

    /**
     * Returns true only when the package's launch intent exists and starts; every other path
     * returns false. Whether a URL was given only changes which status is sent: for example, a
     * package with a launch intent and an empty URL sends "1", and the same with a URL sends "4".
     */
    public boolean loadDeepLinkFail(Context context) {
        boolean result = false;
        int status;
        if (!TextUtils.isEmpty(mDeepLinkPackageName)) {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(mDeepLinkPackageName);
            if (i != null) {
                try {
                    context.startActivity(i, ActivityAnimationUtil.getActivityCustomAnimation(context).toBundle());
                    status = TextUtils.isEmpty(mDeepLinkUrl) ? STATUS_NO_URL_AND_SUCC_OPEN_PACKAGE
                            : STATUS_URL_GIVEN_AND_SUCC_OPEN_PACKAGE;
                    result = true;
                } catch (ActivityNotFoundException e) {
                    // The start failed, which reports the same status as a package with no launch
                    // intent.
                    status = TextUtils.isEmpty(mDeepLinkUrl) ? STATUS_NO_URL_AND_FAIL_OPEN_PACKAGE
                            : STATUS_URL_GIVEN_FAIL_BOTH;
                }

            } else {
                status = TextUtils.isEmpty(mDeepLinkUrl) ? STATUS_NO_URL_AND_FAIL_OPEN_PACKAGE
                        : STATUS_URL_GIVEN_FAIL_BOTH;
            }
        } else {
            // With no package name, an empty URL reports 2, which is the same number as a failed
            // package launch, so the script cannot tell these two cases apart.
            status = TextUtils.isEmpty(mDeepLinkUrl) ? STATUS_NO_URL_AND_NO_PACKAGE_GIVEN
                    : STATUS_URL_GIVEN_FAIL_BOTH;
        }
        // Runs on every path, so the script always hears back, with the package name passed along
        // even when it is empty.
        JsCallbackExecutor.getInstance().perform(mDeepLinkWebView, mDeepLinkJsCallBack, mDeepLinkPackageName, String.valueOf(status));
        return result;
    }

    public boolean loadDeepLinkSuccess() {
        // Always reports status 3 and returns true, whatever the stored fields hold.
        JsCallbackExecutor.getInstance().perform(mDeepLinkWebView, mDeepLinkJsCallBack, mDeepLinkPackageName, String.valueOf(STATUS_FAIL_LOAD_BUT_SUCC_OPEN_PACKAGE));
        return true;
    }

    //Execute callback results, but package name will always return
    private final static int STATUS_NO_URL_AND_SUCC_OPEN_PACKAGE = 1;
    /**
     * Values 2 to 5 encode whether a URL was given and whether the package launched; two names
     * share the value 2.
     */
    private final static int STATUS_NO_URL_AND_FAIL_OPEN_PACKAGE = 2;
    private final static int STATUS_NO_URL_AND_NO_PACKAGE_GIVEN = 2;
    private final static int STATUS_FAIL_LOAD_BUT_SUCC_OPEN_PACKAGE = 3;
    private final static int STATUS_URL_GIVEN_AND_SUCC_OPEN_PACKAGE = 4;
    private final static int STATUS_URL_GIVEN_FAIL_BOTH = 5;
}
