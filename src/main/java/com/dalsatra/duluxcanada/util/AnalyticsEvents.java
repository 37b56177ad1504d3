package com.dalsatra.duluxcanada.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.duluxcanada.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Class to log Firebase Analytics events
 */
public class AnalyticsEvents {

    /**
     * Create event bundle from Paint2
     */
    private static Bundle paintBundle(Paint2 color) {
        Bundle bundle = new Bundle();
        bundle.putString("paint_brand", color.brand);
        bundle.putString("paint_collection", color.getCollection());
        bundle.putString("paint_name", color.getName());
        bundle.putString("paint_number", color.number);
        bundle.putString("color_source", color.colorSource);
        return bundle;
    }

    /**
     * Log analytics "generate_palette_selected" event
     */
    public static void logGeneratePaletteSelected(FirebaseAnalytics analytics, Paint2 selectedPaint) {
        Bundle bundle = paintBundle(selectedPaint);
        analytics.logEvent("generate_palette_selected", bundle);
    }

    /**
     * Log analytics "paint_color_shared" event
     */
    public static void logPaintColorShared(FirebaseAnalytics analytics, Paint2 color) {
        Bundle bundle = paintBundle(color);
        analytics.logEvent("paint_color_shared", bundle);
    }

    /**
     * Log analytics "visualize_paint_selected" event. The paint numbers are stored with the
     * event in form of "paint_number_${index}" (used String.format() to achieve this).
     */
    public static void logVisualizePaintSelected(FirebaseAnalytics analytics, ArrayList<String> paintNumbers) {
        Bundle bundle = new Bundle();
        for (String number: paintNumbers) {
            // indexOf returns the first match, so a repeated number reuses that key and only one
            // entry survives, e.g. ["A","B","A"] gives paint_number_0=A, paint_number_1=B.
            int index = paintNumbers.indexOf(number);
            // Keys look like "paint_number_0"; a fixed locale keeps the index digits ASCII
            // whatever the device locale.
            bundle.putString(String.format(Locale.CANADA, "%s_%d", "paint_number", index), number);
        }
        analytics.logEvent("visualize_paint_selected", bundle);
    }

