/*
 * Stand-in for the sensor maker's NixDevice, the Bluetooth LE colour sensor connection. A device
 * is not rebuilt: this stand-in connects at once and reads the sample under the sensor from the
 * system property "dalsatra.sample" ("L,a,b"); with Bluetooth off the link drops while
 * connecting. It has no lock, key or licence logic and never
 * reports onApiCheckFailed.
 */
package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class NixDevice implements SensorDevice {
    // System property holding the sample under the sensor as "L,a,b", e.g. "52.1,-3.5,10.0"
    public static final String SAMPLE_PROPERTY = "dalsatra.sample";
    // Status code of a good reading
    private static final int CODE_OK = 0;
    private static final int ERROR_AMBIENT_LIGHT = 2;

    private final Context context;
    private final String address;
    private final String name;
    private final NixDeviceCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Tracker tracker;

    public NixDevice(Context context, String address, NixDeviceCallback callback) {
        this(context, address, null, callback);
    }

    public NixDevice(Context context, BluetoothDevice device, NixDeviceCallback callback) {
        this(context, device.getAddress(), nameOf(device), callback);
    }

    private NixDevice(Context context, String address, String name, NixDeviceCallback callback) {
        this.context = context;
        this.address = address;
        this.name = name != null && !name.isEmpty() ? name : "Sensor " + address.substring(Math.max(0, address.length() - 5));
        this.callback = callback;
        this.tracker = new Tracker(context.getString(LibStrings.version));

        // Reported after construction, so the caller has stored the device by then
        handler.post(callback::onConnecting);
        // The link needs the radio: with Bluetooth off the attempt drops while connecting
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.post(callback::onDisconnected);
            return;
        }
        handler.post(() -> {
            AnalyticsEvents.sendDeviceConnected(context, tracker, this);
            callback.onConnected();
        });
        handler.post(callback::onBatteryUpdated);
    }

    private static String nameOf(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            // No Bluetooth connect permission: fall back to the address-based name
            return null;
        }
    }

    public void disconnect() {
        handler.post(callback::onDisconnected);
    }

    /**
     * Measures the sample set in "dalsatra.sample"; with none set, reports the ambient-light
     * error. A malformed sample throws IllegalStateException here. The stand-in ignores both
     * arguments.
     */
    public void scan(int scanType, boolean flag) {
        final double[] sample = readSample();
        handler.post(callback::onScanStarted);
        handler.post(() -> {
            if (sample == null) {
                callback.onScanError(ERROR_AMBIENT_LIGHT, "Too much ambient light");
                return;
            }
            ColorMeasurement measurement = new ColorMeasurement(sample, CODE_OK);
            AnalyticsEvents.sendColorScanned(context, tracker, measurement, this);
            ArrayList<ColorMeasurement> results = new ArrayList<>();
            results.add(measurement);
            callback.onScanResult(results);
        });
    }

    // The sample under the sensor, or null when none is set
    private static double[] readSample() {
        String value = System.getProperty(SAMPLE_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            throw new IllegalStateException(SAMPLE_PROPERTY + " must be \"L,a,b\": " + value);
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[2].trim())};
        } catch (NumberFormatException e) {
            throw new IllegalStateException(SAMPLE_PROPERTY + " must be \"L,a,b\": " + value, e);
        }
    }

    public int getBatteryLevel() {
        return 85;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getModel() {
        return "Stand-in sensor";
    }

    @Override
    public String getFirmwareVersion() {
        return "1.0.0";
    }

    public String getSerialNumber() {
        return "STANDIN-0001";
    }

    // The stand-in identifies a device by its address
    public String getDeviceId() {
        return address;
    }
}
