/*
 * Loads one Chroma device from the repository, republishes it through a replaying subject, and
 * turns each UI setting change into a persisted repository update. startObserving starts a load at
 * most once at a time, guarded by an atomic flag; if no device arrives within 800 ms, the flag is
 * cleared and loading starts again. Every update reads the current device through getDeviceSingle,
 * changes an Effect or the Device record, and saves it on the io scheduler, logging success or
 * failure. All subscriptions go into one CompositeDisposable cleared by dispose, and updates need
 * a device to have loaded first.
 */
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

import io.reactivex.disposables.Disposable;
import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class DeviceEffectController<D extends ChromaDevice> {

    /**
     * Source of the device stream and target of every save, delete and reset.
     */
    private DeviceRepository repository;
    /**
     * Holds the load subscription and every update subscription; after dispose, anything added is
     * disposed at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Keeps the last loaded device so late subscribers and currentDevice see it; it completes when
     * the repository stream completes.
     */
    private BehaviorSubject<D> deviceSubject = BehaviorSubject.create();

    /**
     * Set by the first startObserving call and cleared only on a load timeout.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public DeviceEffectController(DeviceRepository repository) {
        this.repository = repository;
    }

    public <F extends DeviceLoader<D>> void connectDevice(Context context, F loader, long deviceId) {
        // Both public entry points go through startObserving, so the same once-only rule applies
        // to each.
        startObserving(context, loader, deviceId);
    }

    public void observeDevice(Context context, DeviceLoader<? extends ChromaDevice> loader, long deviceId) {
        // Accepts a loader of any ChromaDevice type; emitDevice pushes its devices into the
        // subject through a raw cast, so they are not checked against D.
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
        // Returns early when observing has already started. Once a device is present, another id
        // throws; otherwise the call is a no-op.
        if (checkInitialized(deviceId)) {
            return;
        }

        Timber.v("Observing device: %d", deviceId);
        // timeout(first, next) means the first item must arrive within 800 ms or a
        // TimeoutException is raised; later items have no limit, because each gets
        // Flowable.never() as its timeout. doOnError runs before errorConsumer, so a timeout is
        // both logged and restarted, after this subscription has already ended with the error.
        disposables.add(
                repository.loadDevice(deviceId, loader, context)
                        .timeout(Flowable.empty().delay(800L, TimeUnit.MILLISECONDS), o -> Flowable.never())
                        .doOnError(e -> retryOnTimeout(context, loader, deviceId, e))
                        .subscribe(deviceConsumer, errorConsumer, completeAction));
    }

    /**
     * Only a TimeoutException starts a new attempt; other errors just reach errorConsumer. The
     * flag must be cleared first, or checkInitialized would report the controller as started and
     * the retry would return at once. Each timeout opens another 800 ms window.
     */
    private void retryOnTimeout(Context context, DeviceLoader loader, long deviceId, Throwable e) throws Exception {
        if (e instanceof TimeoutException) {
            Timber.w("\n\n\n\n\nConcurrency issue has come back!\n\n\n\n\n");
            initialized.set(false);
            startObserving(context, loader, deviceId);
        }
    }

    private boolean checkInitialized(long deviceId) {
        // The flag is set on every call, so only the first call, or the first after a timeout,
        // returns false and starts a load.
        if (initialized.getAndSet(true)) {
            // Example: with device 5 loaded, a call with id 7 throws; a call with id 5, or any id
            // before a device loads, returns true.
            if (deviceSubject.getValue() != null && deviceSubject.getValue().getDeviceId() != deviceId) {
                throw new IllegalStateException(String.format("Device already initialized with different deviceId: given=%d, expected=%d", deviceId, deviceSubject.getValue() == null ? -2L : deviceSubject.getValue().getDeviceId()));
            }
            Timber.v("Device already initialized");
            return true;
        }
        return false;
    }

    /*
     * Disposes all running subscriptions.
     */
    public void dispose() {
        // Does not complete deviceSubject, so subscribers of getDeviceStream get no terminal event
        // from this call.
        disposables.dispose();
    }

    /*
     * Stream functions.
     */

    private void emitDevice(ChromaDevice device) {
        ((BehaviorSubject) deviceSubject).onNext(device);
    }

    /**
     * The view model reads this completion as removal of the device.
     */
    private void emitComplete() throws Exception {
        deviceSubject.onComplete();
    }

    public Observable<D> getDeviceStream() {
        // A BehaviorSubject replays the current device, or its completion, to each new subscriber.
        return deviceSubject;
    }

    /**
     * Callbacks for the load stream, kept as fields so each restart reuses the same ones; errors,
     * timeouts included, are only logged.
     */
    private final Consumer<ChromaDevice> deviceConsumer = device -> emitDevice(device);
    private final Consumer<? super Throwable> errorConsumer = Timber::e;
    private final Action completeAction = () -> emitComplete();

    /*
     *
     * Public update functions
     *
     */

    /**
     * Get the device in a reactive way.
     */
    public Single<D> getDeviceSingle() {
        // Reads the subject value at subscription, not at call time. With no device loaded, the
        // callable returns null, which RxJava 2 turns into a NullPointerException error, so each
        // update then ends in its error log.
        return Single.fromCallable(this::currentDevice);
    }

    /**
     * True if the device is active.
     */
    public boolean hasDevice() {
        // False before the first load and also after completion, since a completed BehaviorSubject
        // holds no value.
        return deviceSubject.getValue() != null;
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
        // The message is formatted now, with the default locale, and reused in both the success
        // and failure logs.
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

    public void reapplySettings() {
        // There is no subscribeOn here, so the device read and ChromaDevice.reset run on the
        // subscribing thread; the device passes through unchanged to onReapplied.
        Disposable disposable = getDeviceSingle()
                .doOnSuccess(ChromaDevice::reset)
                .subscribe(device -> onReapplied(device), e -> onReapplyError(e));
        disposables.add(disposable);
    }

    public void removeDevice() {

        // Deletes by the database id from getDbDevice on the io scheduler; any failure, including
        // no loaded device, is only logged.
        Disposable disposable = getDeviceSingle()
                .flatMapCompletable(device -> deleteDeviceSettings(device))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onRemoved(), e -> onRemoveError(e));
        disposables.add(disposable);
    }

    public void resetDevice() {

        // Runs the cancel-then-reset sequence of resetDeviceSettings on the io scheduler, logging
        // the outcome.
        Disposable disposable = getDeviceSingle()
                .flatMapCompletable(device -> resetDeviceSettings(device))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onReset(), e -> onResetError(e));
        disposables.add(disposable);
    }

    /**
     * Configures the Device status light.
     */
    public void setStatusLight(boolean enabled) {
        runUpdate(device -> applyStatusLight(enabled, device), "Status Light");
    }

    public void setEnableTimer(int scope, boolean enabled) {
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
        // Null before the first device and after completion; getDeviceSingle turns that into an
        // error.
        return deviceSubject.getValue();
    }

    private CompletableSource enableEffect(int scope, boolean enabled, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        // Mutates the Effect held by the cached device before the save, so readers of the subject
        // see the new value even if the save fails.
        effect.enabled = enabled;
        return repository.saveDeviceSetting(effect);
    }

    private CompletableSource applyEffectParams(int scope, int mode, int color, int brightness, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        // Writes mode, color and brightness together. Example: updateEffect(1, 3, 0xFF0000, 50)
        // sets all three on the scope-1 effect in one save.
        effect.effect = mode;
        effect.primaryColor = color;
        effect.brightness = brightness;
        return repository.saveDeviceSetting(effect);
    }

    private CompletableSource applyEffectColor(int scope, int color, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        effect.primaryColor = color;
        return repository.saveDeviceSetting(effect);
    }

    private CompletableSource applyChromaEffect(int scope, Chroma chroma, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for scope: " + scope);
        }
        // resetEffect runs before applyChroma, so the chroma is applied to the reset effect, not
        // on top of its old values.
        ChromaModes.resetEffect(effect);
        ChromaModes.applyChroma(chroma, effect);
        return repository.saveDeviceSetting(effect);
    }

    private static void onReapplied(ChromaDevice device) throws Exception {
        Timber.v("Chroma Setting Reapplied Successfully!");
    }

    private static void onReapplyError(Throwable e) throws Exception {
        Timber.w(e, "Error Reapplying Chroma Settings");
    }

    /**
     * Delete the Device from the persisted store.
     */
    private CompletableSource deleteDeviceSettings(ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        return repository.deleteDevice(device.deviceId);
    }

    private static void onRemoved() throws Exception {
        Timber.v("Device removed Successfully!");
    }

    private static void onRemoveError(Throwable e) throws Exception {
        Timber.w(e, "Error removing device");
    }

    /**
     * Reset the Device settings in the persisted store.
     */
    private CompletableSource resetDeviceSettings(ChromaDevice d) throws Exception {
        // Only devices implementing Cancellable are cancelled; others go straight to the
        // repository reset, keyed by device id and type.
        if (d instanceof Cancellable) {
            ((Cancellable) d).cancel();
        }
        return repository.resetDevice(d.getDeviceId(), d.getDeviceType());
    }

    private static void onReset() throws Exception {
        Timber.v("Device reset Successfully!");
    }

    private static void onResetError(Throwable e) throws Exception {
        Timber.w(e, "Error resetting device");
    }

    private CompletableSource applyStatusLight(boolean enabled, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        device.statusLightsEnabled = enabled;
        return repository.saveDevice(device);
    }

    private CompletableSource applyEnableTimer(int scope, boolean enabled, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        // Scope 0 is the charging timeout and 1 the standby timeout. Any other scope logs and
        // completes without saving, so the update still reports success.
        switch (scope) {
            case 0:
                device.chargingTimeoutEnabled = enabled;
                break;
            case 1:
                device.standbyTimeoutEnabled = enabled;
                break;
            default:
                Timber.w("Unsupported enable timer scope");
                return Completable.complete();
        }
        return repository.saveDevice(device);
    }

    private CompletableSource applyTimerDuration(int scope, long duration, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        // The value is stored as given. Example: setTimerDuration(2, 30) sets
        // chargedTimeoutSeconds to 30 and saves the Device.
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
                Timber.w("Unsupported enable timer scope");
                return Completable.complete();
        }
        return repository.saveDevice(device);
    }

    private CompletableSource applyBatteryMode(int mode, ChromaDevice d) throws Exception {
        Device device = d.getDbDevice();
        // Stored without any range check.
        device.batteryMode = mode;
        return repository.saveDevice(device);
    }

    private CompletableSource applyNotificationEffect(boolean on, ChromaDevice d) throws Exception {
        // scope 2 holds the notification effect
        Effect effect = d.getEffect(2);
        if (effect == null) {
            throw new IllegalArgumentException("No Effect for notifications");
        }
        effect.enabled = on;
        return repository.saveDeviceSetting(effect);
    }

    /**
     * Shared path for every setter: read the device, build the save with operator, run it on io,
     * and log by msg. An operator that throws, such as for a missing effect scope, ends in
     * onUpdateError instead of reaching the caller.
     */
    private void runUpdate(Function<D, CompletableSource> operator, String msg) {
        Disposable disposable = getDeviceSingle()
                .flatMapCompletable(operator)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onUpdated(msg), e -> onUpdateError(msg, e));
        disposables.add(disposable);
    }

    private static void onUpdated(String msg) throws Exception {
        Timber.v("%s updated Successfully!", msg);
    }

    private static void onUpdateError(String msg, Throwable e) throws Exception {
        Timber.w(e, "Error updating %s", msg);
    }
}
