/*
 * Sends analytics events through AnalyticsTracker with device details attached. trackChromaEffect
 * turns a Chroma setting into string parameters and hands them to trackEvent, which adds them on
 * top of the properties from deviceParams before tracking the event for the given screen.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import com.segment.analytics.Properties;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.effects.EffectNames;
import com.daltanor.chromakit2.Chroma;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {

    /**
     * A null device gives empty properties, so events can be tracked without a device.
     */
    public static Properties deviceParams(Device device) {
        Properties analyticsParams = new Properties();

        if (device != null) {
            // The device id is stored under the device_model key.
            analyticsParams.putValue("device_model", Long.valueOf(device.deviceId));
            analyticsParams.putValue("device_name", device.deviceName);
            analyticsParams.putValue("device_mac_address", device.macAddress);
        }

        return analyticsParams;
    }

    public static void trackEvent(Device device, LifecycleLabels.ScreenId screenId, String event,
                                  Map<String, String> params) {
        Properties analyticsParams = deviceParams(device);
        // Caller keys are added after the device keys and replace any with the same name.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                analyticsParams.putValue(entry.getKey(), entry.getValue());
            }
        }

        AnalyticsTracker.trackEvent(event, screenId, analyticsParams);
    }

    public static void trackChromaEffect(
        Device device,
        LifecycleLabels.ScreenId screenId,
        Chroma chroma,
        int scope) {

        Map<String, String> params = new HashMap<>();
        params.put("chroma_effect", chroma.chromaMode.name);
        params.put("chroma_scope", scopeName(scope));
        params.put("chroma_brightness", String.valueOf(chroma.brightness));
        // colors[0] is read unconditionally, so the color list must hold at least one entry; the
        // secondary color is added only when a second one exists.
        params.put("chroma_primary_color", String.valueOf(chroma.chromaMode.chromaColor.colors[0]));

        if (chroma.chromaMode.chromaColor.colors.length > 1) {
            params.put("chroma_secondary_color", String.valueOf(chroma.chromaMode.chromaColor.colors[1]));
        }

        // Direction and duration are sent only when the mode says it has them.
        if (chroma.chromaMode.hasDirection) {
            params.put("chroma_direction", EffectNames.directionName(chroma.chromaMode.direction));
        }

        if (chroma.chromaMode.hasDuration) {
            params.put("chroma_duration", EffectNames.durationName(chroma.chromaMode.duration));
        }

        trackEvent(
                device,
                screenId,
                "chroma_effect_change",
                params
        );
    }

    private static String scopeName(int scope) {
        // Maps 0, 1 and 2 to MAIN, STANDBY and NOTIFICATIONS; any other value throws, so
        // trackChromaEffect fails before anything is sent.
        switch (scope) {
            case 0:
                return "MAIN";

            case 2:
                return "NOTIFICATIONS";

            case 1:
                return "STANDBY";

            default:
                throw new IllegalArgumentException("Unknown ChromaScope");
        }
    }
}
