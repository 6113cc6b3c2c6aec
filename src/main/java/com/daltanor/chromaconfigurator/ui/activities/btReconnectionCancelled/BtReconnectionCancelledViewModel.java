/*
 * Waits, once per view model, for the repository to report a given device removed, and publishes
 * true on completion or false on error through reconnectResult.
 */
package com.daltanor.chromaconfigurator.ui.activities.btReconnectionCancelled;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;

public class BtReconnectionCancelledViewModel extends AndroidViewModel {

    public MutableLiveData<Boolean> reconnectResult = new MutableLiveData<>();

    private Long deviceId;

    private CompositeDisposable disposables = new CompositeDisposable();

    private DeviceRepository repository;

    public BtReconnectionCancelledViewModel(Application app) {
        super(app);
        repository = ((ChromaApplication) app).getDeviceRepository();
    }

    /**
     * The first id wins; later calls, such as one from a recreated activity sharing this view
     * model, return without subscribing again.
     */
    public void startReconnection(long deviceId) {
        if (this.deviceId != null) {
            return;
        }
        this.deviceId = deviceId;
        reconnect();
    }

    private void reconnect() {
        // postValue may be called from any thread, so no switch to the main thread is needed for
        // either outcome.
        disposables.add(repository.awaitDeviceRemoved(deviceId)
                .subscribe(removedAction, e -> reconnectResult.postValue(false)));
    }

    private Action removedAction = () -> onDeviceRemoved();

    private void onDeviceRemoved() throws Exception {
        reconnectResult.postValue(true);
    }

    @Override
    protected void onCleared() {
        // Disposing ends the wait, so no result is posted once the screen is gone for good.
        disposables.dispose();
        super.onCleared();
    }
}
