/*
 * Static entry points that send each analytics event to three sinks: SensorsData tracking, an
 * async Firebase report through ReportDataHelper, and a MiStat count. Every event overload funnels
 * into report(event, map, flag), so one map object is shared by all sinks in one call. The
 * homepage and search-page helpers build that map from an operation string. Third-party tracking
 * URLs are fetched separately on a low-priority executor.
 */
package miui.globalbrowser.common_business.report;

import android.text.TextUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.network.Network;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.transaction.Interface.ISuggestionViewState;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

public class BrowserReportUtils {
    public static void report(final String event) {
        report(event, new HashMap<String, String>());
    }

    public static void report(final String event, final String key, final String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key,value);
        report(event,map);
    }

    public static void report(final String event, final Map<String, String> reportMap) {
        report(event, reportMap, true);
    }

    /**
     * Order matters for the map contents. SensorsData gets the event, and the builder copies the
     * entries into the bean, before MiStatWrapper adds its "region" entry to reportMap. Only
     * MiStat, and the caller's map afterwards, see that key. Passing false skips SensorsData only.
     */
    public static void report(final String event, final Map<String, String> reportMap, boolean reportToSensorsData) {
        if (reportToSensorsData) {
            SensorsDataAPIHelper.getInstance().trackReportEvent(event, reportMap);
        }
        ReportDataHelper.reportAsync(new ReportDataBean.Builder().setEvent(event).setReportDataMap(reportMap).build());
        MiStatWrapper.getInstance().recordCountEvent(event,reportMap);
    }

    /**
     * Runs one background download per URL; the response is discarded. Any failure, including a
     * malformed URL, is swallowed, and a null or empty list does nothing.
     */
    public static void sendThirdPartyAnalytic(final List<String> trackUrlList) {
        if (trackUrlList == null || trackUrlList.isEmpty()) {
            return;
        }
        for (final String url : trackUrlList) {
            LogUtil.d("ThirdPartyAnalytic", "third track url:" + url);
            BrowserExecutorManager.lowPriorityExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Network.downloadString(AppInfo.getAppContext(), new URL(url));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public static void reportHomepageOperation(String operate) {
        Map<String, String> map = new HashMap<>();
        map.put("op", operate);
        BrowserReportUtils.report("homepage_op", map);
    }

    public static void reportNewSearchPageOperation(String operate) {
        reportNewSearchPageOperation(operate, null);
    }

    /**
     * Example: op "clear" with url "" gives {op=clear, page=icon} when the suggestion service is
     * missing or in its empty-search state, otherwise page=search_associate. A null or empty url
     * adds no url key.
     */
    public static void reportNewSearchPageOperation(String operate, String url) {
        Map<String, String> map = new HashMap<>();
        map.put("op", operate);
        if (!TextUtils.isEmpty(url)) {
            map.put("url", url);
        }
        ISuggestionViewState suggestionViewState = ServiceManager.getService(ISuggestionViewState.class);
        if (suggestionViewState == null || suggestionViewState.isEmptySearchState()) {
            map.put("page", "icon");
        } else {
            map.put("page", "search_associate");
        }
        BrowserReportUtils.report("new_search_page_op", map);
    }
}
