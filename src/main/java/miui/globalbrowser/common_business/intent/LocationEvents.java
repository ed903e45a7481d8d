/*
 * Passes a location-permission event name to Analytics.track unchanged; the context argument is
 * accepted but not passed on.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;

import miui.globalbrowser.common_business.analytics.Analytics;

/**
 * The analytics events of the location permission (its switch in the privacy settings turned on
 * or off).
 */
public class LocationEvents {
    private LocationEvents() {
    }

    public static void track(Context context, String event) {
        Analytics.track(event);
    }
}
