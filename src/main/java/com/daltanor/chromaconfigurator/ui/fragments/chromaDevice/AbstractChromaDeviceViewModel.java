/*
 * Android ViewModel that lets a device screen watch and change one Chroma device through a
 * DeviceEffectController created at construction. The controller's device stream is subscribed
 * once. Each device it emits is posted as a DeviceState to LiveData, and that device's scope-0
 * effect is pushed into an effect subject. Completion of the stream posts a removed state and
 * completes the effect subject. Screens call selectDevice to start loading, then call the setter
 * methods, which all delegate to the controller; onCleared disposes this model's subscriptions and
 * then the controller's.
 */
package com.daltanor.chromaconfigurator.ui.fragments.chromaDevice;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.ui.activities.main.DeviceSource;
import com.daltanor.chromaconfigurator.ui.helpers.ConfirmDialog;
import com.daltanor.chromaconfigurator.ui.helpers.EventTracker;
import com.daltanor.chromaconfigurator.util.chroma.ChromaModes;
import com.daltanor.chromakit2.Chroma;
import com.daltanor.chromakit2.ChromaController;
import com.daltanor.chromakit2.ChromaMode;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

import timber.log.Timber;

/**
 * ViewModel for device screens.
 */
public abstract class AbstractChromaDeviceViewModel<D extends ChromaDevice> extends AndroidViewModel implements DeviceSource {

    /**
     * Owns the device stream and every persistence update; it is created in the constructor, so it
     * is set for every public method.
     */
    private DeviceEffectController<D> controller;
    /**
     * Collects the device-stream subscription and each reapplyEffect subscription; all are
     * disposed together in onCleared.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Fed only by deviceObserver: a loaded device gives a non-removed state, and stream completion
     * gives a removed state with a null device.
     */
    private MutableLiveData<DeviceState<D>> state = new MutableLiveData<>();
    /**
     * Replays the latest scope-0 effect to each new subscriber of observeEffects; once completed,
     * it emits nothing more.
     */
    private BehaviorSubject<Effect> effectChanges = BehaviorSubject.create();

    /**
     * Bridges the controller's device stream to the LiveData state and the effect subject.
     */
    private io.reactivex.Observer<D> deviceObserver = new io.reactivex.Observer<D>() {
        @Override
        public void onSubscribe(Disposable d) {
            // Registering the handle here is what lets onCleared cut the subscription made in
            // bindController.
            AbstractChromaDeviceViewModel.this.disposables.add(d);
        }

        @Override
        public void onNext(D device) {
            // A non-null device with removed=false gets status 1 in DeviceState.
            AbstractChromaDeviceViewModel.this.state.postValue(new DeviceState<>(device, false));
            AbstractChromaDeviceViewModel.this.publishDevice(device);
        }

        @Override
        public void onError(Throwable e) {
            // ignore
        }

        @Override
        public void onComplete() {
            // Completion of the device subject is treated as removal: state carries a null device
            // and isRemoved returns true.
            AbstractChromaDeviceViewModel.this.state.postValue(new DeviceState<D>(null, true));
            // Passing null completes effectChanges.
            AbstractChromaDeviceViewModel.this.publishDevice(null);
        }
    };

    public AbstractChromaDeviceViewModel(Application application) {
        super(application);
        bindController(application);
    }

    private void bindController(Application application) {
        // Casts to ChromaApplication, so the app's Application class must be that type or this
        // throws ClassCastException.
        DeviceRepository deviceRepository = ((ChromaApplication) application).getDeviceRepository();

        controller = new DeviceEffectController<>(deviceRepository);

        // Subscribed once for the model's lifetime; the subscription handle goes into disposables
        // through the observer's onSubscribe callback.
        controller.getDeviceStream().subscribe(deviceObserver);
    }

    /**
     * Starts observing the device with the given id.
     */
    public <F extends DeviceLoader<D>> void selectDevice(F loader, long deviceId) {
        // Uses the application context. Calling again with the same id is a no-op in the
        // controller; a different id after a device has loaded throws IllegalStateException.
        startObserving(getApplication(), loader, deviceId);
    }

    @Override
    protected void onCleared() {
        // Disposes this model's subscriptions first, then the controller's load and update
        // subscriptions.
        disposables.dispose();
        controller.dispose();
        super.onCleared();
    }

    /**
     * Publishes only effect index 0. If the device has none, nothing is emitted and subscribers
     * keep the previous effect.
     */
    private void publishDevice(D device) {
        if (device == null) {
            effectChanges.onComplete();
        } else {
            Effect effect = device.getEffect(0);
            if (effect == null) {
                return;
            }
            effectChanges.onNext(effect);
        }
    }

    public void observeState(LifecycleOwner lifecycleOwner, Observer<DeviceState<D>> observer) {
        // Delivery follows the owner's lifecycle, and a new observer receives the latest posted
        // state.
        state.observe(lifecycleOwner, observer);
    }

