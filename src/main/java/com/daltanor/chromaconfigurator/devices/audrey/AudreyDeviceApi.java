package com.daltanor.chromaconfigurator.devices.audrey;

import io.reactivex.b_2;

import com.daltanor.chromaconfigurator.bluetooth.razer.RazerBluetoothConnection;

public interface AudreyDeviceApi extends RazerBluetoothConnection {
    /**
     * Both values are timeouts in seconds. A disabled timeout is passed as 0.
     */
    b_2 setTiming(long standbySeconds, long chargingCompleteSeconds);
    b_2 setPowerState(boolean on);
    void setBluetoothEnabled(boolean enable);

    void connect();
}
