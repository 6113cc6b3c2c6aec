/*
 * Builds Cheryl2Device instances and supplies their defaults. These are a device record, a green
 * main effect that starts enabled and a green notification effect that starts disabled.
 * buildDevice takes the effect controller and Settings from the application object, which must be
 * a ChromaApplication or the cast throws. It takes the PowerManager from the context and fails
 * with NullPointerException if that service is absent.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.devices.EffectRegistry;
import com.daltanor.chromaconfigurator.config.Settings;
import com.daltanor.chromaconfigurator.ths.ThsEffectController;

import java.util.Map;
import java.util.Objects;

public class Cheryl2DeviceFactory extends DeviceLoader<Cheryl2Device> {
    @Override
    public Cheryl2Device buildDevice(Device device, Map<Integer, Effect> effects, Context context) {
        ThsEffectController effectRenderer = ((ChromaApplication) context.getApplicationContext()).getThsEffectController();
        Settings settings = ((ChromaApplication) context.getApplicationContext()).getPreferences();
        PowerManager powerManager = Objects.requireNonNull(context.getSystemService(PowerManager.class));

        // Effects are looked up by scope key: 0 for the main effect and 2 for the notification
        // effect.
        return new Cheryl2Device(device, effectRenderer, settings, powerManager, effects.get(0), effects.get(2));
    }

    @Override
    protected void initEffects(EffectRegistry registry) {
        // These scope keys, 0 and 2, are the keys that buildDevice reads.
        registry.registerFactory(0, () -> createMainEffect());
        registry.registerFactory(2, () -> createDisabledEffect());
    }

    @Override
    public Device readDbDevice() {
        Device device = new Device();
        device.deviceModel = "Phone 2";
        device.deviceType = 0;
        device.deviceName = "Razer Phone 2";
        device.batteryMode = 1;

        return device;
    }

    /**
     * Default main effect. It and the notification default differ only in scope and enabled flag.
     */
    private static Effect createMainEffect() {
        Effect effect = new Effect();
        effect.scope = 0;
        effect.brightness = 255;
        effect.effect = 1;
        effect.enabled = true;
        effect.primaryColor = Color.GREEN;
        return effect;
    }

    /**
     * Default notification effect for scope 2. Because it starts disabled,
     * shouldRunNotificationEffect fails and no pulse runs until the user enables it.
     */
    private static Effect createDisabledEffect() {
        Effect notificationEffect = new Effect();
        notificationEffect.scope = 2;
        notificationEffect.brightness = 255;
        notificationEffect.effect = 1;
        notificationEffect.enabled = false;
        notificationEffect.primaryColor = Color.GREEN;
        return notificationEffect;
    }

}
