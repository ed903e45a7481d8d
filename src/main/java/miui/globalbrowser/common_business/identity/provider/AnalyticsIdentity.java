/*
 * Provides the Firebase Analytics app instance id through a process-wide singleton. fetch asks
 * Firebase for the id asynchronously, then on the UI thread caches it before running the success
 * callback. reset and resetAndFetch clear Firebase's analytics data, and resetAndFetch then
 * fetches again.
 */
package miui.globalbrowser.common_business.identity.provider;

import com.google.firebase.analytics.FirebaseAnalytics;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.identity.Identity;
import miui.globalbrowser.common_business.identity.IdentityHelper;
import miui.globalbrowser.common_business.identity.IdentitySource;

public class AnalyticsIdentity implements IdentitySource, Identity {
    public static final AnalyticsIdentity INSTANCE = new AnalyticsIdentity();
    /**
     * Empty until the first successful fetch; written only from runnables posted to the UI thread.
     */
    private String instanceId = "";
    private AnalyticsIdentity() {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void fetch(Runnable succ, Runnable fail) {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(AppInfo.getAppContext());
        instance.getAppInstanceId()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        postToMain(() -> {
                            String id = task.getResult();
                            instanceId = id;
                            if (succ != null) {
                                succ.run();
                            }
                        });
                    } else {
                        // IdentityHelper drops a null fail runnable, so failures from refresh pass
                        // silently.
                        postToMain(fail);
                    }
                });
    }

    @Override
    public void reset(Runnable succ, Runnable fail) {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(AppInfo.getAppContext());
        instance.resetAnalyticsData();
        // Success is posted right after the call; fail is never used here.
        postToMain(succ);
    }

    @Override
    public void resetAndFetch(Runnable succ, Runnable fail) {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(AppInfo.getAppContext());
        instance.resetAnalyticsData();
        // Reached from Identity.runApproveAction, so approving a request resets analytics data and
        // then fetches the id again.
        fetch(succ, fail);
    }

    @Override
    public String get() {
        return instanceId;
    }

    @Override
    public void postToMain(Runnable r) {
        IdentityHelper.postToMain(this, r);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public void refresh() {
        fetch(null, null);
    }
}
