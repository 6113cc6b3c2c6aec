/*
 * Wraps a stored Device record as the base for concrete devices and exposes its type and id.
 * Subclasses supply effect lookup, reset, and how a new record or an updated effect is applied.
 */
package com.daltanor.chromaconfigurator.devices;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;

public abstract class ChromaDevice {
    private Device dbDevice;

    public ChromaDevice(Device dbDevice) {
        this.dbDevice = dbDevice;
    }

    public Device getDbDevice() {
        return dbDevice;
    }

    public int getDeviceType() {
        return dbDevice.deviceType;
    }

    public long getDeviceId() {
        return dbDevice.deviceId;
    }

    abstract public Effect getEffect(int effectId);

    abstract public void reset();

    /**
     * Final, so the stored record is always replaced before the subclass's applyDbDevice sees the
     * new one.
     */
    public final void setDbDevice(Device newDBDevice){
        dbDevice = newDBDevice;
        applyDbDevice(newDBDevice);
    }

    protected abstract void applyDbDevice(Device newDBDevice);

    public void updateEffect(Effect updatedEffect) {
        applyDbEffect(updatedEffect);
    }

    protected abstract void applyDbEffect(Effect updatedEffect);


    @Override
    public String toString() {
        return "ChromaDevice{" +
                "mDbDevice=" + dbDevice +
                '}';
    }
}
