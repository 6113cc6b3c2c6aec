package com.daltanor.chromaconfigurator.repositories;

import io.reactivex.b_2;
import io.reactivex.u;

/**
 * Reads and writes the crash-report opt-in; the implementation treats a value that was never
 * stored as false.
 */
public interface CrashReportRepository {

    b_2 setCrashReportsEnabled(boolean enabled);

    u<Boolean> getCrashReportsEnabled();
}
