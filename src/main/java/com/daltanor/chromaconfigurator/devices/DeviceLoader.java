/*
 * Base for per-type loaders that pair a device record with its effects. The constructor fills the
 * effect registry through the subclass's initEffects, so every later call depends on the
 * registered scopes. fromDeviceType picks a loader by numeric type. createMissingEffects tops up
 * the stored effects, and loadDevice indexes them before buildDevice runs.
 */
package com.daltanor.chromaconfigurator.devices;

import android.content.Context;
import android.util.Pair;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFactory;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2DeviceFactory;

import java.util.List;
import java.util.Map;

import app.logging.AppLog;

public abstract class DeviceLoader<T extends ChromaDevice> {
    protected EffectRegistry effects = new EffectRegistry();

    public DeviceLoader() {
        initEffects(effects);
    }

    public static DeviceLoader<? extends ChromaDevice> fromDeviceType(int deviceType) {
        DeviceLoader<? extends ChromaDevice> devLoader;
        switch (deviceType) {
            case -1:
                // Undefined device type: no loader, nothing logged
                devLoader = null;
                break;
            case 0:
                devLoader = new Cheryl2DeviceFactory();
                break;
            case 1:
                devLoader = new AudreyDeviceFactory();
                break;
            default:
                // Unknown types other than -1 are logged, and callers get null in both cases.
                AppLog.d("fromDeviceType not implemented: %d", deviceType);
                devLoader = null;
                break;
        }
        return devLoader;
    }

    protected abstract void initEffects(EffectRegistry effects);

    protected abstract Device readDbDevice();

    protected abstract T buildDevice(Device dbDevice, Map<Integer, Effect> dbEffects, Context appContext);

    public List<Effect> createMissingEffects(Device dbDevice, List<Effect> dbEffects) {
        return effects.createMissingEffects(dbEffects, dbDevice.deviceId);
    }

    public T loadDevice(Device dbDevice, List<Effect> dbEffects, Context appContext) {
        // indexRequiredEffects throws IllegalArgumentException when a registered scope has no
        // effect, so missing effects must be created first.
        return buildDevice(dbDevice, effects.indexRequiredEffects(dbEffects), appContext);
    }

    /**
     * Reads the device and creates all registered effects for the default device id.
     */
    public Pair<Device, List<Effect>> loadDeviceAndEffects() {
        Device dbDevice = readDbDevice();
        // Null counts as no stored effects, so one new effect is created for each registered
        // scope, each tagged with Device.DEFAULT_ID.
        List<Effect> dbEffects = effects.createMissingEffects(null, Device.DEFAULT_ID);
        return new Pair<>(dbDevice, dbEffects);
    }

}
