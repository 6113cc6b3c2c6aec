/*
 * Queues lighting work through JobIntentService and, on the job's worker thread, sends each
 * intent's action to the lighting controller. The static helpers build intents with the matching
 * action, and every helper uses job id 1337, so all of them feed one queue for this class.
 * onCreate gets the controller and the settings store from the application object before any work
 * is handled. An effect request reads its effect, color, speed-or-brightness and mode extras, may
 * store a checked custom program, and then applies the color.
 */
package com.daltanor.chromaconfigurator.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.config.Settings;
import com.daltanor.chromaconfigurator.ths.LightingEventHandler;
import com.daltanor.program.ProgramData;

import app.logging.AppLog;

public class ThsIntentService extends JobIntentService {

    private LightingEventHandler effectController;
    private Settings customProgramStore;

    @Override
    public void onCreate() {
        super.onCreate();
        effectController = ((ChromaApplication) getApplication()).getController();
        customProgramStore = ((ChromaApplication) getApplication()).getPreferences();
    }

    /**
     * Copies all extras from the given intent, but not its action or component, so callers pass an
     * intent carrying extra_effect, extra_color and the others.
     */
    public static void enqueueEffect(Context context, Intent extras) {
        Intent intent = new Intent(context, ThsIntentService.class);
        intent.putExtras(extras);
        intent.setAction("com.daltanor.chromaconfigurator.START_EFFECT");
        enqueueWork(context, ThsIntentService.class, 1337, intent);
    }

    public static void enqueueSetupStarted(Context context) {
        Intent intent = new Intent(context, ThsIntentService.class);
        intent.setAction("com.daltanor.chromaconfigurator.ACTION_ON_START_SUW");
        enqueueWork(context, ThsIntentService.class, 1337, intent);
    }

    public static void enqueueSetupFinished(Context context) {
        Intent intent = new Intent(context, ThsIntentService.class);
        intent.setAction("com.daltanor.chromaconfigurator.ACTION_ON_FINISH_SUW");
        enqueueWork(context, ThsIntentService.class, 1337, intent);
    }

    /**
     * Forwards the intent unchanged, so its action must be one of those handled below or it gets
     * logged as invalid.
     */
    public static void enqueueIntent(Context context, Intent intent) {
        enqueueWork(context, ThsIntentService.class, 1337, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();

        // An intent with no action is dropped without any log.
        if (action != null) {
            switch (action) {
                case "com.daltanor.chromaconfigurator.START_EFFECT":
                    startEffectFromIntent(intent);
                    break;
                // None of the helpers above builds this action, but enqueueIntent can carry it.
                case "com.daltanor.chromaconfigurator.STOP_EFFECT":
                    effectController.setSuwInactive();
                    break;
                case "com.daltanor.chromaconfigurator.ACTION_ON_START_SUW":
                    effectController.onSuwStarts();
                    break;
                case "com.daltanor.chromaconfigurator.ACTION_ON_FINISH_SUW":
                    effectController.onSuwFinish();
                    break;
                case "com.daltanor.intent.ACTION_CAMERA_OPEN":
                    effectController.onRazerCameraStart();
                    break;
                case "com.daltanor.intent.ACTION_CAMERA_CLOSE":
                    effectController.onRazerCameraFinish();
                    break;
                default:
                    // Unknown actions are logged, not thrown, so the queued work simply completes.
                    AppLog.error(new IllegalArgumentException("Invalid action received: " + action));
                    break;
            }
        }
    }

    private void startEffectFromIntent(Intent intent) {
        // Missing extras fall back to effect 0, green, 51 and mode 1, and the extra_brightness
        // value goes into the speed-or-brightness slot.
        int effect = intent.getIntExtra("extra_effect", 0);
        int color = intent.getIntExtra("extra_color", Color.GREEN);
        int speedOrBrightness = intent.getIntExtra("extra_brightness", 51);
        int mode = intent.getIntExtra("extra_mode", 1);

        // The program is stored only after checkProgram accepts it, and the color is applied
        // whether storing succeeds or fails.
        if (intent.hasExtra("extra_custom_program")) {
            String[] stringCustomProgram = intent.getStringArrayExtra("extra_custom_program");
            try {
                ProgramData.checkProgram(stringCustomProgram);
                customProgramStore.setCustomProgram(stringCustomProgram);
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }

        effectController.applyColor(effect,
                color,
                speedOrBrightness,
                mode);
    }
}
