/*
 * Reports the user's privacy consent for one identity to the agree endpoint and records success in
 * KvPrefs, so the same identity value is not reported again. It does nothing without network or
 * with a zero timestamp. Failures are dropped silently, leaving the flag unset so a later attempt
 * can try again.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import io.reactivex.disposables.CompositeDisposable;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.identity.Identity;
import miui.globalbrowser.common_business.provider.KvPrefs;

final class PrivacyApprovalTask extends PrivacyRequestTask {

    PrivacyApprovalTask(long timestamp, String idType, Identity identity) {
        super(timestamp, idType, identity);
    }

    @Override
    String getEndpoint() {
        return ApiUrls.privacyAgreeUrl;
    }

    @Override
    public void run() {
        // A zero timestamp is what PrivacyManager.resubmitIfApproved passes when no approval time
        // was stored.
        if (!NetworkUtil.hasNetwork(AppInfo.getAppContext()) || timestamp == 0) {
            return;
        }
        // The key includes the identity's current value, so a changed identity value is reported
        // afresh.
        String key = "privacy_approved_result_" + identity.get();
        boolean approved = KvPrefs.getBooleanValue(key, false);
        if (approved) {
            return;
        }
        new CompositeDisposable().add(
                request().subscribe(agree -> {
                    if (agree) {
                        KvPrefs.putBooleanValue("privacy_approved_result_" + identity.get(), true);
                    }
                }, throwable -> {
                }, () -> {
                })
        );
    }
}
