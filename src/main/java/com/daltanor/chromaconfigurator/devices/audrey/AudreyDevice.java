/*
 * Holds a device's two effects, scope 0 as the main and scope 1 as the secondary, and turns
 * database updates into commands on an AudreyDeviceApi controller. Each command is a Completable
 * that is subscribed at once with its errors logged, so callers get no completion signal. An
 * effect update stores the new effect by scope and then resends both effects through reset. A
 * settings update sends the timeouts and the status-light power state.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import com.daltanor.chromaconfigurator.bluetooth.razer.model.AudreyBtEffect;
import com.daltanor.chromaconfigurator.common.Cancellable;
import com.daltanor.chromaconfigurator.common.Dismissable;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;

import timber.log.Timber;

import io.reactivex.Observable;

class AudreyDevice extends ChromaDevice implements Dismissable, Cancellable {
    private AudreyDeviceApi controller;
    private Effect mainEffect;
    private Effect secondaryEffect;

    public AudreyDevice(AudreyDeviceApi controller, Device dbDevice, Effect mainEffect, Effect secondaryEffect) {
        super(dbDevice);
        this.controller = controller;
        this.mainEffect = mainEffect;
        this.secondaryEffect = secondaryEffect;
    }

    @Override
    public void dismiss() {
        controller.release();
    }

    @Override
    public Effect getEffect(int scope) {
        // Scopes other than 0 and 1 yield null.
        switch (scope) {
            case 0:
                return mainEffect;
            case 1:
                return secondaryEffect;
            default:
                return null;
        }
    }

    public Effect getMainEffect() {
        return mainEffect;
    }

    public Effect getSecondaryEffect() {
        return secondaryEffect;
    }

    @Override
    public void reset() {
        // Both effects are resent, each subscribed on its own, so neither send waits for the
        // other.
        controller.sendEffect(AudreyBtEffect.fromSettings(mainEffect))
                .doOnError(Timber::e)
                .subscribe();

        controller.sendEffect(AudreyBtEffect.fromSettings(secondaryEffect))
                .doOnError(Timber::e)
                .subscribe();
    }

    @Override
    protected void applyDbDevice(Device device) {
        boolean chargingTimeoutEnabled = device.chargingTimeoutEnabled;
        long chargingTimeoutSeconds = device.chargingTimeoutSeconds;
        boolean standbyTimeoutEnabled = device.standbyTimeoutEnabled;
        long standbyTimeoutSeconds = device.standbyTimeoutSeconds;

        // A disabled timeout is sent as 0 seconds; for example, enabled standby of 900 with
        // charging disabled becomes setTiming(900, 0).
        controller
                .setTiming(standbyTimeoutEnabled ? standbyTimeoutSeconds : 0L, chargingTimeoutEnabled ? chargingTimeoutSeconds : 0L)
                .doOnError(Timber::e)
                .subscribe();

        controller.setPowerState(device.statusLightsEnabled)
                .doOnError(Timber::e)
                .subscribe();
    }

    @Override
    protected void applyDbEffect(Effect effect) {
        switch (effect.scope) {
            case 0:
                mainEffect = effect;
                break;
            case 1:
                secondaryEffect = effect;
                break;
            // Scopes other than 0 and 1 are logged and ignored, and nothing is resent.
            default:
                Timber.v("onEffectUpdated: Not implemented");
                return;
        }

        // reset resends both effects, not only the one that changed; the controller writes nothing
        // for an effect that matches the last one stored for its profile.
        reset();
    }

    @Override
    public void cancel() {
        // cancel is carried out by sending the controller's reconnect command.
        controller.reconnect()
                .doOnError(Timber::e)
                .subscribe();
    }

    public Observable<Integer> observeState() {
        return controller.getState();
    }

    public void setBluetoothEnabled(boolean enabled) {
        controller.setBluetoothEnabled(enabled);
    }

    public void connect() {
        controller.connect();
    }
}
