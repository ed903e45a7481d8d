/*
 * Turns UI actions into named analytics events. Each track method checks the shared enabled flag,
 * packs its parameters into a string map and passes it to trackWithParams, which builds an
 * AnalyticsEvent and hands it to FirebaseReporter.report. enable must run first; until then every
 * method here returns without doing anything. Third-party tracking URLs take a separate path: each
 * one is fetched as its own task on the core executor.
 */
package miui.globalbrowser.common_business.analytics;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.transaction.Interface.ISuggestionViewState;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.network.UrlFetcher;

public class Analytics {

    /**
     * Set only by enable and never cleared in this class; it is package-visible rather than
     * private.
     */
    static boolean enabled = false;

    public static void enable() {
        enabled = true;
        // Firebase is initialised again each time enable is called, not only on the first call.
        FirebaseReporter.init();
    }

    public static void track(String eventId) {
        if (!enabled) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        trackWithParams(eventId, params);
    }

    public static void trackWithParam(String eventId, String name, String val) {
        if (!enabled) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(name, val);
        trackWithParams(eventId, params);
    }

    public static void trackWithParams(String eventId, Map<String, String> params) {
        if (!enabled) {
            return;
        }
        AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
        builder.setEventName(eventId);
        builder.addParams(params);
        FirebaseReporter.report(builder.build());
    }

    public static void trackExperienceImprove() {
        if (!enabled) {
            return;
        }
        // The runnable calls track, which checks the enabled flag a second time when it runs.
        IoThreadHelper.runOrPost(new Runnable() {
            @Override
            public void run() {
                track("click_experience_improve");
            }
        });
    }

    public static void trackHomepageOp(String op) {
        if (!enabled) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("op", op);
        trackWithParams("homepage_op", params);
    }

    public static void trackSearchPageOp(String op) {
        if (!enabled) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("op", op);
        ISuggestionViewState state = ServiceManager.getService(ISuggestionViewState.class);
        // The page is "search_associate" only when the suggestion-view service exists and is not
        // in its empty search state; a missing service or an empty state both give "icon".
        String pageName = (state != null && !state.isEmptySearchState()) ? "search_associate" : "icon";
        params.put("page", pageName);
        trackWithParams("new_search_page_op", params);
    }

    public static void trackVideoDuration(long duration) {
        if (!enabled) {
            return;
        }

        // Integer division truncates, so a duration of 2999 is sent as "2" and anything under 1000
        // as "0".
        trackWithParam("video_tab_duration", "duration_time", duration / 1000 + "");
    }

    public static void trackThirdPartyUrls(final List<String> urls) {
        if (!enabled) {
            return;
        }

        if (urls == null || urls.isEmpty()) {
            return;
        }

        // Each URL gets its own task, so a malformed URL or failed fetch ends only that task and
        // the other URLs are still requested.
        for (final String url : urls) {
            LogUtil.d("ThirdPartyAnalytic", "third track url:" + url);
            BrowserExecutorManager.coreTaskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        UrlFetcher.fetch(AppInfo.getAppContext(), new URL(url));
                    } catch (Exception e) {
                        // failures of third-party tracking requests are ignored
                    }
                }
            });
        }
    }
}
