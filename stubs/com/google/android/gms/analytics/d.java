/*
 * Stand-in for the Google Analytics event builder, under the short name the sensor library's
 * AnalyticsEvents calls. Analytics is a service and is not rebuilt; this stand-in only collects
 * the fields AnalyticsEvents sets.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects one event hit. Keys are the Measurement Protocol names: "&ec" category, "&ea" action,
 * "&el" label, "&ev" value.
 */
public class d {
    private final Map<String, String> fields = new LinkedHashMap<>();

    // Category
    public d b(String category) {
        fields.put("&ec", category);
        return this;
    }

    // Action
    public d a(String action) {
        fields.put("&ea", action);
        return this;
    }

    // Label
    public d c(String label) {
        fields.put("&el", label);
        return this;
    }

    // Value
    public d a(long value) {
        fields.put("&ev", Long.toString(value));
        return this;
    }

    // Builds the hit
    public Map<String, String> a() {
        return new LinkedHashMap<>(fields);
    }
}
