package com.dalsatra.duluxcanada.util;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders scanned (device, RSSI) pairs strongest signal first: the highest RSSI sorts to entry 0
 * and the runner-up to entry 1.
 */
public class RssiComparator implements Comparator<Pair<BluetoothDevice, Integer>> {

    @Override
    public int compare(Pair<BluetoothDevice, Integer> left, Pair<BluetoothDevice, Integer> right) {
        return Integer.compare(right.second, left.second);
    }
}
