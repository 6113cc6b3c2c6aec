/*
 * Declares typed getters and setters for app settings, and a listener that is told the key of each
 * changed setting.
 */
package com.daltanor.chromaconfigurator.config;

public interface Settings {
    interface Listener {
        void onChanged(String key);
    }

    void addListener(Listener listener);

    void setBatteryInfoDisplayed(boolean displayed);

    void setCustomProgram(String[] customProgram);

    boolean isBatteryInfoDisplayed();

    void setCameraStatus(boolean cameraStatus);

    boolean isCameraStatus();

    void setNotificationActive(boolean activated);

    boolean isNotificationActive();

    String[] getCustomProgram();
}