    private <F extends DeviceLoader<D>> void startObserving(Context context, F loader, long deviceId) {
        controller.connectDevice(context, loader, deviceId);
    }

    public Observable<D> getDeviceObservable() {
        // Returns the controller's BehaviorSubject, so a subscriber gets the current device at
        // once if one has loaded.
        return controller.getDeviceStream();
    }

    public Single<D> getDeviceSingle() {
        return controller.getDeviceSingle();
    }

    public void setEffectEnabled(int scope, boolean enabled) {
        controller.setEffectEnabled(scope, enabled);
    }

    public void setChromaColor(Chroma chroma, int scope) {
        controller.updateEffectFromChroma(chroma, scope);
    }

    public void setStatusLight(boolean enabled) {
        controller.setStatusLight(enabled);
    }

    public void setEnableTimer(int scope, boolean enabled) {
        controller.setEnableTimer(scope, enabled);
    }

    public void setTimerDuration(int scope, long minutes) {
        controller.setTimerDuration(scope, minutes);
    }

    public void setBatteryMode(int batteryMode) {
        controller.setBatteryMode(batteryMode);
    }

    public void setNotificationEffect(boolean on) {
        controller.setNotificationEffect(on);
    }

    public void reapplySettings() {
        controller.reapplySettings();
    }

    public void resetDevice() {
        controller.resetDevice();
    }

    /**
     * Reads the current device synchronously to fill the dialog title, so a device must already be
     * loaded. Accepting calls controller.removeDevice.
     */
    public void confirmRemoveDevice(Activity activity, LifecycleLabels.ScreenId screenId) {
        // blockingGet runs on the calling thread; the device name and MAC address fill the title
        // format.
        Device device = getDeviceSingle().blockingGet().getDbDevice();
        // Accept and cancel each record a tracking event under the given screen id before or after
        // acting.
        ConfirmDialog.create(
                activity.getString(R.string.remove_device_dialog_title, device.deviceName, device.macAddress),
                activity.getString(R.string.remove_device_dialog_body),
                activity.getString(R.string.remove_device_dialog_ok), (dialog, which) -> onRemoveAccepted(screenId, dialog, which),
                activity.getString(R.string.remove_device_dialog_cancel), (dialog, which) -> onRemoveCancelled(screenId, dialog, which),
                true, activity)
                .show();
    }

    private void onRemoveAccepted(LifecycleLabels.ScreenId screenId, DialogInterface dialog, int which) {
        trackEvent(screenId, "click_remove_device_accept", null);
        // Unlike the cancel path, this code does not dismiss the dialog itself.
        controller.removeDevice();
    }

    private void onRemoveCancelled(LifecycleLabels.ScreenId screenId, DialogInterface dialog, int which) {
        dialog.dismiss();
        trackEvent(screenId, "click_remove_device_cancel", null);
    }

    /**
     * Reapply the Chroma effect.
     */
    public void reapplyEffect(ChromaController chroma, int scope) {
        // Reads the device when subscribed and shows its effect for this scope on the given
        // controller. subscribeOn the main thread moves the read and the showChroma call there.
        disposables.add(
                controller.getDeviceSingle()
                        .doOnSuccess(device -> applyEffect(scope, chroma, device))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe()
        );
    }

    /**
     * When the stored effect maps to no ChromaMode, the default mode is chosen from the device
     * type and the effect's own scope field; showChroma receives the caller's scope and the
     * effect's brightness.
     */
    private static void applyEffect(int scope, ChromaController chroma, ChromaDevice device) throws Exception {
        Effect effect = device.getEffect(scope);
        if (effect == null) {
            // A missing effect is logged and skipped instead of failing the Single.
            Timber.w("No Effect for scope: %d", scope);
            return;
        }
        ChromaMode mode = ChromaModes.fromEffect(effect);
        ChromaMode actual = mode != null ? mode : ChromaModes.defaultMode(device.getDeviceType(), effect.scope);
        chroma.showChroma(actual, scope, effect.brightness);
    }

    public void showEffectEvent(LifecycleLabels.ScreenId screenId, Chroma chroma, int scope) {
        // The hasDevice guard avoids the blocking read when nothing is loaded, so tracking then
        // passes a null Device.
        Device device = controller.hasDevice() ? controller.getDeviceSingle().blockingGet().getDbDevice() : null;
        EventTracker.trackChromaEffect(device, screenId, chroma, scope);
    }

    public void trackEvent(LifecycleLabels.ScreenId screenId, String actionId, Map<String,String> params) {
        // Same guard as showEffectEvent; params is forwarded as given and may be null, as the
        // remove-dialog callbacks pass.
        Device device = controller.hasDevice() ? controller.getDeviceSingle().blockingGet().getDbDevice() : null;
        EventTracker.trackEvent(device, screenId, actionId, params);
    }

    @Override
    public Observable<Effect> observeEffects() {
        // Serves DeviceSource consumers with the subject itself, so they get the latest scope-0
        // effect replayed.
        return effectChanges;
    }

}
