package com.daltanor.chromaconfigurator.ui.fragments.chromaDevice;

import android.content.Context;

import com.daltanor.chromaconfigurator.common.Cancellable;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.util.chroma.ChromaModes;
import com.daltanor.chromakit2.Chroma;

import io.reactivex.b.c;
import io.reactivex.b_2;
import io.reactivex.d.e;
import io.reactivex.d.f;
import io.reactivex.f_2;
import io.reactivex.i_2;
import io.reactivex.p;
import io.reactivex.u;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one device per instance. The latest loaded device lives in deviceSubject, and every update
 * reads it, changes it in memory and saves it through the repository.
 */
public class DeviceEffectController<D extends ChromaDevice> {

    private DeviceRepository repository;
    private io.reactivex.b.b disposables = new io.reactivex.b.b();

    private io.reactivex.k.a_2<D> deviceSubject = io.reactivex.k.a_2.g();

    /**
     * Guards against starting a second load for the same device. It is cleared only when a load
     * times out.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public DeviceEffectController(DeviceRepository repository) {
        this.repository = repository;
    }

    public <F extends DeviceLoader<D>> void connectDevice(Context context, F loader, long deviceId) {
        startObserving(context, loader, deviceId);
    }

    public void observeDevice(Context context, DeviceLoader<? extends ChromaDevice> loader, long deviceId) {
        startObserving(context, loader, deviceId);
    }

    /**
     * Starts observing the device with the given id, unless it is already initialized.
     * Observing starts over when the device does not arrive in time.
     *
     * @param context Context
     * @param loader Device type to load
     * @param deviceId Id to monitor
     */
    private void startObserving(Context context, DeviceLoader<? extends ChromaDevice> loader, long deviceId) {
        // Returns early when a device is already present. Another id then throws, and the same id
        // is a no-op.
        if (checkInitialized(deviceId)) {
            return;
        }

        a.a.a_2.a("Observing device: %d", deviceId);
        // 800 ms is the wait for the device to arrive. When it runs out, retryOnTimeout restarts
        // observing. Items go to deviceSubject, and completion completes it.
        disposables.a(
                repository.loadDevice(deviceId, loader, context)
                        .a(i_2.b().a(800L, TimeUnit.MILLISECONDS), o -> i_2.c())
                        .a((e<Throwable>) e -> retryOnTimeout(context, loader, deviceId, e))
                        .a(deviceConsumer, errorConsumer, completeAction));
    }

    /**
     * Only a TimeoutException restarts observing; other errors go on to errorConsumer.
     */
    private void retryOnTimeout(Context context, DeviceLoader loader, long deviceId, Throwable e) throws Exception {
        if (e instanceof TimeoutException) {
            a.a.a_2.d("\n\n\n\n\nConcurrency issue has come back!\n\n\n\n\n");
            // Cleared first, so the restart is not treated as already initialized.
            initialized.set(false);
            startObserving(context, loader, deviceId);
        }
    }

    private boolean checkInitialized(long deviceId) {
        // The flag is set on every call. A call made before any device has arrived still returns
        // false, so the load starts again.
        if (initialized.getAndSet(true) && deviceSubject.h() != null) {
            if (deviceSubject.h().getDeviceId() != deviceId) {
                throw new IllegalStateException(String.format("Device already initialized with different deviceId: given=%d, expected=%d", deviceId, deviceSubject.h() == null ? -2L : deviceSubject.h().getDeviceId()));
            }
            a.a.a_2.a("Device already initialized");
            return true;
        }
        return false;
    }

    /*
     * Disposes all running subscriptions.
     */
    public void dispose() {
        disposables.j_();
    }

    /*
     * Stream functions.
     */

    private void emitDevice(ChromaDevice device) {
        ((io.reactivex.k.a_2) deviceSubject).b_(device);
    }

    private void emitComplete() throws Exception {
        deviceSubject.g_();
    }

    public p<D> getDeviceStream() {
        return deviceSubject;
    }

    private final e<ChromaDevice> deviceConsumer = device -> emitDevice(device);
    private final e<? super Throwable> errorConsumer = a.a.a_2::b;
    private final io.reactivex.d.a_2 completeAction = () -> emitComplete();

