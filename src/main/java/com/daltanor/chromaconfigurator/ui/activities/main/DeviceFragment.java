/*
 * Base pager page for one device. A static factory picks the concrete page by device type and
 * stores the device id in its arguments. On creation the page selects that device in its own view
 * model and relays the view model's effects into a subject the host screen can observe. It also
 * opens a Chroma controller whenever the device's type changes. Controller events update the view
 * model's color, subclasses send commands through sendCommand, and the controller is hidden when
 * the page is destroyed.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFragment;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2Fragment;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.AbstractChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.ChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;
import com.daltanor.chromaconfigurator.util.chroma.ChromaModes;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;
import com.daltanor.chromakit2.Chroma;
import com.daltanor.chromakit2.ChromaController;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;
import java.util.Objects;

/**
 * Base page for one device in the main pager. It re-exposes the view model's effects through
 * observeEffects.
 */
public abstract class DeviceFragment<D extends ChromaDevice, V extends AbstractChromaDeviceViewModel<D>> extends Fragment implements ScreenProvider, DeviceSource {

    private CompositeDisposable disposables = new CompositeDisposable();

    private ChromaController chromaConnection;

    protected V viewModel;

    /**
     * observeEffects returns this same field, so every subscriber sees what the view model pushes
     * into it.
     */
    private BehaviorSubject<Effect> effectSubject = BehaviorSubject.create();

    /**
     * Type 0 maps to the Cheryl2 page and 1 to the Audrey page; any other type throws
     * IllegalArgumentException.
     */
    public static DeviceFragment create(int deviceType, long deviceId) {
        DeviceFragment fragment;
        switch (deviceType) {
            case 0:
                fragment = Cheryl2Fragment.newInstance();
                break;
            case 1:
                fragment = AudreyDeviceFragment.newInstance();
                break;
            default:
                throw new IllegalArgumentException("Unknown device type");
        }

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        // An id already present in the page's arguments is kept, so deviceId only fills a missing
        // key.
        if (!args.containsKey("bundle_key_EXTRA_DEVICE_ID")) {
            args.putLong("bundle_key_EXTRA_DEVICE_ID", deviceId);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment, so each page keeps its own device selection.
        viewModel = (V) ViewModelProviders.of(this).get(getViewModelClass());
        viewModel.selectDevice(getDeviceFactory(), getDeviceId());
        // The subject subscribes as an observer, and as a BehaviorSubject it replays its latest
        // effect to anyone who subscribes later, such as the host screen after a page change.
        viewModel.observeEffects().subscribe(effectSubject);

        // Throws if the fragment has no activity yet; that activity is the context the controller
        // is opened with.
        observeDevice(Objects.requireNonNull(getActivity()));
    }

    protected abstract DeviceLoader<D> getDeviceFactory();

    protected Class<? extends AbstractChromaDeviceViewModel> getViewModelClass() {
        return ChromaDeviceViewModel.class;
    }

    @Override
    public void onDestroy() {
        // The controller is hidden before the device subscription is stopped.
        disconnect();
        disposables.dispose();
        super.onDestroy();
    }

    private void observeDevice(final Activity activity) {
        // The controller is reopened only when the device type changes, not on every update of the
        // same device.
        disposables.add(
            viewModel.getDeviceObservable()
                .distinctUntilChanged(ChromaDevice::getDeviceType)
                .compose(SchedulerTransformers.observableMainTransformer())
                .doOnNext((device) -> {
                    connectDevice(activity, device);
                })
                .subscribe()
        );
    }

    private void connectDevice(Activity activity, ChromaDevice device) throws Exception {
        chromaConnection = ChromaModes.open(activity, device.getDeviceType(), this::onDeviceEvent);
    }


    private void onDeviceEvent(Chroma chroma, int scope) {
        viewModel.setChromaColor(chroma, scope);
    }

    protected void sendCommand(int scope) {
        // Uses whichever controller the last type change opened; before the first device emission
        // it is still null.
        viewModel.reapplyEffect(chromaConnection, scope);
    }

    protected void disconnect() {
        if (chromaConnection != null && chromaConnection.isShowing())
            chromaConnection.hide();
    }

    protected long getDeviceId() {
        // Throws if the fragment has no arguments; a missing id key reads as 0, the Bundle.getLong
        // default.
        return Objects.requireNonNull(getArguments()).getLong("bundle_key_EXTRA_DEVICE_ID");
    }


    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.DEVICE;
    }


    @Override
    public Observable<Effect> observeEffects() {
        return effectSubject;
    }


    protected void trackEvent(String event) {
        trackEventWithParams(event, null);
    }

    protected void trackEventWithParams(String event, Map<String, String> params) {
        viewModel.trackEvent(getScreen(), event, params);
    }


}
