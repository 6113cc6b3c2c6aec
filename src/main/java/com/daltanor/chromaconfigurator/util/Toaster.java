/*
 * Shows short toasts from any thread by posting to the main looper, and cancels the previous toast
 * first so only the latest message stays on screen. init must run before the first posted show
 * executes.
 */
package com.daltanor.chromaconfigurator.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toaster {
    private static Context appContext;
    private static Toast toast;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toaster.showToast(message));
    }

    private static void showToast(String message) {
        message = prepareText(message);

        toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private static String prepareText(String message) {
        if (appContext == null) {
            throw new IllegalStateException("Must init before use");
        }

        if (toast != null) {
            toast.cancel();
        }

        // A null message is shown as the text "null" rather than failing.
        return message == null ? "null" : message;
    }
}
