/*
 * Creates charger devices from database rows and supplies default device settings and default
 * effects for scopes 0 and 1. Controllers are kept in a static map keyed by device id, so every
 * AudreyDevice built for the same id shares one AudreyDeviceApi, and with it the sequence counter,
 * the command timer and the per-profile effect cache. Each device gets the effects stored under
 * scopes 0 and 1 in the map it is given.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import android.content.Context;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.devices.EffectRegistry;

import java.util.HashMap;
import java.util.Map;

public class AudreyDeviceFactory extends DeviceLoader<AudreyDevice> {
    /**
     * One controller per device id, kept for the life of the process.
     */
    private static final Map<Long, AudreyDeviceApi> deviceCache = new HashMap<>();

    @Override
    public AudreyDevice buildDevice(Device dbDevice, Map<Integer, Effect> effectMap, Context context) {
        return createDevice(dbDevice, effectMap, context);
    }

    @Override
    protected void initEffects(EffectRegistry registry) {
        // Scopes 0 and 1 are the two that AudreyDevice reads through getEffect and accepts in
        // applyDbEffect.
        registry.registerFactory(0, AudreyDeviceFactory::createMainEffect);
        registry.registerFactory(1, AudreyDeviceFactory::createSecondaryEffect);
    }

    public AudreyDevice createDevice(Device dbDevice, Map<Integer, Effect> effectMap, Context context) {
        AudreyDeviceApi audrey;
        // one connection per device id is shared between device instances
        synchronized (deviceCache) {
            audrey = deviceCache.get(dbDevice.deviceId);
            if (audrey == null) {
                audrey = new AudreyDeviceApiImpl(context, dbDevice.macAddress);
                deviceCache.put(dbDevice.deviceId, audrey);
            }
        }

        // A scope missing from effectMap leaves a null effect in that slot.
        return new AudreyDevice(audrey,
                dbDevice,
                effectMap.get(0),
                effectMap.get(1));
    }

    @Override
    public Device readDbDevice() {
        Device audreyDevice = new Device();

        audreyDevice.deviceModel = "WIRELESS CHARGER";
        audreyDevice.deviceType = 1;
        audreyDevice.deviceName = "Acme Wireless Charger";
        audreyDevice.statusLightsEnabled = true;
        // With these defaults AudreyDevice.applyDbDevice calls setTiming(900, 900) and turns the
        // status lights on; the charged-timeout fields are not read there.
        audreyDevice.chargingTimeoutSeconds = 900L;
        audreyDevice.chargedTimeoutSeconds = 900L;
        audreyDevice.standbyTimeoutSeconds = 900L;
        audreyDevice.chargingTimeoutEnabled = true;
        audreyDevice.chargedTimeoutEnabled = true;
        audreyDevice.standbyTimeoutEnabled = true;

        return audreyDevice;
    }

    public static Effect createMainEffect() {
        Effect mainEffect = new Effect();

        // The main effect defaults to effect 4 with direction 3, while the secondary below uses
        // effect 3 and sets no direction.
        mainEffect.scope = 0;
        mainEffect.brightness = 187;
        mainEffect.effect = 4;
        mainEffect.direction = 3;
        mainEffect.enabled = true;
        mainEffect.primaryColor = 0xff00;
        mainEffect.secondaryColorMuted = true;

        return mainEffect;
    }

    private static Effect createSecondaryEffect() {
        Effect secondaryEffect = new Effect();

        secondaryEffect.scope = 1;
        secondaryEffect.brightness = 187;
        secondaryEffect.effect = 3;
        secondaryEffect.enabled = true;
        secondaryEffect.primaryColor = 0xff00;
        secondaryEffect.secondaryColorMuted = true;

        return secondaryEffect;
    }

}