    /*
     *
     * Public update functions
     *
     */

    /**
     * Get the device in a reactive way.
     */
    public u<D> getDeviceSingle() {
        // The device is read when the result is subscribed to, not when this method is called.
        return u.a(this::currentDevice);
    }

    /**
     * True if the device is active.
     */
    public boolean hasDevice() {
        // True once any device has been emitted, even after the subject completes.
        return deviceSubject.h() != null;
    }

    /**
     * Configure whether the effect is enabled for a given `scope`.
     */
    public void setEffectEnabled(int scope, boolean enabled) {
        runUpdate(device -> enableEffect(scope, enabled, device), "Enable Chroma Effect");
    }

    /**
     * Configure an Effect's properties, given the mode, color and brightness.
     */
    public void updateEffect(int scope, int mode, int color, int brightness) {
        runUpdate(device -> applyEffectParams(scope, mode, color, brightness, device),
                String.format(Locale.getDefault(), "Update Effect scope:%d, effect:%d, color:%d, brightness:%d", scope, mode, color, brightness));
    }

    public void updateEffectColor(int scope, int color) {
        runUpdate(device -> applyEffectColor(scope, color, device),
                String.format(Locale.getDefault(), "Update Effect scope:%d, color:%d", scope, color));
    }

    public void updateEffectFromChroma(Chroma chroma, int scope) {
        runUpdate(device -> applyChromaEffect(scope, chroma, device), "Update Effect from Chroma");
    }

    /**
     * Resets the device itself through ChromaDevice::reset, without touching the repository.
     * Success and failure are only logged.
     */
    public void reapplySettings() {
        c disposable = getDeviceSingle()
                .b((e<ChromaDevice>) ChromaDevice::reset)
                .a(device -> onReapplied(device), e -> onReapplyError(e));
        disposables.a(disposable);
    }

    /**
     * Deletes the stored record by the device's database id. Errors are logged, not rethrown.
     */
    public void removeDevice() {

        c disposable = getDeviceSingle()
                .b((f<ChromaDevice, f_2>) device -> deleteDeviceSettings(device))
                .b(io.reactivex.j.a_2.b())
                .a(() -> onRemoved(), e -> onRemoveError(e));
        disposables.a(disposable);
    }

    /**
     * Cancellable devices are cancelled before their stored settings are reset.
     */
    public void resetDevice() {

        c disposable = getDeviceSingle()
                .b((f<ChromaDevice, f_2>) device -> resetDeviceSettings(device))
                .b(io.reactivex.j.a_2.b())
                .a(() -> onReset(), e -> onResetError(e));
        disposables.a(disposable);
    }

    /**
     * Configures the Device status light.
     */
    public void setStatusLight(boolean enabled) {
        runUpdate(device -> applyStatusLight(enabled, device), "Status Light");
    }

    public void setEnableTimer(int scope, boolean enabled) {
        // The "Status Light" text here and in setTimerDuration only labels the log lines.
        runUpdate(device -> applyEnableTimer(scope, enabled, device), "Status Light");
    }

    public void setTimerDuration(int scope, long duration) {
        runUpdate(device -> applyTimerDuration(scope, duration, device), "Status Light");
    }

    public void setBatteryMode(int mode) {
        runUpdate(device -> applyBatteryMode(mode, device), "Battery Mode");
    }

    public void setNotificationEffect(boolean on) {
        runUpdate(device -> applyNotificationEffect(on, device), "Notification Effect");
    }

    /*
     *
     * Stream operators
     *
     */

    private D currentDevice() throws Exception {
        return (D) deviceSubject.h();
    }

    /**
     * A missing effect for the scope throws, which runUpdate turns into a logged error with no
     * save.
     */
    private f_2 enableEffect(int scope, boolean enabled, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        effect.enabled = enabled;
        f_2 disposable = repository.saveDeviceSetting(effect);
        return disposable;
    }

    private f_2 applyEffectParams(int scope, int mode, int color, int brightness, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        effect.effect = mode;
        effect.primaryColor = color;
        effect.brightness = brightness;
        f_2 disposable = repository.saveDeviceSetting(effect);
        return disposable;
    }

