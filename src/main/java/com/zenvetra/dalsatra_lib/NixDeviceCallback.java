package com.zenvetra.dalsatra_lib;

import java.util.ArrayList;

/**
 * Events a sensor device reports to the app, delivered on the main thread.
 */
public interface NixDeviceCallback {
    void onScanStarted();

    void onConnecting();

    void onBatteryUpdated();

    void onConnected();

    void onDisconnected();

    void onScanResult(ArrayList<ColorMeasurement> colorMeasurements);

    // errorCode 2 is too much ambient light
    void onScanError(int errorCode, String errorMessage);

    void onApiCheckFailed(String lockString);

    void onGattStatus(int errorStatus, String errorMessage);
}
