/*
 * Turns lifecycle events into the screen_state labels sent with screen views, and lists every
 * tracked screen together with the name it is sent under.
 */
package com.daltanor.chromaconfigurator.monitoring.analytics;

import android.arch.lifecycle.Lifecycle;

public class LifecycleLabels {
    /**
     * Each label is the past-tense form of its event; for example, ON_PAUSE gives "paused".
     */
    public static String getLabel(Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                return "created";
            case ON_START:
                return "started";
            case ON_RESUME:
                return "resumed";
            case ON_PAUSE:
                return "paused";
            case ON_STOP:
                return "stopped";
            case ON_DESTROY:
                return "destroyed";
            // ON_ANY falls here, and the null tells ScreenTracker.recordState to send nothing.
            default:
                return null;
        }
    }

    /**
     * Each constant's analyticsName is sent as the screen name and as the "screen" property of
     * events.
     */
    public enum ScreenId {
        SPLASH("screen_splash"),
        MAIN("screen_main"),
        DEVELOPER_SETTINGS("screen_developer_settings"),
        DEVICE_SETTINGS("screen_device_settings"),
        DEVICE_ADVANCED("screen_device_advanced"),
        BT_DISCOVERING("screen_bt_discovering"),
        BT_RECONNECTING("screen_bt_reconnecting"),
        BT_RECONNECTION_CANCELLED("screen_bt_reconnection_cancelled"),
        ABOUT("screen_about"),
        DEVICE_ADVANCED_AUDREY("screen_device_advanced_audrey"),
        DEVICE_ADVANCED_RAZER_PHONE_2("screen_device_advanced_razer_phone_2"),
        DEVICE("screen_device"),
        ADD_DEVICE("screen_add_device");

        public final String analyticsName;

        ScreenId(String name) {
            analyticsName = name;
        }
    }
}
