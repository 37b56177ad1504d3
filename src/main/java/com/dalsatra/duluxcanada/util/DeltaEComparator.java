package com.dalsatra.duluxcanada.util;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders scanned (device, RSSI) pairs strongest signal first: the highest RSSI sorts to entry 0
 * and the runner-up to entry 1. A missing RSSI counts as the weakest.
 */
public class DeltaEComparator implements Comparator<Pair<BluetoothDevice, Integer>> {

    @Override
    public int compare(Pair<BluetoothDevice, Integer> left, Pair<BluetoothDevice, Integer> right) {
        return Integer.compare(rssi(right), rssi(left));
    }

    private static int rssi(Pair<BluetoothDevice, Integer> pair) {
        return pair == null || pair.second == null ? Integer.MIN_VALUE : pair.second;
    }
}
