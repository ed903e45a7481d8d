/*
 * Suggests incognito mode when the host of a loaded URL falls under a listed site, and records how
 * the user answers. promptIncognito matches the host against the server list or the built-in set.
 * It skips sites refused twice and sites already prompted within the last 30 seconds, then builds
 * the dialog. Accepting switches the activity to incognito, deletes that domain's history on the
 * database thread and resets the refusal counter, while cancelling increments it. The static
 * sAlertDialog is the shared guard and is cleared only on dismissal.
 */
package com.miui.org.chromium.chrome.browser.incognito;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.bookmark.util.BrowserHistoryUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.support.R;
import miui.support.app.AlertDialog;

/**
 * 提示用户：
 * 访问某些网站时打开隐身模式;
 * 细节：
 * 名单优先使用服务器返回的，为空时使用客户端内置的;
 */
public class H123SitesIncognitoUtil {

    /**
     * Dialog currently on screen, or null. promptIncognito returns early while it is set, so only
     * one prompt can be open at a time across all activities.
     */
    private static AlertDialog sAlertDialog;

    /**
     * Prefix of the per-site key that holds the refusal count; the key's suffix is the md5Mid16
     * digest of the matched site entry.
     */
    private static String sPrefix = "incognito_tip_site_";
    /**
     * Prefix of the per-site key that holds the time in milliseconds when the prompt last passed
     * the 30-second check.
     */
    private static String sPrefixLastPrompt = "incognito_tip_time_";
    /**
     * Built-in list, used only when the server whitelist is null or empty; each entry is matched
     * as a suffix of the host.
     */
    private static Set<String> sDefaultH123Sites = new HashSet<>(Arrays.asList(
            "pornadoo.com",
            "xnxx.tv",
            "pornhub.com",
            "redtube.com",
            "pornrio.com",
            "tubxporn.com",
            "porntv.com",
            "anyxxx.pro",
            "xvideos.com",
            "indianpornvideos.com",
            "myindianporn.com",
            "m.xhamster.com",
            "bangbros.com"
    ));

    /**
     * A non-empty server list is returned as is and is never merged with the built-in set.
     */
    public static Set<String> getH123Sites() {
        Set<String> h123WhiteList = KvPrefs.getH123Whitelist();
        if (h123WhiteList != null && h123WhiteList.size() > 0) {
            return h123WhiteList;
        }
        return sDefaultH123Sites;
    }

    public static void promptIncognito(final ChromeActivity activity, final String url) {
        // 已经隐身，不处理
        if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
            return;
        }
        String host = UrlUtils.getHost(url);
        if (TextUtils.isEmpty(host)) return;
        boolean contains = false;
        String contain_url = "";
        Set<String> h123Sites = getH123Sites();
        for (String site : h123Sites) {
            if (host.endsWith(site)) {
                contains = true;
                contain_url = site;
            }
        }
        if (!contains) return;
        final String finalUrl = contain_url;
        final String saveKey = getRefusedTimesSaveKey(finalUrl);
        // The count defaults to 0 when nothing is stored. Once two refusals are stored, the site
        // is never prompted again.
        final int refusedTimes = KvPrefs.getIntValue(saveKey, 0);
        if (refusedTimes >= 2) return;
        if (sAlertDialog != null) return;

        String lastPromptSaveKey = getLastPromptSaveKey(finalUrl);
        // -1 means no earlier prompt was recorded for this site.
        long lastPromptTime = KvPrefs.getLongValue(lastPromptSaveKey, -1);
        long now = System.currentTimeMillis();

        // Example: after a prompt at time t, a call at t+20 s returns here, while a call at t+31 s
        // overwrites the time and continues. The time is stored before the dialog exists, so it
        // counts attempts, not answers.
        if (lastPromptTime != -1 && (now - lastPromptTime) < 30 * 1000) {
            return;
        } else {
            KvPrefs.putLongValue(lastPromptSaveKey ,now);
        }
        sAlertDialog = new AlertDialog.Builder(activity)
                .setTitle(com.mi.globalbrowser.mini.R.string.action_menu_text_Incognito)
                .setMessage(activity.getString(com.mi.globalbrowser.mini.R.string.incognito_prompt_msg))
                .setPositiveButton(miui.support.R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                        H123SitesIncognitoUtil.enableIncognito(activity, finalUrl);
                        // clear counter
                        KvPrefs.putIntValue(saveKey, 0);
                        H123SitesIncognitoUtil.report("agreed", finalUrl);
                    }
                })
                .setNegativeButton(miui.support.R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                        // Uses refusedTimes captured when the dialog was built, so the stored
                        // value becomes that count plus one.
                        KvPrefs.putIntValue(saveKey, refusedTimes + 1);
                        H123SitesIncognitoUtil.report("cancel", finalUrl);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog counts as a refusal, the same as the cancel
                        // button.
                        KvPrefs.putIntValue(saveKey, refusedTimes + 1);
                        H123SitesIncognitoUtil.report("cancel", finalUrl);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing here covers every way the dialog closes and allows later
                        // prompts.
                        sAlertDialog = null;
                    }
                })
                .create();
        sAlertDialog.show();
        // Reports the matched list entry, not the full URL.
        H123SitesIncognitoUtil.report("show", contain_url);
    }

    private static void enableIncognito(final ChromeActivity chromeActivity, final String host) {
        // The history delete runs on the database background thread, and only for the matched list
        // entry's domain.
        chromeActivity.switchIncognito(true);
        BackgroundHandler.postForDbTasks(new Runnable() {
            @Override
            public void run() {
                BrowserHistoryUtils.deleteByDomain(chromeActivity.getContentResolver(), host);
            }
        });
    }

    private static String getRefusedTimesSaveKey(String site) {
        // The site is hashed deterministically, so the same site always maps to the same key.
        String md5_16 = Md5Util.md5Mid16(site);
        return sPrefix + md5_16;
    }

    private static String getLastPromptSaveKey(String site) {
        String md5_16 = Md5Util.md5Mid16(site);
        return sPrefixLastPrompt + md5_16;
    }

    /**
     * Sends an h123_incognito_remind event whose op is show, agreed or cancel and whose url is the
     * matched site entry.
     */
    private static void report(String op, String url) {
        Map<String, String> map = new HashMap<>();
        map.put("op", op);
        map.put("url", url);
        BrowserReportUtils.report("h123_incognito_remind", map);
    }

}
