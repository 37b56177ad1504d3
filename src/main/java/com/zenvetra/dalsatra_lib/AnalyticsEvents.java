/*
 * Builds analytics events for device connections and color scans, each sent on the given tracker
 * with the string resource from getTrackingId as its action and a comma-joined label. The two
 * enabled checks return true whatever arguments they get.
 */
package com.zenvetra.dalsatra_lib;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class AnalyticsEvents {

    private static String getTrackingId(Context context) {
        return context.getString(LibStrings.version);
    }

    public static void sendDeviceConnected(Context context, Tracker tracker, SensorDevice device) {
        String trackingId = getTrackingId(context);

        // A fixed locale keeps the formatting the same on every device.
        String label = String.format(Locale.CANADA, "%s,%s,%s", device.getName(), device.getModel(), device.getFirmwareVersion());

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("device_connected");
        event.setAction(trackingId);
        event.setLabel(label);
        tracker.send(event.build());
    }

    public static void sendColorScanned(Context context, Tracker tracker, ColorMeasurement c, SensorDevice device) {
        String trackingId = getTrackingId(context);

        double[] lab = c.getLab();
        // The Lab values get two decimals and the code at least four uppercase hex digits; for
        // example, L 50.126 gives "50.13" and code 255 gives "00FF".
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lab[0], lab[1], lab[2], c.code, device.getName());

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("color_scanned");
        event.setAction(trackingId);
        event.setLabel(label);
        // The code is also sent as the event's numeric value.
        event.setValue(c.code);
        tracker.send(event.build());
    }

    public static boolean isReportingEnabled(Context context, String trackingId) {
        return true;
    }

    public static boolean isTrackingEnabled(Context context, String trackingId) {
        return true;
    }
}
