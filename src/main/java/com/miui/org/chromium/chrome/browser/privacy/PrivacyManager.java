/*
 * Coordinates privacy consent. agree records approval locally and reports it, while revoke and
 * sendApproval report the user's status for identities and feed each outcome into a ResultCounter.
 * Approval state lives in KvPrefs under pref_need_show_privacy_alert, which agree clears and
 * isPrivacyApproved reads. Each report is a PrivacyRequestTask handed to the identity's fetch
 * method, together with the type code sent as idType. It also builds the policy and EULA addresses
 * from the current language and region.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import com.miui.org.chromium.chrome.browser.ChromeApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.identity.Identity;
import miui.globalbrowser.common_business.identity.provider.AnalyticsIdentity;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.identity.provider.InstallationIdentity;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class PrivacyManager {
    private PrivacyManager() {
    }

    public static PrivacyManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class defers creating the singleton until getInstance is first called, and JVM
     * class initialization creates it only once.
     */
    private static class SingletonHolder {
        static final PrivacyManager INSTANCE = new PrivacyManager();
    }

    private void submitApproval(long timestamp) {
        Map<String, Identity> map = new HashMap<>();
        map.put("5_2", AnalyticsIdentity.INSTANCE);
        for (Map.Entry<String, Identity> entry : map.entrySet()) {
            Identity identity = entry.getValue();
            // No failure callback is passed, so an identity that cannot be fetched is simply not
            // reported.
            identity.fetch(new PrivacyApprovalTask(timestamp, entry.getKey(), identity), null);
        }
    }

    private void submitRequests(long timestamp, ResultCounter counter, boolean initial) {
        Map<String, Identity> map = new HashMap<>();
        map.put("5_2", AnalyticsIdentity.INSTANCE);
        // On revoke, the other identities are reported as well.
        if (!initial) {
            map.put("1_0", AnonymousIdentity.INSTANCE);
            map.put("5_1", InstallationIdentity.INSTANCE);
        }
        // The total must be set before any task can post a result, since ResultCounter compares
        // its handled count against it.
        counter.setTotal(map.size());
        counter.post(ResultCounter.STATE_START);
        BackgroundHandler.execute(() -> {
            for (Map.Entry<String, Identity> entry : map.entrySet()) {
                Identity identity = entry.getValue();
                // A fetch failure is posted as a refusal, so an identity that cannot be fetched
                // still counts toward the total.
                identity.fetch(
                        new PrivacySyncTask(timestamp, entry.getKey(), identity, counter, initial),
                        () -> counter.post(ResultCounter.STATE_REFUSED));
            }
        });
    }

    public void agree() {
        Analytics.enable();
        // Clearing this flag is what makes isPrivacyApproved return true.
        KvPrefs.putBooleanValue("pref_need_show_privacy_alert", false);
        long timestamp = System.currentTimeMillis();
        // Stored so resubmitIfApproved can report the same approval time again later.
        KvPrefs.putLongValue("pref_privacy_approved_time", timestamp);
        submitApproval(timestamp);
        ChromeApplication.initFacebookSdk(GlobalContext.getContext());
    }

    public void resubmitIfApproved() {
        if (isPrivacyApproved()) {
            submitApproval(KvPrefs.getLongValue("pref_privacy_approved_time", 0));
        }
    }

    public void revoke(ResultCounter counter) {
        // The first revoke stores its time and later calls reuse it, so retries report the
        // original revoke moment rather than the retry time.
        long timestamp = KvPrefs.getLongValue("pref_privacy_revoke_time", 0);
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
            KvPrefs.putLongValue("pref_privacy_revoke_time", timestamp);
        }
        submitRequests(timestamp, counter, false);
    }

    public boolean isPrivacyApproved() {
        // Defaults to true when the key is absent, so a fresh install counts as not approved.
        return !KvPrefs.getBooleanValue("pref_need_show_privacy_alert", true);
    }

    public String getPrivacyPolicyUrl() {
        return String.format("https://privacy.vendor.example/all/%1$s_%2$s", Locale.getDefault().getLanguage(), AppConstants.region);
    }

    public String getEulaUrl() {
        // Region comes first here and the full locale string (for example en_US) is used, while
        // the policy address uses language then region.
        return String.format("http://www.vendor-docs.example/res/doc/eula.html?region=%1$s&lang=%2$s", AppConstants.region, Locale.getDefault().toString());
    }

    public void sendApproval(ResultCounter counter) {
       // Passing true means only the analytics identity is sent and the payload's idStatus is 1.
       submitRequests(System.currentTimeMillis(), counter, true);
    }
}
