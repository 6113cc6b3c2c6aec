/*
 * A Timber tree that sends error-level and assert-level log calls to the crash reporter as
 * non-fatal exceptions, and drops everything below ERROR.
 */
package com.daltanor.chromaconfigurator.util;

import android.util.Log;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        report(priority, message, t);
    }

    private static void report(int priority, String message, Throwable t) {
        if (priority < Log.ERROR) {
            return;
        }

        if (t != null) {
            // Wrapping in LogException makes the log message the report's own message, with the
            // original throwable attached as its cause.
            CrashReporter.log(new LogException(message, t));
        } else {
            CrashReporter.log(new LogException(message));
        }
    }

    private static class LogException extends Exception {
        public LogException() {
        }

        public LogException(String message) {
            super(message);
        }

        public LogException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
