/*
 * Holds the main effect (scope 0) and the notification effect (scope 2) of one device and decides
 * which, if either, the ThsEffectController runs. reset makes that decision. It runs on each
 * Settings change, through the listener registered in the constructor, and after each database
 * update of the device or an effect. The notification effect is checked first. When neither effect
 * qualifies, all effects are stopped. Whether an effect qualifies depends on its enabled flag, the
 * screen state from PowerManager, the camera and notification flags in Settings, and the device
 * battery mode.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import android.os.PowerManager;

import timber.log.Timber;
import com.daltanor.chromaconfigurator.config.Settings;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.ths.ThsEffectController;

public class Cheryl2Device extends ChromaDevice {


    private final ThsEffectController effectRenderer;


    private final Settings settings;
    private final PowerManager powerManager;


    /**
     * Replaced by applyDbEffect when an updated effect of the matching scope arrives; reset always
     * reads the current values.
     */
    private Effect mainEffect;
    private Effect secondaryEffect;


    /**
     * Kept in a field so the same instance is registered. It ignores which key changed and reruns
     * reset.
     */
    private Settings.Listener stateListener;

    public Cheryl2Device(Device device, ThsEffectController effectRenderer, Settings settings, PowerManager powerManager, Effect mainEffect, Effect secondaryEffect) {
        super(device);
        this.stateListener = s -> onStateChanged(s);
        this.effectRenderer = effectRenderer;
        this.settings = settings;
        this.powerManager = powerManager;
        this.mainEffect = mainEffect;
        this.secondaryEffect = secondaryEffect;
        // Registered during construction, so Settings changes call reset from this point on.
        registerStateListener();
    }

    private void registerStateListener() {
        settings.addListener(stateListener);
    }

    private void onStateChanged(String key) {
        reset();
    }

    /**
     * The battery mode that shouldRunEffect checks.
     */
    public int getBatteryMode() {
        return this.getDbDevice().batteryMode;

    }

    public Effect getMainEffect() {
        return this.mainEffect;
    }

    public Effect getSecondaryEffect() {
        return this.secondaryEffect;
    }

    /**
     * Scope 0 plays the custom program from Settings when one is set, or else the effect itself,
     * passing the device battery mode in both cases. Scope 2 shows a pulse in the primary color.
     * Scope 1 only logs, and other scopes do nothing.
     */
    private void applyEffect(Device device, Effect effect) {
        switch (effect.scope) {
            case 0:
                String[] customProgram = settings.getCustomProgram();
                if (customProgram != null) {
                    effectRenderer.applyProgram(customProgram, effect, device.batteryMode, false);
                } else {
                    effectRenderer.applyEffect(effect, device.batteryMode, false);
                }
                break;
            case 1:
                Timber.w("Unsupported ths scope");
                break;
            case 2:
                effectRenderer.applyNotificationPulse(effect.primaryColor);
                break;
        }
    }

    private boolean shouldRunEffect(Effect effect) {
        // Runs only when enabled, when isCameraOff() or the screen is off, and when the mode is
        // 2, or the mode is 1 with the screen on. Mode 0 never runs. Example: mode 1 with the
        // screen off gives false.
        return  effect.enabled && (isCameraOff() || isScreenOff()) && (getBatteryMode() == 1 && !isScreenOff() || getBatteryMode() == 2);
    }

    private boolean shouldRunNotificationEffect(Effect effect) {
        // Since the screen must be off, the camera check always passes. This reduces to:
        // enabled, isNotificationActive() true, and the screen off.
        return effect.enabled && isNotificationActive() && (isCameraOff() || isScreenOff()) && isScreenOff();
    }

    private boolean isScreenOff() {
        return !powerManager.isInteractive();
    }

    private boolean isCameraOff() {
        return !settings.isCameraStatus();
    }

    private boolean isNotificationActive() {
        return settings.isNotificationActive();
    }

    /**
     * Returns null, after logging a warning, for any scope other than 0 or 2.
     */
    @Override
    public Effect getEffect(int scope) {
        switch (scope) {
            case 0:
                return mainEffect;
            case 2:
                return secondaryEffect;
        }
        Timber.w("No effect for scope: %d", scope);
        return null;
    }

    // The secondary effect takes priority over the main effect
    @Override
    public void reset() {
        if (shouldRunNotificationEffect(secondaryEffect)) {
            applyEffect(this.getDbDevice(), secondaryEffect);
        } else if (shouldRunEffect(mainEffect)) {
            applyEffect(this.getDbDevice(), mainEffect);
        } else {
            effectRenderer.stopEffects();
        }
    }

    @Override
    protected void applyDbDevice(Device deviceSettings) {
        this.reset();
    }

    @Override
    protected void applyDbEffect(Effect effect) {
        // Unknown scopes are logged and return without calling reset, so the running effect is
        // left as it is.
        switch (effect.scope) {
            case 0:
                mainEffect = effect;
                break;
            case 2:
                secondaryEffect = effect;
                break;
            default:
                Timber.v("onEffectUpdated: Not implemented");
                return;
        }
        this.reset();
    }
}
