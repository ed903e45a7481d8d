/*
 * Entry activity that forwards an incoming launch intent to the tabbed browser activity and then
 * closes itself. onCreate records the intent and computes shouldHandleInternally from
 * checkSpecialLaunch, which returns false, so it always calls launchTabbedActivity. That method
 * retargets the incoming intent at ChromeTabbedActivity, starts it and finishes this activity.
 * onActivityResult routes request code 101 the same two ways.
 */
package com.miui.org.chromium.chrome.browser.document;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.LauncherHelper;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.intent.IntentUtils;

public class ChromeLauncherActivity
        extends Activity
        implements LauncherHelper.LauncherCallbacks {

    private boolean hasOpenedTab;
    private boolean shouldHandleInternally;

    private void openInChrome() {
        // The copy keeps the incoming extras, flags and component; only the action and the data
        // Uri are replaced.
        Intent intent = new Intent(getIntent());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(LauncherHelper.getLaunchUrl(getIntent())));
        startActivity(intent);
    }

    private boolean isMainAction() {
        if (getIntent() != null) {
            // The comparison result is ignored; this check always reports false.
            TextUtils.equals(getIntent().getAction(), Intent.ACTION_MAIN);
        }
        return false;
    }

    @SuppressLint("InlinedApi")
    private void launchTabbedActivity() {
        // The activity's own intent is changed in place, so any later getIntent() call sees the
        // new target and flags.
        Intent intent = getIntent();
        intent.setClassName(getApplicationContext().getPackageName(),
                ChromeTabbedActivity.class.getName());
        // setFlags replaces whatever flags the caller sent; only the flags added below survive
        // alongside these two.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
        }

        boolean grantUriPermissions = false;
        Uri uri = intent.getData();
        // A content Uri needs a read grant passed on so the target activity can open it. The flag
        // also decides how a SecurityException is handled below.
        if (uri != null && "content".equals(uri.getScheme())) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantUriPermissions = true;
        }
        try {
            // Because setClassName has just pointed the component at ChromeTabbedActivity, this
            // check passes, and the intent is never sent back to this launcher.
            if (intent.getComponent() != null
                    && !intent.getComponent().getClassName().equals(
                            ChromeLauncherActivity.class.getName())) {
                startActivity(intent);
            }
        } catch (SecurityException ex) {
            // A permission failure while forwarding a content Uri shows a toast; any other
            // SecurityException is rethrown.
            if (grantUriPermissions) {
                SafeToast.makeText(this, R.string.permission_denial_activity,
                        Toast.LENGTH_LONG).show();
            } else {
                throw ex;
            }
        } finally {
            // Runs on every path, including a rethrow, so the launcher never stays open.
            finish();
        }
    }

    private void checkPackageSource() {
        String packageName = getPackageName();
        Intent chromeIntent = getIntent();
        LauncherHelper.PackageSource launchSource =
                LauncherHelper.resolvePackageSource(packageName, chromeIntent);
        if (chromeIntent.getPackage() == null
                && launchSource != LauncherHelper.PackageSource.CHROME) {
            chromeIntent.getFlags();
        }
    }

    private void setupTheme() {
    }

    @Override
    public void onSearchRequested(String query, String referrer) {
        // Only the query is forwarded; the referrer is not passed to the search intent.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored. For 101, both successful branches finish
        // this activity, and any other result code closes it through the compat helper.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (shouldHandleInternally) {
                    openInChrome();
                    finish();
                } else {
                    launchTabbedActivity();
                    finish();
                }
            } else {
                CompatUtils.finishActivityCompat(this);
            }
        }
    }

    @Override
    public void onIntentHandled(String url, String packageName,
            String referrerUrl, LauncherHelper.LaunchTarget action,
            String incomingIntentUri, int activityType, boolean openInExistingDocumentTask,
            Intent intent) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private boolean checkSpecialLaunch() {
        return false;
    }

    @TargetApi(21)
    private void setupNotifications() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherHelper.recordLaunchIntent(getIntent());
        setupTheme();
        checkPackageSource();
        String packageName = getPackageName();
        // checkSpecialLaunch returns false, so shouldHandleInternally is false and the first
        // branch below is taken.
        shouldHandleInternally = checkSpecialLaunch();
        Intent chromeIntent = getIntent();
        int tabId = IntentUtils.getIntExtra(chromeIntent,
                LauncherHelper.LaunchTarget.BRING_TAB_TO_FRONT.name(), -1);
        boolean openNewIncognitoTab =
                chromeIntent.getBooleanExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", false);
        String url = LauncherHelper.getLaunchUrl(chromeIntent);
        if (!shouldHandleInternally) {
            launchTabbedActivity();
        } else if (!TextUtils.equals(chromeIntent.getAction(), "com.google.android.apps.chrome.document.CLOSE_ALL_INCOGNITO")) {
            if (!isMainAction()) {
                // Inside this branch shouldHandleInternally is already true, so openInChrome runs
                // and the activity finishes.
                if (shouldHandleInternally) {
                    openInChrome();
                    finish();
                } else {
                    setupNotifications();
                    if (!hasOpenedTab) {
                        CompatUtils.finishActivityCompat(this);
                    }
                }
            }
        } else {
            CompatUtils.finishActivityCompat(this);
        }
    }
}
