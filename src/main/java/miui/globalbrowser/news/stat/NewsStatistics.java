/*
 * Sends feed analytics events through Analytics.trackWithParams; both reports build the same
 * two-key parameter map with channelParams and differ only in the event name.
 */
package miui.globalbrowser.news.stat;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common_business.analytics.Analytics;

/**
 * Analytics events of the news and video feeds.
 */
public class NewsStatistics {
    /**
     * Only static methods; no instances.
     */
    private NewsStatistics() {
    }

    /**
     * A channel's feed was refreshed with new items.
     */
    public static void reportRefresh(int channelType, String channelName) {
        Analytics.trackWithParams("news_refresh", channelParams(channelType, channelName));
    }

    /**
     * A channel's items were shown.
     */
    public static void reportImpression(int channelType, String channelName) {
        Analytics.trackWithParams("news_impression", channelParams(channelType, channelName));
    }

    private static Map<String, String> channelParams(int channelType, String channelName) {
        Map<String, String> params = new HashMap<>();
        params.put("channel_type", String.valueOf(channelType));
        // A null channel name is sent as an empty string, so the map never holds null; a
        // channelType of 3 is sent as "3".
        params.put("channel", channelName == null ? "" : channelName);
        return params;
    }
}
