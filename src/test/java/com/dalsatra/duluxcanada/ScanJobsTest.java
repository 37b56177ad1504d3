/*
 * Exercises the scan tab against the sensor library and Robolectric's Bluetooth shadow: connecting
 * by LE search or by a saved address, connection errors and timeouts, and scanning a sample to its
 * nearest library colour. A test picks the measured sample by setting the system property
 * NixDevice.SAMPLE_PROPERTY before tapping Scan, and clearSample removes it afterwards. Timing is
 * driven by idling the main looper for set durations, so the assertions pin when the search picks
 * a sensor or gives up. Later tests cover telemetry log lines, the feedback prompt and a brand
 * chosen for matching.
 */
package com.dalsatra.duluxcanada;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalsatra.duluxcanada.ui.PaintBrandBrowserFragment;
import com.dalsatra.duluxcanada.ui.ScanFragment;
import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.zenvetra.dalsatra_lib.NixDevice;
import com.zenvetra.dalsatra_lib.NixDeviceCallback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanJobsTest extends JobScreens {
    private static final String SENSOR = "AA:BB:CC:DD:EE:01";
    /**
     * Coral Bloom's library figure, converted the way the import stores it, so scanning it gives
     * an exact match.
     */
    private static final double[] CORAL_BLOOM = libraryLab(66, 31.72, 14.79);

    @After
    public void clearSample() {
        // System properties live for the whole JVM, so a sample left set here would be read by the
        // next test's scans.
        System.clearProperty(NixDevice.SAMPLE_PROPERTY);
    }

    @Test
    public void connectFindsTheNearSensorShowsBatteryAndDeviceInfo() {
        startMain();
        ScanFragment scan = scan();
        ShadowBluetoothAdapter radio = radio();
        click(scanView(R.id.bottom_button));
        View dialog = connectDialog();
        // Tapping Connect with no saved address starts exactly one LE scan.
        assertEquals(1, radio.getLeScanCallbacks().size());

        // a far sensor and the near one answer; the choice waits for the first ticks
        answer(radio, "AA:BB:CC:DD:EE:09", -80);
        answer(radio, SENSOR, -45);
        // Five seconds in, the search hasn't chosen yet and the drawer's device section stays
        // hidden. By eight seconds it has connected to the stronger signal, -45 against -80.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ScanFragment.ScanState.disconnected, scan.scanState);
        assertFalse(activity.navigationView.getMenu().findItem(R.id.device_info_section).isVisible());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ScanFragment.ScanState.connected, scan.scanState);
        // Once connected, the battery level shows both in the dialog and as a drawer item, and the
        // bottom button turns to Scan.
        assertEquals(context().getString(R.string.device_connected), text(dialog, R.id.progress_label));
        assertEquals("Battery: 85%", text(dialog, R.id.device_battery_label));
        assertEquals("Scan", scanText(R.id.bottom_button));
        assertTrue(activity.navigationView.getMenu().findItem(R.id.device_info_section).isVisible());
        assertEquals("Battery: 85%", activity.navigationView.getMenu().findItem(R.id.nav_battery).getTitle().toString());

        // The device-id drawer item opens a dialog listing the sensor's address, firmware and
        // hardware.
        drawer(R.id.nav_device_id);
        View info = latestDialog().findViewById(android.R.id.content);
        assertEquals(SENSOR, text(info, R.id.device_name_label));
        assertEquals("1.0.0", text(info, R.id.device_firmware_label));
        assertEquals("Stand-in sensor", text(info, R.id.device_hardware_label));
    }

    @Test
    public void connectErrorsTwoNearSensorsBluetoothOffAndLinkDroppedWhileConnecting() {
        startMain();
        ScanFragment scan = scan();
        ShadowBluetoothAdapter radio = radio();
        click(scanView(R.id.bottom_button));
        View dialog = connectDialog();
        answer(radio, SENSOR, -45);
        // With answers at -45 and -50, the search reports several sensors after eight seconds
        // rather than choosing one, and stays disconnected.
        answer(radio, "AA:BB:CC:DD:EE:02", -50);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(context().getString(R.string.device_search_multiple, "phone"), text(dialog, R.id.connection_error));
        assertEquals(ScanFragment.ScanState.disconnected, scan.scanState);
        // Dismisses the error dialog before the next tap.
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));

        // Bluetooth off: the dialog closes with a toast
        radio.setEnabled(false);
        click(scanView(R.id.bottom_button));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("connect_dialog"));
        assertEquals(context().getString(R.string.bluetooth_state_error), ShadowToast.getTextOfLatestToast());

        // A saved sensor with the radio off: the link drops while connecting and the dialog shows the timeout
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("device_address", SENSOR).commit();
        // With the radio still off but an address saved, the tap opens the connect dialog instead
        // of a toast. The attempt ends in the connect timeout, with the button back at Connect.
        click(scanView(R.id.bottom_button));
        assertEquals(context().getString(R.string.device_connect_timeout), text(connectDialog(), R.id.connection_error));
        assertEquals(ScanFragment.ScanState.disconnected, scan.scanState);
        assertEquals("Connect", scanText(R.id.bottom_button));
    }

    @Test
    public void connectSearchOutlastsLeavingTheAppAndTurningThePhone() {
        startMain();
        radio();
        click(scanView(R.id.bottom_button));
        // The error stays hidden 35 seconds after the tap, across the pause and resume. It is
        // shown with the search timeout text by 41 seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        View error = connectDialog().findViewById(R.id.connection_error);
        assertEquals(View.GONE, error.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(context().getString(R.string.device_search_timeout), ((TextView) error).getText().toString());

        // the phone turned with the dialog open: the rebuilt scan screen offers Connect again
        rotate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("connect_dialog"));
        assertEquals("Connect", scanText(R.id.bottom_button));
    }

    @Test
    public void scanShowsTheClosestLibraryColourAndHowWellItMatches() {
        startMain();
        connectSaved();
        // Scanning the same Lab as the stored Coral Bloom finds that colour as the nearest, with a
        // great match.
        scanSample(CORAL_BLOOM);
        assertEquals("Coral Bloom", scanText(R.id.color_name_label));
        assertEquals("DLX1003-3", scanText(R.id.color_id_label));
        assertEquals(context().getString(R.string.title_great_match), scanText(R.id.match_title));

        // Four L* units darker still finds Coral Bloom, but only as a good match.
        scanSample(libraryLab(62, 31.72, 14.79));
        assertEquals("Coral Bloom", scanText(R.id.color_name_label));
        assertEquals(context().getString(R.string.title_good_match), scanText(R.id.match_title));

        // A sample well away from the stored colours drops to the poor band.
        scanSample(libraryLab(57, 40, 30));
        assertEquals(context().getString(R.string.title_poor_match), scanText(R.id.match_title));

        // Clearing the sample before tapping Scan leaves the screen showing the light hint in its
        // visible info container.
        System.clearProperty(NixDevice.SAMPLE_PROPERTY);
        click(scanView(R.id.bottom_button));
        assertTrue(scanText(R.id.info_hint).startsWith(context().getString(R.string.light_hint)));
        assertTrue(scanView(R.id.info_container).isShown());
    }

    @Test
    public void aScanAnsweredWithNoMeasurementEndsAsATimedOutScan() {
        startMain();
        connectSaved();
        ScanFragment scan = scan();
        // Keeps the screen's own callback, then swaps in a device whose proxy callback returns
        // null for every call. The sensor's answer is thereby dropped, and the test delivers the
        // result itself.
        NixDeviceCallback screen = ReflectionHelpers.getField(scan, "deviceCallback");
        // the sensor's own answer goes nowhere: the screen gets an empty measurement list instead
        scan.device = new NixDevice(context(), SENSOR, (NixDeviceCallback) Proxy.newProxyInstance(
                NixDeviceCallback.class.getClassLoader(), new Class<?>[]{NixDeviceCallback.class}, (proxy, method, args) -> null));
        click(scanView(R.id.bottom_button));
        Dialog progress = latestDialog();
        assertTrue(progress.isShowing());
        // After an empty measurement list and ten seconds, the scan ends as a timeout: the
        // progress dialog closes, the state stays connected and the Scan button is back.
        screen.onScanResult(new ArrayList<>());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ScanFragment.ScanState.connected, scan.scanState);
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, scanView(R.id.bottom_button).getVisibility());
        assertEquals(context().getString(R.string.error_scan_timeout, context().getString(R.string.scan_hint,
                context().getString(R.string.action_scan))), scanText(R.id.info_hint));
    }

    @Test
    public void connectAndScanSendTheSensorLibrarysTelemetry() {
        startMain();
        // Clears the log so that only this test's Tracker lines are counted.
        ShadowLog.clear();
        connectSaved();
        // The scan event carries the sample's figures rounded to two decimals: 52.1234 becomes
        // 52.12 and -3.5 becomes -3.50.
        System.setProperty(NixDevice.SAMPLE_PROPERTY, "52.1234,-3.5,10");
        click(scanView(R.id.bottom_button));

        NixDevice sensor = scan().device;
        String name = sensor.getName();
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
            hits.add(item.msg);
        // Exactly two hits: one for connecting, then one for the scan, each with the device name
        // in its event label.
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("&ec=device_connected"));
        assertTrue(hits.get(0), hits.get(0).contains("&el=" + name + ",Stand-in sensor,1.0.0"));
        assertTrue(hits.get(1), hits.get(1).contains("&ec=color_scanned"));
        assertTrue(hits.get(1), hits.get(1).contains("&el=52.12,-3.50,10.00,0000," + name));
    }

    @Test
    public void feedbackAfterTheThirtyFirstScanLeadsToRatingEmailAndCall() {
        startMain();
        connectSaved();
        // feedbackAfterScan makes this the 31st scan. Positive, then positive again, leads to the
        // rating link for this app's id.
        click(feedbackAfterScan().getButton(DialogInterface.BUTTON_POSITIVE));
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent rate = startedIntent();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dalsatra.duluxcanada", rate.getDataString());
        // Another scan after the prompt was answered doesn't ask again, so one feedback dialog has
        // been shown in all.
        scanSample(CORAL_BLOOM);
        assertEquals("asked once", 1, feedbackPrompts());

        // Declining the first question and accepting the second opens an email chooser.
        click(feedbackAfterScan().getButton(DialogInterface.BUTTON_NEGATIVE));
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("mailto:feedback@colorvendor.example", chosen().getDataString());

        // Declining both questions opens a chooser wrapping a dial intent.
        click(feedbackAfterScan().getButton(DialogInterface.BUTTON_NEGATIVE));
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent call = chosen();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:1-555-010-0199", call.getDataString());
    }

    @Test
    public void aBrandPickedFromTheScanMenuBecomesTheMatchList() {
        startMain();
        connectSaved();
        // The scan menu's library item opens the brand list. The wanted row is found by matching
        // its item, so the brands' order doesn't matter.
        tapMenu(R.id.scan_action_library_select);
        ListView brands = ((PaintBrandBrowserFragment) current()).getView().findViewById(R.id.brand_list);
        int maple = 0;
        while (!"Maple Coatings".equals(brands.getItemAtPosition(maple)))
            maple++;
        tapRow(brands, maple);
        assertTrue(current() instanceof ScanFragment);

        // a Northwind blue now matches the nearest Maple Coatings colour
        scanSample(libraryLab(57, -8.28, -30.91));
        // With the older brand chosen, the nearest match comes from its colours: MP-103, Bay Blue.
        assertEquals("MP-103", scanText(R.id.color_id_label));
        assertEquals("Bay Blue", scanText(R.id.color_name_label));

        // back from another app, the pick still holds
        controller.pause().resume();
        // After a pause and resume, the shown match is still MP-103.
        shadowOf(getMainLooper()).idle();
        assertEquals("MP-103", scanText(R.id.color_id_label));
    }

    /**
     * Connects through a saved address, so no LE search or waiting is needed. The assertion right
     * after the click shows the connection completes within the tap.
     */
    private void connectSaved() {
        radio();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("device_address", SENSOR).commit();
        click(scanView(R.id.bottom_button));
        assertEquals(ScanFragment.ScanState.connected, scan().scanState);
    }

    /** Sets the sensor's sample to a library colour (D50 Lab, as in the CSV) and taps Scan. */
    private void scanSample(double[] lab) {
        // Locale.US keeps the decimal point a dot whatever the default locale, so it can't clash
        // with the commas between figures.
        System.setProperty(NixDevice.SAMPLE_PROPERTY, String.format(Locale.US, "%f,%f,%f", lab[0], lab[1], lab[2]));
        click(scanView(R.id.bottom_button));
    }

    private static double[] libraryLab(double l, double a, double b) {
        // Applies the same conversion the import uses on library Lab, so the result equals a
        // stored colour's Lab.
        return ColorCodec.convert(new double[]{l, a, b}, ColorCodecKeys.LIBRARY);
    }

    private AlertDialog feedbackAfterScan() {
        // A count of 30 with the prompt flag cleared makes the next scan the 31st, which shows the
        // first feedback question.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("scan_count", 30).putBoolean("feedback_prompt", false).commit();
        scanSample(CORAL_BLOOM);
        AlertDialog feedback = (AlertDialog) latestDialog();
        assertEquals(context().getString(R.string.feedback_message1), ((TextView) feedback.findViewById(android.R.id.message)).getText().toString());
        return feedback;
    }

    private int feedbackPrompts() {
        int count = 0;
        // Counts every dialog shown during the test whose message is the first feedback question,
        // dismissed or not.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && context().getString(R.string.feedback_message1).equals(message.getText().toString()))
                count++;
        }
        return count;
    }

    /** The intent inside the chooser started last. */
    private Intent chosen() {
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the intent it offers in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A sensor at the address answers the connect dialog's LE search with the given signal strength. */
    private static void answer(ShadowBluetoothAdapter radio, String address, int rssi) {
        // Delivers through the single LE callback the connect dialog registered, with an empty
        // scan record.
        radio.getSingleLeScanCallback().onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), rssi, new byte[0]);
    }

    private static ShadowBluetoothAdapter radio() {
        // Turns on the shadow of the default adapter, the one the connect path uses.
        ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
        radio.setEnabled(true);
        return radio;
    }

    private ScanFragment scan() {
        // Searches all fragments because the scan screen need not be the one on top, and returns
        // null if none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof ScanFragment)
                return (ScanFragment) fragment;
        return null;
    }

    private View scanView(int id) {
        return scan().getView().findViewById(id);
    }

    private View connectDialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connect_dialog");
        // Reaches the dialog's root view through its error label, so the progress and battery
        // labels can be read from it.
        return fragment.getDialog().findViewById(R.id.connection_error).getRootView();
    }

    private String scanText(int id) {
        return text(scan().getView(), id);
    }
}
