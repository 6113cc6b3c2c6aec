/*
 * Backs the developer settings screen. It reads and writes the crash-report flag through a
 * repository and exposes that flag, a loading flag and toast messages as LiveData. Repository
 * calls go through scheduler transformers and are collected in one CompositeDisposable, which is
 * disposed when the view model is cleared; the other actions only set a message.
 */
package com.daltanor.chromaconfigurator.ui.activities.devSettings;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.OperationApplicationException;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.repositories.CrashReportRepository;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

public class DevSettingsViewModel extends AndroidViewModel {

    public MutableLiveData<Boolean> crashReportsEnabled = new MutableLiveData<>();
    public MutableLiveData<Boolean> loading = new MutableLiveData<>();
    public MutableLiveData<String> message = new MutableLiveData<>();

    private CompositeDisposable disposables = new CompositeDisposable();
    private CrashReportRepository repository;

    public DevSettingsViewModel(Application application) {
        super(application);

        // The repository comes from the application's getSettingsRepository, so the Application
        // has to be a ChromaApplication or the cast throws.
        repository = ((ChromaApplication) application).getSettingsRepository();
    }

    public void setCrashReportsEnabled(boolean enabled) {
        // On success the user is told a restart is needed; a failed write shows nothing, since
        // onSetError is empty.
        disposables.add(repository.setCrashReportsEnabled(enabled)
                .compose(SchedulerTransformers.completableMainTransformer())
                .subscribe(this::showCrashReportsWarning, DevSettingsViewModel::onSetError));
    }

    private void showCrashReportsWarning() throws Exception {
        // setValue must be called on the main thread, so this handler depends on being called
        // there.
        message.setValue("All crash on Debug will be reported.\nRestart App to apply changes.");
    }

    @Override
    protected void onCleared() {
        disposables.dispose();
        super.onCleared();
    }

    public void showSegmentsHint() {
        message.setValue("Check Segments Debugger");
    }

    public void testCrashlytics() {
        // Logs an exception built only for this test at error level through Timber, then tells the
        // user where to look for it.
        Timber.e(new OperationApplicationException("test"), "testingzz");
        message.setValue("Check Fabric Dashboard.");
    }

    public void showLeakCanaryHint() {
        message.setValue("Check Leak Canary App. - IN PROGRESS");
    }

    public void loadCrashReportsState() {
        // A failed read leaves crashReportsEnabled unset, so the toggle keeps its starting state.
        disposables.add(repository.getCrashReportsEnabled()
                .compose(SchedulerTransformers.singleMainTransformer())
                .subscribe(this::publishCrashReports, DevSettingsViewModel::onLoadError));
    }

    private void publishCrashReports(Boolean enabled) throws Exception {
        crashReportsEnabled.setValue(enabled);
    }

    private static void onLoadError(Throwable throwable) throws Exception {}

    private static void onSetError(Throwable throwable) throws Exception {}
}
