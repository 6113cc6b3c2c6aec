/*
 * Contract for writing and reading the crash-report setting as Rx Completable and Single.
 */
package com.daltanor.chromaconfigurator.repositories;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface CrashReportRepository {

    Completable setCrashReportsEnabled(boolean enabled);

    Single<Boolean> getCrashReportsEnabled();
}
