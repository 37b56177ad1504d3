/*
 * Stand-in for the Google Analytics tracker, under the short name the sensor library's
 * AnalyticsEvents calls. Analytics is a service and is not rebuilt; this stand-in writes each hit
 * to the log and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class i {
    private static final String TAG = "Tracker";
    private final String trackingId;

    public i(String trackingId) {
        this.trackingId = trackingId;
    }

    // Sends a hit: here, logs it
    public void a(Map<String, String> hit) {
        Log.i(TAG, trackingId + " " + hit);
    }
}
