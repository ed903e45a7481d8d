/*
 * Gates and performs jumps from a web page to other apps. One lazily created instance holds host
 * allow and block sets read from KvPrefs, plus in-memory sets of "referer|dest" pairs that
 * showConfirmDialog fills from the user's answer. The lookup methods read these sets and treat a
 * set that was never created as empty. openTargetApp and keepCurrent each report a numeric status
 * to LaunchStats, using the target package, source URL, fallback URL and WebView held on the
 * instance.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common_business.provider.KvPrefs;

public class ExternalAppLauncher {

    private Set<String> trustedHosts;
    private Set<String> blockedHosts;
    private Set<String> allowedPairs;
    private Set<String> deniedPairs;
    private String targetPackage;
    private String sourceUrl;
    private String fallbackUrl;
    private WebView webView;
    private static ExternalAppLauncher instance;

    private boolean pending;

    /**
     * Falls back from the application label to the ResolveInfo label, then to R.string.unknown. A
     * ResolveInfo without activityInfo goes straight to info.loadLabel.
     */
    public static String getAppLabel(ResolveInfo info, PackageManager pm, Resources res) {
        final ActivityInfo activityInfo = info.activityInfo;
        final ApplicationInfo applicationInfo =
                activityInfo != null ? activityInfo.applicationInfo : null;
        String label = applicationInfo != null ? applicationInfo.loadLabel(pm).toString() : null;
        if (TextUtils.isEmpty(label)) {
            label = info.loadLabel(pm).toString();
        }
        if (TextUtils.isEmpty(label)) {
            label = res.getString(R.string.unknown);
        }
        return label;
    }

    /**
     * The instance is created on the first call, and loadHostSets runs only in that constructor.
     */
    public static ExternalAppLauncher getInstance() {
        return instance == null ? instance = new ExternalAppLauncher() : instance;
    }

    private ExternalAppLauncher() {
        loadHostSets();
    }

    private void loadHostSets() {
        trustedHosts = KvPrefs.getForwardWhiteList();
        blockedHosts = KvPrefs.getForwardBlackList();
    }

    /**
     * Keys join referer and dest with '|': "a.com" and "b.com" give "a.com|b.com", and a null
     * argument becomes the text "null". The allowed and denied sets are separate, so answering the
     * dialog twice can put one pair in both.
     */
    public boolean isAllowedPair(String referer, String dest) {
        return allowedPairs != null && allowedPairs.contains(referer + '|' + dest);
    }

    public boolean isDeniedPair(String referer, String dest) {
        return deniedPairs != null && deniedPairs.contains(referer + '|' + dest);
    }


    /**
     * A null set, as when KvPrefs returned none, makes every host neither trusted nor blocked.
     */
    public boolean isTrustedHost(String host) {
        return trustedHosts != null && trustedHosts.contains(host);
    }

    public boolean isBlockedHost(String host) {
        return blockedHosts != null && blockedHosts.contains(host);
    }

    public boolean isPending() {
        return pending;
    }

    public boolean openTargetApp(final Context context) {
        // This starting value is overwritten on every branch below.
        int status = 5;
        boolean opened;
        if (!TextUtils.isEmpty(targetPackage)) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(targetPackage);
            if (intent != null) {
                try {
                    context.startActivity(
                            intent, ActivityOptionsHelper.makeBasic(context).toBundle());
                    // A successful launch reports 4 when a fallback URL is set and 1 when it is
                    // not.
                    status = !TextUtils.isEmpty(fallbackUrl) ? 4 : 1;
                    opened = true;
                } catch (ActivityNotFoundException e) {
                    // Failure reports the opposite way round: 2 with no fallback URL, 5 with one.
                    // The same rule covers a missing package or a missing launch intent below.
                    status = TextUtils.isEmpty(fallbackUrl) ? 2 : 5;
                    opened = false;
                }
            } else {
                status = TextUtils.isEmpty(fallbackUrl) ? 2 : 5;
                opened = false;
            }
        } else {
            status = TextUtils.isEmpty(fallbackUrl) ? 2 : 5;
            opened = false;
        }
        // The status is reported whether or not the app opened, before the result is returned.
        LaunchStats.getInstance().reportLaunch(webView, sourceUrl, targetPackage, String.valueOf(status));
        return opened;
    }

    /**
     * Reports status 3 and always returns true.
     */
    public boolean keepCurrent() {
        LaunchStats.getInstance().reportLaunch(
                webView, sourceUrl, targetPackage, String.valueOf(3));
        return true;
    }

    public void showConfirmDialog(
            final ChromeActivity activity, final Tab tab, final Intent intent, String appName,
            String fallbackUrl, String referer, String dest, String packageName) {
        // The answer is stored under this referer|dest key, which isAllowedPair and isDeniedPair
        // later look up.
        final String pair = referer + '|' + dest;
        String message = String.format(
                activity.getResources().getString(R.string.sni_dialog_desc), appName);
        Dialog d = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The set is created on the first answer. The pair is recorded as allowed
                        // before the launch, so it stays allowed even if no activity handles the
                        // intent.
                        if (allowedPairs == null) {
                            allowedPairs = new HashSet<>();
                        }
                        allowedPairs.add(pair);
                        try {
                            // Request code -1 asks for no result. closeTabIfBlank is called only
                            // when startActivityIfNeeded reports that it started an activity.
                            if (activity.startActivityIfNeeded(intent, -1,
                                    ActivityOptionsHelper.makeBasic(activity).toBundle())) {
                                activity.closeTabIfBlank(tab);
                            }
                        } catch (ActivityNotFoundException e) {
                            // No activity can handle the intent; ignore.
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remember the denied pair
                        if (deniedPairs == null) {
                            deniedPairs = new HashSet<>();
                        }
                        deniedPairs.add(pair);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Dismissing with the back key also records the pair as denied, the same as
                    // Cancel.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Remember the denied pair
                        if (deniedPairs == null) {
                            deniedPairs = new HashSet<>();
                        }
                        deniedPairs.add(pair);
                    }
                })
                .create();
        // Touching outside the dialog does not cancel it, so only the buttons or the back key
        // close it.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

}
