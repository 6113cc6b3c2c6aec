/*
 * Charger commands added to the shared Bluetooth connection contract: timeouts, status-light
 * power, Bluetooth enabling and connecting.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import io.reactivex.Completable;

import com.daltanor.chromaconfigurator.bluetooth.razer.RazerBluetoothConnection;

public interface AudreyDeviceApi extends RazerBluetoothConnection {
    Completable setTiming(long standbySeconds, long chargingCompleteSeconds);
    Completable setPowerState(boolean on);
    void setBluetoothEnabled(boolean enable);

    void connect();
}