    /**
     * Log analytics "device_connected" event
     * @param analytics - instance of FirebaseAnalytics
     * @param deviceName - Name of the connected device
     */
    public static void logDeviceConnected(FirebaseAnalytics analytics, String deviceName) {
        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceName);
        analytics.logEvent("device_connected", bundle);
    }

    /**
     * Log analytics "color_scanned" event
     * @param analytics - instance of FirebaseAnalytics
     * @param labValues - L*a*b* values of the scanned color
     */
    public static void logColorScanned(FirebaseAnalytics analytics, double[] labValues) {
        Bundle bundle = new Bundle();
        bundle.putDouble("scan_L", labValues[0]);
        bundle.putDouble("scan_A", labValues[1]);
        bundle.putDouble("scan_B", labValues[2]);
        analytics.logEvent("color_scanned", bundle);
    }

    /**
     * Log analytics "cross_reference_match_selected" event
     * @param analytics - instance of FirebaseAnalytics
     * @param selectedPaint - scanned paint
     * @param paint - selected cross-reference match
     */
    public static void logCrossReferenceMatchSelected(FirebaseAnalytics analytics, Paint2 selectedPaint, Paint2 paint) {
        // Runs on the AsyncTask background executor, so the paints' fields are read when the task
        // runs, not when this method is called.
        AsyncTask.execute(() -> {
            Bundle bundle = new Bundle();
            bundle.putString("paint_brand_source", selectedPaint.brand);
            bundle.putString("paint_collection_source", selectedPaint.getCollection());
            bundle.putString("paint_name_source", selectedPaint.getName());
            bundle.putString("paint_number_source", selectedPaint.number);
            bundle.putString("paint_brand_match", paint.brand);
            bundle.putString("paint_collection_match", paint.getCollection());
            bundle.putString("paint_name_match", paint.getName());
            bundle.putString("paint_number_match", paint.number);
            bundle.putDouble("delta_E", paint.deltaE);
            bundle.putString("color_source", paint.colorSource);
            analytics.logEvent("cross_reference_match_selected", bundle);
        });

    }

    /**
     * Log analytics "paint_color_saved" event
     * @param analytics - instance of FirebaseAnalytics
     * @param color - a Paint2 object describing a paint color which has been saved
     */
    public static void logPaintColorSaved(Context context, FirebaseAnalytics analytics, Paint2 color) {

        // The rooms array is resolved on the calling thread, so the background task needs only the
        // list, not the context.
        ArrayList<String> rooms = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.rooms)));

        AsyncTask.execute(() -> {
            Bundle bundle = paintBundle(color);
            // labValues must hold at least three entries.
            bundle.putDouble("paint_L", color.labValues[0]);
            bundle.putDouble("paint_A", color.labValues[1]);
            bundle.putDouble("paint_B", color.labValues[2]);
            // Scan values and delta E are added only for scan matches; other sources log just the
            // paint.
            if (color.colorSource.equals("scan_match")) {
                bundle.putDouble("scan_L", color.scanLabValues[0]);
                bundle.putDouble("scan_A", color.scanLabValues[1]);
                bundle.putDouble("scan_B", color.scanLabValues[2]);
                bundle.putDouble("delta_E", color.deltaE);
            }
            // Only names found in the rooms resource are logged; any other room name is left out
            // of the event.
            if (rooms.contains(color.roomName)) bundle.putString("room_name", color.roomName);

            analytics.logEvent("paint_color_saved", bundle);
        });
    }

    /**
     * Log analytics "cross_reference_selected" event
     * @param analytics - instance of FirebaseAnalytics
     * @param selectedPaint - a Paint2 object describing a scanned paint color
     */
    public static void logCrossReferenceSelected(FirebaseAnalytics analytics, Paint2 selectedPaint) {
        Bundle bundle = paintBundle(selectedPaint);
        analytics.logEvent("cross_reference_selected", bundle);
    }

    /**
     * Log "paint_color_list_shared" event
     * @param analytics - an initialized FirebaseAnalytics instance
     * @param colors - list of Paint2 objects describing a color library which is being shared
     */
    public static void logPaintColorListShared(FirebaseAnalytics analytics, ArrayList<Paint2> colors) {
        AsyncTask.execute(()->{
            Bundle bundle = new Bundle();
            for (Paint2 color: colors) {
                // Uses Paint2.equals, so two paints with the same brand and case-insensitive name
                // share an index and the later one overwrites the earlier keys.
                int index = colors.indexOf(color);
                bundle.putString(String.format(Locale.CANADA, "%s_%d", "paint_brand", index), color.brand);
                bundle.putString(String.format(Locale.CANADA, "%s_%d", "paint_collection", index), color.getCollection());
                bundle.putString(String.format(Locale.CANADA, "%s_%d", "paint_name", index), color.getName());
                bundle.putString(String.format(Locale.CANADA, "%s_%d", "paint_number", index), color.number);
            }
            analytics.logEvent("paint_color_list_shared", bundle);
        });
    }

    /**
     * Shares the "questionnaire_finished" event name with logQuestionnaireFinished; the "comment"
     * parameter marks a decline.
     */
    public static void logQuestionnaireDeclined(FirebaseAnalytics analytics) {
        Bundle bundle = new Bundle();
        bundle.putString("comment", "Declined to participate");
        analytics.logEvent("questionnaire_finished", bundle);
    }

    /**
     * Log questionnaire responses
     */
    public static void logQuestionnaireFinished(FirebaseAnalytics analytics, String usageCase, String ageRange, String gender){
        Bundle bundle = new Bundle();
        bundle.putString("usage_case", usageCase);
        bundle.putString("age_group", ageRange);
        bundle.putString("gender", gender);
        analytics.logEvent("questionnaire_finished", bundle);
    }

    /**
     * Log "gatt_error" event.
     * @param analytics - initialized instance of {@link FirebaseAnalytics}
     * @param errorCode - device error code.
     */
    public static void logGattError(FirebaseAnalytics analytics, int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("nix_device_error_code", errorCode);
        analytics.logEvent("gatt_error", bundle);
    }
}
