/*
 * Long-running service that forwards screen on/off broadcasts and camera availability changes to
 * the lighting controller taken from the application object. startIfAllowed starts it only on
 * supported devices when it is not already running and after the app's uid has been registered
 * with the system "ths" manager. onCreate registers the screen receiver and the camera callback,
 * and onDestroy unregisters both, which ties them to the service's lifetime. The service offers no
 * binding and asks to be restarted if killed.
 */
package com.daltanor.chromaconfigurator.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.ThsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.ths.LightingEventHandler;
import com.daltanor.chromaconfigurator.util.DeviceSupport;

import app.logging.AppLog;

public class ThsService extends Service {

    private ScreenStateReceiver screenReceiver;
    private CameraManager cameraManager;

    private LightingEventHandler effectController;
    private CameraManager.AvailabilityCallback cameraCallback;

    /**
     * "Not starting" is logged when the device is unsupported, the service is already running, or
     * registration fails; a failed startService is logged separately and returns before that
     * message.
     */
    public static void startIfAllowed(Context context) {
        if (DeviceSupport.isSupported() && !DeviceSupport.isServiceRunning(context, ThsService.class)) {
            if (addUidToWhitelist(context)) {
                addUidToWhitelist(context);
                Intent service = new Intent(context, ThsService.class);
                try {
                    context.startService(service);
                } catch (Exception e) {
                    AppLog.log(e, "Could not start ThsService");
                }

                return;
            }
        }

        AppLog.log("Not starting ThsService");
    }


    /**
     * The "ths" service name is not a constant lint knows, hence the suppression. Returns true
     * only when the manager exists and initUid returns normally, and false when the manager is
     * missing, the package lookup fails, or any other exception occurs.
     */
    @SuppressLint("WrongConstant")
    public static boolean addUidToWhitelist(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            ThsManager thsManager = ((ThsManager) context.getSystemService("ths"));

            if (thsManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.daltanor.chromaconfigurator", 0);
                thsManager.initUid(applicationInfo.uid);

                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {

            AppLog.error(e, "Chroma package not found");

        } catch (Exception e) {
            AppLog.warn(e, "Error while adding device to white list");
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means no client can bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        effectController = ((ChromaApplication) getApplication()).getController();

        registerScreenReceiver();
        registerCameraCallback();
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenStateReceiver();

        // Screen on/off broadcasts reach only receivers registered at runtime, so this receiver
        // lives exactly as long as the service.
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(screenReceiver, theFilter);
    }

    private void registerCameraCallback() {

        cameraManager = getSystemService(CameraManager.class);

        try {
            // The id list is discarded, and a CameraAccessException here is only logged, so
            // registration goes ahead either way.
            cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            AppLog.warn(e);
        }

        // Called per camera id: a camera becoming unavailable, as when an app opens it, calls
        // onCameraStarts, and becoming available again calls onCameraFinish. Registration also
        // reports each camera's current state, so at startup onCameraFinish runs once for every
        // available camera.
        cameraCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(@NonNull String cameraId) {
                super.onCameraAvailable(cameraId);
                effectController.onCameraFinish();
            }

            @Override
            public void onCameraUnavailable(@NonNull String cameraId) {
                super.onCameraUnavailable(cameraId);
                effectController.onCameraStarts();
            }
        };

        // A null handler delivers callbacks on the calling thread's looper, which is the main
        // thread in onCreate.
        cameraManager.registerAvailabilityCallback(cameraCallback, null);
    }

    @Override
    public void onDestroy() {
        // These calls undo the two registrations from onCreate; skipping either would leak the
        // receiver or keep calling the controller after the service is gone.
        unregisterReceiver(screenReceiver);
        cameraManager.unregisterAvailabilityCallback(cameraCallback);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Inner class so it can reach the service's controller; any action other than screen on or off
     * is ignored.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_SCREEN_ON:
                        onScreenOn();
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        onScreenOff();
                        break;
                }
            }
        }

        private void onScreenOn() {
            effectController.onScreenOn();
        }

        private void onScreenOff() {
            effectController.onScreenOff();
        }
    }
}
