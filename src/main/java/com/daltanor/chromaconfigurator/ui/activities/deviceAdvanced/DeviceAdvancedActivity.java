/*
 * Base screen for one device's advanced controls. On creation it selects, in a view model, the
 * device whose id the launching intent carries, and closes itself when that device's state reports
 * removal. It then opens a Chroma controller for the device's type. Each controller event goes
 * back to the view model as a color update and is also reported as an effect event for this
 * screen. Subclasses supply the device loader and may pick another view model class.
 */
package com.daltanor.chromaconfigurator.ui.activities.deviceAdvanced;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;

import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.AbstractChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.ChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceState;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;
import com.daltanor.chromaconfigurator.util.IntentExtras;
import com.daltanor.chromaconfigurator.util.chroma.ChromaModes;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;
import com.daltanor.chromakit2.Chroma;
import com.daltanor.chromakit2.ChromaController;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Map;

public abstract class DeviceAdvancedActivity<D extends ChromaDevice, V extends AbstractChromaDeviceViewModel<D>> extends AppCompatActivity implements ScreenProvider {

    /**
     * Set by connectDevice each time the device type changes and hidden in onDestroy; it stays
     * null until the device stream first emits.
     */
    protected ChromaController chromaConnection;

    protected V viewModel;

    private CompositeDisposable disposables = new CompositeDisposable();

    private Observer<DeviceState<D>> stateObserver = this::handleState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = (V) ViewModelProviders.of(this).get(getViewModelClass());
        // The device is selected from the intent id before any observation starts, so the state
        // observer and device stream both follow that selection.
        viewModel.selectDevice(getDeviceFactory(), IntentExtras.getDeviceId(getIntent()));
        viewModel.observeState(this, stateObserver);
        observeDevice(this);
    }

    protected abstract DeviceLoader<D> getDeviceFactory();

    protected Class<? extends AbstractChromaDeviceViewModel> getViewModelClass() {
        return ChromaDeviceViewModel.class;
    }

    private void handleState(DeviceState<?> state) {
        if (state == null) {
            return;
        }
        if (state.isRemoved()) {
            closeScreen();
        }
    }

    private void closeScreen() {
        finish();
    }

    private void observeDevice(final Activity activity) {
        // The controller is reopened only when the device type differs from the last one, so
        // updates to the same device reuse it; disposables ends the subscription in onDestroy.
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

    /**
     * Overridable hook run before the color update for every controller event; by default it
     * reports the event to the view model for this screen.
     */
    protected void logDeviceEvent(Chroma chroma, int scope) {
        viewModel.showEffectEvent(getScreen(), chroma, scope);
    }

    private void onDeviceEvent(Chroma chroma, int scope) {
        logDeviceEvent(chroma, scope);
        viewModel.setChromaColor(chroma, scope);
    }


    @Override
    public void onDestroy() {
        // The controller is hidden only if it was opened and still shows; the device subscription
        // is stopped after that.
        if (chromaConnection != null && chromaConnection.isShowing())
            chromaConnection.hide();
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        trackEventWithParams("click_back", null);
        // At the task root, back sends the whole task to the background instead of finishing, so
        // the screen survives; the click is tracked either way.
        if (isTaskRoot()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    protected void updateDeviceSetting(int scope) {
        viewModel.reapplyEffect(chromaConnection, scope);
    }

    protected void trackEventWithParam(String name, String paramKey, String paramValue) {
        // Wraps one key/value pair in a map and tracks it the same way as trackEventWithParams.
        Map<String, String> params = new ArrayMap<>();
        params.put(paramKey, paramValue);

        trackEventWithParams(name, params);
    }

    protected void trackEvent(String event) {
        trackEventWithParams(event, null);
    }

    protected void trackEventWithParams(String event, Map<String, String> params) {
        viewModel.trackEvent(getScreen(), event, params);
    }
}
