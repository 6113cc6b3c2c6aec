/*
 * Starts crash reporting and answers analytics through Fabric, tags each report with a user id and
 * the process id, and forwards exceptions only after start-up has finished.
 */
package com.daltanor.chromaconfigurator.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {
    /**
     * Set only at the end of init, so log drops any exception raised before reporting has started.
     */
    private static boolean initialized;

    @SuppressLint("MissingPermission")
    public static void init(Context context) {
        Fabric.with(context, new Crashlytics());
        Fabric.with(context, new Answers());

        CrashlyticsCore core = Crashlytics.getInstance().core;
        core.setUserIdentifier(DeviceSupport.getUserId(context));
        core.setInt("pid", android.os.Process.myPid());

        initialized = true;
    }

    static void log(Throwable t) {
        if (initialized) {
            Crashlytics.logException(t);
        }
    }
}
