/*
 * Maps device and system events to lighting actions, sending effect changes to a device effect
 * controller and status flags to a settings object. SUW start enables effect slot 0 and writes a
 * fixed effect into it, while SUW finish only disables that slot. Screen-on, screen-off and boot
 * events reapply the stored settings, and screen-on also clears the notification flag. Both camera
 * event pairs only set the camera status. A notification sets the color of slot 2 and marks
 * notifications active.
 */
package com.daltanor.chromaconfigurator.ths;

import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.config.Settings;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceEffectController;

import app.logging.AppLog;

public class LightingEventHandler {

    private Settings stateSink;
    private DeviceEffectController<? extends ChromaDevice> effectSink;

    public LightingEventHandler(Settings stateSink, DeviceEffectController<? extends ChromaDevice> effectSink) {
        this.stateSink = stateSink;
        this.effectSink = effectSink;
    }

    public void onSuwStarts() {
        AppLog.info( "onSUWStarts" );
        this.setSuwActive();
        // The slot is enabled before the effect is written: effect 1, the given primary color,
        // 0xFF as secondary color and battery mode 1, all into slot 0.
        this.applyColor(
                1,
                0xFF00FF00,
                0xFF,
                1);
    }

    public void onSuwFinish() {
        AppLog.info( "onSUWFinish" );
        this.setSuwInactive();
    }

    public void onScreenOn() {
        AppLog.info( "onScreenOn" );
        this.effectSink.reapplySettings();
        // After a screen-on, any earlier notification counts as cleared, so the active flag is
        // reset once the settings have been reapplied.
        this.onNotificationsCleared();
    }

    public void onScreenOff() {
        AppLog.info( "onScreenOff" );
        this.effectSink.reapplySettings();
    }

    public void onCameraStarts() {
        AppLog.info( "onCameraStarts" );
        this.setCameraActive(true);
    }

    public void onCameraFinish() {
        AppLog.info("onCameraFinish");
        this.setCameraActive(false);
    }

    public void onRazerCameraStart() {
        AppLog.info( "onRazerCameraStart" );
        this.setCameraActive(true);
    }

    public void onRazerCameraFinish() {
        AppLog.info("onRazerCameraFinish");
        this.setCameraActive(false);
    }

    public void onDeviceBoot() {
        AppLog.info( "onDeviceBoot" );
        this.effectSink.reapplySettings();
    }

    public void onNotificationArrives(int notificationColor) {
        AppLog.info("onNotificationArrives - Notification Color: %d", notificationColor);
        // The slot 2 color is written before the flag is set, so the stored color is already in
        // place when notifications are marked active.
        this.sendNotificationColor(notificationColor);
        this.setNotificationActive(true);
    }

    public void onNotificationsCleared() {
        AppLog.info("onNotificationsCleared");
        this.setNotificationActive(false);
    }

    private void setSuwActive() {
        this.effectSink.setEffectEnabled(0, true);
    }

    /**
     * Public, unlike setSuwActive, so other code can disable slot 0 without going through
     * onSuwFinish.
     */
    public void setSuwInactive() {
        this.effectSink.setEffectEnabled(0, false);
    }

    /**
     * Always writes slot 0, whatever the caller's event.
     */
    public void applyColor(int effect, int primaryColor, int secondaryColor, int batteryMode) {
        this.effectSink.updateEffect(0, effect, primaryColor, secondaryColor);
        // The battery mode is set after the effect is updated.
        this.effectSink.setBatteryMode(batteryMode);
    }

    private void sendNotificationColor(final int notificationColor) {
        this.effectSink.updateEffectColor(2, notificationColor);
    }

    private void setCameraActive(final boolean isActive) {
        this.stateSink.setCameraStatus(isActive);
    }

    private void setNotificationActive(final boolean isActive) {
        this.stateSink.setNotificationActive(isActive);
    }
}
