package com.zenvetra.dalsatra_lib;

import android.content.Context;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.i;

import java.util.Locale;

public class AnalyticsEvents {

    private static String getTrackingId(Context context) {
        return context.getString(LibStrings.version);
    }

    public static void sendDeviceConnected(Context context, i tracker, SensorDevice device) {
        String trackingId = getTrackingId(context);

        // Locale.CANADA fixes the formatting rules, so the comma-separated label is built the same
        // way whatever the device locale is.
        String label = String.format(Locale.CANADA, "%s,%s,%s", device.getName(), device.getModel(), device.getFirmwareVersion());

        d event = new d();
        event.b("device_connected");
        event.a(trackingId);
        event.c(label);
        tracker.a(event.a());
    }

    public static void sendColorScanned(Context context, i tracker, ColorMeasurement c, SensorDevice device) {
        String trackingId = getTrackingId(context);

        double[] lab = c.getLab();
        // Needs at least three Lab values. Example: Lab 52.1234, -3.5, 10 with code 255 gives
        // "52.12,-3.50,10.00,00FF,name". %04X needs an integral code and pads it to four uppercase
        // hex digits.
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lab[0], lab[1], lab[2], c.code, device.getName());

        d event = new d();
        event.b("color_scanned");
        event.a(trackingId);
        event.c(label);
        event.a(c.code);
        tracker.a(event.a());
    }

    public static boolean isReportingEnabled(Context context, String trackingId) {
        return true;
    }

    public static boolean isTrackingEnabled(Context context, String trackingId) {
        return true;
    }
}
