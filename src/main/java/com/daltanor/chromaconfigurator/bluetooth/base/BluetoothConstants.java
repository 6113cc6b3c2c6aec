/*
 * Holds shared BLE settings: the location permission list, name-based scan filters built from
 * deviceNames in a static block, and a factory for low-latency scan settings.
 */
package com.daltanor.chromaconfigurator.bluetooth.base;

import android.Manifest;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

public class BluetoothConstants {

    public static final String[] requiredPermissions = new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String[] deviceNames = new String[]{"Razer Wireless Charger"};
    public static final ScanFilter[] scanFilters = new ScanFilter[deviceNames.length];

    static {
        // Builds one filter per name, at the same index as in deviceNames.
        for (int i = 0; i < scanFilters.length; i++) {
            scanFilters[i] = new ScanFilter.Builder()
                .setDeviceName(deviceNames[i])
                .build();
        }
    }

    public static ScanSettings createScanSettings() {
        // Each call builds new settings; reports arrive with no batching delay and for every
        // matching advertisement.
        return new ScanSettings.Builder()
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setReportDelay(0L)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
    }
}
