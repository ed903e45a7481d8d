/*
 * Carries one analytics event as a name plus a parameter map. Builder gathers string parameters,
 * and build copies them into a new event through the package-private setters. getParams returns
 * the event's own map, so changes made through it affect the event.
 */
package miui.globalbrowser.common_business.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private String eventName;
    private Map<String, Object> params = new HashMap<String, Object>();

    public Map<String, Object> getParams() {
        return params;
    }

    public String getEventName() {
        return eventName;
    }

    void setEventName(String en) {
        eventName = en;
    }

    void putParams(Map<String, Object> pm) {
        if (pm == null || pm.isEmpty()) {
            return;
        }
        // putAll overwrites existing keys, so a later map wins on duplicates.
        params.putAll(pm);
    }

    public static class Builder {

        private String eventName;
        private Map<String, Object> params = new HashMap<String, Object>();

        /**
         * Each call creates a new event, but the builder keeps its parameters, so reusing it
         * carries earlier parameters into later events.
         */
        public AnalyticsEvent build() {
            AnalyticsEvent event = new AnalyticsEvent();
            event.setEventName(eventName);
            event.putParams(params);
            return event;
        }

        public Builder setEventName(String en) {
            eventName = en;
            return this;
        }

        /**
         * Calling this twice merges the maps; for a key present in both, the second value replaces
         * the first.
         */
        public Builder addParams(Map<String, String> pm) {
            if (pm == null || pm.isEmpty()) {
                return this;
            }
            params.putAll(pm);
            return this;
        }
    }
}
