/*
 * Static, stateless helpers that read platform facts fresh on each call: whether a class exists,
 * secure settings, this package's own info and the running-service list. Failed lookups come back
 * as false, null or 0 instead of throwing, so callers must handle those values.
 */
package com.daltanor.chromaconfigurator.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.daltanor.chromaconfigurator.services.NotificationEffectService;

import timber.log.Timber;

/**
 * Facts about the phone the app runs on and about the app itself.
 */
public class DeviceSupport {

    /**
     * True on the vendor phone, whose platform carries the lighting service class.
     */
    public static boolean isSupported() {
        try {
            // The class is only looked up by name and never used, so its presence alone decides
            // the answer; a missing class is caught and turns into false.
            Class.forName("android.app.ThsManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The per-device id, null when the platform has none.
     */
    public static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Both version getters go through getPackageInfo, so a lookup failure gives null here and
        // 0 from getVersionCode.
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags of 0 ask for the basic package info only; a name lookup failure is logged and
            // mapped to null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Package info not found");
            return null;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical cap on the list, and a match is by fully qualified
        // class name only, so another app's service with the same class name would also count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user has given this app's notification listener access.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null) {
            return false;
        }
        ComponentName listener = new ComponentName(context, NotificationEffectService.class);
        // The setting holds flattened component names joined by ':'; each is parsed back and
        // compared with this app's listener, and an entry that fails to parse gives null, which
        // never matches.
        for (String name : listeners.split(":")) {
            if (listener.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
