/*
 * Sends one identity's privacy status to the revoke endpoint and reports the outcome to a shared
 * ResultCounter as agree or refused. The payload adds idStatus: 1 for the first approval and 0 for
 * a revoke. When the server accepts, the identity may first run its approve action or reset
 * itself, then call back through one of the two callbacks. Otherwise the task refuses directly.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import io.reactivex.disposables.CompositeDisposable;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.identity.Identity;

import org.json.JSONException;
import org.json.JSONObject;

final class PrivacySyncTask extends PrivacyRequestTask {
    private final boolean isInitial;
    private ResultCounter counter;
    /**
     * Both callbacks clear the counter after posting, so this task reports at most once through
     * them, even if an identity calls both or calls one twice.
     */
    private final Runnable refuseCallback = new Runnable() {
        @Override
        public void run() {
            if (counter != null) {
                counter.post(ResultCounter.STATE_REFUSED);
                counter = null;
            }
        }
    };
    private final Runnable agreeCallback = new Runnable() {
        @Override
        public void run() {
            if (counter != null) {
                counter.post(ResultCounter.STATE_AGREE);
                counter = null;
            }
        }
    };

    PrivacySyncTask(long timestamp, String idType, Identity identity, ResultCounter counter, boolean initial) {
        super(timestamp, idType, identity);
        this.counter = counter;
        this.isInitial = initial;
    }

    @Override
    String getEndpoint() {
        return ApiUrls.privacyRevokeUrl;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject json = super.buildPayload();
        try {
            json.put("idStatus", isInitial ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void run() {
        // Without network the task refuses immediately, so the counter can still reach its total.
        if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
            counter.post(ResultCounter.STATE_REFUSED);
            counter = null;
            return;
        }
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(request().subscribe(
                agree -> {
                    if (agree) {
                        // An initial sync with an enabled identity runs its approve action. A
                        // revoke with a persistent identity resets it. Any other accepted case
                        // counts as agreed at once, so an initial sync for a disabled identity
                        // reports agree with no further action.
                        if (isInitial && identity.isEnabled()) {
                            identity.runApproveAction(agreeCallback, refuseCallback);
                        } else if (!isInitial && identity.isPersistent()) {
                            identity.reset(agreeCallback, refuseCallback);
                        } else {
                            agreeCallback.run();
                        }
                    } else {
                        refuseCallback.run();
                    }
                }, throwable -> refuseCallback.run(),
                () -> {
                })
        );
    }
}