    private f_2 applyEffectColor(int scope, int color, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        effect.primaryColor = color;
        f_2 disposable = repository.saveDeviceSetting(effect);
        return disposable;
    }

    private f_2 applyChromaEffect(int scope, Chroma chroma, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        // Reset runs before applyChroma, so values applied from the chroma are not overwritten by
        // the reset.
        ChromaModes.resetEffect(effect);
        ChromaModes.applyChroma(chroma, effect);
        return repository.saveDeviceSetting(effect);
    }

    private static void onReapplied(ChromaDevice device) throws Exception {
        a.a.a_2.a("Chroma Setting Reapplied Successfully!");
    }

    private static void onReapplyError(Throwable e) throws Exception {
        a.a.a_2.a(e, "Error Reapplying Chroma Settings");
    }

    /**
     * Delete the Device from the persisted store.
     */
    private f_2 deleteDeviceSettings(ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        return repository.deleteDevice(device.deviceId);
    }

    private static void onRemoved() throws Exception {
        a.a.a_2.a("Device removed Successfully!");
    }

    private static void onRemoveError(Throwable e) throws Exception {
        a.a.a_2.a(e, "Error removing device");
    }

    /**
     * Reset the Device settings in the persisted store.
     */
    private f_2 resetDeviceSettings(ChromaDevice d) throws Exception {
        if (d instanceof Cancellable) {
            ((Cancellable) d).cancel();
        }
        return repository.resetDevice(d.getDeviceId(), d.getDeviceType());
    }

    private static void onReset() throws Exception {
        a.a.a_2.a("Device reset Successfully!");
    }

    private static void onResetError(Throwable e) throws Exception {
        a.a.a_2.a(e, "Error resetting device");
    }

    private f_2 applyStatusLight(boolean enabled, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        device.statusLightsEnabled = enabled;
        f_2 disposable = repository.saveDevice(device);
        return disposable;
    }

    private f_2 applyEnableTimer(int scope, boolean enabled, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        // Scope 0 is the charging timeout and 1 the standby timeout. Any other value is logged and
        // completes without saving.
        switch (scope) {
            case 0:
                device.chargingTimeoutEnabled = enabled;
                break;
            case 1:
                device.standbyTimeoutEnabled = enabled;
                break;
            default:
                a.a.a_2.d("Unsupported enable timer scope");
                return b_2.a();
        }
        return repository.saveDevice(device);
    }

    private f_2 applyTimerDuration(int scope, long duration, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        // Scope 0 is charging, 1 standby and 2 charged. Other values are logged and complete
        // without saving. The duration is stored unchanged.
        switch (scope) {
            case 0:
                device.chargingTimeoutSeconds = duration;
                break;
            case 1:
                device.standbyTimeoutSeconds = duration;
                break;
            case 2:
                device.chargedTimeoutSeconds = duration;
                break;
            default:
                a.a.a_2.d("Unsupported enable timer scope");
                return b_2.a();
        }
        return repository.saveDevice(device);
    }

    private f_2 applyBatteryMode(int mode, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        device.batteryMode = mode;
        return repository.saveDevice(device);
    }

    private f_2 applyNotificationEffect(boolean on, ChromaDevice d) throws Exception {
        // scope 2 holds the notification effect
        Effect effect = d.getEffect(2);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for notifications");
        }
        effect.enabled = on;
        return repository.saveDeviceSetting(effect);
    }

    /**
     * The shared path for every setter. The current device goes through the operator, whose result
     * runs on the given scheduler. Outcome and errors are logged with msg, and the subscription is
     * kept so dispose() cancels pending saves.
     */
    private void runUpdate(f<D, f_2> operator, String msg) {
        c disposable = getDeviceSingle()
                .b(operator)
                .b(io.reactivex.j.a_2.b())
                .a(() -> onUpdated(msg), e -> onUpdateError(msg, e));
        disposables.a(disposable);
    }

    private static void onUpdated(String msg) throws Exception {
        a.a.a_2.a("%s updated Successfully!", msg);
    }

    private static void onUpdateError(String msg, Throwable e) throws Exception {
        a.a.a_2.a(e, "Error updating %s", msg);
    }
}
