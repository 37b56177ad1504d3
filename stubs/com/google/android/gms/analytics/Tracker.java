/*
 * Stand-in for the Google Analytics tracker the sensor library's AnalyticsEvents calls. Analytics
 * is a service and is not rebuilt; this stand-in writes each hit to the log and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;

    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    // Here, logs the hit
    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " " + hit);
    }
}
