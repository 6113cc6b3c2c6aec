/*
 * Stores the crash-report flag in Preferences under SP_CRASH_REPORTS_ENABLED and keeps an
 * in-memory copy. The setter writes on the io scheduler and updates the copy only after a
 * successful write. The getter returns the copy or, if it is unset, the stored value, defaulting
 * to false, and caches what it emits.
 */
package com.daltanor.chromaconfigurator.repositories;

import com.daltanor.chromaconfigurator.settings.Preferences;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;

public class CrashReportRepositoryImpl implements CrashReportRepository {

    private Preferences preferenceStore;
    /**
     * Boxed so that null means neither read nor written yet.
     */
    private Boolean crashReportsEnabled;

    public CrashReportRepositoryImpl(Preferences preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    @Override
    public Completable setCrashReportsEnabled(boolean enabled) {
        return Completable
                .create((CompletableEmitter emitter) -> persistCrashReportsEnabled(enabled, emitter))
                .compose(SchedulerTransformers.completableSubscribeIoTransformer());
    }

    private void persistCrashReportsEnabled(boolean enabled, CompletableEmitter emitter) throws Exception {
        // The cache changes only when the write reports success; on failure it keeps its old
        // value.
        if (preferenceStore.setBoolean("SP_CRASH_REPORTS_ENABLED", enabled)) {
            crashReportsEnabled = enabled;
            emitter.onComplete();
        } else {
            emitter.onError(new Exception("Error saving SP_CRASH_REPORTS_ENABLED setting in SharedPreferences"));
        }
    }

    @Override
    public Single<Boolean> getCrashReportsEnabled() {
        // The value is read when this method is called, on the caller's thread. The io transformer
        // only moves the emission and the caching.
        boolean enabled;
        if (crashReportsEnabled != null) {
            enabled = crashReportsEnabled;
        } else {
            enabled = preferenceStore.getBoolean("SP_CRASH_REPORTS_ENABLED", false);
        }

        return Single
                .just(enabled)
                .doOnSuccess((Boolean persistedEnabled) -> cacheCrashReportsEnabled(persistedEnabled))
                .compose(SchedulerTransformers.singleSubscribeIoTransformer());

    }

    private void cacheCrashReportsEnabled(Boolean persistedEnabled) throws Exception {
        crashReportsEnabled = persistedEnabled;
    }
}
