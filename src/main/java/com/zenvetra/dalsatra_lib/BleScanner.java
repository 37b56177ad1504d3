package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Bluetooth LE search over the system BluetoothAdapter. Found devices go to the caller's
 * LeScanCallback; the search stops itself after the given timeout.
 */
public class BleScanner {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTask = this::stopScan;
    private BluetoothAdapter adapter;
    private BluetoothAdapter.LeScanCallback callback;
    private boolean scanning;

    public BleScanner(Context context) {
        this.context = context;
    }

    /**
     * Starts a search for timeoutMs. Does nothing when there is no adapter, Bluetooth is off or
     * the scan permission is missing; isScanning() then stays false.
     */
    @SuppressWarnings("deprecation")
    public void startScan(BluetoothAdapter.LeScanCallback callback, long timeoutMs) {
        stopScan();
        BluetoothAdapter adapter = getAdapter();
        try {
            if (adapter == null || !adapter.isEnabled() || !adapter.startLeScan(callback)) {
                return;
            }
        } catch (SecurityException e) {
            // Missing Bluetooth permission: the scan could not start
            return;
        }
        this.adapter = adapter;
        this.callback = callback;
        scanning = true;
        handler.postDelayed(stopTask, timeoutMs);
    }

    /** Stops the search, if any, and drops the pending timeout. */
    @SuppressWarnings("deprecation")
    public void stopScan() {
        handler.removeCallbacks(stopTask);
        if (scanning && adapter != null) {
            try {
                adapter.stopLeScan(callback);
            } catch (SecurityException e) {
                // Permission withdrawn while scanning; nothing more to stop
            }
        }
        scanning = false;
        adapter = null;
        callback = null;
    }

    public boolean isScanning() {
        return scanning;
    }

    // The adapter from the BluetoothManager service, falling back to the default adapter
    @SuppressWarnings("deprecation")
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
    }
}
