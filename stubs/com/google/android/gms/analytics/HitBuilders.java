/*
 * Stand-in for the Google Analytics hit builders, with only the event builder the sensor library's
 * AnalyticsEvents calls. Analytics is a service and is not rebuilt; this stand-in only collects
 * the fields AnalyticsEvents sets.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Collects one event hit. Keys are the Measurement Protocol names: "&ec" category, "&ea"
     * action, "&el" label, "&ev" value.
     */
    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }
}
