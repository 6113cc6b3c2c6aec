/*
 * Tracks the connection state of the current Audrey device for the advanced screen. At
 * construction it subscribes to the device stream, skips repeated devices and waits for 300 ms
 * without a newer one. For each new device it then replaces the state subscription, so only that
 * device's codes are posted to a LiveData the activity observes. Every subscription is disposed in
 * onCleared.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import android.app.Application;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.AbstractChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class AudreyDeviceViewModel extends AbstractChromaDeviceViewModel<AudreyDevice> {
    /**
     * Holds the state subscription for the latest device. It is disposed before being replaced.
     */
    private Disposable deviceStateSubscription;
    private final CompositeDisposable disposables;
    private MutableLiveData<Integer> deviceStateLiveData;

    public AudreyDeviceViewModel(Application application){
        super(application);
        disposables=new CompositeDisposable();
        deviceStateLiveData=new MutableLiveData<>();
        subscribeToDevice();
    }

    @Override
    protected void onCleared(){
        super.onCleared();
        disposables.dispose();
    }

    private void subscribeToDevice(){
        // The subscription is held in disposables, so it ends together with the view model.
        disposables.add(getDeviceObservable().distinctUntilChanged().debounce(300L,TimeUnit.MILLISECONDS).doOnNext(device -> onDeviceChanged(device)).subscribe());
    }

    private void onDeviceChanged(AudreyDevice device){
        SchedulerTransformers.dispose(deviceStateSubscription);
        deviceStateSubscription=device.observeState().observeOn(AndroidSchedulers.mainThread()).subscribe(state -> postDeviceState(state));
        // Also added to disposables, so onCleared disposes it even if no later device arrives.
        disposables.add(deviceStateSubscription);
    }

    /**
     * Several codes posted before the main thread runs are coalesced, so observers see only the
     * last one.
     */
    private void postDeviceState(Integer state) throws Exception{
        deviceStateLiveData.postValue(state);
    }

    /**
     * LiveData delivers to the observer only while the owner is at least started and removes it
     * when the owner is destroyed.
     */
    public void observeDeviceState(LifecycleOwner owner,Observer<Integer> observer){
        deviceStateLiveData.observe(owner,observer);
    }
}
