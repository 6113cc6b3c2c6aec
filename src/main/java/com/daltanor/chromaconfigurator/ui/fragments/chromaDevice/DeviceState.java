/*
 * Wraps a device with a status fixed at construction: 2 when removed, 0 for a null device,
 * otherwise 1.
 */
package com.daltanor.chromaconfigurator.ui.fragments.chromaDevice;

import com.daltanor.chromaconfigurator.devices.ChromaDevice;

public class DeviceState<D extends ChromaDevice> {

    private D device;
    private int status;

    public DeviceState(D device, boolean removed) {
        this.device = device;
        // Removal is checked first, so it wins over a null device.
        if (removed) {
            this.status = 2;
        } else if (device == null) {
            this.status = 0;
        } else {
            this.status = 1;
        }
    }

    public D getDevice() {
        return device;
    }

    public boolean isRemoved() {
        return status == 2;
    }

}
