/*
 * Handles boot broadcasts. When the action is the standard boot-completed action or a
 * vendor-specific boot action, it gets the lighting controller from the application object and
 * calls onDeviceBoot on it. A null context, null intent or any other action is only logged as a
 * warning.
 */
package com.daltanor.chromaconfigurator.receivers;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.ths.LightingEventHandler;

/**
 * On Boot Actions:
 * Notifies the lighting controller that the device has booted
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Set only when a boot broadcast is accepted, and reassigned on each one.
     */
    private LightingEventHandler chromaController;

    @Override
    @SuppressLint("CheckResult")
    public void onReceive(final Context context, Intent intent) {
        // A null intent is logged with a null action.
        if (context == null || intent == null || !isBootAction(intent.getAction())) {
            Timber.w("BootReceiver is receiving incorrect action: %s", intent == null ? null : intent.getAction());
        } else {
            Timber.v("Boot Completed");

            // Assumes the application context is a ChromaApplication. A null controller skips the
            // boot notification.
            chromaController = ((ChromaApplication) context.getApplicationContext()).getController();
            if (chromaController != null) {
                chromaController.onDeviceBoot();
            }
        }
    }

    private boolean isBootAction(String intentAction) {
        if (intentAction == null) {
            return false;
        } else {
            // Both the platform constant and the vendor action string count as boot; a null action
            // was already rejected above.
            return Intent.ACTION_BOOT_COMPLETED.equals(intentAction)
                    || "com.razerzone.intent.action.BOOT_COMPLETED".equals(intentAction);
        }
    }
}
